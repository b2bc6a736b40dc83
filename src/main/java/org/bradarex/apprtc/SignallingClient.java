/*
 * Wraps the WebSocket that carries a call's signalling. onOpen registers this client in the room
 * and then flushes the messages that sendMessage queued before registration; later messages go
 * straight out. Incoming frames are unwrapped and handed to Events as either a message or an
 * error. onOpen and sendMessage lock the same object, so no message can be queued after the flush.
 */
package org.bradarex.apprtc;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The call's signalling channel: a WebSocket to the address the call screen got (WS_URL), registered
 * in the call's room; each message goes to the other member of the room. Messages sent before the
 * socket is open wait for it. Events come on the socket's thread.
 */
class SignallingClient extends WebSocketClient {
    interface Events {
        void onSignallingMessage(JSONObject message);

        void onSignallingError(String description);
    }

    private final String room, clientId;
    private final Events events;
    private final List<String> waiting = new ArrayList<>();
    private boolean registered;

    SignallingClient(String url, String room, String clientId, Events events) {
        super(URI.create(url));
        this.room = room;
        this.clientId = clientId;
        this.events = events;
    }

    @Override
    public synchronized void onOpen(ServerHandshake handshake) {
        try {
            // Registration is the first frame:
            // {"cmd":"register","roomid":room,"clientid":clientId}.
            send(new JSONObject().put("cmd", "register").put("roomid", room).put("clientid", clientId).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        registered = true;
        for (String m : waiting) send(m);
        waiting.clear();
    }

    synchronized void sendMessage(JSONObject message) {
        String m;
        try {
            // The payload travels as a string inside the envelope: {"type":"bye"} becomes
            // {"cmd":"send","msg":"{\"type\":\"bye\"}"}.
            m = new JSONObject().put("cmd", "send").put("msg", message.toString()).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // After registration, a message sent while the socket is not open is neither sent nor
        // kept.
        if (!registered) waiting.add(m);
        else if (isOpen()) send(m);
    }

    @Override
    public void onMessage(String text) {
        try {
            JSONObject reply = new JSONObject(text);
            // optString gives "" when there is no error key, so only a non-empty error counts.
            // Otherwise "msg" must hold a JSON string, and a missing or malformed one is reported
            // as a bad message.
            if (!reply.optString("error").isEmpty()) {
                events.onSignallingError(reply.getString("error"));
            } else {
                events.onSignallingMessage(new JSONObject(reply.getString("msg")));
            }
        } catch (JSONException e) {
            events.onSignallingError("Bad signalling message: " + text);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception ex) {
        events.onSignallingError("Signalling: " + ex.getMessage());
    }
}
