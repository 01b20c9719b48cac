/*
 * Requests one of three permission kinds; the chosen enum value is stored in a field and also set
 * as the event payload.
 */
package com.dalretia.events.types;

import com.dalretia.events.Event;

public class PermissionRequestEvent extends Event {

    public enum PermissionType {
        LocationAccess,
        LocationAccessNoDialog,
        Gps,
    }

    PermissionType permissionType;

    public PermissionRequestEvent(PermissionType type, EventCallback callback) {
        super(callback);
        this.permissionType = type;
        setPayload(this.permissionType);
    }
}
