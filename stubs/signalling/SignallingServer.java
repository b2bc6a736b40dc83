package signalling;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Replacement of the call's signalling server (outside code): a WebSocket server on 127.0.0.1 (free
 * port) with one room per call. A client sends {"cmd":"register","roomid":R,"clientid":C}, then
 * {"cmd":"send","msg":M}; each M goes to the other member of room R as {"msg":M,"error":""}, held
 * until that member registers if it is not there yet. A third member is refused. start() points the
 * app at it through the system property apprtc.signalling; stop() clears it.
 */
public class SignallingServer {
    public static final String PROPERTY = "apprtc.signalling";

    private final Map<String, Map<String, WebSocket>> rooms = new HashMap<>();
    /** Per room: [sender, message] not yet delivered. */
    private final Map<String, List<String[]>> held = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final WebSocketServer server = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {
        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            synchronized (SignallingServer.this) {
                String[] member = conn.getAttachment();
                if (member != null && rooms.containsKey(member[0])) {
                    rooms.get(member[0]).remove(member[1], conn);
                    if (rooms.get(member[0]).isEmpty()) {
                        rooms.remove(member[0]);
                        held.remove(member[0]);
                    }
                }
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            synchronized (SignallingServer.this) {
                handle(conn, JsonParser.parseString(message).getAsJsonObject());
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) started.countDown();
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    };

    private SignallingServer() {
        server.setReuseAddr(true);
    }

    /** Starts a server on a free loopback port and sets apprtc.signalling to its url(). */
    public static SignallingServer start() throws InterruptedException {
        SignallingServer s = new SignallingServer();
        s.server.start();
        if (!s.started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("signalling server did not start");
        System.setProperty(PROPERTY, s.url());
        return s;
    }

    public String url() {
        return "ws://127.0.0.1:" + server.getPort() + "/";
    }

    public void stop() throws InterruptedException {
        System.clearProperty(PROPERTY);
        server.stop(1000);
    }

    private void handle(WebSocket conn, JsonObject m) {
        String cmd = m.has("cmd") ? m.get("cmd").getAsString() : "";
        if ("register".equals(cmd)) {
            String room = m.get("roomid").getAsString(), client = m.get("clientid").getAsString();
            Map<String, WebSocket> members = rooms.computeIfAbsent(room, r -> new HashMap<>());
            if (!members.containsKey(client) && members.size() >= 2) {
                conn.send(reply("", "room full"));
                return;
            }
            members.put(client, conn);
            conn.setAttachment(new String[]{room, client});
            for (Iterator<String[]> it = held.getOrDefault(room, new ArrayList<>()).iterator(); it.hasNext(); ) {
                String[] h = it.next();
                if (!h[0].equals(client)) {
                    conn.send(reply(h[1], ""));
                    it.remove();
                }
            }
        } else if ("send".equals(cmd)) {
            String[] member = conn.getAttachment();
            if (member == null) {
                conn.send(reply("", "not registered"));
                return;
            }
            String msg = m.get("msg").getAsString();
            for (Map.Entry<String, WebSocket> e : rooms.get(member[0]).entrySet()) {
                if (!e.getKey().equals(member[1])) {
                    e.getValue().send(reply(msg, ""));
                    return;
                }
            }
            held.computeIfAbsent(member[0], r -> new ArrayList<>()).add(new String[]{member[1], msg});
        } else {
            conn.send(reply("", "unknown command"));
        }
    }

    private static String reply(String msg, String error) {
        JsonObject o = new JsonObject();
        o.addProperty("msg", msg);
        o.addProperty("error", error);
        return o.toString();
    }
}
