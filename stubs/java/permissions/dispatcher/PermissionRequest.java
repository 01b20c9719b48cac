/*
 * Stand-in for PermissionsDispatcher 2.x's PermissionRequest (com.github.hotchemi:permissionsdispatcher), which no
 * registry here serves. The checked-in dispatcher implements it.
 */
package permissions.dispatcher;

/** Handed to an @OnShowRationale method: go on with the permission request, or stop it. */
public interface PermissionRequest {
    void proceed();

    void cancel();
}
