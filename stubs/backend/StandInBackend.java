/*
 * STAND-IN BACKEND, not the app's real server. The real backend cannot be had, so this small
 * working replacement serves the paths the app calls under /api/ (plus the remote-config answer the
 * app starts from) over its own data: the catalog file /backend/catalog.json, accounts with
 * passwords and tokens kept in memory, and per-user state. It runs on the JDK's HttpServer, bound to
 * 127.0.0.1 on a free port, started in-process by the tests and by the start run.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in server. {@link #start()} binds a free loopback port and returns it running;
 * {@link #configUrl()} is the address the app's remote-config setting points at.
 *
 * Every API answer is the envelope the app reads, {code, msg, data}, with {@link #OK} (200) as the
 * success code ({@code BaseResult.isSuccess()} accepts 200, 1 and 0; the sign-in screen accepts 0
 * and 200). Business failures keep HTTP 200 and carry their own code: 7 with a login message when
 * a token is missing or invalid (what the app's auth interceptor looks for), 40101 for a dead
 * refresh token, 400/404 for the rest.
 *
 * The routes live in one class per area: Platform (start path, config), Accounts (register,
 * password log-in, tokens, profile), Security (codes, code log-in, reset/change password, binding,
 * devices, sessions, deletion, avatar, backgrounds, QR log-in, captcha stand-ins), OAuth (third-party
 * and one-click sign-in, binding third-party accounts), Catalog (categories,
 * movie list and detail), Discover (topics, rank boards, search, filters, home rows), Play (play
 * resolve/start/progress, favourites, ratings, rights, comments, danmaku, people, skip rules),
 * Rewards (VIP storefront and orders, card keys, coins, tasks, sign-in), Service (messages, push,
 * feedback, want-see, invites, customer service), WatchParty (rooms over REST) and Ai (AI answers
 * made from the catalog). Media serves the non-API addresses.
 */
public final class StandInBackend {

    public static final int OK = 200;
    public static final String API = "/api/";
    public static final String CONFIG_PATH = "/config.json";
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** A handler's answer: a JsonElement (wrapped as success data), or a {@link Reply}. */
    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    /** A failure answered as {code, msg, data:null} with HTTP 200. */
    public static final class ApiError extends RuntimeException {
        public final int code;

        public ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** A full answer: status, content type and body bytes, or an envelope. */
    public static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public static Reply json(JsonElement e) {
            return new Reply(200, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, Pattern pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    private final HttpServer server;
    private final ExecutorService pool;
    /** The public port: WebSocket upgrades answered there, all else piped to the HttpServer. */
    private final WatchPartySocket front;
    private final Map<String, Handler> exact = new ConcurrentHashMap<>();
    private final List<Route> patterns = Collections.synchronizedList(new ArrayList<Route>());
    public final Catalog catalog;
    public final Accounts accounts;
    public final Platform platform;
    public final Media media;
    public final Play play;
    public final Discover discover;
    public final Security security;
    public final OAuth oauth;
    public final Rewards rewards;
    public final Service service;
    public final WatchParty watchParty;
    public final Ai ai;

    private StandInBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        JsonObject data = loadData();
        catalog = new Catalog(this, data);
        accounts = new Accounts(this, data);
        platform = new Platform(this, data);
        media = new Media(this);
        play = new Play(this, data);
        discover = new Discover(this);
        security = new Security(this);
        oauth = new OAuth(this);
        rewards = new Rewards(this, data);
        service = new Service(this, data);
        watchParty = new WatchParty(this);
        ai = new Ai(this);
        platform.register();
        accounts.register();
        catalog.register();
        play.register();
        discover.register();
        security.register();
        oauth.register();
        rewards.register();
        service.register();
        watchParty.register();
        ai.register();
        server.createContext("/", this::serve);
        front = new WatchPartySocket(this, server.getAddress().getPort(), pool);
    }

    /** Binds 127.0.0.1 on a free port and starts serving. */
    public static StandInBackend start() {
        try {
            StandInBackend b = new StandInBackend();
            b.server.start();
            b.front.start();
            return b;
        } catch (IOException e) {
            throw new IllegalStateException("stand-in backend failed to start", e);
        }
    }

    public int port() {
        return front.port();
    }

    /** "http://127.0.0.1:PORT", the base_url the config answer gives. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The remote-config answer's URL, for the app's config setting. */
    public String configUrl() {
        return baseUrl() + CONFIG_PATH;
    }

    /** The API root the app's Retrofit services resolve against. */
    public String apiUrl() {
        return baseUrl() + API;
    }

    public void stop() {
        front.stop();
        server.stop(0);
        pool.shutdownNow();
    }

    // ---- switches for tests ----

    /** Turns the maintenance section of the bootstrap on or off. */
    public void setMaintenance(boolean on) {
        platform.setMaintenance(on);
    }

    /** Replaces one entry of the bootstrap's configs (nav, mine, ads, player, home, ...). */
    public void setConfig(String key, JsonElement value) {
        platform.setConfig(key, value);
    }

    /** Replaces one entry of the public register/login setting (codeLoginEnabled, registerEnabled, ...). */
    public void setRegisterSetting(String key, JsonElement value) {
        platform.registerSetting().add(key, value);
    }

    /** Turns the app's own built-in image captcha on or off (captcha config, image, check at password log-in, register, reset and send-code). */
    public void setBuiltinCaptcha(boolean on) {
        setCaptcha(on ? "builtin" : "none");
    }

    /** Switches a captcha on (builtin, tencent, geetest, geetest4, aliyun: a third-party one's page answers with passCaptcha) or off (none). */
    public void setCaptcha(String provider) {
        security.captcha = provider;
    }

    /** Sets the newest app version the version check and bootstrap report. */
    public void setLatestVersion(String version, boolean required) {
        platform.setLatestVersion(version, required);
    }

    // Test-only calls: plain Java methods the app never reaches over HTTP.

    /** Marks a payment order paid (as the payment gateway's callback would) and grants what it bought. */
    public boolean markOrderPaid(String orderNo) {
        return rewards.markPaid(orderNo);
    }

    /** Runs the calendar of daily tasks, chests and sign-in this many days ahead (0: the system's day). */
    public void setDaysAhead(int days) {
        Rewards.daysAhead = days;
    }

    /** The last verification code sent to a phone number or e-mail address (SMS/e-mail are not sent). */
    public String lastVerificationCode(String target) {
        return security.lastCode(target);
    }

    /** What the switched-on third-party captcha's page hands back once a person passes it (Tencent's ticket, Geetest 3's result for the last challenge issued, Geetest 4's pass token, Aliyun's verify param). */
    public String passCaptcha() {
        return security.passCaptcha();
    }

    /** The code drawn in the last built-in captcha image (a person reads it off the image). */
    public String lastCaptchaCode() {
        return security.lastCaptchaCode();
    }

    /** Ends the grace period of an account-deletion request now; true if the account was removed. */
    public boolean completeAccountDeletion(long userId) {
        return security.completeDeletion(userId);
    }

    /**
     * Issues what a third party hands the app once its user agrees, as that third party would: a
     * QQ access token for an openid ("qq"), a WeChat authorization code ("wechat"), or the
     * carrier's one-click token for a phone number ("oneclick").
     */
    public String thirdPartyGrant(String platform, String account) {
        return oauth.grant(platform, account);
    }

    /** Gives a start path ("qq", "wechat-app") an SDK app id (its start answers it), or none (null: the consent page). */
    public void setOAuthAppId(String platform, String appId) {
        if (appId == null) oauth.appIds.remove(platform);
        else oauth.appIds.put(platform, appId);
    }

    /** Approves a submitted skip intro/outro rule so every viewer gets it. */
    public void approveSkipRule(long ruleId) {
        play.approveSkipRule(ruleId);
    }

    /** Publishes an announcement to every account's inbox, as the operator would. */
    public void announce(String title, String content) {
        for (Accounts.User u : accounts.users.values()) service.message(u.id, "announcement", "announcement", title, content, new JsonObject());
    }

    /** Publishes one more topic, with the first topic's movies, after those already listed. */
    public void addTopic(int id, String title) {
        JsonObject t = catalog.topics.get(0).deepCopy();
        t.addProperty("id", id);
        t.addProperty("title", title);
        t.addProperty("sort", id);
        catalog.topics.add(t);
    }

    /** Records sign-ins on the given number of days before today, as the account would have made them then. */
    public void signInEarlierDays(String account, int days) {
        rewards.signEarlier(accounts.byAccount(account), days);
    }

    /** Answers a feedback item or a want-see request as the operator would (the user gets a message). */
    public boolean replyAsOperator(String kind, long id, String reply, boolean done) {
        return service.operatorReply(kind, id, reply, done);
    }

    // ---- routing ----

    /** Registers a handler for METHOD and an API path relative to /api/ ("content/movie/list"). */
    public void route(String method, String path, Handler h) {
        exact.put(method + " " + trim(path), h);
    }

    /** Registers a handler for a path with {name} segments; they reach the handler as call.var(i). */
    public void routeVars(String method, String path, Handler h) {
        String rx = trim(path).replaceAll("\\{[^/]+}", "([^/]+)");
        patterns.add(new Route(method, Pattern.compile(rx), h));
    }

    private static String trim(String p) {
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith(API) || path.equals("/api")) {
                reply = api(ex, trim(path.substring(Math.min(path.length(), 4))));
            } else {
                reply = media.serve(ex, path);
            }
        } catch (Throwable t) {
            reply = Reply.json(envelope(500, "server error: " + t, JsonNull.INSTANCE)).header("X-Error", "1");
        }
        try {
            for (Map.Entry<String, String> h : reply.headers.entrySet()) {
                ex.getResponseHeaders().add(h.getKey(), h.getValue());
            }
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            if ("HEAD".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(reply.status, -1);
            } else {
                ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(reply.body);
                }
            }
        } finally {
            ex.close();
        }
    }

    private Reply api(HttpExchange ex, String path) throws Exception {
        String method = ex.getRequestMethod();
        Call call = new Call(this, ex, path);
        Handler h = exact.get(method + " " + path);
        if (h == null) {
            synchronized (patterns) {
                for (Route r : patterns) {
                    if (!r.method.equals(method)) continue;
                    Matcher m = r.pattern.matcher(path);
                    if (m.matches()) {
                        for (int i = 1; i <= m.groupCount(); i++) call.vars.add(decode(m.group(i)));
                        h = r.handler;
                        break;
                    }
                }
            }
        }
        if (h == null) {
            return new Reply(404, "application/json; charset=utf-8",
                    GSON.toJson(envelope(404, "no such api: " + method + " /api/" + path, JsonNull.INSTANCE))
                            .getBytes(StandardCharsets.UTF_8));
        }
        try {
            Object out = h.handle(call);
            if (out instanceof Reply) return (Reply) out;
            Reply r = Reply.json(envelope(OK, "success", out == null ? JsonNull.INSTANCE : (JsonElement) out));
            r.headers.putAll(call.outHeaders);
            return r;
        } catch (ApiError e) {
            return Reply.json(envelope(e.code, e.getMessage(), JsonNull.INSTANCE));
        }
    }

    static JsonObject envelope(int code, String msg, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.add("data", data);
        return o;
    }

    /** Turns a catalog-relative address ("/static/...", "/media/...") into a full URL here. */
    public String abs(String url) {
        if (url == null || url.isEmpty() || url.startsWith("http://") || url.startsWith("https://")) return url == null ? "" : url;
        return baseUrl() + (url.startsWith("/") ? url : "/" + url);
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static JsonObject loadData() throws IOException {
        try (InputStream in = StandInBackend.class.getResourceAsStream("/backend/catalog.json")) {
            if (in == null) throw new IOException("/backend/catalog.json not on the class path");
            return JsonParser.parseString(new String(readAll(in), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** One request: path variables, query and body parameters, headers, and the caller's account. */
    public static final class Call {
        final StandInBackend backend;
        public final String method;
        public final String path;
        public final List<String> vars = new ArrayList<>();
        public final Map<String, String> query = new LinkedHashMap<>();
        /** JSON body, or form fields as string members; empty when there is none. */
        public final JsonObject body;
        /** The request body as sent. */
        public final byte[] raw;
        /** Multipart file parts: field name -> {filename, content type, bytes}. */
        public final Map<String, Object[]> files = new LinkedHashMap<>();
        final HttpExchange ex;
        final Map<String, String> outHeaders = new LinkedHashMap<>();

        Call(StandInBackend backend, HttpExchange ex, String path) throws IOException {
            this.backend = backend;
            this.ex = ex;
            this.method = ex.getRequestMethod();
            this.path = path;
            parseForm(ex.getRequestURI().getRawQuery(), query);
            byte[] raw = readAll(ex.getRequestBody());
            this.raw = raw;
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
            JsonObject b = new JsonObject();
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            if (!text.isEmpty()) {
                if (type.contains("json") || text.startsWith("{")) {
                    try {
                        JsonElement e = JsonParser.parseString(text);
                        if (e.isJsonObject()) b = e.getAsJsonObject();
                    } catch (Exception ignored) {
                    }
                } else if (type.contains("multipart/form-data")) {
                    parseMultipart(raw, String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")), b, files);
                } else if (type.contains("x-www-form-urlencoded")) {
                    Map<String, String> form = new LinkedHashMap<>();
                    parseForm(text, form);
                    for (Map.Entry<String, String> f : form.entrySet()) b.addProperty(f.getKey(), f.getValue());
                }
            }
            this.body = b;
        }

        /** Splits a multipart/form-data body: text parts into the body, file parts into files. */
        private static void parseMultipart(byte[] raw, String type, JsonObject into, Map<String, Object[]> files) {
            int bi = type.indexOf("boundary=");
            if (bi < 0) return;
            String boundary = type.substring(bi + 9).replace("\"", "").split(";")[0].trim();
            String text = new String(raw, StandardCharsets.ISO_8859_1);
            String delim = "--" + boundary;
            int pos = text.indexOf(delim);
            while (pos >= 0) {
                int start = pos + delim.length();
                if (text.startsWith("--", start)) break;
                int headEnd = text.indexOf("\r\n\r\n", start);
                int next = text.indexOf("\r\n" + delim, headEnd < 0 ? start : headEnd);
                if (headEnd < 0 || next < 0) break;
                String head = text.substring(start, headEnd);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                Matcher ct = Pattern.compile("(?i)content-type:\\s*([^\r\n]+)").matcher(head);
                byte[] data = java.util.Arrays.copyOfRange(raw, headEnd + 4, next);
                if (name.find()) {
                    if (file.find()) {
                        files.put(name.group(1), new Object[]{file.group(1), ct.find() ? ct.group(1).trim() : "application/octet-stream", data});
                    } else {
                        into.addProperty(name.group(1), new String(data, StandardCharsets.UTF_8));
                    }
                }
                pos = next + 2;
            }
        }

        private static void parseForm(String raw, Map<String, String> into) {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
                if (!into.containsKey(k)) into.put(k, v);
            }
        }

        public String var(int i) {
            return vars.get(i);
        }

        /** The first non-blank value among the names, from the query then the body; "" if none. */
        public String str(String... names) {
            for (String n : names) {
                String v = query.get(n);
                if (v != null && !v.trim().isEmpty()) return v.trim();
                JsonElement e = body.get(n);
                if (e != null && !e.isJsonNull()) {
                    String s = e.isJsonPrimitive() ? e.getAsString() : e.toString();
                    if (!s.trim().isEmpty()) return s.trim();
                }
            }
            return "";
        }

        public int num(int def, String... names) {
            String s = str(names);
            if (s.isEmpty()) return def;
            try {
                return (int) Double.parseDouble(s);
            } catch (NumberFormatException e) {
                return def;
            }
        }

        public String header(String name) {
            String v = ex.getRequestHeaders().getFirst(name);
            return v == null ? "" : v.trim();
        }

        /** The access token sent as x-uc-token or Authorization: Bearer; "" when none. */
        public String token() {
            String t = header("x-uc-token");
            if (!t.isEmpty()) return t;
            String auth = header("Authorization");
            return auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : "";
        }

        /** The signed-in account, or null for a guest. A token that is sent but dead fails. */
        public Accounts.User user() {
            String t = token();
            if (t.isEmpty()) return null;
            Accounts.User u = backend.accounts.byAccessToken(t);
            if (u == null && backend.accounts.overLimit.contains(t)) throw new ApiError(1005, "登录设备已达上限，已被强制下线");
            if (u == null) throw new ApiError(7, "token无效或已过期，请重新登录");
            return u;
        }

        /** The signed-in account; a guest gets code 7 "未登录". */
        public Accounts.User needUser() {
            Accounts.User u = user();
            if (u == null) throw new ApiError(7, "未登录，请先登录");
            return u;
        }

        public void setCookie(String name, String value) {
            outHeaders.put("Set-Cookie", name + "=" + value + "; Path=/");
        }
    }

    // ---- small JSON helpers shared by the route classes ----

    /** {k1: v1, k2: v2, ...}; values go through Gson (null stays null). */
    public static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) o.add((String) kv[i], tree(kv[i + 1]));
        return o;
    }

    public static JsonElement tree(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return GSON.toJsonTree(v);
    }

    /** The page shape the app reads: {list, total, page, limit}. */
    public static JsonObject page(List<? extends JsonElement> all, int page, int limit) {
        int p = Math.max(1, page);
        int l = limit <= 0 ? 20 : Math.min(limit, 200);
        com.google.gson.JsonArray list = new com.google.gson.JsonArray();
        int from = (p - 1) * l;
        for (int i = from; i < Math.min(all.size(), from + l); i++) list.add(all.get(i));
        return obj("list", list, "total", all.size(), "page", p, "limit", l);
    }

    /** Starts the stand-in alone and prints its addresses, for a manual start run. */
    public static void main(String[] args) throws Exception {
        StandInBackend b = start();
        System.out.println("stand-in backend (not the real server) running");
        System.out.println("  base_url:   " + b.baseUrl());
        System.out.println("  config url: " + b.configUrl() + "   (set -D" + "app.config.url=" + b.configUrl() + ")");
        System.out.println("  api root:   " + b.apiUrl());
        System.out.println("  demo login: " + b.accounts.demoHint());
        Thread.currentThread().join();
    }
}
