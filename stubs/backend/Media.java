/*
 * STAND-IN BACKEND, not the app's real server: the non-API addresses. The remote-config answer,
 * placeholder images (plain PNGs drawn here), HLS master playlists (a variant per quality) with the
 * variants' playlists and segments, direct video and APK files (filler bytes in valid containers,
 * with Range support), the terms pages and the third parties' consent page (OAuth).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import static backend.StandInBackend.Reply;
import static backend.StandInBackend.obj;

final class Media {

    /** Segments per HLS playlist and seconds per segment. */
    static final int SEGMENTS = 6;
    static final int SEGMENT_SECONDS = 10;

    private final StandInBackend backend;

    Media(StandInBackend backend) {
        this.backend = backend;
    }

    Reply serve(HttpExchange ex, String path) {
        if (path.equals(StandInBackend.CONFIG_PATH)) {
            return Reply.json(obj("base_url", backend.baseUrl()));
        }
        if (path.equals("/") || path.isEmpty()) {
            return Reply.json(obj("name", "stand-in backend (not the real server)", "api", backend.apiUrl()));
        }
        if (path.equals("/pay/checkout")) {
            String q = ex.getRequestURI().getQuery();
            String no = q == null ? "" : q.replaceFirst("^.*orderNo=([^&]*).*$", "$1");
            String html = backend.rewards.checkoutPage(no);
            if (html != null) return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
        if (path.equals("/oauth/authorize")) return backend.oauth.authorizePage(ex.getRequestURI().getRawQuery());
        if (path.startsWith("/static/uploads/")) {
            byte[][] f = backend.security.uploads.get(path.substring("/static/uploads/".length()));
            if (f != null) return new Reply(200, new String(f[1], StandardCharsets.UTF_8), f[0]);
        }
        if (path.startsWith("/static/img/")) {
            return new Reply(200, "image/png", png(path));
        }
        if (path.startsWith("/static/terms/") && path.endsWith(".html")) {
            String html = backend.platform.termHtml(path.substring("/static/terms/".length(), path.length() - 5));
            if (html != null) return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
        if (path.endsWith(".apk")) {
            return ranged(ex, "application/vnd.android.package-archive", filler(new byte[]{'P', 'K', 3, 4}, 256 * 1024));
        }
        if (path.startsWith("/media/")) {
            if (path.endsWith(".m3u8")) {
                String text = path.matches(".*/\\d+p/index\\.m3u8") ? playlist() : master();
                return new Reply(200, "application/vnd.apple.mpegurl", text.getBytes(StandardCharsets.UTF_8));
            }
            if (path.endsWith(".ts")) return ranged(ex, "video/mp2t", tsSegment());
            if (path.endsWith(".mp4")) return ranged(ex, "video/mp4", mp4());
        }
        return new Reply(404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
    }

    /** An address's master playlist: a variant per quality, each its index playlist (NNNp/index.m3u8) with its segments. */
    static String master() {
        return "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1920x1080\n1080p/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1200000,RESOLUTION=1280x720\n720p/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=600000,RESOLUTION=854x480\n480p/index.m3u8\n";
    }

    /** A VOD playlist whose segments sit next to it (relative names seg0.ts, seg1.ts, ...). */
    static String playlist() {
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (int i = 0; i < SEGMENTS; i++) sb.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\nseg").append(i).append(".ts\n");
        return sb.append("#EXT-X-ENDLIST\n").toString();
    }

    /** MPEG-TS null packets (sync byte 0x47, PID 0x1FFF). */
    static byte[] tsSegment() {
        byte[] b = new byte[188 * 64];
        for (int i = 0; i < b.length; i += 188) {
            b[i] = 0x47;
            b[i + 1] = 0x1F;
            b[i + 2] = (byte) 0xFF;
            b[i + 3] = 0x10;
            for (int j = 4; j < 188; j++) b[i + j] = (byte) 0xFF;
        }
        return b;
    }

    /** An ftyp box followed by a free box of filler. */
    static byte[] mp4() {
        ByteBuffer bb = ByteBuffer.allocate(24 + 64 * 1024);
        bb.putInt(24).put("ftyp".getBytes(StandardCharsets.US_ASCII)).put("isom".getBytes(StandardCharsets.US_ASCII))
                .putInt(512).put("isomiso2".getBytes(StandardCharsets.US_ASCII));
        bb.putInt(64 * 1024).put("free".getBytes(StandardCharsets.US_ASCII));
        return bb.array();
    }

    private static byte[] filler(byte[] head, int size) {
        byte[] b = new byte[size];
        System.arraycopy(head, 0, b, 0, head.length);
        for (int i = head.length; i < size; i++) b[i] = (byte) (i * 31);
        return b;
    }

    /** Whole body, or 206 with the asked byte range ("bytes=a-b" / "bytes=a-"). */
    private static Reply ranged(HttpExchange ex, String type, byte[] all) {
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] p = range.substring(6).split("-", -1);
            try {
                long from = p[0].isEmpty() ? 0 : Long.parseLong(p[0].trim());
                long to = p.length > 1 && !p[1].trim().isEmpty() ? Math.min(Long.parseLong(p[1].trim()), all.length - 1) : all.length - 1;
                if (from >= all.length || from > to) {
                    return new Reply(416, type, new byte[0]).header("Content-Range", "bytes */" + all.length);
                }
                byte[] part = new byte[(int) (to - from + 1)];
                System.arraycopy(all, (int) from, part, 0, part.length);
                return new Reply(206, type, part).header("Content-Range", "bytes " + from + "-" + to + "/" + all.length)
                        .header("Accept-Ranges", "bytes");
            } catch (NumberFormatException ignored) {
            }
        }
        return new Reply(200, type, all).header("Accept-Ranges", "bytes");
    }

    /** A plain one-colour PNG; the colour comes from the name, the size from its kind. */
    static byte[] png(String name) {
        int w = 200, h = 280;
        if (name.contains("banner") || name.contains("cover") || name.contains("topic")) {
            w = 320;
            h = 180;
        } else if (name.contains("splash")) {
            w = 180;
            h = 320;
        } else if (name.contains("icon") || name.contains("logo") || name.contains("avatar")) {
            w = h = 64;
        }
        int rgb = name.hashCode() & 0x7F7F7F | 0x303030;
        byte[] raw = new byte[(w * 3 + 1) * h];
        for (int y = 0; y < h; y++) {
            int row = y * (w * 3 + 1);
            for (int x = 0; x < w; x++) {
                raw[row + 1 + x * 3] = (byte) (rgb >> 16);
                raw[row + 2 + x * 3] = (byte) (rgb >> 8);
                raw[row + 3 + x * 3] = (byte) rgb;
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }
}
