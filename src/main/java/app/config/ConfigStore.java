package app.config;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.zentetra.vod.App;
import cn.zentetra.vod.bean.AppBootstrapBean;
import cn.zentetra.vod.bean.AppUpdateBean;
import cn.zentetra.vod.bean.SearchHotItemBean;
import cn.zentetra.vod.bean.StartBean;

import com.blankj.utilcode.util.CacheDiskStaticUtils;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 启动配置存储：保存 App Bootstrap 接口下发的配置，并按 key 提供读取。
 *
 * The bootstrap's "configs" map holds one entry per feature, for example "nav" (bottom tabs and
 * page headers), "ads" (splash), "home", "mine", "player", "tag_filter" and "search_hot". Each
 * entry is read back by key as text: a JSON object or list comes back as its JSON, a plain value
 * as itself, and a missing key as "". Whole numbers keep their integer form ("5", not "5.0").
 *
 * saveBootstrap also fills what the start and the screens after it read: App.startBean, the start
 * bean cached on disk under StartActivity.KEY_START_BEAN, StartSettings, the update check that
 * MainActivity shows, and App.searchHotItems from the "search_hot" entry.
 *
 * Everything but the start bean is kept in memory and in the "app_bootstrap_config" preferences,
 * so it outlives the process until clear() or the next save.
 */
public final class ConfigStore {

    private static final String TAG = "ConfigStore";

    private static final String SP_NAME = "app_bootstrap_config";
    private static final String KEY_CONFIGS = "configs";
    private static final String KEY_UPDATE_CHECK = "update_check";

    /**
     * Same key as StartActivity.KEY_START_BEAN, which reads the cached start bean back.
     */
    private static final String KEY_START_BEAN = "KEY_START_BEAN";

    /**
     * Config entry holding the search page's hot items: a list of SearchHotItemBean objects
     * (keyword, badge, link_type, link_value, tag_color, tag_color_hover) or of plain keywords, or
     * an object whose "items" field is such a list.
     */
    private static final String KEY_SEARCH_HOT = "search_hot";

    private static final Gson GSON = new Gson();

    private static JsonObject configs;
    private static AppUpdateBean appUpdate;
    private static boolean loaded;

    private ConfigStore() {
    }

    /**
     * Saves a bootstrap answer; the maintenance screen calls it under this name.
     */
    public static void save(@Nullable AppBootstrapBean bootstrap) {
        saveBootstrap(bootstrap);
    }

    /**
     * Replaces the stored configs and update check with this bootstrap's. A bootstrap without a
     * start section keeps the start bean already in place. Null does nothing.
     */
    public static synchronized void saveBootstrap(@Nullable AppBootstrapBean bootstrap) {
        if (bootstrap == null) {
            return;
        }
        JsonObject newConfigs = toJsonObject(bootstrap.getConfigs());
        configs = newConfigs;
        appUpdate = bootstrap.getUpdateCheck();
        loaded = true;
        try {
            SPUtils sp = SPUtils.getInstance(SP_NAME);
            sp.put(KEY_CONFIGS, newConfigs.toString());
            if (appUpdate != null) {
                sp.put(KEY_UPDATE_CHECK, GSON.toJson(appUpdate));
            } else {
                sp.remove(KEY_UPDATE_CHECK);
            }
        } catch (Throwable e) {
            Log.w(TAG, "persist bootstrap config failed", e);
        }

        StartBean startup = bootstrap.getStartup();
        if (startup != null) {
            App.startBean = startup;
            StartSettings.applyStartBean(startup);
            // Held as Object so the check compiles whatever StartBean declares; a start bean that
            // is not Serializable is simply not cached.
            Object cacheable = startup;
            if (cacheable instanceof Serializable) {
                try {
                    CacheDiskStaticUtils.put(KEY_START_BEAN, (Serializable) cacheable);
                } catch (Throwable e) {
                    Log.w(TAG, "cache start bean failed", e);
                }
            }
        }

        App.searchHotItems = parseHotItems(newConfigs.get(KEY_SEARCH_HOT));
    }

    /**
     * Drops the stored configs and update check, in memory and on disk. The start bean stays.
     */
    public static synchronized void clear() {
        configs = new JsonObject();
        appUpdate = null;
        loaded = true;
        try {
            SPUtils sp = SPUtils.getInstance(SP_NAME);
            sp.remove(KEY_CONFIGS);
            sp.remove(KEY_UPDATE_CHECK);
        } catch (Throwable e) {
            Log.w(TAG, "clear bootstrap config failed", e);
        }
    }

    /**
     * The config entry under key as text, "" when absent.
     */
    @NonNull
    public static String getString(@Nullable String key) {
        if (key == null) {
            return "";
        }
        return asText(configs().get(key));
    }

    @NonNull
    public static String getConfig(@Nullable String key) {
        return getString(key);
    }

    @NonNull
    public static String getValue(@Nullable String key) {
        return getString(key);
    }

    /**
     * The update check of the last saved bootstrap, or null when it had none or the store was
     * cleared.
     */
    @Nullable
    public static synchronized AppUpdateBean getAppUpdate() {
        load();
        return appUpdate;
    }

    /**
     * All stored entries, for ConfigStore2's lookups inside them.
     */
    @NonNull
    static synchronized JsonObject configs() {
        load();
        return configs;
    }

    /**
     * Text form of one value: strings as they are, objects and lists as JSON, null as "".
     */
    @NonNull
    static String asText(@Nullable JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return "";
        }
        if (value.isJsonPrimitive()) {
            return value.getAsString();
        }
        return value.toString();
    }

    private static void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        configs = new JsonObject();
        try {
            SPUtils sp = SPUtils.getInstance(SP_NAME);
            String json = sp.getString(KEY_CONFIGS, "");
            if (!TextUtils.isEmpty(json)) {
                JsonElement parsed = JsonParser.parseString(json);
                if (parsed.isJsonObject()) {
                    configs = parsed.getAsJsonObject();
                }
            }
            String update = sp.getString(KEY_UPDATE_CHECK, "");
            if (!TextUtils.isEmpty(update)) {
                appUpdate = GSON.fromJson(update, AppUpdateBean.class);
            }
        } catch (Throwable e) {
            Log.w(TAG, "load bootstrap config failed", e);
        }
    }

    /**
     * Gson reads every JSON number of an untyped map as a Double; whole ones are turned back into
     * Longs first so their text has no ".0".
     */
    @NonNull
    private static JsonObject toJsonObject(@Nullable Map<String, Object> map) {
        if (map == null) {
            return new JsonObject();
        }
        JsonElement tree = GSON.toJsonTree(normalize(map));
        return tree.isJsonObject() ? tree.getAsJsonObject() : new JsonObject();
    }

    private static Object normalize(Object value) {
        if (value instanceof Map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                copy.put(entry.getKey(), normalize(entry.getValue()));
            }
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) value) {
                copy.add(normalize(item));
            }
            return copy;
        }
        if (value instanceof Double) {
            double d = (Double) value;
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.007199254740992E15) {
                return (long) d;
            }
        }
        return value;
    }

    /**
     * Blank plain keywords are skipped. An absent or unreadable entry gives an empty list, which
     * makes the search page fall back to the hot words.
     */
    @NonNull
    private static ArrayList<SearchHotItemBean> parseHotItems(@Nullable JsonElement entry) {
        ArrayList<SearchHotItemBean> items = new ArrayList<>();
        if (entry == null || entry.isJsonNull()) {
            return items;
        }
        try {
            if (entry.isJsonPrimitive() && entry.getAsJsonPrimitive().isString()) {
                // An entry stored as a JSON string holds the list as text.
                entry = JsonParser.parseString(entry.getAsString());
            }
            if (entry.isJsonObject()) {
                entry = entry.getAsJsonObject().get("items");
            }
            if (entry == null || !entry.isJsonArray()) {
                return items;
            }
            JsonArray array = entry.getAsJsonArray();
            for (JsonElement element : array) {
                if (element.isJsonObject()) {
                    SearchHotItemBean item = GSON.fromJson(element, SearchHotItemBean.class);
                    if (item != null) {
                        items.add(item);
                    }
                } else if (element.isJsonPrimitive()) {
                    String keyword = element.getAsString().trim();
                    if (!keyword.isEmpty()) {
                        SearchHotItemBean item = new SearchHotItemBean();
                        item.setKeyword(keyword);
                        items.add(item);
                    }
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "parse search hot items failed", e);
        }
        return items;
    }
}
