/*
 * Holds process-wide state for the app. onCreate records the instance and a weak application
 * context, then readies the utility library, Hawk and LitePal, and registers the player's
 * skip-rule backend before any screen runs. Other code fills the static fields: the start
 * configuration arrives through applyStartConfig, and the auth settings come from the startup
 * requests. getRegisterOpen and getRegisterTip read those auth settings with defaults for when
 * they are not loaded. registerDevice and bindJPushAlias connect the push service to the backend
 * and the signed-in user.
 */
package cn.zentetra.vod;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import com.orhanobut.hawk.Hawk;

import org.litepal.LitePal;
import org.litepal.LitePalApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import api.VodApi;
import app.config.StartSettings;
import app.session.DeviceInfo2;
import app.session.RetrofitManager;
import cn.jpush.android.api.JPushInterface;
import cn.zentetra.vod.bean.AuthGateConfig;
import cn.zentetra.vod.bean.AuthLoginCapabilitiesBean;
import cn.zentetra.vod.bean.AuthRegisterSettingBean;
import cn.zentetra.vod.bean.AuthTermBean;
import cn.zentetra.vod.bean.PlayScoreBean;
import cn.zentetra.vod.bean.PushRegisterDeviceBody;
import cn.zentetra.vod.bean.SearchHotItemBean;
import cn.zentetra.vod.bean.StartBean;
import io.reactivex.schedulers.Schedulers;

/**
 * The application: the process-wide context, the start configuration the screens share, and the
 * ViewModel store of the app-wide download ViewModel.
 */
public class App extends LitePalApplication implements ViewModelStoreOwner {

    private static final String TAG = "App";

    /**
     * Set only in onCreate, so it is null before the application is created; getInstance and get
     * return the same object.
     */
    private static App instance;
    /**
     * Holds the application context; getWeakInstance yields null before onCreate or once the
     * reference is cleared.
     */
    private static WeakReference<Context> weakInstance;

    public static StartBean startBean;
    /** Comma-separated VIP group ids from the start configuration. */
    public static String startExtra;
    public static List<String> searchHotWords = new ArrayList<>();
    public static List<SearchHotItemBean> searchHotItems = new ArrayList<>();
    public static AuthGateConfig authGateConfig;
    public static AuthRegisterSettingBean authRegisterSetting;
    public static AuthLoginCapabilitiesBean authLoginCapabilities;
    public static List<AuthTermBean> authTerms;
    /** The watch progress handed to the player that opens next. */
    public static PlayScoreBean playScore;
    public static String contentFilter;

    /**
     * Owned by the application object, so ViewModels kept in it live as long as the process, not
     * as long as any screen.
     */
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
        com.blankj.utilcode.util.Utils.init(this);
        // Hawk's storage has to be built before any Hawk get or put elsewhere in the app.
        Hawk.init(this).build();
        LitePal.initialize(this);
        // The player's shared skip rules go through the app's skip-rule calls.
        cn.zentetra.av.play.AvServiceLocator.setSkipBackend(new app.api.SkipRuleBackend());
    }

    @NonNull
    @Override
    public ViewModelStore getViewModelStore() {
        return viewModelStore;
    }

    /** Keeps the start configuration and applies its settings. */
    public static void applyStartConfig(StartBean bean) {
        // A null bean leaves the previous configuration and its applied settings untouched.
        if (bean == null) {
            return;
        }
        startBean = bean;
        StartSettings.applyStartBean(bean);
    }

    public static boolean getRegisterOpen() {
        // The explicit register setting wins whenever it carries a value. Otherwise the gate
        // config decides, and with neither loaded registration counts as open: for example, both
        // null returns true.
        if (authRegisterSetting != null && authRegisterSetting.getRegisterEnabled() != null) {
            return authRegisterSetting.getRegisterEnabled();
        }
        return authGateConfig == null || authGateConfig.isRegisterOpen();
    }

    public static String getRegisterTip() {
        // A missing or empty close message falls back to the fixed default text.
        String tip = authRegisterSetting == null ? null : authRegisterSetting.getRegisterCloseMsg();
        return TextUtils.isEmpty(tip) ? "暂未开放注册！" : tip;
    }

    /** Tells the backend this device's push registration id. */
    public void registerDevice() {
        String registrationId = JPushInterface.getRegistrationID(this);
        // The id stays empty until the push service has registered the device; nothing is sent
        // then, so a later call is needed.
        if (TextUtils.isEmpty(registrationId)) {
            return;
        }
        PushRegisterDeviceBody body = new PushRegisterDeviceBody(registrationId, "jpush", "android", "2",
                DeviceInfo2.INSTANCE.getDeviceFingerprint(this), 1);
        // The request runs on the io scheduler, and its outcome is only logged, so a failure is
        // not retried here.
        RetrofitManager.INSTANCE.createJsonService(VodApi.class).registerPushDevice(body)
                .subscribeOn(Schedulers.io())
                .subscribe(result -> Log.d(TAG, "push device registered"),
                        e -> Log.w(TAG, "push device registration failed", e));
    }

    /** Binds the push alias (the user id) of the signed-in user; an empty alias is skipped. */
    public static void bindJPushAlias(String alias) {
        if (instance != null && !TextUtils.isEmpty(alias)) {
            JPushInterface.setAlias(instance, 1, alias);
        }
    }
}
