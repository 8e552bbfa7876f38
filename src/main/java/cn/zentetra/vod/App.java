package cn.zentetra.vod;

import android.app.Application;
import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * The application: the process-wide context for the app's own classes.
 */
public class App extends Application {

    private static App instance;
    private static WeakReference<Context> weakInstance;

    public static App getInstance() {
        return instance;
    }

    public static App get() {
        return instance;
    }

    public static Context getWeakInstance() {
        return weakInstance == null ? null : weakInstance.get();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        weakInstance = new WeakReference<>(getApplicationContext());
    }
}
