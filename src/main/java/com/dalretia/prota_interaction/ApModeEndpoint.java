/*
 * Talks to a node in access-point setup mode through the request/reply machinery of PSEndpoint,
 * with an empty namespace and no security, and it sends every request in the "np" namespace.
 * Callers request scan_ssids, connect_ssid with an SSID and password, or ping_to_pspace, or they
 * ask whether the node is already configured. Each request forwards the reply's data and error
 * unchanged to the caller's callback.
 */
package com.dalretia.prota_interaction;

import com.dalretia.web_controllers.ProtaHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApModeEndpoint extends PSEndpoint {

    private ApModeEndpoint(String ns, boolean security) {
        super(ns, security);
    }

    static ApModeEndpoint sharedInstance = null;
    /**
     * Keeps its own static instance, separate from the one in PSEndpoint, so
     * PSEndpoint.hasSharedInstance does not reflect it. The first call also opens the socket for
     * the current ProtaHost host.
     */
    public static ApModeEndpoint getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new ApModeEndpoint("", false);
            sharedInstance.openWebSocketWithHost(ProtaHost.getHost());
        }
        return sharedInstance;
    }

    public void scanNetworks(final EndpointResult result) {
        List<Object> args = new ArrayList<>();

        // The "np" argument overrides the empty namespace this endpoint was built with.
        requestEndpoint(ProtaHost.getHost(), "scan_ssids", args, new EndpointResult() {
            @Override
            public void onResult(Object data, Error error) {
                result.onResult(data, error);
            }
        }, "np");
    }

    public void connectNetwork(String ssid, String password, final EndpointResult result) {
        List<Object> args = Arrays.asList(ssid, password);

        requestEndpoint(ProtaHost.getHost(),
                "connect_ssid",
                args,
                new EndpointResult() {
                    @Override
                    public void onResult(Object data, Error error) {
                        result.onResult(data, error);
                    }
                },
                "np");
    }

    /**
     * Reports true when scan_ssids is absent from the server's endpoint list. Before an init
     * message has arrived, the check is queued instead, and PSEndpoint answers it with the same
     * rule when init comes.
     */
    public void isConfiguredNode(final EndpointResult result) {
        if (isInitialized) {
            // A null endpoint list counts as not configured.
            result.onResult(eps != null && eps.indexOf("scan_ssids") < 0, null);
        } else {
            Map<String, Object> req = new HashMap<>();
            req.put("name", "scan_ssids");
            req.put("callback", result);
            hasEndpointQueue.add(req);
        }
    }

    public void pingToPspace(final EndpointResult result) {
        // Passes null args, so the args field of the request envelope is null.
        requestEndpoint(ProtaHost.getHost(),
                "ping_to_pspace",
                null,
                new EndpointResult() {
                    @Override
                    public void onResult(Object data, Error error) {
                        result.onResult(data, error);
                    }
                },
                "np"
        );
    }
}
