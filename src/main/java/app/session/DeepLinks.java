/*
 * Turns a launching Intent into a string map keyed by vod_id, topic_id, sid, nid and url. The
 * values come either from the query of an iqtv-scheme data URI or from string extras whose names
 * carry an "S." prefix. Both parsers keep only non-empty values, so an absent key means no usable
 * value. The typed getters below accept the resulting map, including null, and fall back to a
 * default when a key is missing.
 */
package app.session;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Deep link parser for iqtv URIs and "S."-prefixed intent extras.
 *
 * Recognized parameters: vod_id, topic_id, sid, nid, url.
 */
public class DeepLinks {

    public static final String TAG = "DeepLinkHelper";

    /**
     * Keys shared by the parsed maps and the getters; the parsers write the same literals
     * directly, so a renamed constant must be changed there too.
     */
    public static final String KEY_SID = "sid";
    public static final String KEY_NID = "nid";
    public static final String KEY_VOD_ID = "vod_id";
    public static final String KEY_TOPIC_ID = "topic_id";
    public static final String KEY_URL = "url";

    /**
     * Returns null for a null intent, missing data or a scheme other than iqtv. When the URI
     * matches but carries none of the five parameters, it returns an empty map rather than null,
     * unlike parseIntentExtras.
     */
    public static Map<String, String> parseDeepLinkParams(Intent intent) {
        if (intent == null) return null;
        Uri uri = intent.getData();
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (!"iqtv".equals(scheme)) {
            Log.w(TAG, "不支持的scheme: " + scheme);
            return null;
        }

        Map<String, String> params = new HashMap<>();
        String vodId = uri.getQueryParameter("vod_id");
        String topicId = uri.getQueryParameter("topic_id");
        String sid = uri.getQueryParameter("sid");
        String nid = uri.getQueryParameter("nid");
        String url = uri.getQueryParameter("url");

        if (!TextUtils.isEmpty(vodId)) {
            params.put("vod_id", vodId);
        }
        if (!TextUtils.isEmpty(topicId)) {
            params.put("topic_id", topicId);
        }
        if (!TextUtils.isEmpty(sid)) {
            params.put("sid", sid);
        }
        if (!TextUtils.isEmpty(nid)) {
            params.put("nid", nid);
        }
        if (!TextUtils.isEmpty(url)) {
            params.put("url", url);
        }
        Log.d(TAG, "解析深链参数: vod_id=" + vodId
                + ", sid=" + sid + ", nid=" + nid + ", url=" + url);
        return params;
    }

    /**
     * Reads the same five values from "S."-prefixed string extras and returns null instead of an
     * empty map when none is non-empty, so here a null result means no usable extras.
     */
    public static Map<String, String> parseIntentExtras(Intent intent) {
        if (intent == null) {
            return null;
        }

        Map<String, String> params = new HashMap<>();
        String vodId = intent.getStringExtra("S.vod_id");
        String topicId = intent.getStringExtra("S.topic_id");
        String sid = intent.getStringExtra("S.sid");
        String nid = intent.getStringExtra("S.nid");
        String url = intent.getStringExtra("S.url");

        if (!TextUtils.isEmpty(vodId)) {
            params.put("vod_id", vodId);
        }
        if (!TextUtils.isEmpty(topicId)) {
            params.put("topic_id", topicId);
        }
        if (!TextUtils.isEmpty(sid)) {
            params.put("sid", sid);
        }
        if (!TextUtils.isEmpty(nid)) {
            params.put("nid", nid);
        }
        if (!TextUtils.isEmpty(url)) {
            params.put("url", url);
        }
        Log.d(TAG, "解析Intent URL参数: vod_id=" + vodId
                + ", sid=" + sid + ", nid=" + nid + ", url=" + url);
        return params.isEmpty() ? null : params;
    }

    /**
     * Either check is enough. The extras branch tests only presence, so an empty "S.sid" counts
     * here even though parseIntentExtras would then return null, and "S.url" on its own does not
     * count.
     */
    public static boolean isDeepLink(Intent intent) {
        if (intent == null) {
            return false;
        }
        Uri uri = intent.getData();
        if (uri != null) {
            String scheme = uri.getScheme();
            if ("iqtv".equals(scheme)) {
                return true;
            }
        }

        return intent.hasExtra("S.vod_id")
                || intent.hasExtra("S.topic_id")
                || intent.hasExtra("S.sid")
                || intent.hasExtra("S.nid");
    }

    /**
     * Non-numeric or out-of-int-range text such as "12a" is logged and yields 0, the same value as
     * an absent key, so callers cannot tell the two apart.
     */
    public static int parseVodId(Map<String, String> params) {
        if (params != null && params.containsKey(KEY_VOD_ID)) {
            try {
                return Integer.parseInt(params.get(KEY_VOD_ID));
            } catch (NumberFormatException e) {
                Log.e(TAG, "解析vod_id失败: " + params.get(KEY_VOD_ID), e);
                return 0;
            }
        }
        return 0;
    }

    public static String getTopicId(Map<String, String> params) {
        if (params != null && params.containsKey(KEY_TOPIC_ID)) {
            String topicId = params.get(KEY_TOPIC_ID);
            // Trims only after the emptiness test, so a value made only of spaces becomes an empty
            // string rather than null.
            return TextUtils.isEmpty(topicId) ? null : topicId.trim();
        }
        return null;
    }

    public static String getUrl(Map<String, String> params) {
        if (params != null && params.containsKey(KEY_URL)) {
            return params.get(KEY_URL);
        }
        return null;
    }

    /**
     * Defaults to 1 when the key is absent or unparsable, unlike parseVodId's 0; parseNid below
     * follows the same rule.
     */
    public static int parseSid(Map<String, String> params) {
        if (params != null && params.containsKey(KEY_SID)) {
            try {
                return Integer.parseInt(params.get(KEY_SID));
            } catch (NumberFormatException e) {
                Log.e(TAG, "解析sid失败: " + params.get(KEY_SID), e);
                return 1;
            }
        }
        return 1;
    }

    public static int parseNid(Map<String, String> params) {
        if (params != null && params.containsKey(KEY_NID)) {
            try {
                return Integer.parseInt(params.get(KEY_NID));
            } catch (NumberFormatException e) {
                Log.e(TAG, "解析nid失败: " + params.get(KEY_NID), e);
                return 1;
            }
        }
        return 1;
    }
}
