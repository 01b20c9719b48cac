/*
 * Wraps a WebSocketClient as a PWebSocket: the constructor builds a secure socket for one host and
 * namespace, and open, close and sendString pass straight through to that client. The client's
 * callbacks update the isOpen flag and fan each event out to every registered PSEndpointListener,
 * tagged with the endpoint given at construction. Listeners hear events in the order they were
 * added.
 */
package com.dalretia.prota_interaction.websocket;

import android.util.Log;

import com.dalretia.prota_interaction.PSEndpoint;
import com.dalretia.prota_interaction.PSEndpointListener;
import com.dalretia.prota_interaction.PWebSocket;
import com.dalretia.third_party_libs.android_websockets.WebSocketClient;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class PWebSocketImpl1 implements PWebSocket {

    /**
     * The tag comes from the interface rather than this class, so both implementations log under
     * the same tag.
     */
    String TAG = PWebSocket.class.getSimpleName();

    private List<PSEndpointListener> listeners = new ArrayList<>();


    private WebSocketClient webSocketClient;
    private boolean isOpen = false;
    private PSEndpoint endpoint;

    public PWebSocketImpl1(PSEndpoint endpoint, String host, String namespace) {
        this.endpoint = endpoint;

        URI wsUri = URI.create( String.format("wss://%s/apis?ns=%s", host, namespace) );

        webSocketClient = new WebSocketClient(wsUri, new WebSocketClient.Listener() {
            @Override
            public void onConnect() {

                Log.d(TAG, "Connected!");

                isOpen = true;
                notifyOnOpened();
            }

            @Override
            public void onMessage(String message) {
                Log.d(TAG, String.format("Got string message! %s", message));
                notifyOnReceivedMessage(message);
            }

            @Override
            public void onMessage(byte[] data) {
                // Binary frames are only logged; listeners never receive them.
                Log.d(TAG, String.format("Got binary message! %s", new String(data)));
            }

            @Override
            public void onDisconnect(int code, String reason) {
                Log.d(TAG, String.format("Disconnected! Code: %d Reason: %s", code, reason));

                isOpen = false;
                notifyOnClosed(code, reason);
            }

            @Override
            public void onError(Exception error) {
                Log.e(TAG, "Error!", error);
                // The client is disconnected before listeners hear about the error.
                close();
                notifyOnError(error.getLocalizedMessage());
            }
        }, null);
    }

    private void notifyOnOpened()
    {
        for (PSEndpointListener l : listeners)
        {
            l.onSocketOpened(endpoint);
        }
    }

    private void notifyOnReceivedMessage(String msg)
    {
        for (PSEndpointListener l : listeners)
        {
            l.onReceivedMessage(endpoint, msg);
        }
    }
    private void notifyOnClosed(int code, String reason)
    {
        for (PSEndpointListener l : listeners)
        {
            l.onSocketClosed(endpoint, code, reason);
        }
    }
    private void notifyOnError(String errorString)
    {
        for (PSEndpointListener l : listeners)
        {
            l.onReceivedError(endpoint, errorString);
        }
    }

    public void open() {
        webSocketClient.connect();
    }

    public void close() {

        webSocketClient.disconnect();
    }

    public boolean isOpen() {

        return isOpen;
    }




    public void addListener(PSEndpointListener listener) {

        // contains() compares with equals(), so adding the same listener twice still notifies it
        // once per event.
        if( !listeners.contains(listener) )
        {
            listeners.add( listener );
        }

    }



    public void sendString(String str)
    {
        webSocketClient.send(str);
    }
}
