/*
 * STAND-IN BACKEND, not the app's real server: the invite-center web page. The app's InviteWebActivity
 * opens only https pages on the host of link_base_url, so this page runs on the JDK's HttpsServer on a
 * second 127.0.0.1 port, started at first use with a self-signed certificate made by the JDK's keytool.
 * /profile/invite?ticket=... shows the ticket owner's invite code, link and invitees (tickets come from
 * web-session-ticket and last 5 minutes); its button hands {text, url} to the app's IQTVInviteBridge.
 * /invite?code=... is the landing page a shared link opens.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class InvitePage {

    private static final char[] PASS = "stand-in".toCharArray();
    private static final long TICKET_MS = 300_000L;

    private final StandInBackend backend;
    /** Ticket -> {user id, expiry millis}. */
    private final Map<String, long[]> tickets = new ConcurrentHashMap<>();
    private HttpsServer server;

    InvitePage(StandInBackend backend) {
        this.backend = backend;
    }

    /** "https://127.0.0.1:PORT", the invite page's link base; starts the HTTPS server the first time. */
    synchronized String baseUrl() {
        if (server == null) start();
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    String ticket(Accounts.User u) {
        String t = "wt_" + u.id + "_" + Long.toHexString(System.nanoTime());
        tickets.put(t, new long[]{u.id, System.currentTimeMillis() + TICKET_MS});
        return t;
    }

    private void start() {
        try {
            File dir = Files.createTempDirectory("stand-in-invite").toFile();
            File store = new File(dir, "invite.p12");
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "invite", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", new String(PASS), "-keypass", new String(PASS))
                    .redirectErrorStream(true).start();
            StandInBackend.readAll(p.getInputStream());
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                ks.load(in, PASS);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASS);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", this::serve);
            server.start();
        } catch (Exception e) {
            throw new IllegalStateException("invite page (https) failed to start", e);
        }
    }

    private void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String ticket = param(ex, "ticket"), code = param(ex, "code");
            int status = 200;
            String body;
            if (path.equals("/profile/invite")) {
                long[] t = tickets.get(ticket);
                Accounts.User u = t == null || t[1] < System.currentTimeMillis() ? null : backend.accounts.byId(t[0]);
                if (u == null) {
                    status = 403;
                    body = "<p>登录已过期，请返回重新打开邀请中心</p>";
                } else {
                    String link = baseUrl() + "/invite?code=" + u.inviteCode;
                    StringBuilder list = new StringBuilder();
                    for (Accounts.User x : backend.accounts.users.values()) {
                        if (x.invitedBy == u.id) list.append("<li>").append(html(x.nickname)).append("</li>");
                    }
                    body = "<h1>邀请中心</h1><p>我的邀请码：<b>" + html(u.inviteCode) + "</b></p><p>" + html(link) + "</p>"
                            + "<button onclick=\"IQTVInviteBridge.share(JSON.stringify({text:'快用我的邀请码 " + html(u.inviteCode)
                            + " 注册领会员！',url:'" + link + "'}))\">分享给好友</button><h2>我邀请的好友</h2><ul>" + list + "</ul>";
                }
            } else if (path.equals("/invite")) {
                body = "<h1>好友邀请你来看片</h1><p>下载 App 注册时填写邀请码：<b>" + html(code) + "</b></p>";
            } else {
                status = 404;
                body = "<p>页面不存在</p>";
            }
            byte[] out = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>邀请中心</title></head><body>"
                    + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private static String param(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String kv : q.split("&")) {
                if (kv.startsWith(name + "=")) return URLDecoder.decode(kv.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
