/*
 * Socket contract PSEndpoint uses to open, close, query, listen and send text.
 */
package com.dalretia.prota_interaction;

public interface PWebSocket {

    void open();
    void close();
    boolean isOpen();
    void addListener(PSEndpointListener psEndpointListener);
    void sendString(String message);
}
