/*
 * Wraps an EnableBeta or DisableBeta choice as the payload of an event with no callback.
 */
package com.dalretia.events.types;

import com.dalretia.events.Event;

public class SidebarEvent extends Event {

    public enum SidebarEventType {
        EnableBeta,
        DisableBeta
    }

    public SidebarEvent(SidebarEventType eventType) {
        super(null);

        setPayload(eventType);
    }
}
