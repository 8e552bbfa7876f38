package app.config;

import android.text.TextUtils;

import cn.zentetra.vod.bean.AppSearchPageConfigBean;

import com.google.gson.Gson;

/**
 * The search page settings (match mode, which filters show), read from the bootstrap config entry
 * "search_page"; without a usable entry the bean's defaults apply.
 */
public final class SearchConfig {

    private static final String KEY = "search_page";

    private SearchConfig() {
    }

    public static AppSearchPageConfigBean getPageConfig() {
        String json = ConfigStore.getString(KEY);
        if (!TextUtils.isEmpty(json)) {
            try {
                AppSearchPageConfigBean bean = new Gson().fromJson(json, AppSearchPageConfigBean.class);
                if (bean != null) {
                    return bean;
                }
            } catch (RuntimeException ignored) {
                // falls through to the defaults
            }
        }
        return new AppSearchPageConfigBean();
    }
}
