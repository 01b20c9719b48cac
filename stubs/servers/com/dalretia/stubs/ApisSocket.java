package com.dalretia.stubs;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

/**
 * Stand-in helper: the server side of the "/apis" websocket protocol that the app's PSEndpoint speaks
 * (used by the Prota Space cloud stand-in and by the Prota device stand-in).
 * On open it sends {"op":"init","eps":[...]}; each request {"ident":..,"value":{"name","args","namespace"}}
 * is answered {"op":"reply","ident":..,"value":..} or {"op":"error","ident":..,"value":"<message>"}.
 */
class ApisSocket extends NanoWSD.WebSocket {

    interface Handler {
        List<String> eps();
        Object call(String name, List<Object> args) throws Exception;
    }

    static final Gson GSON = new Gson();

    private final Handler handler;
    private final List<ApisSocket> openSockets;

    ApisSocket(NanoHTTPD.IHTTPSession session, Handler handler, List<ApisSocket> openSockets) {
        super(session);
        this.handler = handler;
        this.openSockets = openSockets;
    }

    static String message(String op, String ident, Object value) {
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("op", op);
        msg.put("ident", ident);
        msg.put("value", value);
        return GSON.toJson(msg);
    }

    void sendText(String text) {
        try {
            send(text);
        } catch (IOException e) {
            openSockets.remove(this);
        }
    }

    @Override
    protected void onOpen() {
        openSockets.add(this);
        Map<String, Object> init = new LinkedHashMap<>();
        init.put("op", "init");
        init.put("eps", handler.eps());
        sendText(GSON.toJson(init));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onMessage(NanoWSD.WebSocketFrame frame) {
        Map<String, Object> request = GSON.fromJson(frame.getTextPayload(), Map.class);
        String ident = (String) request.get("ident");
        Map<String, Object> value = (Map<String, Object>) request.get("value");
        List<Object> args = value.get("args") == null ? new ArrayList<Object>() : (List<Object>) value.get("args");
        try {
            sendText(message("reply", ident, handler.call((String) value.get("name"), args)));
        } catch (Exception e) {
            sendText(message("error", ident, String.valueOf(e.getMessage() != null ? e.getMessage() : e)));
        }
    }

    @Override
    protected void onClose(NanoWSD.WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
        openSockets.remove(this);
    }

    @Override
    protected void onPong(NanoWSD.WebSocketFrame pong) {
    }

    @Override
    protected void onException(IOException exception) {
        openSockets.remove(this);
    }
}
