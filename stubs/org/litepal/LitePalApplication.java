// Small stand-in for LitePal (org.litepal), not the library's code: written from this app's calls
// (LitePalApplication.getContext()). An Application that records the process-wide context.
package org.litepal;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {

    @SuppressLint("StaticFieldLeak")
    static Context sContext;

    public LitePalApplication() {
        sContext = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
    }

    /**
     * The application context: the one given to {@link LitePal#initialize(Context)}, or this
     * Application, or (when the app's Application is another class) the current process's Application.
     */
    public static Context getContext() {
        if (sContext == null) {
            try {
                Class<?> activityThread = Class.forName("android.app.ActivityThread");
                Object app = activityThread.getMethod("currentApplication").invoke(null);
                if (app instanceof Context) sContext = (Context) app;
            } catch (Throwable ignored) {
                // not available: fall through
            }
        }
        if (sContext == null) {
            throw new IllegalStateException("LitePal has no context: call LitePal.initialize(context)");
        }
        return sContext;
    }
}
