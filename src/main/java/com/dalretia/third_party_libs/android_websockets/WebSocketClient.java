package com.dalretia.third_party_libs.android_websockets;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.async.http.WebSocket;

import java.net.URI;
import java.util.List;

/**
 * A WebSocket client with a plain listener, carried by AndroidAsync.
 * The listener is called on AndroidAsync's thread.
 */
public class WebSocketClient {

    // AndroidAsync does not hand over the close frame's code: a close without error is reported as a
    // normal closure, a close caused by an error as an abnormal one (RFC 6455, 7.4.1).
    private static final int CLOSE_NORMAL = 1000;
    private static final int CLOSE_ABNORMAL = 1006;

    public interface Listener {
        void onConnect();
        void onMessage(String message);
        void onMessage(byte[] data);
        void onDisconnect(int code, String reason);
        void onError(Exception error);
    }

    private final URI uri;
    private final Listener listener;
    private final List<BasicNameValuePair> extraHeaders;

    private volatile WebSocket webSocket;

    public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
        this.uri = uri;
        this.listener = listener;
        this.extraHeaders = extraHeaders;
    }

    public void connect() {
        String httpUri = uri.toString().replaceFirst("^ws://", "http://").replaceFirst("^wss://", "https://");
        AsyncHttpGet request = new AsyncHttpGet(httpUri);
        if (extraHeaders != null) {
            for (BasicNameValuePair header : extraHeaders) {
                request.addHeader(header.getName(), header.getValue());
            }
        }

        AsyncHttpClient.getDefaultInstance().websocket(request, null, new AsyncHttpClient.WebSocketConnectCallback() {
            @Override
            public void onCompleted(Exception ex, WebSocket socket) {
                if (ex != null) {
                    listener.onError(ex);
                    return;
                }
                webSocket = socket;

                socket.setStringCallback(new WebSocket.StringCallback() {
                    @Override
                    public void onStringAvailable(String message) {
                        listener.onMessage(message);
                    }
                });
                socket.setDataCallback(new DataCallback() {
                    @Override
                    public void onDataAvailable(DataEmitter emitter, ByteBufferList data) {
                        listener.onMessage(data.getAllByteArray());
                    }
                });
                socket.setClosedCallback(new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception ex) {
                        webSocket = null;
                        if (ex != null) {
                            listener.onDisconnect(CLOSE_ABNORMAL, ex.getMessage());
                        } else {
                            listener.onDisconnect(CLOSE_NORMAL, "");
                        }
                    }
                });

                listener.onConnect();
            }
        });
    }

    public void disconnect() {
        WebSocket socket = webSocket;
        if (socket != null) {
            socket.close();
        }
    }

    public void send(String message) {
        WebSocket socket = webSocket;
        if (socket != null) {
            socket.send(message);
        }
    }
}
