/*
 * Reports a connection result: the payload is Boolean false when protaId is null, otherwise true
 * with the id also stored as an extra.
 */
package com.dalretia.events.types;

import com.dalretia.events.Event;

public class ProtaConnectionEvent extends Event {

    public static String PROTAID_EXTRA_KEY = "PROTAID_EXTRA";
    public static String ERROR_EXTRA_KEY = "ERROR_EXTRA";

    private String protaId = "";

    public ProtaConnectionEvent(String protaId) {
        super(null);

        setPayload(Boolean.valueOf(false));

        // Assigned even when null, so getProtaId can return null despite the empty-string default.
        this.protaId = protaId;

        if (protaId != null)
        {
            setPayload(Boolean.valueOf(true));
            setExtra(PROTAID_EXTRA_KEY, protaId);
        }

    }

    public String getProtaId(){
        return protaId;
    }
}
