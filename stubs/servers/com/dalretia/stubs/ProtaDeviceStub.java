package com.dalretia.stubs;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import fi.iki.elonen.NanoWSD;

/**
 * Stand-in for a Prota device in AP mode (prota.local): TCP 20003 answering "prota!<id>", its pages
 * /index.html and /homescreen/index.html, and the "np" endpoints on ws "/apis" (init, scan_ssids, connect_ssid,
 * ping_to_pspace). It owns the plain-HTTP port 80, which it shares with Prota Space's http answers
 * (/api/state, /api/ip, ...): requests for other hosts are handed to the ProtaSpaceStub.
 * Its data comes from stubs/data/device.json.
 */
public class ProtaDeviceStub extends NanoWSD {

    static final int ID_PORT = 20003;
    static final long READY_DELAY_MS = 1000;
    static final long JOIN_ATTEMPT_MS = 1000;

    private final File dataDir;
    private final ProtaSpaceStub space;
    private final List<ApisSocket> sockets = new CopyOnWriteArrayList<>();
    private volatile String id;
    private volatile boolean configured;
    private volatile boolean present;
    private volatile List<Map<String, Object>> networks;
    private ServerSocket idServer;
    private Thread idThread;

    public ProtaDeviceStub(File dataDir, ProtaSpaceStub space, int httpPort) throws IOException {
        super(Stubs.address(), httpPort);
        this.dataDir = dataDir;
        this.space = space;
        load();
    }

    /** (Re)loads device.json: id, present, configured, networks (ssid, encrypted, quality, password). */
    public synchronized void load() throws IOException {
        String json = new String(Files.readAllBytes(new File(dataDir, "device.json").toPath()), StandardCharsets.UTF_8);
        Map<String, Object> data = ApisSocket.GSON.fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
        id = (String) data.get("id");
        configured = (Boolean) data.get("configured");
        networks = new CopyOnWriteArrayList<>(ApisSocket.GSON.<List<Map<String, Object>>>fromJson(
                ApisSocket.GSON.toJson(data.get("networks")), new TypeToken<List<Map<String, Object>>>() {}.getType()));
        setPresent((Boolean) data.get("present"));
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isConfigured() {
        return configured;
    }

    public void setConfigured(boolean configured) {
        this.configured = configured;
    }

    public boolean isPresent() {
        return present;
    }

    /** Present: the phone is on the device's access point (TCP 20003 answers); absent: connection refused.
     *  A device in AP mode is off the network, so Prota Space then sees its node "offline". */
    public synchronized void setPresent(boolean present) throws IOException {
        this.present = present;
        if (present && idServer == null) {
            idServer = new ServerSocket();
            idServer.setReuseAddress(true);
            idServer.bind(new InetSocketAddress(Stubs.address(), ID_PORT));
            final ServerSocket server = idServer;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    answerIds(server);
                }
            }, "prota-device-id");
            thread.setDaemon(true);
            thread.start();
            idThread = thread;
            if (space.node(id) != null) space.setNodeState(id, "offline");
        } else if (!present && idServer != null) {
            idServer.close();
            idServer = null;
            // a thread blocked in accept() keeps the port listening until accept returns: wake it and wait for it
            try (Socket wake = new Socket(Stubs.address(), ID_PORT)) {
                wake.getInputStream().read();
            } catch (IOException e) {
                // nothing was waiting
            }
            try {
                idThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            idThread = null;
        }
    }

    private void answerIds(ServerSocket server) {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                if (server.isClosed()) return; // accepted while setPresent(false) closed the server: gone
                OutputStream out = socket.getOutputStream();
                out.write(("prota!" + id + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                // closed by setPresent(false) or the client went away
            }
        }
    }

    /** The networks the device sees (live list: tests may add or remove entries). */
    public List<Map<String, Object>> networks() {
        return networks;
    }

    @Override
    public void stop() {
        super.stop();
        try {
            setPresent(false);
        } catch (IOException e) {
            // already closed
        }
    }

    @Override
    protected boolean useGzipWhenAccepted(Response r) {
        return false;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String host = String.valueOf(session.getHeaders().get("host")).replaceAll(":\\d+$", "");
        boolean websocket = isWebsocketRequested(session);
        if (!websocket && !host.equals("prota.local") && !host.equals("localhub.example")) {
            return space.serveHttp(session);
        }
        if (!present) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "No Prota device here");
        if (websocket) return super.serve(session);
        String path = session.getUri();
        if (path.equals("/homescreen/index.html")) return newFixedLengthResponse(Response.Status.OK, MIME_HTML, homescreenPage());
        if (path.equals("/") || path.equals("/index.html")) {
            return newFixedLengthResponse(Response.Status.OK, MIME_HTML, configured ? homescreenPage() : setupPage());
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found: " + path);
    }

    private String homescreenPage() {
        return "<!DOCTYPE html><html><head><title>Prota</title></head><body><h1>Prota</h1><p>Node " + id + "</p></body></html>";
    }

    private String setupPage() {
        return "<!DOCTYPE html><html><head><title>Prota setup</title></head><body><h1>Prota setup</h1>"
                + "<p>This Prota is not configured yet: choose a Wi-Fi network for it.</p></body></html>";
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession session) {
        return new ApisSocket(session, new ApisSocket.Handler() {
            @Override
            public List<String> eps() {
                List<String> eps = new ArrayList<>();
                if (!configured) eps.add("scan_ssids");
                eps.add("connect_ssid");
                eps.add("ping_to_pspace");
                return eps;
            }

            @Override
            public Object call(String name, List<Object> args) throws Exception {
                if (name.equals("scan_ssids")) return scanSsids();
                if (name.equals("connect_ssid")) return connectSsid((String) args.get(0), (String) args.get(1));
                if (name.equals("ping_to_pspace")) return String.valueOf(configured);
                throw new Exception("unknown endpoint: " + name);
            }
        }, sockets);
    }

    private List<Map<String, Object>> scanSsids() throws IOException {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> network : networks) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("ssid", URLEncoder.encode((String) network.get("ssid"), "UTF-8").replace("+", "%20"));
            entry.put("encrypted", network.get("encrypted"));
            entry.put("quality", network.get("quality"));
            result.add(entry);
        }
        return result;
    }

    /** The SSID arrives Base64-encoded (typed in) or plain (picked from the list); a wrong password is known after a
     *  join attempt; a right password puts the node on that network: the device leaves AP mode and Prota Space sees
     *  the node "configure", then "ready". */
    private Object connectSsid(String ssid, String password) throws Exception {
        for (Map<String, Object> network : networks) {
            String name = (String) network.get("ssid");
            if (!name.equals(ssid) && !Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8)).equals(ssid)) {
                continue;
            }
            if (Boolean.TRUE.equals(network.get("encrypted")) && !network.get("password").equals(password)) {
                Thread.sleep(JOIN_ATTEMPT_MS); // the device tries to join before it knows the password is wrong
                throw new Exception("wrong password for " + name);
            }
            new Timer(true).schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        configured = true;
                        setPresent(false);
                        space.setNodeState(id, "configure");
                        Thread.sleep(READY_DELAY_MS);
                        space.setNodeState(id, "ready");
                    } catch (Exception e) {
                        // the node stays where it got
                    }
                }
            }, 100);
            return "connecting to " + name;
        }
        throw new Exception("network not found");
    }
}
