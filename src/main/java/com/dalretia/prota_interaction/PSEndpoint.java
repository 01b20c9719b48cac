/*
 * Keeps one PWebSocket per host and runs a request/reply protocol over them. requestEndpoint wraps
 * a method name, args and namespace in a JSON envelope with a random 16-character ident and stores
 * the callback under that ident. It then sends the envelope, or queues it until the next init
 * message. onReceivedMessage dispatches incoming messages by their op field: init records the
 * server's endpoint list, flushes queued requests and answers pending endpoint checks. Replies and
 * errors reach the stored callback by ident, events update ProtaController, and resume/stop
 * control automatic reconnection.
 */
package com.dalretia.prota_interaction;

import android.os.Handler;
import android.util.Log;

import com.dalretia.nativeapi.device.Device;
import com.dalretia.prota_interaction.websocket.PWebSocketImpl2;
import com.dalretia.utility.Constants;
import com.dalretia.utility.PToast;
import com.dalretia.utility.Util;
import com.dalretia.web_controllers.ProtaHost;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class PSEndpoint extends PSEndpointListener {

      static String NAMESPACE = "protaspace.base";
      static String TAG = PSEndpoint.class.getSimpleName();
      static boolean HAS_SECURITY = true;

    protected String namespace;
    protected boolean hasSecurity;
    /**
     * Sockets keyed by host string. They are created on demand, and close does not remove them
     * from this map.
     */
    Map<String, PWebSocket> websockets = new HashMap<String, PWebSocket>();
    /**
     * Pending callbacks keyed by request ident. An entry is removed when its reply or error
     * arrives, so each callback fires at most once.
     */
    Map<String, EndpointResult> endpointResults = new HashMap<String, EndpointResult>();
    /**
     * Serialized requests waiting for an init message, each as {host, json}, drained in FIFO
     * order.
     */
    Queue<String[]> requestQueue = new ArrayDeque<String[]>();
    /**
     * Endpoint-existence checks (name plus callback) made before init, answered and cleared on the
     * next init.
     */
    List<Map<String, Object>> hasEndpointQueue = new ArrayList<Map<String, Object>>();
    /**
     * Set by an init message and cleared by a close message.
     */
    protected boolean isInitialized = false;
    /**
     * Set by resume and cleared by stop. Closes and errors schedule a reconnect only while this is
     * true.
     */
    protected boolean isRunnable = false;
    /**
     * Endpoint names listed by the server in its init message, replaced wholesale on each init.
     */
    List<String> eps = new ArrayList<String>();

    PWebSocket newWebSocket2;
    /**
     * Created without a Looper argument, so it binds to the constructing thread's Looper, and
     * delayed reconnects run on that thread.
     */
    Handler handler = new Handler();

    PSEndpoint(String ns, boolean security) {
        namespace = ns;
        hasSecurity = security;
    }

    static PSEndpoint sharedInstance = null;
    /**
     * Lazily creates the base-namespace endpoint with security on and immediately opens the socket
     * for the current ProtaHost host.
     */
    public static PSEndpoint getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new PSEndpoint(NAMESPACE, HAS_SECURITY);
            sharedInstance.openWebSocketWithHost(ProtaHost.getHost());
        }
        return sharedInstance;
    }

    public static boolean hasSharedInstance() {
        return sharedInstance != null;
    }

    /**
     * Reopens every known socket and re-enables automatic reconnection.
     */
    public void resume() {
        isRunnable = true;
        for (String key : websockets.keySet()) {
            PWebSocket socket = websockets.get(key);
            socket.open();
        }
    }

    /**
     * Closes every socket. Clearing isRunnable first keeps the resulting close callbacks from
     * scheduling reconnects.
     */
    public void stop() {
        isRunnable = false;
        for (String key : websockets.keySet()) {
            PWebSocket socket = websockets.get(key);
            socket.close();
        }
    }

    /**
     * True when no socket reports open, including when no socket exists yet.
     */
    public boolean isClosed() {
        boolean result = true;
        for (String key : websockets.keySet()) {
            PWebSocket socket = websockets.get(key);
            if (socket.isOpen()) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Reuses the host's socket or creates one, registers this endpoint as its listener on every
     * call, then opens it.
     */
    protected void openWebSocketWithHost(String host) {
        PWebSocket websocket = websockets.get(host);

        if (websocket == null) {
            websocket = new PWebSocketImpl2(this, host, namespace, hasSecurity);
            websockets.put(host, websocket);
        }

        addListener(host, this);
        websocket.open();
    }

    public void close(String host) {
        PWebSocket websocket = websockets.get(host);
        if (websocket != null) {
            websocket.close();
        }
    }

    private void addListener(String host, PSEndpointListener listener) {
        if (listener == null) {
            throw new RuntimeException("Listener must not null!");
        }
        PWebSocket websocket = websockets.get(host);
        if (websocket != null) {
            websocket.addListener(listener);
        }
    }

    private PWebSocket getDefaultWebSocket() {
        return getWebSocket(ProtaHost.getHost());
    }

    /**
     * Same get-or-create as openWebSocketWithHost, but it neither registers a listener nor opens
     * the socket.
     */
    private PWebSocket getWebSocket(String host) {
        PWebSocket newWebSocket = websockets.get(host);
        if (newWebSocket == null) {
            newWebSocket = new PWebSocketImpl2(this, host, namespace, hasSecurity);
            websockets.put(host, newWebSocket);
        }
        return newWebSocket;
    }

    /**
     * Uses this endpoint's own namespace. ApModeEndpoint calls the five-argument form to pass "np"
     * instead.
     */
    public void requestEndpoint(String host, String method, List<Object> args, EndpointResult endpointResult)
    {
        requestEndpoint(host, method, args, endpointResult, namespace);
    }

    /**
     * Register device with node for notification
     */
    public void registerDevice() {
        // Device info values are renamed for the server, e.g. uuid becomes id and appVersion
        // becomes app_version. The reply is only logged.
        Device device = new Device();
        Map<String, String> deviceInfo = device.getDeviceInfo(null);

        Map<String, String> arg = new HashMap<String, String>();
        arg.put("id", deviceInfo.get("uuid"));
        arg.put("name", deviceInfo.get("name"));
        arg.put("platform", deviceInfo.get("platform"));
        arg.put("version", deviceInfo.get("version"));
        arg.put("model", deviceInfo.get("model"));
        arg.put("app_version", deviceInfo.get("appVersion"));
        arg.put("msg_token", deviceInfo.get("msgToken"));

        List<Object> args = new ArrayList<Object>();
        args.add(arg);

        requestEndpoint(ProtaHost.getHost(), "register_device", args, new EndpointResult() {
            @Override
            public void onResult(Object data, Error error) {
                Log.d(TAG, "onResult: " + data);
            }
        });
    }

    public void requestEndpoint(String host, String method, List<Object> args, EndpointResult endpointResult, String ns)
    {
        // For example, get_node with args [n1] sends {ident: 16 random chars, value: {name:
        // get_node, args: [n1], namespace: ns}}.
        Map<String, Object> requestData = new HashMap<String, Object>();
        requestData.put("name",method);
        requestData.put("args",args);
        requestData.put("namespace", ns);

        String ident = Util.generateRandomStringWithLength(16);

        Map<String, Object> request = new HashMap<String, Object>();
        request.put("ident",ident);
        request.put("value",requestData);

        // The callback is stored before sending, so a reply can never arrive ahead of it.
        endpointResults.put(ident, endpointResult);

        Boolean opened = getWebSocket(host).isOpen();
        // On a closed socket the request is queued and the socket reopened. The queue is sent on
        // the next init message, not when the socket opens.
        if (opened) {
            getWebSocket(host).sendString(Util.toJson(request));
        } else {
            String[] req = new String[] {host, Util.toJson(request)};
            requestQueue.add(req);
            openWebSocketWithHost(host);
        }
    }

    /**
     * Both events are merged by ProtaController. state.changed carries a new state and
     * node.changed a new display name; other event names are ignored.
     */
    private void handleEvent(String event, Map<String, String> values) {
        if (event.contentEquals("state.changed")) {
            ProtaStatus changedProtaStatus = new ProtaStatus();
            changedProtaStatus.nodeId = values.get("node_id");
            changedProtaStatus.state = values.get("state");
            ProtaController.getSharedInstance().receivedUpdateFromProtaSpaceForStatus(changedProtaStatus);
        } else if (event.contentEquals("node.changed")) {
            ProtaStatus changedProtaStatus = new ProtaStatus();
            changedProtaStatus.nodeId = values.get("node_id");
            changedProtaStatus.displayName = values.get("name");
            ProtaController.getSharedInstance().receivedUpdateFromProtaSpaceForStatus(changedProtaStatus);
        }
    }

    private void handleReply(String ident, Object value) {

        // Removing the entry makes a duplicate reply for the same ident do nothing. Unknown idents
        // are ignored.
        EndpointResult endpointResult = endpointResults.remove(ident);
        if (endpointResult != null) {
            endpointResult.onResult(value, null);
        }
    }

    private void handleError(String ident, Object value) {

        EndpointResult endpointResult = endpointResults.remove(ident);
        if (endpointResult != null) {
            // The error payload's string form becomes the Error message, and data is passed as
            // null.
            Error error = new Error(value.toString());
            endpointResult.onResult(null, error);
        }
    }

    public interface EndpointResult {
        public void onResult(Object data, Error error);
    }

    @Override
    public void onSocketOpened(PSEndpoint endpoint) {
        Log.d(TAG, "onSocketOpened: opened");
        // init data received after websocket open done. So, no need to send to server...
    }

    @Override
    public void onReceivedMessage(PSEndpoint endpoint, String message) {

        Map<String, Object> response = null;

        try {
            // A parse failure is logged and the message dropped, as is a null parse result.
            response = Util.fromJson(message, Map.class);
        } catch (Exception e) {
            Log.w(TAG, "Failed to convert received message. Given message: "+message, e);
        }

        if (response == null) {
            return;
        }

        String op = (String)response.get("op");
        if(op != null && op.contentEquals("init")) {
            isInitialized = true;

            // The endpoint list is replaced before the queued checks are answered, so they see
            // this init's list.
            eps = (List<String>)response.get("eps");
            Log.d(TAG, "eps: " + endpoint.eps);
            // Each queued request goes to the host it was made for, in the order it was queued.
            while (requestQueue.size() > 0) {
                String[] req = requestQueue.remove();
                if (req != null) {
                    getWebSocket(req[0]).sendString(req[1]);
                }
            }
            for (Map<String, Object> req : hasEndpointQueue) {
                // The callback receives true when the named endpoint is absent, the same answer
                // isConfiguredNode gives once initialized.
                boolean missing = eps.indexOf(req.get("name")) < 0;
                EndpointResult callback = (EndpointResult)req.get("callback");
                callback.onResult(missing, null);
            }
            hasEndpointQueue.clear();
        } else if(op.contentEquals("ep.register") || op.contentEquals("heartbeat")) {
            //Intercept and skip
        } else if(op.contentEquals("reply")) {
            handleReply((String)response.get("ident"), response.get("value"));
        } else if(op.contentEquals("event")) {
            handleEvent((String) response.get("ident"), (Map) response.get("value"));
        } else if(op.contentEquals("cache")) {
            //Skip
        } else if(op.contentEquals("close")) {
            // After a close message, isConfiguredNode queues its checks until the next init.
            isInitialized = false;
        } else if(op.contentEquals("error")) {
            handleError((String)response.get("ident"), response.get("value"));
        } else {
            Log.d(TAG, "pspace server error: " + message);
            // Unknown ops are logged and shown to the user as a toast containing the raw message.
            PToast.toast("Pspace server error: " + message);
        }
    }

    @Override
    public void onSocketClosed(PSEndpoint endpoint, int code, String reason) {
        Log.w(TAG, "onSocketClosed: code" + code + " reason:" + reason);
        // Retries after 5000 ms on the socket for the current ProtaHost host, which need not be
        // the socket that closed, and only while resume is in effect.
        if (isRunnable) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Retry reopen socket after 5sec");
                    getDefaultWebSocket().open();
                }
            }, 5000);
        }
    }

    @Override
    public void onReceivedError(PSEndpoint endpoint, String errorMessage) {
        Log.e(TAG, "onWebViewReceivedError: "+errorMessage);
        // Same delayed reopen as after a close.
        if (isRunnable) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Retry reopen socket after 5sec");
                    getDefaultWebSocket().open();
                }
            }, 5000);
        }
    }



    public void endpointGetProta(final String protaId, final EndpointResult result) {
       endpointGetProtaWithHost(protaId, ProtaHost.getHost(), result);
    }

    public void endpointGetProtaWithHost(final String protaId, String host, final EndpointResult result) {
        List<Object> args = Arrays.asList(protaId);
        // Maps the get_node reply into a ProtaStatus. Null data passes the error through
        // unchanged, and a null result callback turns the reply into a no-op.
        requestEndpoint(host, "get_node", args, new EndpointResult() {
            @Override
            public void onResult(Object data, Error error) {
                if(result != null) {
                    if (data == null) {
                        result.onResult(null, error);
                        return;
                    }
                    ProtaStatus pStatus = new ProtaStatus();
                    Map<String, Object> map = (Map<String, Object>)data;
                    pStatus.nodeId = (String)map.get("node_id");
                    pStatus.displayName = (String)map.get("name");
                    pStatus.cliqueVersion = (String)map.get("clique_version");
                    pStatus.serverId = (String)map.get("server_id");
                    pStatus.host = (String)map.get("host");
                    pStatus.casHost = (String)map.get("cas_host");
                    pStatus.state = (String)map.get("state");
                    // The cast expects the parsed number as a Double, which is truncated to int,
                    // e.g. 8443.0 becomes 8443.
                    Double port = (Double)map.get("port");
                    if (port != null) {
                        pStatus.port = port.intValue();
                    }

                    // A node with no host is treated as reachable through the current ProtaHost
                    // host on Constants.HTTPS_PORT, for both host and casHost.
                    if (pStatus.host == null) {
                        pStatus.host = ProtaHost.getHost();
                        pStatus.casHost = ProtaHost.getHost();
                        pStatus.port = Constants.HTTPS_PORT;
                    }

                    result.onResult(pStatus, null);
                }
            }
        });
    }
}
