package app.config;

import android.text.TextUtils;

import cn.zentetra.vod.bean.AppTagFilterConfigBean;

import com.google.gson.Gson;

/** The tag filter of the list screens, read from the bootstrap config entry "tag_filter". */
public final class TagConfig {

    private static final String KEY = "tag_filter";

    private TagConfig() {
    }

    /** Null when the bootstrap had no usable "tag_filter" entry. */
    public static AppTagFilterConfigBean getTagConfig() {
        String json = ConfigStore.getString(KEY);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new Gson().fromJson(json, AppTagFilterConfigBean.class);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
