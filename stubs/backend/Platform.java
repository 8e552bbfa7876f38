/*
 * STAND-IN BACKEND, not the app's real server: the start path. The remote-config answer, the app
 * bootstrap (startup section, configs, update check, maintenance), the public auth settings, terms,
 * device settings and the install-invite lookup.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import static backend.StandInBackend.ApiError;
import static backend.StandInBackend.Call;
import static backend.StandInBackend.obj;

public final class Platform {

    private final StandInBackend backend;
    /** Settings from catalog.json "platform": configs, startup, registerSetting, loginSetting, terms, ... */
    private final JsonObject settings;
    private final JsonObject configs;
    private volatile boolean maintenance;
    private volatile String latestVersion;
    private volatile boolean updateRequired;
    private volatile long configVersion = 1;

    Platform(StandInBackend backend, JsonObject data) {
        this.backend = backend;
        this.settings = data.getAsJsonObject("platform");
        this.configs = settings.getAsJsonObject("configs");
        JsonObject update = settings.getAsJsonObject("update");
        this.latestVersion = update.get("version").getAsString();
        this.updateRequired = update.get("required").getAsBoolean();
        this.maintenance = settings.getAsJsonObject("maintenance").get("enabled").getAsBoolean();
    }

    synchronized void setMaintenance(boolean on) {
        maintenance = on;
        configVersion++;
    }

    synchronized void setConfig(String key, JsonElement value) {
        configs.add(key, value);
        configVersion++;
    }

    synchronized void setLatestVersion(String version, boolean required) {
        latestVersion = version;
        updateRequired = required;
        configVersion++;
    }

    JsonArray memberGroups() {
        return settings.getAsJsonObject("startup").getAsJsonArray("member_groups");
    }

    JsonObject registerSetting() {
        return settings.getAsJsonObject("registerSetting");
    }

    void register() {
        backend.route("GET", "platform/app/bootstrap", this::bootstrap);
        backend.route("GET", "content/app/startup", c -> ((JsonObject) bootstrap(c)).get("startup"));
        backend.route("GET", "platform/config", this::platformConfig);
        backend.route("GET", "platform/app/version-check", c -> updateCheck(c.str("version"), c.str("os")));
        backend.route("GET", "auth/pub/login/setting", c -> settings.get("loginSetting"));
        backend.route("GET", "auth/pub/register/setting", c -> registerSetting());
        backend.route("GET", "auth/pub/login/capabilities", c -> settings.get("loginCapabilities"));
        backend.route("GET", "auth/pub/term/list", this::terms);
        backend.route("GET", "user-center/device/setting", c -> settings.get("deviceSetting"));
        backend.route("POST", "user-center/invite/install/resolve", this::resolveInstall);
    }

    // ---- bootstrap ----

    private synchronized Object bootstrap(Call c) {
        String version = c.str("version");
        String os = c.str("os");
        JsonObject cfg = resolve(configs.deepCopy()).getAsJsonObject();
        JsonObject maint = maintenanceSection();
        cfg.add("maintenance", maint);
        JsonObject update = updateCheck(version, os);
        cfg.add("update", update);
        JsonObject startup = resolve(settings.getAsJsonObject("startup").deepCopy()).getAsJsonObject();
        JsonObject ops = startup.has("ops") ? startup.getAsJsonObject("ops") : new JsonObject();
        ops.add("maintenance", maint);
        startup.add("ops", ops);
        startup.add("hot_words", backend.discover.hotWords());
        JsonArray scenes = new JsonArray();
        for (Map.Entry<String, JsonElement> e : cfg.entrySet()) scenes.add(e.getKey());
        return obj("version", configVersion, "versionKey", "cfg-" + configVersion, "startup", startup,
                "configs", cfg, "scenes", scenes, "clientOs", os.isEmpty() ? "android" : os,
                "clientVersion", version, "platform", "app",
                "generatedAt", Accounts.time(System.currentTimeMillis()), "updateCheck", update);
    }

    /** The maintenance section as StartSettings reads it (StartBean.MaintenancePayload: enabled, title, content, link, footer, feature_enabled). */
    private JsonObject maintenanceSection() {
        JsonObject m = resolve(settings.getAsJsonObject("maintenance").deepCopy()).getAsJsonObject();
        m.addProperty("enabled", maintenance);
        return m;
    }

    /** AppUpdateBean: has_update when the client's version is older than the latest one. */
    private JsonObject updateCheck(String clientVersion, String os) {
        JsonObject u = settings.getAsJsonObject("update");
        boolean has = !clientVersion.isEmpty() && compareVersions(latestVersion, clientVersion) > 0;
        long now = System.currentTimeMillis() / 1000;
        return obj("app_version_id", 1, "version", latestVersion, "os", os.isEmpty() ? "android" : os,
                "has_update", has, "is_required", has && updateRequired, "type", 1,
                "update_type", 2, "update_type_text", "安装包更新",
                "summary", u.get("summary").getAsString(), "message", has ? u.get("summary").getAsString() : "已是最新版本",
                "download_url", backend.abs(u.get("downloadUrl").getAsString()), "jump_url", "", "url", "",
                "create_time", now, "update_time", now);
    }

    /** Compares dotted versions, ignoring a leading "v": "v1.0" < "1.2". */
    static int compareVersions(String a, String b) {
        String[] x = a.replaceFirst("^[vV]", "").split("[.\\-]");
        String[] y = b.replaceFirst("^[vV]", "").split("[.\\-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? toInt(x[i]) : 0, q = i < y.length ? toInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Expands "/static/..." and "/media/..." strings into full URLs on this server. */
    private JsonElement resolve(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) m.setValue(resolve(m.getValue()));
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) a.set(i, resolve(a.get(i)));
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String s = e.getAsString();
            if (s.startsWith("/static/") || s.startsWith("/media/")) return StandInBackend.tree(backend.abs(s));
        }
        return e;
    }

    /** PlatformConfigBean: one scene of the bootstrap's configs, its value as a JSON string. */
    private synchronized Object platformConfig(Call c) {
        String scene = c.str("scene");
        JsonElement v = configs.get(scene);
        if (v == null) throw new ApiError(404, "配置不存在");
        return obj("id", Math.abs(scene.hashCode()), "label", scene, "platform", c.str("platform").isEmpty() ? "app" : c.str("platform"),
                "scene", scene, "updatedAt", Accounts.time(System.currentTimeMillis()), "value", StandInBackend.GSON.toJson(resolve(v.deepCopy())));
    }

    // ---- terms, invites ----

    private Object terms(Call c) {
        String client = c.str("clientType");
        JsonArray out = new JsonArray();
        for (JsonElement e : settings.getAsJsonArray("terms")) {
            JsonObject t = e.getAsJsonObject();
            String types = t.get("clientTypes").getAsString();
            if (!client.isEmpty() && !("," + types + ",").contains("," + client + ",")) continue;
            JsonObject o = t.deepCopy();
            o.remove("content");
            o.addProperty("url", backend.abs("/static/terms/" + t.get("code").getAsString() + ".html"));
            out.add(o);
        }
        return out;
    }

    /** The HTML page of one term, served at /static/terms/CODE.html; null if there is none. */
    String termHtml(String code) {
        for (JsonElement e : settings.getAsJsonArray("terms")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("code").getAsString().equals(code)) {
                return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + t.get("name").getAsString()
                        + "</title></head><body><h1>" + t.get("name").getAsString() + "</h1><p>"
                        + t.get("content").getAsString() + "</p></body></html>";
            }
        }
        return null;
    }

    /**
     * Matches a fresh install to an inviter: by the invite code on the clipboard, or by a device
     * that an invite link was opened on (recorded with {@link #rememberInviteDevice}).
     */
    private Object resolveInstall(Call c) {
        String clip = c.str("clipboard_code");
        Accounts.User inviter = backend.accounts.byInviteCode(clip);
        if (inviter != null) return obj("invite_code", inviter.inviteCode, "matched_by", "clipboard");
        String device = c.str("device_id", "android_id");
        String code = device.isEmpty() ? null : inviteDevices.get(device);
        if (code != null) return obj("invite_code", code, "matched_by", "device");
        return obj("invite_code", "", "matched_by", "none");
    }

    private final Map<String, String> inviteDevices = new java.util.concurrent.ConcurrentHashMap<>();

    /** Records that an invite link with this code was opened on a device. */
    public void rememberInviteDevice(String deviceId, String inviteCode) {
        if (backend.accounts.byInviteCode(inviteCode) == null) throw new ApiError(400, "邀请码无效");
        inviteDevices.put(deviceId, inviteCode);
    }
}
