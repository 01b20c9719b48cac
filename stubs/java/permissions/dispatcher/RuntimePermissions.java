/*
 * Stand-in for PermissionsDispatcher 2.x's @RuntimePermissions (com.github.hotchemi:permissionsdispatcher), which no
 * registry here serves. Only a marker: the dispatcher that goes with it is checked in (no annotation processor runs),
 * and nothing reads it at run time.
 */
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks an Activity or Fragment whose runtime permissions a generated dispatcher handles. */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface RuntimePermissions {
}
