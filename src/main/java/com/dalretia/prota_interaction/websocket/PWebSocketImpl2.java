/*
 * Implements PWebSocket on top of the AndroidAsync AsyncHttpClient, choosing ws or wss from a flag
 * given at construction. Construction only stores settings; open() builds the URL, asks the client
 * for a socket, and the connect callback either reports an error or stores the socket, attaches
 * its callbacks, sets isOpen and tells listeners. Only text frames reach listeners, and the closed
 * and end callbacks share the isOpen flag so a disconnect is reported once. close and sendString
 * act on the stored socket and do nothing before a connection has completed.
 */
package com.dalretia.prota_interaction.websocket;

import android.util.Log;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.callback.WritableCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;
import com.dalretia.prota_interaction.PSEndpoint;
import com.dalretia.prota_interaction.PSEndpointListener;
import com.dalretia.prota_interaction.PWebSocket;
import com.dalretia.third_party_libs.android_websockets.WebSocketClient;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class PWebSocketImpl2 implements PWebSocket {

    String TAG = PWebSocket.class.getSimpleName();

    private List<PSEndpointListener> listeners = new ArrayList<>();


    private WebSocketClient webSocketClient;
    private PSEndpoint endpoint;
    /**
     * The library's shared default client is used instead of a private instance.
     */
    private AsyncHttpClient httpClient = AsyncHttpClient.getDefaultInstance();
    private WebSocket webSocket;

    private boolean isOpen = false;

    String host;
    String namespace;

    boolean hasSecurity;

    /**
     * Stores the settings only; no connection is attempted until open().
     */
    public PWebSocketImpl2(PSEndpoint endpoint, String host, String namespace, boolean hasSecurity) {

        init(endpoint, host, namespace, hasSecurity);
    }

    private void init(PSEndpoint endpoint, String host, String namespace, boolean hasSecurity) {

        this.endpoint = endpoint;
        this.host = host;
        this.namespace = namespace;
        this.hasSecurity = hasSecurity;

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


    @Override
    public void open() {

        open( host );
    }

    public void open(String host) {

        try {
            this.host = host;

            String protocol="ws";

            if(hasSecurity){
                protocol = "wss";
            }

            URI wsUri = URI.create( String.format("%s://%s/apis?ns=%s", protocol, host, namespace) );

            // The scheme string is also passed as the library's protocol argument.
            httpClient.websocket(wsUri.toString(), protocol, new AsyncHttpClient.WebSocketConnectCallback() {

                @Override
                public void onCompleted(Exception ex, com.koushikdutta.async.http.WebSocket webSocket) {
                    // On a failed connect, close() is a no-op unless an earlier socket is stored,
                    // and isOpen is left as it was.
                    if (ex != null) {
                        ex.printStackTrace();
                        Log.e(TAG, "Error!", ex);
                        close();
                        notifyOnError(ex.getLocalizedMessage());
                        return;
                    }

                    // Kept in the field so close() and sendString() can reach the connected
                    // socket.
                    PWebSocketImpl2.this.webSocket = webSocket;
                    webSocket.setStringCallback(new WebSocket.StringCallback() {
                        @Override
                        public void onStringAvailable(String s) {
                            Log.d(TAG, String.format("Got string message! %s", s));
                            notifyOnReceivedMessage(s);
                        }
                    });
                    // Binary data, writeable, ping and pong callbacks are set to empty handlers,
                    // so those events are ignored.
                    webSocket.setDataCallback(new DataCallback() {
                        @Override
                        public void onDataAvailable(DataEmitter dataEmitter, ByteBufferList byteBufferList) {
                        }
                    });

                    webSocket.setWriteableCallback(new WritableCallback() {
                        @Override
                        public void onWriteable() {
                        }
                    });

                    webSocket.setPingCallback(new WebSocket.PingCallback() {
                        @Override
                        public void onPingReceived(String s) {
                        }
                    });

                    webSocket.setPongCallback(new WebSocket.PongCallback() {
                        @Override
                        public void onPongReceived(String s) {
                        }
                    });

                    webSocket.setClosedCallback(new CompletedCallback() {

                        @Override
                        public void onCompleted(Exception ex) {
                            if (!isOpen) return; // the closed and end callbacks both come for one disconnect
                            // A clean end reports code -1 with an empty reason; an end caused by
                            // an exception reports 1006 with the exception message.
                            int code = -1;
                            String msg = "";
                            if( ex != null )
                            {
                                code = 1006; // abnormal closure (RFC 6455, 7.4.1)
                                msg = ex.getMessage();
                            }

                            Log.d(TAG, String.format("Disconnected! Code: %d Reason: %s", code, msg ));

                            isOpen = false;
                            notifyOnClosed(code, msg);
                        }
                    });

                    webSocket.setEndCallback(new CompletedCallback() {

                        @Override
                        public void onCompleted(Exception ex) {
                            if (!isOpen) return; // the closed and end callbacks both come for one disconnect
                            int code = -1;
                            String msg = "";
                            if( ex != null )
                            {
                                code = 1006; // abnormal closure (RFC 6455, 7.4.1)
                                msg = ex.getMessage();
                            }

                            Log.d(TAG, String.format("Disconnected! Code: %d Reason: %s", code, msg ));

                            isOpen = false;
                            notifyOnClosed(code, msg);
                        }
                    });

                    Log.d(TAG, "Connected!");

                    // isOpen becomes true only after every callback is attached, and before
                    // listeners are told the socket opened.
                    isOpen = true;
                    notifyOnOpened();
                }
            });
        } catch (Exception e) {
            // Failures thrown before the connect callback runs, e.g. URI.create rejecting a
            // namespace with a space, are only logged; listeners are not notified.
            Log.e(TAG, "open error: " + e.getLocalizedMessage(), e);
        }
    }

    public void close() {

        try {
            // Calling close() before any connection has completed does nothing.
            if( webSocket != null)
                webSocket.close();

        } catch (Exception e) {
            Log.e(TAG, "close error: " + e.getLocalizedMessage(), e);
        }
    }

    public boolean isOpen() {

        return isOpen;
    }



    public void addListener(PSEndpointListener listener) {

        if( !listeners.contains(listener) )
        {
            listeners.add( listener );
        }

    }

    public void sendString(String str) {

        try {
            // Strings sent before a connection has completed are dropped without any error.
            if( webSocket != null )
                webSocket.send( str );

        } catch (Exception e) {
            Log.e(TAG, "sendString error: " + e.getLocalizedMessage(), e);
        }

    }
}
