package app.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Single settings from the bootstrap configs, such as the help texts of the sign-in, coin and task
 * pages ("signHelpTitle", "coinHelpText", "taskHelpTitle", ...).
 *
 * A setting is looked up as a config entry of its own first, then as a field inside any config
 * entry that is an object (for example {"sign": {"signHelpTitle": "..."}}), in the order the
 * entries were stored. The value comes back as text, "" when no entry has it. The data is the one
 * ConfigStore saved, so clearing or saving there shows here too.
 */
public final class ConfigStore2 {

    private ConfigStore2() {
    }

    @NonNull
    public static String getString(@Nullable String key) {
        if (key == null) {
            return "";
        }
        JsonObject configs = ConfigStore.configs();
        JsonElement direct = configs.get(key);
        if (direct != null && !direct.isJsonNull()) {
            return ConfigStore.asText(direct);
        }
        for (Map.Entry<String, JsonElement> entry : configs.entrySet()) {
            JsonElement group = entry.getValue();
            if (group != null && group.isJsonObject()) {
                JsonElement nested = group.getAsJsonObject().get(key);
                if (nested != null && !nested.isJsonNull()) {
                    return ConfigStore.asText(nested);
                }
            }
        }
        return "";
    }

    @NonNull
    public static String getConfig(@Nullable String key) {
        return getString(key);
    }

    @NonNull
    public static String getValue(@Nullable String key) {
        return getString(key);
    }
}
