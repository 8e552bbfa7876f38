package app.config;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Where the app fetches its remote config (the JSON naming the API base URL).
 *
 * The address comes from one setting, the Java system property {@value #PROPERTY}, read on every
 * call, so whoever starts the app (a test, the start run) points it at its backend before the
 * first screen. Unset or blank means no config address, and RemoteConfigManager reports "no config
 * urls configured".
 *
 * RemoteConfigManager and DomainHealthChecker take the addresses Base64-encoded and decode them
 * themselves; getEndpointList gives them plain for display and reachability checks.
 */
public final class EndpointUrls {

    /**
     * System property holding the config URL, for example http://127.0.0.1:8080/config.json.
     */
    public static final String PROPERTY = "app.config.url";

    private EndpointUrls() {
    }

    /**
     * The config URLs, each Base64-encoded (standard alphabet, no line breaks).
     */
    @NonNull
    public static String[] getConfigUrls() {
        String url = readUrl();
        if (url == null) {
            return new String[0];
        }
        return new String[]{Base64.encodeToString(url.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)};
    }

    /**
     * Same list as getConfigUrls; the name DomainHealthChecker uses.
     */
    @NonNull
    public static String[] getEncodedEndpoints() {
        return getConfigUrls();
    }

    /**
     * The config URLs in plain text, in the same order.
     */
    @NonNull
    public static List<String> getEndpointList() {
        String url = readUrl();
        if (url == null) {
            return Collections.emptyList();
        }
        List<String> list = new ArrayList<>(1);
        list.add(url);
        return list;
    }

    @Nullable
    private static String readUrl() {
        String value = System.getProperty(PROPERTY);
        if (value == null) {
            return null;
        }
        value = value.trim();
        return value.isEmpty() ? null : value;
    }
}
