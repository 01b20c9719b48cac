package com.dalretia.stubs;

import com.google.gson.reflect.TypeToken;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLServerSocketFactory;

import fi.iki.elonen.NanoWSD;

/**
 * Stand-in for the Prota Space cloud service (https/wss on spacehub.example:443, also pt./ps. hosts) and for each
 * node's CAS file host (cas.spacehub.example, prota.space): the "/apis?ns=protaspace.base" websocket
 * (register_device, get_node, state/node events), "/api/betas/devices", "/api/state", "/api/ip", the web page,
 * and the CAS files "/<nodeId>/<appName>/<path>" served from a working copy of stubs/data/cas.
 * Its data comes from stubs/data/protaspace.json.
 */
public class ProtaSpaceStub extends NanoWSD {

    static final String NAMESPACE = "protaspace.base";
    static final Map<String, String> CONTENT_TYPES = new HashMap<>();
    static {
        String[] pairs = {"html", "text/html", "htm", "text/html", "js", "application/javascript", "css", "text/css",
                "json", "application/json", "png", "image/png", "jpg", "image/jpeg", "gif", "image/gif",
                "svg", "image/svg+xml", "ico", "image/x-icon", "txt", "text/plain"};
        for (int i = 0; i < pairs.length; i += 2) CONTENT_TYPES.put(pairs[i], pairs[i + 1]);
    }

    private final File dataDir;
    private File casDir;
    private Map<String, Map<String, Object>> nodes = new ConcurrentHashMap<>();
    private List<Map<String, Object>> betaKeys = new ArrayList<>();
    private final Map<String, Map<String, Object>> registeredDevices = new ConcurrentHashMap<>();
    private final Map<String, String> betaDevices = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> requestCounts = new ConcurrentHashMap<>();
    private final List<ApisSocket> sockets = new CopyOnWriteArrayList<>();

    public ProtaSpaceStub(File dataDir, SSLServerSocketFactory sslFactory, int port) throws IOException {
        super(Stubs.address(), port);
        this.dataDir = dataDir;
        makeSecure(sslFactory, null);
        load();
    }

    /** (Re)loads protaspace.json and a fresh working copy of data/cas; forgets devices and request counts. */
    @SuppressWarnings("unchecked")
    public synchronized void load() throws IOException {
        String json = new String(Files.readAllBytes(new File(dataDir, "protaspace.json").toPath()), StandardCharsets.UTF_8);
        Map<String, Object> data = ApisSocket.GSON.fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
        Map<String, Map<String, Object>> loaded = new ConcurrentHashMap<>();
        for (Map<String, Object> node : (List<Map<String, Object>>) data.get("nodes")) {
            loaded.put((String) node.get("node_id"), new ConcurrentHashMap<>(node));
        }
        nodes = loaded;
        betaKeys = (List<Map<String, Object>>) data.get("beta_keys");
        registeredDevices.clear();
        betaDevices.clear();
        requestCounts.clear();
        casDir = Files.createTempDirectory("prota-cas").toFile();
        copyTree(new File(dataDir, "cas").toPath(), casDir.toPath());
    }

    private static void copyTree(Path from, Path to) throws IOException {
        for (Path p : (Iterable<Path>) Files.walk(from)::iterator) {
            Path target = to.resolve(from.relativize(p).toString());
            if (Files.isDirectory(p)) Files.createDirectories(target);
            else Files.copy(p, target);
        }
    }

    public Map<String, Object> node(String nodeId) {
        return nodes.get(nodeId);
    }

    /** register_device args by device id ("id", "name", "platform", "version", "model", "app_version", "msg_token"). */
    public Map<String, Map<String, Object>> registeredDevices() {
        return registeredDevices;
    }

    /** Devices in beta mode: did -> beta key. */
    public Map<String, String> betaDevices() {
        return betaDevices;
    }

    /** Number of requests seen for a path (without query), e.g. "/<nodeId>/hello/app.js". */
    public int requestCount(String path) {
        AtomicInteger count = requestCounts.get(path);
        return count == null ? 0 : count.get();
    }

    /** The working copy of the CAS files: <casDir>/<nodeId>/<appName>/... */
    public File casDir() {
        return casDir;
    }

    /** Writes (or replaces) a CAS file in the working copy, e.g. a new manifest.json with another total_hash. */
    public void writeCasFile(String nodeId, String appName, String path, byte[] content) throws IOException {
        File file = new File(casDir, nodeId + "/" + appName + "/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    /** Sends {"op":"event","ident":ident,"value":value} to every open socket; keys of value update the node it names. */
    @SuppressWarnings("unchecked")
    public void pushEvent(String ident, Object value) {
        if (value instanceof Map) {
            Map<String, Object> node = nodes.get(((Map<String, Object>) value).get("node_id"));
            if (node != null) node.putAll((Map<String, Object>) value);
        }
        String message = ApisSocket.message("event", ident, value);
        for (ApisSocket socket : sockets) socket.sendText(message);
    }

    public void setNodeState(String nodeId, String state) {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("node_id", nodeId);
        value.put("state", state);
        pushEvent("state.changed", value);
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession session) {
        final boolean base = NAMESPACE.equals(session.getParms().get("ns"));
        return new ApisSocket(session, new ApisSocket.Handler() {
            @Override
            public List<String> eps() {
                return base ? Arrays.asList("register_device", "get_node") : new ArrayList<String>();
            }

            @Override
            @SuppressWarnings("unchecked")
            public Object call(String name, List<Object> args) throws Exception {
                if (base && name.equals("register_device")) {
                    Map<String, Object> device = (Map<String, Object>) args.get(0);
                    if (device.get("id") == null) throw new Exception("device id is required");
                    registeredDevices.put((String) device.get("id"), device);
                    return true;
                } else if (base && name.equals("get_node")) {
                    Map<String, Object> node = nodes.get((String) args.get(0));
                    if (node == null) throw new Exception("node not found: " + args.get(0));
                    return node;
                }
                throw new Exception("unknown endpoint: " + name);
            }
        }, sockets);
    }

    @Override
    protected boolean useGzipWhenAccepted(Response r) {
        return false;
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        String path = session.getUri();
        requestCounts.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
        try {
            String body = readBody(session);
            if (path.equals("/api/betas/devices")) return betaDevices(session, body);
            if (path.equals("/api/ip")) return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, session.getRemoteIpAddress());
            if (path.equals("/api/state")) {
                Map<String, Object> node = nodes.get(session.getParms().get("node_id"));
                if (node == null) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not_found");
                return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, (String) node.get("state"));
            }
            if (path.equals("/") || path.startsWith("/ftl")) return newFixedLengthResponse(Response.Status.OK, MIME_HTML, webPage());
            return casFile(path);
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
    }

    private static String readBody(IHTTPSession session) throws IOException {
        String length = session.getHeaders().get("content-length");
        byte[] bytes = new byte[length == null ? 0 : Integer.parseInt(length)];
        new DataInputStream(session.getInputStream()).readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private Response betaDevices(IHTTPSession session, String body) {
        Map<String, String> params = new HashMap<>(session.getParms());
        if (body.trim().startsWith("{")) {
            params.putAll(ApisSocket.GSON.fromJson(body, Map.class));
        } else {
            for (Map.Entry<String, List<String>> e : decodeParameters(body).entrySet()) params.put(e.getKey(), e.getValue().get(0));
        }
        String did = params.get("did");
        if (did == null) return json(Response.Status.BAD_REQUEST, "error", "did is required");
        if (session.getMethod() == Method.DELETE) {
            if (betaDevices.remove(did) == null) return json(Response.Status.NOT_FOUND, "error", "Device is not in beta mode");
            return json(Response.Status.OK, "data", "");
        }
        if (session.getMethod() != Method.POST) return json(Response.Status.METHOD_NOT_ALLOWED, "error", "POST or DELETE");
        for (Map<String, Object> key : betaKeys) {
            if (key.get("bk").equals(params.get("bk")) && key.get("uid").equals(params.get("uid"))) {
                betaDevices.put(did, params.get("bk"));
                return json(Response.Status.OK, "data", ApisSocket.GSON.toJson(key.get("config")));
            }
        }
        return json(Response.Status.FORBIDDEN, "error", "Invalid beta key");
    }

    private static Response json(Response.Status status, String key, String value) {
        Map<String, String> body = new HashMap<>();
        body.put(key, value);
        return newFixedLengthResponse(status, "application/json", ApisSocket.GSON.toJson(body));
    }

    private String webPage() {
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><title>Prota Space</title></head><body><h1>Prota Space</h1><ul>");
        for (Map<String, Object> node : nodes.values()) {
            page.append("<li data-nid=\"").append(node.get("node_id")).append("\">").append(node.get("name"))
                    .append(" (").append(node.get("state")).append(")</li>");
        }
        return page.append("</ul></body></html>").toString();
    }

    private Response casFile(String path) throws IOException {
        File file = new File(casDir, path);
        if (file.isDirectory()) file = new File(file, "index.html");
        if (!file.isFile()) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found: " + path);
        String name = file.getName();
        String type = CONTENT_TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        return newFixedLengthResponse(Response.Status.OK, type == null ? "application/octet-stream" : type,
                new FileInputStream(file), file.length());
    }
}
