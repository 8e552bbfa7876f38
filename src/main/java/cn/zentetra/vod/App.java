package cn.zentetra.vod;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import com.orhanobut.hawk.Hawk;

import org.litepal.LitePal;
import org.litepal.LitePalApplication;

import java.lang.ref.WeakReference;

/**
 * The application: the process-wide context, and the ViewModel store of the app-wide download
 * ViewModel.
 */
public class App extends LitePalApplication implements ViewModelStoreOwner {

    private static App instance;
    private static WeakReference<Context> weakInstance;

    private final ViewModelStore viewModelStore = new ViewModelStore();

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
        Hawk.init(this).build();
        LitePal.initialize(this);
    }

    @NonNull
    @Override
    public ViewModelStore getViewModelStore() {
        return viewModelStore;
    }
}
