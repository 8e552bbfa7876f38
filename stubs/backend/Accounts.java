/*
 * STAND-IN BACKEND, not the app's real server: accounts, passwords, tokens and per-user state,
 * all kept in memory for the life of the server (seed accounts come from catalog.json).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import static backend.StandInBackend.ApiError;
import static backend.StandInBackend.Call;
import static backend.StandInBackend.obj;

/**
 * Register and log in with a password (salted SHA-256), access tokens (2 h) and refresh tokens
 * (30 days) checked on every call that needs an account, rotation on refresh, logout, and the
 * profile the app reads (UcUserProfileBean names: id, userNo, nickname, avatarUrl, points,
 * growthValue, emailMasked, mobileMasked, registerAt, memberExpireAt, memberGroupId, province,
 * city; plus the bound mobile and email that BindStatusBean reads on the same path).
 */
public final class Accounts {

    static final long ACCESS_TTL_MS = 2 * 60 * 60 * 1000L;
    static final long REFRESH_TTL_MS = 30L * 24 * 60 * 60 * 1000L;
    /** Group of a new account that has bought nothing ("普通用户" in the bootstrap's member groups). */
    static final int DEFAULT_GROUP = 1;

    /** One account and everything kept for it. */
    public static final class User {
        public final long id;
        public String username = "";
        public String mobile = "";
        public String email = "";
        String salt;
        String passwordHash;
        public String nickname;
        public String avatarUrl = "";
        public String userNo;
        public String inviteCode;
        public long invitedBy;
        public int memberGroupId = DEFAULT_GROUP;
        /** Epoch millis; 0 = never a member. */
        public long memberExpireAt;
        public long points;
        public long growthValue;
        public final long registerAt = System.currentTimeMillis();
        public String province = "";
        public String city = "";
        /** Per-user state of later features (favorites, progress, ...), by name. */
        public final Map<String, Object> state = new ConcurrentHashMap<>();

        User(long id) {
            this.id = id;
        }

        @SuppressWarnings("unchecked")
        public <T> T state(String name, Supplier<T> init) {
            return (T) state.computeIfAbsent(name, k -> init.get());
        }

        public boolean isMember() {
            return memberExpireAt > System.currentTimeMillis();
        }
    }

    static final class Session {
        final long userId;
        final int deviceId;
        final long expiresAt;
        /** The client's own device id (fingerprint, x-android-id), or "device-N". */
        String device = "";

        Session(long userId, int deviceId, long ttl) {
            this.userId = userId;
            this.deviceId = deviceId;
            this.expiresAt = System.currentTimeMillis() + ttl;
        }

        boolean live() {
            return System.currentTimeMillis() < expiresAt;
        }
    }

    private final StandInBackend backend;
    final Map<Long, User> users = new ConcurrentHashMap<>();
    final Map<String, Session> access = new ConcurrentHashMap<>();
    final Map<String, Session> refresh = new ConcurrentHashMap<>();
    /** Access tokens ended by the device limit. */
    final java.util.Set<String> overLimit = ConcurrentHashMap.newKeySet();
    private final AtomicLong nextId = new AtomicLong(10000);
    final AtomicInteger nextDevice = new AtomicInteger(1);
    private final SecureRandom random = new SecureRandom();
    private String demoHint = "";

    Accounts(StandInBackend backend, JsonObject data) {
        this.backend = backend;
        JsonArray seeds = data.has("accounts") ? data.getAsJsonArray("accounts") : new JsonArray();
        for (JsonElement e : seeds) {
            JsonObject s = e.getAsJsonObject();
            User u = create(str(s, "username"), str(s, "mobile"), str(s, "email"), str(s, "password"));
            if (s.has("nickname")) u.nickname = str(s, "nickname");
            if (s.has("memberGroupId")) u.memberGroupId = s.get("memberGroupId").getAsInt();
            if (s.has("memberDays")) u.memberExpireAt = System.currentTimeMillis() + s.get("memberDays").getAsLong() * 86400000L;
            if (s.has("points")) u.points = s.get("points").getAsLong();
            if (s.has("inviteCode")) u.inviteCode = str(s, "inviteCode");
            if (demoHint.isEmpty()) demoHint = firstNonEmpty(u.username, u.mobile, u.email) + " / " + str(s, "password");
        }
    }

    String demoHint() {
        return demoHint;
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static String firstNonEmpty(String... s) {
        for (String x : s) if (x != null && !x.isEmpty()) return x;
        return "";
    }

    // ---- accounts ----

    synchronized User create(String username, String mobile, String email, String password) {
        User u = new User(nextId.incrementAndGet());
        u.username = username == null ? "" : username;
        u.mobile = mobile == null ? "" : mobile;
        u.email = email == null ? "" : email;
        u.salt = Long.toHexString(random.nextLong());
        u.passwordHash = hash(u.salt, password);
        u.userNo = "U" + u.id;
        u.nickname = firstNonEmpty(u.username, u.mobile.isEmpty() ? "" : "用户" + u.mobile.substring(Math.max(0, u.mobile.length() - 4)),
                u.email.contains("@") ? u.email.substring(0, u.email.indexOf('@')) : "", "用户" + u.id);
        u.inviteCode = Long.toString(u.id * 7919L + 1000003L, 36).toUpperCase(Locale.ROOT);
        users.put(u.id, u);
        return u;
    }

    public User byId(long id) {
        return users.get(id);
    }

    public User byAccount(String account) {
        if (account == null || account.isEmpty()) return null;
        for (User u : users.values()) {
            if (account.equals(u.username) || account.equals(u.mobile) || account.equalsIgnoreCase(u.email)) return u;
        }
        return null;
    }

    public User byInviteCode(String code) {
        if (code == null || code.isEmpty()) return null;
        for (User u : users.values()) if (code.equalsIgnoreCase(u.inviteCode)) return u;
        return null;
    }

    public boolean checkPassword(User u, String password) {
        return u.passwordHash.equals(hash(u.salt, password));
    }

    public void setPassword(User u, String password) {
        u.salt = Long.toHexString(random.nextLong());
        u.passwordHash = hash(u.salt, password);
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest((salt + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- tokens ----

    private String newToken(String prefix) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder(prefix);
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** The account a live access token belongs to, or null. */
    /** The live access session of a token, or null. */
    Session session(String token) {
        Session s = token == null ? null : access.get(token);
        return s != null && s.live() ? s : null;
    }

    /** Ends every token of a user (all devices when device is null, else that device). */
    void endSessions(long userId, String device) {
        access.values().removeIf(s -> s.userId == userId && (device == null || device.equals(s.device)));
        refresh.values().removeIf(s -> s.userId == userId && (device == null || device.equals(s.device)));
    }

    /** Ends a device's tokens as the device limit was passed: they answer code 1005 from then on. */
    void endOverLimit(long userId, String device) {
        access.forEach((t, s) -> {
            if (s.userId == userId && device.equals(s.device)) overLimit.add(t);
        });
        endSessions(userId, device);
    }

    /** Removes an account and all its tokens. */
    void delete(User u) {
        endSessions(u.id, null);
        users.remove(u.id);
    }

    public User byAccessToken(String token) {
        Session s = access.get(token);
        if (s == null || !s.live()) {
            if (s != null) access.remove(token);
            return null;
        }
        return users.get(s.userId);
    }

    /** Issues a token pair and answers LoginData (accessToken, refreshToken, token, userId, device_id, memberGroupId). */
    JsonObject issue(User u, int deviceId, Call call) {
        String at = newToken("at_");
        String rt = newToken("rt_");
        Session as = new Session(u.id, deviceId, ACCESS_TTL_MS), rs = new Session(u.id, deviceId, REFRESH_TTL_MS);
        String device = backend.security == null ? "device-" + deviceId : backend.security.onLogin(u, deviceId, call);
        as.device = device;
        rs.device = device;
        access.put(at, as);
        refresh.put(rt, rs);
        if (call != null) {
            int no = backend.security == null ? deviceId : backend.security.deviceNo(u, device, deviceId);
            call.setCookie("device_token", "dt" + no + "_" + u.id);
        }
        return obj("accessToken", at, "refreshToken", rt, "token", at, "userId", u.id,
                "device_id", deviceId, "memberGroupId", u.memberGroupId, "message", "ok",
                "expiresIn", ACCESS_TTL_MS / 1000);
    }

    // ---- profile ----

    static String time(long millis) {
        return millis <= 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(millis));
    }

    static String mask(String s) {
        if (s == null || s.isEmpty()) return "";
        int at = s.indexOf('@');
        if (at > 0) return s.charAt(0) + "***" + s.substring(at);
        return s.length() <= 7 ? s.charAt(0) + "****" : s.substring(0, 3) + "****" + s.substring(s.length() - 4);
    }

    JsonObject profile(User u) {
        return obj("id", u.id, "userNo", u.userNo, "nickname", u.nickname,
                "avatarUrl", backend.abs(u.avatarUrl), "points", u.points, "growthValue", u.growthValue,
                "mobileMasked", mask(u.mobile), "emailMasked", mask(u.email), "mobile", u.mobile, "email", u.email,
                "registerAt", time(u.registerAt), "memberGroupId", u.isMember() ? u.memberGroupId : DEFAULT_GROUP,
                "memberExpireAt", u.isMember() ? time(u.memberExpireAt) : "", "province", u.province, "city", u.city);
    }

    // ---- routes ----

    void register() {
        backend.route("POST", "user-center/auth/register-by-password", this::registerByPassword);
        backend.route("POST", "user-center/auth/password-login", this::passwordLogin);
        backend.route("POST", "user-center/auth/refresh-token", this::refreshToken);
        backend.route("POST", "user-center/auth/logout", this::logout);
        backend.route("GET", "user-center/user/profile", c -> profile(c.needUser()));
        backend.route("POST", "user-center/user/profile", this::updateProfile);
    }

    private Object registerByPassword(Call c) {
        JsonObject rs = backend.platform.registerSetting();
        if (!rs.get("registerEnabled").getAsBoolean()) throw new ApiError(400, rs.get("registerCloseMsg").getAsString());
        String type = c.str("accountType", "loginType");
        String mobile = c.str("mobile", "phone");
        String email = c.str("email");
        String username = c.str("username", "account");
        if (type.isEmpty()) type = !mobile.isEmpty() ? "mobile" : !email.isEmpty() ? "email" : "username";
        String account;
        if ("mobile".equals(type)) {
            account = mobile.isEmpty() ? username : mobile;
            if (!account.matches("1\\d{10}")) throw new ApiError(400, "手机号格式不正确");
            mobile = account;
            username = "";
        } else if ("email".equals(type)) {
            account = email.isEmpty() ? username : email;
            if (!account.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(400, "邮箱格式不正确");
            email = account;
            username = "";
        } else {
            account = username;
            if (!account.matches("[A-Za-z0-9_]{3,32}")) throw new ApiError(400, "用户名需为3-32位字母、数字或下划线");
        }
        String password = c.str("password");
        int min = rs.get("passwordMin").getAsInt(), max = rs.get("passwordMax").getAsInt();
        if (password.length() < min || password.length() > max) throw new ApiError(400, "密码长度需为" + min + "-" + max + "位");
        String repeat = c.str("repassword", "confirmPassword");
        if (!repeat.isEmpty() && !repeat.equals(password)) throw new ApiError(400, "两次输入的密码不一致");
        boolean verify = "mobile".equals(type) ? rs.get("smsRegisterVerifyEnabled").getAsBoolean()
                : "email".equals(type) && rs.get("emailRegisterVerifyEnabled").getAsBoolean();
        backend.security.checkCaptcha(c);
        if (verify) backend.security.checkCode("register", account, c.str("code", "verifyCode", "smsCode", "emailCode"));
        String invite = c.str("inviteCode", "invite_code");
        User inviter = invite.isEmpty() ? null : byInviteCode(invite);
        if (!invite.isEmpty() && inviter == null) throw new ApiError(400, "邀请码无效");
        if (inviter == null && rs.get("inviteRequired").getAsBoolean()) throw new ApiError(400, "请填写邀请码");
        User u;
        synchronized (this) {
            if (byAccount(account) != null) throw new ApiError(400, "该账号已注册");
            u = create(username, mobile, email, password);
        }
        if (inviter != null) backend.service.bindInviter(u, inviter);
        if (rs.has("giftCoin")) u.points += rs.get("giftCoin").getAsLong();
        if (rs.has("giftPoint")) u.points += rs.get("giftPoint").getAsLong();
        return issue(u, nextDevice.getAndIncrement(), c);
    }

    private Object passwordLogin(Call c) {
        String account = c.str("account", "mobile", "email", "username", "phone");
        String password = c.str("password");
        if (account.isEmpty() || password.isEmpty()) throw new ApiError(400, "请输入账号和密码");
        backend.security.checkCaptcha(c);
        User u = byAccount(account);
        if (u == null) throw new ApiError(400, "account not found");
        if (!checkPassword(u, password)) throw new ApiError(400, "password error");
        return issue(u, nextDevice.getAndIncrement(), c);
    }

    private Object refreshToken(Call c) {
        String rt = c.str("refreshToken", "refresh_token");
        Session s = rt.isEmpty() ? null : refresh.remove(rt);
        if (s == null || !s.live() || !users.containsKey(s.userId)) throw new ApiError(40101, "无效的刷新令牌，请重新登录");
        JsonObject out = issue(users.get(s.userId), s.deviceId, null);
        for (Session x : refresh.values()) if (x.deviceId == s.deviceId && x.userId == s.userId) x.device = s.device;
        for (Session x : access.values()) if (x.deviceId == s.deviceId && x.userId == s.userId) x.device = s.device;
        return out;
    }

    private Object logout(Call c) {
        String t = c.token();
        Session s = t.isEmpty() ? null : access.remove(t);
        if (s != null) {
            refresh.values().removeIf(r -> r.userId == s.userId && r.deviceId == s.deviceId);
        }
        return null;
    }

    private Object updateProfile(Call c) {
        User u = c.needUser();
        String nick = c.str("nickname", "nickName");
        if (!nick.isEmpty()) {
            JsonObject rs = backend.platform.registerSetting();
            int min = rs.get("nicknameMin").getAsInt(), max = rs.get("nicknameMax").getAsInt();
            if (nick.length() < min || nick.length() > max) throw new ApiError(400, "昵称需为" + min + "-" + max + "个字符");
            for (User o : users.values()) if (o != u && nick.equals(o.nickname)) throw new ApiError(400, "该昵称已被使用");
            u.nickname = nick;
        }
        String avatar = c.str("avatarUrl", "avatar");
        if (!avatar.isEmpty()) u.avatarUrl = avatar;
        return profile(u);
    }
}
