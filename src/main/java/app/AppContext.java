package app;

import android.content.Context;

import cn.zentetra.vod.App;

/**
 * The application context for code that has no context of its own; null before the
 * application has been created.
 */
public final class AppContext {

    private AppContext() {
    }

    public static Context getContext() {
        App app = App.getInstance();
        if (app != null) return app.getApplicationContext();
        return App.getWeakInstance();
    }
}
