/*
 * Stand-in for PermissionsDispatcher 2.x's @OnShowRationale (com.github.hotchemi:permissionsdispatcher), which no registry
 * here serves. Only a marker: the dispatcher that goes with it is checked in (no annotation processor runs), and
 * nothing reads it at run time.
 */
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the method that explains why the permissions are needed; it gets a PermissionRequest to go on or stop. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface OnShowRationale {
    String[] value();
}
