/*
 * STAND-IN BACKEND, not the app's real server: the watch-party live channel
 * (GET /api/watch-party/ws?roomId=..&token=..). The JDK's HttpServer cannot upgrade a connection,
 * so the backend's public port is this small socket front: a WebSocket request is answered here
 * (RFC 6455 handshake, text frames), every other connection is piped to the HttpServer as is.
 * In a room, "message.send" is stored and relayed to all members as "message.new", and
 * "play.command" is applied to the room and relayed as "play.sync" (data: the room).
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import static backend.StandInBackend.obj;

final class WatchPartySocket {

    private static final String WS_PATH = StandInBackend.API + "watch-party/ws";

    private final StandInBackend backend;
    private final ServerSocket front;
    private final int httpPort;
    private final ExecutorService pool;
    private final Map<Long, List<OutputStream>> peers = new ConcurrentHashMap<>();

    WatchPartySocket(StandInBackend backend, int httpPort, ExecutorService pool) throws IOException {
        this.backend = backend;
        this.httpPort = httpPort;
        this.pool = pool;
        front = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    int port() {
        return front.getLocalPort();
    }

    void start() {
        pool.execute(() -> {
            while (!front.isClosed()) {
                try {
                    Socket s = front.accept();
                    pool.execute(() -> handle(s));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
        }
    }

    private void handle(Socket s) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b, tail = 0;
            while (tail != 0x0D0A0D0A && (b = in.read()) >= 0) {
                head.write(b);
                tail = tail << 8 | b;
            }
            String text = head.toString(StandardCharsets.ISO_8859_1.name());
            String[] line = text.split("\r\n", 2)[0].split(" ");
            if (line.length > 1 && line[1].startsWith(WS_PATH + "?")) {
                webSocket(s, in, text, line[1].substring(WS_PATH.length() + 1));
                return;
            }
            Socket http = new Socket(InetAddress.getLoopbackAddress(), httpPort);
            http.getOutputStream().write(head.toByteArray());
            pool.execute(() -> pipe(in, http, s));
            pipe(http.getInputStream(), s, http);
        } catch (IOException e) {
            close(s);
        }
    }

    private void pipe(InputStream from, Socket to, Socket other) {
        byte[] buf = new byte[16384];
        try {
            for (int n; (n = from.read(buf)) >= 0; ) {
                to.getOutputStream().write(buf, 0, n);
                to.getOutputStream().flush();
            }
        } catch (IOException ignored) {
        }
        close(to);
        close(other);
    }

    private void webSocket(Socket s, InputStream in, String head, String query) throws IOException {
        Map<String, String> q = new java.util.HashMap<>();
        for (String p : query.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
        }
        String key = null;
        for (String h : head.split("\r\n")) if (h.toLowerCase().startsWith("sec-websocket-key:")) key = h.substring(18).trim();
        Accounts.User user = backend.accounts.byAccessToken(q.getOrDefault("token", ""));
        WatchParty.Room room = null;
        try {
            room = backend.watchParty.rooms.get(Long.parseLong(q.getOrDefault("roomId", "")));
        } catch (NumberFormatException ignored) {
        }
        OutputStream out = s.getOutputStream();
        if (key == null || user == null || room == null || !room.members.containsKey(user.id)) {
            int code = user == null ? 401 : 403;
            out.write(("HTTP/1.1 " + code + " Refused\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            close(s);
            return;
        }
        String accept;
        try {
            accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
        } catch (Exception e) {
            throw new IOException(e);
        }
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        List<OutputStream> members = peers.computeIfAbsent(room.id, k -> new CopyOnWriteArrayList<>());
        members.add(out);
        DataInputStream d = new DataInputStream(in);
        try {
            while (true) {
                int b0 = d.readUnsignedByte(), b1 = d.readUnsignedByte();
                long len = b1 & 0x7f;
                if (len == 126) len = d.readUnsignedShort();
                else if (len == 127) len = d.readLong();
                byte[] mask = new byte[4];
                // Frames are read whether or not the client set the mask bit, while RFC 6455 has a
                // server close the connection when a client frame arrives unmasked.
                if ((b1 & 0x80) != 0) d.readFully(mask);
                byte[] p = new byte[(int) len];
                d.readFully(p);
                for (int i = 0; i < p.length; i++) p[i] ^= mask[i % 4];
                // Only the opcode is used: the FIN bit is not checked and continuation frames
                // (opcode 0) are passed over, so a text message split across several frames is not
                // reassembled as RFC 6455 describes.
                int op = b0 & 0x0f;
                // A close frame ends the loop and the socket is closed without a close frame being
                // sent back, where RFC 6455 has the receiving endpoint answer with its own close
                // frame.
                if (op == 8) break;
                if (op == 9) frame(out, 0x8A, p);
                if (op == 1) onText(user, room, new String(p, StandardCharsets.UTF_8), out);
            }
        } catch (IOException ignored) {
        } finally {
            members.remove(out);
            close(s);
        }
    }

    private void onText(Accounts.User user, WatchParty.Room room, String text, OutputStream self) {
        JsonObject msg;
        try {
            msg = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        String type = msg.has("type") ? msg.get("type").getAsString() : "";
        JsonObject data = msg.has("data") && msg.get("data").isJsonObject() ? msg.getAsJsonObject("data") : new JsonObject();
        try {
            if (type.equals("message.send")) {
                JsonObject m = backend.watchParty.send(user, room, str(data, "clientMessageId"), str(data, "content"));
                relay(room.id, obj("type", "message.new", "roomId", room.id, "data", m));
            } else if (type.equals("play.command")) {
                Long pos = data.has("positionMs") ? data.get("positionMs").getAsLong() : null;
                Integer ep = data.has("episodeId") ? data.get("episodeId").getAsInt() : null;
                JsonObject r = backend.watchParty.play(user, room, str(data, "action"), pos, ep);
                relay(room.id, obj("type", "play.sync", "roomId", room.id, "data", r));
            }
        } catch (StandInBackend.ApiError e) {
            send(self, obj("type", "error", "roomId", room.id, "data", obj("message", e.getMessage())));
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
    }

    private void relay(long roomId, JsonObject event) {
        for (OutputStream out : peers.getOrDefault(roomId, java.util.Collections.emptyList())) send(out, event);
    }

    private static void send(OutputStream out, JsonObject event) {
        try {
            frame(out, 0x81, event.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    private static void frame(OutputStream out, int first, byte[] p) throws IOException {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(first);
        // Lengths are written in the 7-bit or 16-bit extended form only; RFC 6455 uses the 64-bit
        // form (marker 127) for payloads above 65535 bytes, which this stub never emits.
        if (p.length < 126) {
            f.write(p.length);
        } else {
            f.write(126);
            f.write(p.length >> 8);
            f.write(p.length & 0xff);
        }
        f.write(p);
        synchronized (out) {
            out.write(f.toByteArray());
            out.flush();
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
