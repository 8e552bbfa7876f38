/*
 * STAND-IN BACKEND, not the app's real server: third-party sign-in and binding. The server's part
 * does real work: it lists the platforms, starts an authorization, exchanges what a third party
 * handed the app (an authorization code, QQ's access token, the carrier's one-click token) for a
 * session, and links third-party identities to accounts (status, bind, unbind). The third parties
 * themselves are plain stand-ins: their consent page (/oauth/authorize on this port, where the user
 * names the account held there and agrees) returns to the app's callback address with a code, and
 * a test's own call (StandInBackend.thirdPartyGrant) issues what their apps would hand back.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static backend.StandInBackend.ApiError;
import static backend.StandInBackend.Call;
import static backend.StandInBackend.Reply;
import static backend.StandInBackend.obj;

public final class OAuth {

    /** The platforms listed to the login page and account security: id, name. */
    private static final String[][] PLATFORMS = {{"qq", "QQ"}, {"wechat_app", "微信"}};
    static final String UNBIND_HINT = "解绑前请先绑定手机号或邮箱";

    private final StandInBackend backend;
    private final SecureRandom random = new SecureRandom();
    /** Third-party identity ("qq:openid", "wechat:openid") -> the account it signs in. */
    final Map<String, Long> links = new ConcurrentHashMap<>();
    /** What a third party handed out (code, access token, one-click token) -> its identity; each is taken once. */
    private final Map<String, String> grants = new ConcurrentHashMap<>();
    /** Start path (qq, wechat-app, ...) -> the app id of that platform's mobile SDK; without one the consent page is used. */
    final Map<String, String> appIds = new ConcurrentHashMap<>();

    OAuth(StandInBackend backend) {
        this.backend = backend;
        appIds.put("wechat-app", "wxstandin0000001");
    }

    void register() {
        backend.route("GET", "auth/pub/oauth/social-platforms", c -> {
            JsonArray list = new JsonArray();
            for (String[] p : PLATFORMS) list.add(obj("platform", p[0], "displayName", p[1] + "登录", "icon", null, "sort", list.size() + 1));
            return list;
        });
        backend.route("GET", "user-center/auth/oauth/wechat-app/setting", c -> obj("enabled", true, "appId", appIds.getOrDefault("wechat-app", "")));
        for (String p : new String[]{"qq", "wechat-mp", "wechat-pc", "wechat-app"}) {
            backend.route("GET", "user-center/auth/oauth/" + p + "/start", c -> start(c, p));
        }
        backend.route("POST", "user-center/auth/oauth/qq/login", c -> login(c, "qq"));
        backend.route("POST", "user-center/auth/oauth/wechat/login", c -> login(c, "wechat"));
        backend.route("POST", "user-center/auth/oneclick-login", c -> login(c, "oneclick"));
        backend.route("GET", "user-center/bind/oauth/status", c -> status(c.needUser()));
        backend.route("POST", "user-center/bind/oauth", this::bind);
        backend.route("POST", "user-center/bind/oauth/unbind", this::unbind);
    }

    /** qq, wechat (every WeChat variant) or oneclick. */
    private static String kind(String platform) {
        return platform.startsWith("wechat") ? "wechat" : platform;
    }

    private static String name(String kind) {
        return kind.equals("qq") ? "QQ" : "微信";
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Issues a one-time credential for an identity, as the third party does once its user agrees. */
    String grant(String kind, String account) {
        String t = kind + "_" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        grants.put(t, kind + ":" + account);
        return t;
    }

    /** The SDK's app id when the platform has one, else the consent page here, returning to the app's callback address. */
    private Object start(Call c, String p) {
        String state = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        String appId = appIds.get(p);
        if (appId != null) return obj("appId", appId, "scope", p.equals("qq") ? "get_user_info" : "snsapi_userinfo", "state", state);
        String back = (c.str("clientBase").isEmpty() ? backend.baseUrl() : c.str("clientBase")) + "/api/user-center/auth/oauth/" + p + "/callback";
        return obj("redirectUrl", backend.baseUrl() + "/oauth/authorize?platform=" + p + "&redirect_uri=" + enc(back) + "&state=" + state);
    }

    /** The third party's consent page: a form naming the account held there; sent with it, back to redirect_uri with a code. */
    Reply authorizePage(String rawQuery) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(StandInBackend.decode(pair.substring(0, eq)), StandInBackend.decode(pair.substring(eq + 1)));
        }
        String back = q.getOrDefault("redirect_uri", ""), account = q.getOrDefault("account", "").trim();
        String kind = kind(q.getOrDefault("platform", "qq")), state = q.getOrDefault("state", "");
        if (!back.isEmpty() && !account.isEmpty()) {
            String to = back + (back.contains("?") ? "&" : "?") + "code=" + grant(kind, account) + "&state=" + enc(state);
            return new Reply(302, "text/plain; charset=utf-8", new byte[0]).header("Location", to);
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>授权登录</title></head><body><h1>")
                .append(name(kind)).append("授权（本地替身）</h1><form method=\"get\" action=\"/oauth/authorize\">");
        for (String k : new String[]{"platform", "redirect_uri", "state"}) {
            html.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"")
                    .append(q.getOrDefault(k, "").replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")).append("\">");
        }
        html.append("<p>").append(name(kind)).append("账号：<input name=\"account\"></p><button type=\"submit\">同意授权</button></form></body></html>");
        return new Reply(back.isEmpty() ? 400 : 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The identity behind a code or token the app was handed (a QQ token only with its own openId); each is taken once. */
    private String identity(Call c, String kind) {
        String credential = c.str("code", "oauthCode", "accessToken");
        String id = credential.isEmpty() ? null : grants.get(credential);
        String openId = c.str("openId");
        if (id == null || !id.startsWith(kind + ":") || !openId.isEmpty() && !id.equals(kind + ":" + openId)
                || !grants.remove(credential, id)) {
            throw new ApiError(400, "授权已失效，请重新授权");
        }
        return id;
    }

    /** The linked account of a third-party identity, the account of a one-click phone number, or a new one. */
    private Object login(Call c, String kind) {
        String id = identity(c, kind);
        String phone = kind.equals("oneclick") ? id.substring(id.indexOf(':') + 1) : "";
        Accounts.User u;
        synchronized (backend.accounts) {
            Long linked = links.get(id);
            u = kind.equals("oneclick") ? backend.accounts.byAccount(phone) : linked == null ? null : backend.accounts.byId(linked);
            if (u == null) {
                if (!backend.platform.registerSetting().get("registerEnabled").getAsBoolean()) throw new ApiError(400, "账号不存在");
                u = backend.accounts.create("", phone, "", Long.toHexString(random.nextLong()));
                if (phone.isEmpty()) links.put(id, u.id);
            }
        }
        return backend.accounts.issue(u, backend.accounts.nextDevice.getAndIncrement(), c);
    }

    /** The identity of the platform kind linked to the account, or null. */
    private String linked(Accounts.User u, String kind) {
        for (Map.Entry<String, Long> e : links.entrySet()) if (e.getValue() == u.id && e.getKey().startsWith(kind + ":")) return e.getKey();
        return null;
    }

    /** Unbinding leaves the account a way in: a username, phone or e-mail, or another bound platform. */
    private boolean canUnbind(Accounts.User u) {
        return !u.username.isEmpty() || !u.mobile.isEmpty() || !u.email.isEmpty() || links.values().stream().filter(v -> v == u.id).count() > 1;
    }

    private JsonObject status(Accounts.User u) {
        JsonArray items = new JsonArray();
        for (String[] p : PLATFORMS) items.add(obj("platform", p[0], "displayName", p[1], "icon", null, "bound", linked(u, kind(p[0])) != null));
        boolean can = canUnbind(u);
        return obj("enabled", true, "items", items, "canUnbind", can, "unbindRequireHint", can ? "" : UNBIND_HINT);
    }

    private Object bind(Call c) {
        Accounts.User u = c.needUser();
        String kind = kind(c.str("oauthType", "oauthPlatform"));
        String id = identity(c, kind);
        synchronized (links) {
            Long owner = links.get(id);
            if (owner != null && owner != u.id && backend.accounts.byId(owner) != null) throw new ApiError(400, "该" + name(kind) + "账号已绑定其他账号");
            String mine = linked(u, kind);
            if (mine != null && !mine.equals(id)) throw new ApiError(400, "已绑定其他" + name(kind) + "账号，请先解绑");
            links.put(id, u.id);
        }
        return null;
    }

    private Object unbind(Call c) {
        Accounts.User u = c.needUser();
        String kind = kind(c.str("oauthType"));
        String id = linked(u, kind);
        if (id == null) throw new ApiError(400, "未绑定" + name(kind) + "账号");
        if (!canUnbind(u)) throw new ApiError(400, UNBIND_HINT);
        links.remove(id);
        return null;
    }
}
