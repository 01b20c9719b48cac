/*
 * Stand-in for PermissionsDispatcher 2.x's @OnPermissionDenied (com.github.hotchemi:permissionsdispatcher), which no registry
 * here serves. Only a marker: the dispatcher that goes with it is checked in (no annotation processor runs), and
 * nothing reads it at run time.
 */
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the method called when the user denies the permissions. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface OnPermissionDenied {
    String[] value();
}
