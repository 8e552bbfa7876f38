/*
 * STAND-IN BACKEND, not the app's real server: account security. Verification codes (SMS and
 * e-mail are not sent anywhere: a code is kept here and a test reads it with lastCode), log-in
 * with a code, password reset and change, binding phone and e-mail, token verification, devices
 * and sessions with a device limit, account deletion, avatar upload, profile backgrounds, QR
 * log-in confirmation, the captcha a test switches on (the app's built-in image captcha, drawn here,
 * or a third-party one, whose page's answers a test's own call issues) checked at password log-in,
 * register, password reset and wherever a code is sent (third-party sign-in is in OAuth).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import static backend.StandInBackend.ApiError;
import static backend.StandInBackend.Call;
import static backend.StandInBackend.obj;

public final class Security {

    static final long CODE_TTL_MS = 5 * 60 * 1000L;
    static final long RESEND_MS = 60 * 1000L;
    static final int MAX_DEVICES = 3;
    static final long DELETION_GRACE_MS = 7L * 24 * 60 * 60 * 1000L;
    static final long QR_TTL_MS = 5 * 60 * 1000L;

    static final class Code {
        final String code;
        final long sentAt = System.currentTimeMillis();
        int tries;

        Code(String code) {
            this.code = code;
        }
    }

    /** One device an account has signed in on (UserDeviceItemBean). */
    static final class Device {
        final String id;
        String name = "", type = "android", brand = "", model = "", appVersion = "", ip = "127.0.0.1";
        long lastLoginAt;
        final String sessionNo;
        /** The device number of the first sign-in here (it names the device_token cookie). */
        int no;

        Device(String id, String sessionNo) {
            this.id = id;
            this.sessionNo = sessionNo;
        }
    }

    static final class Qr {
        final String id;
        final String deviceName, platform;
        final long expiresAt = System.currentTimeMillis() + QR_TTL_MS;
        /** 0 waiting, 1 scanned, 2 confirmed, 3 cancelled, 4 expired. */
        volatile int status;
        volatile long userId;
        volatile String token;

        Qr(String id, String deviceName, String platform) {
            this.id = id;
            this.deviceName = deviceName;
            this.platform = platform;
        }
    }

    private final StandInBackend backend;
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong seq = new AtomicLong(100);
    /** "scene|target" -> code. */
    final Map<String, Code> codes = new ConcurrentHashMap<>();
    /** target -> last code sent there, for tests. */
    private final Map<String, String> lastCodes = new ConcurrentHashMap<>();
    final Map<String, Qr> qrs = new ConcurrentHashMap<>();
    final Map<String, byte[][]> uploads = new ConcurrentHashMap<>();
    private final List<JsonObject> backgrounds = new ArrayList<>();
    /** The captcha switched on (StandInBackend.setCaptcha): none, builtin, tencent, geetest (Geetest 3), geetest4 or aliyun; captcha id -> code, a Geetest 3 challenge -> its validate, or a third party's issued answer -> its provider (a Tencent page answer -> tencent-page). */
    volatile String captcha = "none";
    final Map<String, String> captchas = new ConcurrentHashMap<>();
    private volatile String lastCaptcha, lastChallenge;

    Security(StandInBackend backend) {
        this.backend = backend;
        String[][] bg = {{"1", "默认", "0", "1"}, {"2", "星空", "0", "0"}, {"3", "海浪", "20", "0"}, {"4", "极光", "50", "0"}};
        for (String[] b : bg) {
            backgrounds.add(obj("bg_id", Integer.parseInt(b[0]), "bg_name", b[1], "bg_thumb", "/static/img/bg-thumb-" + b[0] + ".png",
                    "bg_img", "/static/img/bg-cover-" + b[0] + ".png", "bg_group", "default", "bg_points", Integer.parseInt(b[2]),
                    "bg_is_free", "0".equals(b[2]) ? 1 : 0, "bg_is_default", Integer.parseInt(b[3]), "bg_status", 1,
                    "bg_sort", Integer.parseInt(b[0]), "status", 1));
        }
    }

    /** Test-only: the last verification code sent to a phone number or e-mail address; null if none. */
    public String lastCode(String target) {
        return lastCodes.get(target);
    }

    void register() {
        backend.route("POST", "user-center/auth/send-mobile-code", c -> sendCode(c, "mobile"));
        backend.route("POST", "user-center/auth/send-email-code", c -> sendCode(c, "email"));
        backend.route("POST", "user-center/auth/mobile-code-login", c -> codeLogin(c, "mobile"));
        backend.route("POST", "user-center/auth/email-code-login", c -> codeLogin(c, "email"));
        backend.route("POST", "user-center/auth/reset-password", this::resetPassword);
        backend.route("POST", "user-center/user/change-password", this::changePassword);
        backend.route("GET", "user-center/token/verify", c -> userInfo(c.needUser()));
        backend.route("GET", "user-center/bind/gate/check", this::bindGate);

        backend.route("POST", "user-center/bind/send-bind-mobile-code", c -> sendBindCode(c, "mobile", "bind_mobile"));
        backend.route("POST", "user-center/bind/send-bind-email-code", c -> sendBindCode(c, "email", "bind_email"));
        backend.route("POST", "user-center/bind/send-current-mobile-code", c -> sendCurrentCode(c, "mobile"));
        backend.route("POST", "user-center/bind/send-current-email-code", c -> sendCurrentCode(c, "email"));
        backend.route("POST", "user-center/bind/verify-current-mobile", c -> verifyCurrent(c, "mobile"));
        backend.route("POST", "user-center/bind/verify-current-email", c -> verifyCurrent(c, "email"));
        backend.route("POST", "user-center/bind/mobile", c -> bind(c, "mobile"));
        backend.route("POST", "user-center/bind/email", c -> bind(c, "email"));

        backend.route("GET", "user-center/device/list", this::deviceList);
        backend.route("GET", "user-center/device/limit", this::deviceLimit);
        backend.route("POST", "user-center/device/rename", this::deviceRename);
        backend.route("POST", "user-center/device/unbind", this::deviceUnbind);
        backend.route("GET", "user-center/device/login-log", c -> {
            Accounts.User u = c.needUser();
            List<JsonObject> log = u.state("loginLog", java.util.concurrent.CopyOnWriteArrayList::new);
            return StandInBackend.page(new ArrayList<>(log), c.num(1, "page"), c.num(20, "pageSize", "limit"));
        });
        backend.route("GET", "user-center/session/list", this::sessionList);
        backend.route("POST", "user-center/session/kickout", this::sessionKickout);
        backend.route("POST", "user-center/session/logout-all", c -> {
            Accounts.User u = c.needUser();
            String keep = currentDevice(c);
            for (Device d : new ArrayList<>(devices(u).values())) if (!d.id.equals(keep)) backend.accounts.endSessions(u.id, d.id);
            return null;
        });

        backend.route("GET", "user-center/user/account-deletion/status", c -> deletionStatus(c.needUser()));
        backend.route("GET", "user-center/user/account-deletion/code", this::deletionCode);
        backend.route("POST", "user-center/user/account-deletion/apply", this::deletionApply);
        backend.route("POST", "user-center/user/account-deletion/cancel", this::deletionCancel);

        backend.route("POST", "user-center/user/avatar/upload", this::avatarUpload);
        backend.route("GET", "user-center/user/backgrounds", this::backgroundList);
        backend.route("POST", "user-center/user/background/set", this::backgroundSet);

        backend.route("GET", "user-center/qr-login/generate", this::qrGenerate);
        backend.route("GET", "user-center/qr-login/check-status", this::qrStatus);
        backend.route("GET", "user-center/qr-login/scan", this::qrScan);
        backend.route("POST", "user-center/qr-login/confirm", c -> qrDecide(c, true));
        backend.route("POST", "user-center/qr-login/cancel", c -> qrDecide(c, false));

        // captcha: the one a test switches on (setCaptcha), else none; a third party's page answers
        // with what passCaptcha issued, and Tencent's verification turns that into its verify ticket
        backend.route("GET", "service/captcha/app-config", c -> obj("enabled", !captcha.equals("none"), "type", captcha,
                "tencent", captcha.equals("tencent") ? obj("app_id", "stand-in-app", "mode", "popup", "enable", true) : null, "geetest", null));
        backend.route("GET", "service/captcha/app-check_required", c -> obj("required", !captcha.equals("none"), "type", captcha));
        backend.route("GET", "service/captcha/app-geetest/check_required", c -> obj("required", false));
        backend.route("GET", "service/captcha/public-config", c -> {
            JsonArray providers = new JsonArray();
            if (!captcha.equals("none")) providers.add(captcha);
            JsonObject o = obj("provider", captcha, "providers", providers);
            if (captcha.equals("tencent")) o.addProperty("tencentAppId", "stand-in-app");
            if (captcha.equals("geetest4")) o.addProperty("geetest4Id", "stand-in-gt4");
            if (captcha.equals("aliyun")) {
                o.addProperty("aliyunSceneId", "stand-in-scene");
                o.addProperty("aliyunPrefix", "stand-in");
            }
            return o;
        });
        backend.route("GET", "service/captcha/app-geetest3/register", c -> obj("status", 1, "response", "{\"success\":1}", "session_key", token("gs_")));
        backend.route("POST", "service/captcha/app-geetest3/verify", c -> obj("verify_ticket", token("vt_")));
        backend.route("GET", "service/captcha/geetest3/register", c -> {
            lastChallenge = token("ch_");
            captchas.put(lastChallenge, token("vd_"));
            return obj("gt", "stand-in", "challenge", lastChallenge, "success", 1, "new_captcha", true, "newCaptcha", true);
        });
        backend.route("POST", "service/captcha/geetest3/verify", c -> obj("verify_ticket", token("vt_")));
        backend.route("POST", "service/captcha/geetest4/verify", c -> obj("verify_ticket", token("vt_")));
        backend.route("POST", "service/captcha/app-tencent/verify", c -> {
            if (!"tencent-page".equals(captchas.remove(c.str("ticket")))) throw new ApiError(400, "验证失败");
            String ticket = token("vt_");
            captchas.put(ticket, "tencent-official");
            return obj("verify_ticket", ticket, "verified", true, "user_ip", "127.0.0.1", "response", 1);
        });
        backend.route("POST", "service/captcha/aliyun/verify", c -> obj("verify_ticket", token("vt_"), "verified", true));
        backend.route("POST", "base/captcha", c -> newCaptcha());
    }

    // ---- built-in image captcha ----

    /** 5x7 dot glyphs of the digits 0-9, one row per entry, high bit on the left. */
    private static final int[][] DIGITS = {
            {14, 17, 19, 21, 25, 17, 14}, {4, 12, 4, 4, 4, 4, 14}, {14, 17, 1, 2, 4, 8, 31}, {31, 2, 4, 2, 1, 17, 14},
            {2, 6, 10, 18, 31, 2, 2}, {31, 16, 30, 1, 1, 17, 14}, {6, 8, 16, 30, 17, 17, 14}, {31, 1, 2, 4, 8, 8, 8},
            {14, 17, 17, 14, 17, 17, 14}, {14, 17, 17, 15, 1, 2, 12}};

    /** A new four-digit code drawn into a PNG, kept under its id; BuiltinCaptchaBean (picPath as a base64 data URI). */
    private JsonObject newCaptcha() throws java.io.IOException {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) code.append(random.nextInt(10));
        String id = token("cap_");
        captchas.put(id, code.toString());
        lastCaptcha = code.toString();
        String png = java.util.Base64.getEncoder().encodeToString(captchaPng(code.toString()));
        return obj("captchaId", id, "picPath", "data:image/png;base64," + png, "captchaLength", 4, "openCaptcha", captcha.equals("builtin"));
    }

    /** Draws the digits (glyphs scaled four times, each a little shifted) over noise lines into a 120x40 PNG. */
    private byte[] captchaPng(String code) throws java.io.IOException {
        int w = 120, h = 40, scale = 4;
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, 0xF2F4F8);
        for (int n = 0; n < 4; n++) {
            int y0 = random.nextInt(h), y1 = random.nextInt(h), color = 0x8090A0 + random.nextInt(0x30) * 0x010101;
            for (int x = 0; x < w; x++) img.setRGB(x, y0 + (y1 - y0) * x / w, color);
        }
        for (int i = 0; i < code.length(); i++) {
            int[] glyph = DIGITS[code.charAt(i) - '0'];
            int ox = 10 + i * 26, oy = 4 + random.nextInt(6), color = random.nextInt(0x60) * 0x010101 + random.nextInt(0x60) * 0x010000;
            for (int r = 0; r < 7; r++) {
                for (int col = 0; col < 5; col++) {
                    if ((glyph[r] >> (4 - col) & 1) == 0) continue;
                    for (int d = 0; d < scale * scale; d++) img.setRGB(ox + col * scale + d % scale, oy + r * scale + d / scale, color);
                }
            }
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /**
     * While a captcha is on, a call it guards must carry that captcha's answer: a live built-in
     * captchaId and its code, or what the third party issued (Tencent's verify ticket as captchaId,
     * Geetest 3's challenge with its validate, Geetest 4's pass token, Aliyun's verify param); each answers once.
     */
    void checkCaptcha(Call c) {
        checkCaptcha(c::str);
    }

    void checkCaptcha(java.util.function.Function<String, String> field) {
        if (captcha.equals("none")) return;
        String provider = field.apply("captchaProvider").isEmpty() ? "builtin" : field.apply("captchaProvider");
        String code = captchas.remove(field.apply(provider.equals("geetest4") ? "gt4PassToken" : provider.equals("aliyun") ? "aliyunCaptchaVerifyParam" : provider.equals("geetest3") ? "geetestChallenge" : "captchaId"));
        if (!provider.startsWith(captcha) || code == null || !code.equalsIgnoreCase(provider.equals("builtin") ? field.apply("captchaValue") : provider.equals("geetest3") ? field.apply("geetestValidate") : provider)) throw new ApiError(400, captcha.equals("builtin") ? "图形验证码错误" : "请完成安全验证");
    }

    /** Test-only: what the switched-on third-party captcha's page hands back when a user passes it (Geetest 3's: the last challenge issued, its validate and seccode). */
    public String passCaptcha() {
        if (captcha.equals("geetest")) {
            String validate = captchas.get(lastChallenge);
            return obj("geetest_challenge", lastChallenge, "geetest_validate", validate, "geetest_seccode", validate + "|jordan").toString();
        }
        String answer = token("pass_");
        captchas.put(answer, captcha.equals("tencent") ? "tencent-page" : captcha);
        return answer;
    }

    /** Test-only: the code of the last captcha image drawn. */
    public String lastCaptchaCode() {
        return lastCaptcha;
    }

    private String token(String prefix) {
        return prefix + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    // ---- devices ----

    private Map<String, Device> devices(Accounts.User u) {
        return u.state("devices", () -> java.util.Collections.synchronizedMap(new LinkedHashMap<String, Device>()));
    }

    /** Records a sign-in on a device (the client's deviceId, fingerprint or x-android-id); ends the oldest device past the limit. */
    String onLogin(Accounts.User u, int deviceNo, Call c) {
        if (c == null) return "device-" + deviceNo;
        String id = c.str("deviceId", "device_id", "device_fingerprint");
        if (id.isEmpty()) id = c.header("x-android-id");
        if (id.isEmpty()) {
            // the device_token cookie this server set at an earlier sign-in on the same app
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("device_token=dt(\\d+)_(\\d+)").matcher(c.header("Cookie"));
            while (m.find()) {
                if (Long.parseLong(m.group(2)) != u.id) continue;
                for (Device d : devices(u).values()) if (d.id.equals("device-" + m.group(1)) || d.no == Integer.parseInt(m.group(1))) id = d.id;
            }
        }
        if (id.isEmpty()) id = "device-" + deviceNo;
        Map<String, Device> devs = devices(u);
        Device d;
        synchronized (devs) {
            d = devs.get(id);
            if (d == null) {
                d = new Device(id, "S" + seq.incrementAndGet());
                d.no = deviceNo;
                devs.put(id, d);
            }
            d.name = first(c.str("deviceName", "device_name", "device_model"), d.name, "Android 设备");
            d.model = first(c.str("deviceModel", "device_model", "model"), d.model);
            d.brand = first(c.str("brand", "device_brand"), d.brand);
            d.type = first(c.str("deviceType", "device_type"), d.type);
            d.appVersion = first(c.str("appVersion", "app_version"), d.appVersion);
            d.lastLoginAt = System.currentTimeMillis();
            u.<List<JsonObject>>state("loginLog", java.util.concurrent.CopyOnWriteArrayList::new).add(0, obj("deviceId", d.id,
                    "deviceName", d.name, "ip", d.ip, "loginAt", Accounts.time(d.lastLoginAt), "result", "success"));
            while (devs.size() > MAX_DEVICES) {
                Device oldest = null;
                for (Device x : devs.values()) if (x != d && (oldest == null || x.lastLoginAt < oldest.lastLoginAt)) oldest = x;
                if (oldest == null) break;
                devs.remove(oldest.id);
                backend.accounts.endOverLimit(u.id, oldest.id);
            }
        }
        return id;
    }

    /** The number that names a device's device_token cookie. */
    int deviceNo(Accounts.User u, String device, int fallback) {
        Device d = devices(u).get(device);
        return d == null ? fallback : d.no;
    }

    private static String first(String... s) {
        for (String x : s) if (x != null && !x.isEmpty()) return x;
        return "";
    }

    private String currentDevice(Call c) {
        Accounts.Session s = backend.accounts.session(c.token());
        return s == null ? "" : s.device;
    }

    private boolean online(Accounts.User u, String device) {
        for (Accounts.Session s : backend.accounts.refresh.values()) if (s.userId == u.id && device.equals(s.device) && s.live()) return true;
        return false;
    }

    private Object deviceList(Call c) {
        Accounts.User u = c.needUser();
        String cur = currentDevice(c);
        List<Device> list;
        Map<String, Device> devs = devices(u);
        synchronized (devs) {
            list = new ArrayList<>(devs.values());
        }
        list.sort(Comparator.comparingLong((Device d) -> d.lastLoginAt).reversed());
        JsonArray out = new JsonArray();
        for (Device d : list) {
            out.add(obj("deviceId", d.id, "deviceName", d.name, "deviceType", d.type, "brand", d.brand, "model", d.model,
                    "appVersion", d.appVersion, "lastLoginAt", Accounts.time(d.lastLoginAt), "lastLoginIp", d.ip,
                    "locationText", "本地网络", "onlineStatus", online(u, d.id), "isTrusted", d.id.equals(cur), "isCurrent", d.id.equals(cur)));
        }
        return out;
    }

    private Object deviceLimit(Call c) {
        Accounts.User u = c.needUser();
        return obj("maxDevices", MAX_DEVICES, "currentDevices", devices(u).size(), "kickPolicy", "oldest", "allowManualRemove", true);
    }

    private Object deviceRename(Call c) {
        Accounts.User u = c.needUser();
        Device d = devices(u).get(c.str("deviceId"));
        if (d == null) throw new ApiError(404, "设备不存在");
        String name = c.str("deviceName", "name");
        if (name.isEmpty() || name.length() > 30) throw new ApiError(400, "设备名称需为1-30个字符");
        d.name = name;
        return null;
    }

    private Object deviceUnbind(Call c) {
        Accounts.User u = c.needUser();
        String id = c.str("deviceId");
        if (devices(u).remove(id) == null) throw new ApiError(404, "设备不存在");
        backend.accounts.endSessions(u.id, id);
        return null;
    }

    private Object sessionList(Call c) {
        Accounts.User u = c.needUser();
        JsonArray out = new JsonArray();
        Map<String, Device> devs = devices(u);
        synchronized (devs) {
            for (Device d : devs.values()) {
                if (!online(u, d.id)) continue;
                out.add(obj("deviceId", d.id, "sessionNo", d.sessionNo, "clientRegion", "本地网络", "lastActiveAt", Accounts.time(d.lastLoginAt),
                        "deviceName", d.name, "isCurrent", d.id.equals(currentDevice(c))));
            }
        }
        return out;
    }

    private Object sessionKickout(Call c) {
        Accounts.User u = c.needUser();
        String no = c.str("sessionNo", "deviceId");
        for (Device d : new ArrayList<>(devices(u).values())) {
            if (d.sessionNo.equals(no) || d.id.equals(no)) {
                backend.accounts.endSessions(u.id, d.id);
                return null;
            }
        }
        throw new ApiError(404, "会话不存在");
    }

    // ---- verification codes ----

    private static boolean isMobile(String s) {
        return s.matches("1\\d{10}");
    }

    private static boolean isEmail(String s) {
        return s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /** Makes and keeps a six-digit code for scene and target; answers SendCodeData {sent, desc}. */
    JsonObject issueCode(String scene, String target) {
        String key = scene + "|" + target;
        Code old = codes.get(key);
        if (old != null && System.currentTimeMillis() - old.sentAt < RESEND_MS) throw new ApiError(429, "发送过于频繁，请稍后再试");
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(key, new Code(code));
        lastCodes.put(target, code);
        return obj("sent", true, "desc", "验证码已发送至 " + Accounts.mask(target) + "，5分钟内有效", "expireSeconds", CODE_TTL_MS / 1000);
    }

    /** Checks (and on success uses up) a code. */
    void checkCode(String scene, String target, String code) {
        if (code.isEmpty()) throw new ApiError(400, "请输入验证码");
        String key = scene + "|" + target;
        Code c = codes.get(key);
        if (c == null || System.currentTimeMillis() - c.sentAt > CODE_TTL_MS) throw new ApiError(400, "验证码已过期，请重新获取");
        if (!c.code.equals(code)) {
            if (++c.tries >= 5) codes.remove(key);
            throw new ApiError(400, "验证码错误");
        }
        codes.remove(key);
    }

    private static String scene(Call c, String def) {
        String s = c.str("bizScene", "scene");
        return s.isEmpty() ? def : s;
    }

    private Object sendCode(Call c, String kind) {
        String target = c.str(kind);
        if (kind.equals("mobile") ? !isMobile(target) : !isEmail(target)) throw new ApiError(400, kind.equals("mobile") ? "手机号格式不正确" : "邮箱格式不正确");
        String scene = scene(c, "login");
        Accounts.User u = backend.accounts.byAccount(target);
        if (scene.equals("reset_password") && u == null) throw new ApiError(400, "该账号未注册");
        if (scene.equals("register") && u != null) throw new ApiError(400, "该账号已注册");
        checkCaptcha(c);
        return issueCode(scene, target);
    }

    /** Log-in with a code; an unknown phone or e-mail is registered on the way (random password). */
    private Object codeLogin(Call c, String kind) {
        String target = c.str(kind, "account");
        if (kind.equals("mobile") ? !isMobile(target) : !isEmail(target)) throw new ApiError(400, kind.equals("mobile") ? "手机号格式不正确" : "邮箱格式不正确");
        checkCode(scene(c, "login"), target, c.str("code"));
        Accounts.User u;
        synchronized (backend.accounts) {
            u = backend.accounts.byAccount(target);
            if (u == null) {
                if (!backend.platform.registerSetting().get("registerEnabled").getAsBoolean()) throw new ApiError(400, "账号不存在");
                u = backend.accounts.create("", kind.equals("mobile") ? target : "", kind.equals("email") ? target : "", token("pw"));
            }
        }
        return backend.accounts.issue(u, backend.accounts.nextDevice.getAndIncrement(), c);
    }

    private void checkPasswordRule(String pw) {
        JsonObject rs = backend.platform.registerSetting();
        int min = rs.get("passwordMin").getAsInt(), max = rs.get("passwordMax").getAsInt();
        if (pw.length() < min || pw.length() > max) throw new ApiError(400, "密码长度需为" + min + "-" + max + "位");
    }

    private Object resetPassword(Call c) {
        String type = c.str("accountType");
        String target = "email".equals(type) ? c.str("email") : c.str("mobile", "email", "account");
        Accounts.User u = backend.accounts.byAccount(target);
        if (u == null) throw new ApiError(400, "该账号未注册");
        String pw = c.str("newPassword", "password");
        checkPasswordRule(pw);
        checkCaptcha(c);
        checkCode(scene(c, "reset_password"), target, c.str("code"));
        backend.accounts.setPassword(u, pw);
        backend.accounts.endSessions(u.id, null);
        return null;
    }

    private Object changePassword(Call c) {
        Accounts.User u = c.needUser();
        String old = c.str("oldPassword"), pw = c.str("newPassword");
        if (!backend.accounts.checkPassword(u, old)) throw new ApiError(400, "原密码错误");
        checkPasswordRule(pw);
        if (old.equals(pw)) throw new ApiError(400, "新密码不能与原密码相同");
        backend.accounts.setPassword(u, pw);
        String keep = currentDevice(c);
        for (Device d : new ArrayList<>(devices(u).values())) if (!d.id.equals(keep)) backend.accounts.endSessions(u.id, d.id);
        return null;
    }

    // ---- binding phone / e-mail ----

    private Object bindGate(Call c) {
        Accounts.User u = c.needUser();
        JsonObject rs = backend.platform.registerSetting();
        String feature = c.str("feature");
        boolean needMobile = rs.get("forceBindMobile").getAsBoolean() && rs.get("forceBindMobileFeatures").getAsString().contains(feature) && u.mobile.isEmpty();
        boolean needEmail = rs.get("forceBindEmail").getAsBoolean() && rs.get("forceBindEmailFeatures").getAsString().contains(feature) && u.email.isEmpty();
        return obj("allowed", !needMobile && !needEmail, "requireEmail", needEmail, "requireMobile", needMobile,
                "message", needMobile ? "请先绑定手机号" : needEmail ? "请先绑定邮箱" : "");
    }

    private Object sendBindCode(Call c, String kind, String defScene) {
        Accounts.User u = c.needUser();
        String target = c.str(kind);
        if (kind.equals("mobile") ? !isMobile(target) : !isEmail(target)) throw new ApiError(400, kind.equals("mobile") ? "手机号格式不正确" : "邮箱格式不正确");
        Accounts.User other = backend.accounts.byAccount(target);
        if (other != null && other != u) throw new ApiError(400, kind.equals("mobile") ? "该手机号已被其他账号绑定" : "该邮箱已被其他账号绑定");
        checkCaptcha(c);
        return issueCode("bind_" + kind + ":" + u.id, target);
    }

    private Object sendCurrentCode(Call c, String kind) {
        Accounts.User u = c.needUser();
        String cur = kind.equals("mobile") ? u.mobile : u.email;
        if (cur.isEmpty()) throw new ApiError(400, kind.equals("mobile") ? "尚未绑定手机号" : "尚未绑定邮箱");
        checkCaptcha(c);
        return issueCode("current_" + kind + ":" + u.id, cur);
    }

    /** Checks a code sent to the current phone/e-mail; a later bind within ten minutes needs no oldCode. */
    private Object verifyCurrent(Call c, String kind) {
        Accounts.User u = c.needUser();
        String cur = kind.equals("mobile") ? u.mobile : u.email;
        if (cur.isEmpty()) throw new ApiError(400, kind.equals("mobile") ? "尚未绑定手机号" : "尚未绑定邮箱");
        checkCode("current_" + kind + ":" + u.id, cur, c.str("code"));
        u.state.put("verifiedCurrent_" + kind, System.currentTimeMillis());
        return obj("verified", true);
    }

    private Object bind(Call c, String kind) {
        Accounts.User u = c.needUser();
        String target = c.str(kind);
        if (kind.equals("mobile") ? !isMobile(target) : !isEmail(target)) throw new ApiError(400, kind.equals("mobile") ? "手机号格式不正确" : "邮箱格式不正确");
        Accounts.User other = backend.accounts.byAccount(target);
        if (other != null && other != u) throw new ApiError(400, kind.equals("mobile") ? "该手机号已被其他账号绑定" : "该邮箱已被其他账号绑定");
        String cur = kind.equals("mobile") ? u.mobile : u.email;
        if (!cur.isEmpty()) {
            Object verified = u.state.get("verifiedCurrent_" + kind);
            boolean ok = verified instanceof Long && System.currentTimeMillis() - (Long) verified < 10 * 60 * 1000L;
            if (!ok) checkCode("current_" + kind + ":" + u.id, cur, c.str("oldCode"));
        }
        checkCode("bind_" + kind + ":" + u.id, target, c.str("code"));
        if (kind.equals("mobile")) u.mobile = target;
        else u.email = target;
        u.state.remove("verifiedCurrent_" + kind);
        return backend.accounts.profile(u);
    }

    // ---- token verify ----

    /** UserInfoBean: user_id, user_name, user_nick_name, user_portrait, points, group, member_info, ... */
    JsonObject userInfo(Accounts.User u) {
        int group = u.isMember() ? u.memberGroupId : Accounts.DEFAULT_GROUP;
        JsonObject bg = currentBackground(u);
        return obj("user_id", u.id, "user_name", u.username.isEmpty() ? u.userNo : u.username, "user_nick_name", u.nickname,
                "user_no", u.userNo, "user_portrait", backend.abs(u.avatarUrl), "user_points", u.points,
                "user_growth", String.valueOf(u.growthValue), "user_email", Accounts.mask(u.email), "user_phone", Accounts.mask(u.mobile),
                "user_reg_time", u.registerAt / 1000, "user_end_time", u.isMember() ? u.memberExpireAt / 1000 : 0, "group_id", group,
                "group", obj("group_id", group, "group_name", backend.rewards.groupName(group), "group_status", 1, "group_level", group),
                "level", String.valueOf(backend.rewards.level(u)), "level_info", obj("level", backend.rewards.level(u)),
                "score", String.valueOf(u.points), "member_info", obj("member_group_id", group),
                "header_style", obj("background_image", bg.get("bg_img").getAsString()),
                "background_info", obj("bg_id", bg.get("bg_id").getAsInt(), "bg_name", bg.get("bg_name").getAsString(),
                        "bg_thumb", bg.get("bg_thumb").getAsString(), "bg_img", bg.get("bg_img").getAsString()));
    }

    // ---- account deletion ----

    private JsonObject deletionStatus(Accounts.User u) {
        JsonObject d = (JsonObject) u.state.get("deletion");
        return d == null ? obj("status", -1) : d;
    }

    private Object deletionCode(Call c) {
        Accounts.User u = c.needUser();
        String channel = c.str("channel");
        String target = "email".equals(channel) || u.mobile.isEmpty() ? u.email : u.mobile;
        if (target.isEmpty()) throw new ApiError(400, "请先绑定手机号或邮箱");
        // the captcha answer comes as one ticket: the JSON its screen handed back, or a provider's token
        String ticket = c.str("geetest_ticket", "verify_ticket");
        JsonObject t = ticket.startsWith("{") ? com.google.gson.JsonParser.parseString(ticket).getAsJsonObject() : new JsonObject();
        // Geetest 3's and 4's tickets name no provider, Aliyun's names its answer captchaVerifyParam
        if (t.has("geetestChallenge")) t.addProperty("captchaProvider", "geetest3");
        if (t.has("gt4PassToken")) t.addProperty("captchaProvider", "geetest4");
        if (t.has("captchaVerifyParam")) t.add("aliyunCaptchaVerifyParam", t.get("captchaVerifyParam"));
        checkCaptcha(n -> t.has(n) ? t.get(n).getAsString() : "");
        return issueCode("account_deletion:" + u.id, target);
    }

    /** Starts the seven-day grace period; status 0 = waiting, 3 = withdrawn. The account goes when it ends. */
    private Object deletionApply(Call c) {
        Accounts.User u = c.needUser();
        JsonObject d = deletionStatus(u);
        if (d.get("status").getAsInt() == 0) throw new ApiError(400, "已提交注销申请");
        String target = !u.mobile.isEmpty() && lastCodes.containsKey(u.mobile) && codes.containsKey("account_deletion:" + u.id + "|" + u.mobile) ? u.mobile : u.email;
        checkCode("account_deletion:" + u.id, target, c.str("code"));
        long now = System.currentTimeMillis();
        u.state.put("deletion", obj("status", 0, "apply_time", now / 1000, "due_time", (now + DELETION_GRACE_MS) / 1000,
                "remarks", c.str("remarks")));
        return deletionStatus(u);
    }

    private Object deletionCancel(Call c) {
        Accounts.User u = c.needUser();
        JsonObject d = deletionStatus(u);
        if (d.get("status").getAsInt() != 0) throw new ApiError(400, "没有进行中的注销申请");
        d.addProperty("status", 3);
        d.addProperty("cancel_time", System.currentTimeMillis() / 1000);
        return d;
    }

    /** Test-only: ends the grace period of a deletion request now, removing the account. */
    public boolean completeDeletion(long userId) {
        Accounts.User u = backend.accounts.byId(userId);
        if (u == null || deletionStatus(u).get("status").getAsInt() != 0) return false;
        backend.accounts.delete(u);
        return true;
    }

    // ---- avatar, backgrounds ----

    private Object avatarUpload(Call c) {
        Accounts.User u = c.needUser();
        Object[] f = c.files.isEmpty() ? null : c.files.values().iterator().next();
        if (f == null) throw new ApiError(400, "请选择图片");
        byte[] data = (byte[]) f[2];
        if (data.length == 0) throw new ApiError(400, "图片为空");
        if (data.length > 5 * 1024 * 1024) throw new ApiError(400, "图片不能超过5MB");
        String name = "avatar-" + u.id + "-" + seq.incrementAndGet();
        uploads.put(name, new byte[][]{data, ((String) f[1]).getBytes(java.nio.charset.StandardCharsets.UTF_8)});
        u.avatarUrl = "/static/uploads/" + name;
        return obj("avatarUrl", backend.abs(u.avatarUrl));
    }

    JsonObject currentBackground(Accounts.User u) {
        Object id = u.state.get("backgroundId");
        for (JsonObject b : backgrounds) {
            if (id == null ? b.get("bg_is_default").getAsInt() == 1 : b.get("bg_id").getAsInt() == (Integer) id) return resolved(b);
        }
        return resolved(backgrounds.get(0));
    }

    private JsonObject resolved(JsonObject b) {
        JsonObject o = b.deepCopy();
        o.addProperty("bg_thumb", backend.abs(b.get("bg_thumb").getAsString()));
        o.addProperty("bg_img", backend.abs(b.get("bg_img").getAsString()));
        return o;
    }

    private java.util.Set<Integer> ownedBackgrounds(Accounts.User u) {
        return u.state("ownedBackgrounds", () -> java.util.Collections.newSetFromMap(new ConcurrentHashMap<>()));
    }

    private Object backgroundList(Call c) {
        Accounts.User u = c.needUser();
        JsonObject cur = currentBackground(u);
        JsonArray list = new JsonArray();
        for (JsonObject b : backgrounds) {
            JsonObject o = resolved(b);
            int id = b.get("bg_id").getAsInt();
            boolean owned = b.get("bg_is_free").getAsInt() == 1 || ownedBackgrounds(u).contains(id);
            o.addProperty("is_purchased", owned);
            o.addProperty("status", owned ? 1 : 3); // 1 usable, 3 to be bought (BackgroundSettingsActivity)
            o.addProperty("is_using", id == cur.get("bg_id").getAsInt());
            list.add(o);
        }
        return obj("current", obj("bg_id", cur.get("bg_id").getAsInt(), "bg_name", cur.get("bg_name").getAsString(),
                "bg_thumb", cur.get("bg_thumb").getAsString(), "bg_img", cur.get("bg_img").getAsString()), "list", list);
    }

    /** Uses a background; one that costs points is bought with the user's points the first time. */
    private Object backgroundSet(Call c) {
        Accounts.User u = c.needUser();
        int id = c.num(0, "bg_id", "bgId");
        JsonObject bg = null;
        for (JsonObject b : backgrounds) if (b.get("bg_id").getAsInt() == id) bg = b;
        if (bg == null) throw new ApiError(404, "背景不存在");
        synchronized (u) {
            if (bg.get("bg_is_free").getAsInt() == 0 && !ownedBackgrounds(u).contains(id)) {
                int cost = bg.get("bg_points").getAsInt();
                if (u.points < cost) throw new ApiError(400, "积分不足");
                u.points -= cost;
                ownedBackgrounds(u).add(id);
            }
            u.state.put("backgroundId", id);
        }
        JsonObject o = resolved(bg);
        o.addProperty("is_purchased", true);
        o.addProperty("is_using", true);
        return obj("background", o, "msg", "设置成功");
    }

    // ---- QR log-in: another device shows a code, the signed-in app scans and confirms ----

    private Qr qr(String id) {
        Qr q = id == null ? null : qrs.get(id);
        if (q == null) throw new ApiError(404, "二维码不存在");
        if (q.status < 2 && System.currentTimeMillis() > q.expiresAt) q.status = 4;
        return q;
    }

    private Object qrGenerate(Call c) {
        String id = token("qr");
        Qr q = new Qr(id, first(c.str("device_name"), "网页端"), first(c.str("platform"), "web"));
        qrs.put(id, q);
        String url = backend.baseUrl() + "/qr-login?qrcode_id=" + id; // QrConfirmActivity reads qrcode_id from the scanned URL
        return obj("qrcode_id", id, "qrcode_url", url, "login_url", url, "expire_time", q.expiresAt / 1000, "poll_interval", 2, "qrcode_size", 240);
    }

    private Object qrStatus(Call c) {
        Qr q = qr(c.str("id", "qrcode_id"));
        String[] text = {"等待扫码", "已扫码，等待确认", "已确认登录", "已取消", "已过期"};
        Accounts.User u = q.userId == 0 ? null : backend.accounts.byId(q.userId);
        return obj("qrcode_id", q.id, "status", q.status, "status_text", text[q.status], "expire_time", q.expiresAt / 1000,
                "user_info", u == null || q.status != 2 ? null : userInfo(u), "session_id", q.status == 2 ? q.id : null,
                "token", q.status == 2 ? q.token : null);
    }

    private Object qrScan(Call c) {
        Accounts.User u = c.needUser();
        Qr q = qr(c.str("id", "qrcode_id"));
        if (q.status >= 2) throw new ApiError(400, q.status == 4 ? "二维码已过期" : "二维码已失效");
        q.status = 1;
        q.userId = u.id;
        return obj("qrcode_id", q.id, "user_info", obj("user_id", u.id, "user_name", u.username, "user_nick_name", u.nickname,
                "user_portrait", backend.abs(u.avatarUrl)), "device_info", obj("device_name", q.deviceName, "os", q.platform, "ip_address", "127.0.0.1"),
                "qrcode_type", 1);
    }

    private Object qrDecide(Call c, boolean confirm) {
        Accounts.User u = c.needUser();
        Qr q = qr(c.str("qrcode_id", "id"));
        if (q.status != 1 || q.userId != u.id) throw new ApiError(400, q.status == 4 ? "二维码已过期" : "请先扫描二维码");
        if (confirm) {
            JsonObject login = backend.accounts.issue(u, backend.accounts.nextDevice.getAndIncrement(), null);
            q.token = login.get("accessToken").getAsString();
            q.status = 2;
        } else {
            q.status = 3;
        }
        return null;
    }
}
