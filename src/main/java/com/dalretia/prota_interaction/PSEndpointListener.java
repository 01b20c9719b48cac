/*
 * Callbacks PSEndpoint implements and registers on each PWebSocket through addListener, covering
 * open, message, close and error events.
 */
package com.dalretia.prota_interaction;

public abstract class PSEndpointListener {

    public abstract void onSocketOpened(PSEndpoint endpoint);
    public abstract void onReceivedMessage(PSEndpoint endpoint, String message);
    public abstract void onSocketClosed(PSEndpoint endpoint, int code, String reason);
    public abstract void onReceivedError(PSEndpoint endpoint, String errorMessage);

}
