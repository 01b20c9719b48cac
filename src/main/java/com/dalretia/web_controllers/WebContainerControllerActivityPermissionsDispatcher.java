/*
 * Runs the fine-location permission flow for WebContainerControllerActivity. If the permission is
 * already held, getLocationAccessPermission runs at once. Otherwise the activity is either shown a
 * rationale with a request object that can resume or cancel, or the system is asked directly. The
 * activity must forward onRequestPermissionsResult here so the result reaches its granted, denied
 * or never-ask callback.
 */
package com.dalretia.web_controllers;

import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class WebContainerControllerActivityPermissionsDispatcher {
    private static final String[] PERMISSION_GETLOCATIONACCESSPERMISSION = new String[]{"android.permission.ACCESS_FINE_LOCATION"};
    /**
     * Identifies this request; onRequestPermissionsResult ignores any other code.
     */
    private static final int REQUEST_GETLOCATIONACCESSPERMISSION = 0;

    private WebContainerControllerActivityPermissionsDispatcher() {
    }

    static void getLocationAccessPermissionWithCheck(@NonNull WebContainerControllerActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_GETLOCATIONACCESSPERMISSION)) {
            target.getLocationAccessPermission();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_GETLOCATIONACCESSPERMISSION)) {
            target.showRationaleForLocationAccessPermission(new GetLocationAccessPermissionPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_GETLOCATIONACCESSPERMISSION, REQUEST_GETLOCATIONACCESSPERMISSION);
        }
    }

    static void onRequestPermissionsResult(@NonNull WebContainerControllerActivity target, int requestCode, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_GETLOCATIONACCESSPERMISSION:
                // Below target SDK 23, permissions are granted at install time, so the current
                // grant state decides instead of grantResults.
                if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_GETLOCATIONACCESSPERMISSION)) {
                    target.showDeniedForLocationAccessPermission();
                    break;
                } else if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.getLocationAccessPermission();
                    break;
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_GETLOCATIONACCESSPERMISSION)) {
                    target.showNeverAskForLocationAccessPermission();
                    break;
                } else {
                    target.showDeniedForLocationAccessPermission();
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Holds the activity weakly so a pending rationale does not keep it alive; both methods do
     * nothing once the activity is gone.
     */
    private static final class GetLocationAccessPermissionPermissionRequest implements PermissionRequest {
        private final WeakReference<WebContainerControllerActivity> weakTarget;

        private GetLocationAccessPermissionPermissionRequest(WebContainerControllerActivity target) {
            this.weakTarget = new WeakReference(target);
        }

        public void proceed() {
            WebContainerControllerActivity target = (WebContainerControllerActivity) this.weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, PERMISSION_GETLOCATIONACCESSPERMISSION, REQUEST_GETLOCATIONACCESSPERMISSION);
            }

        }

        public void cancel() {
            WebContainerControllerActivity target = (WebContainerControllerActivity) this.weakTarget.get();
            if (target != null) {
                target.showDeniedForLocationAccessPermission();
            }

        }
    }
}
