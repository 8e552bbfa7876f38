package cn.zentetra.vod.base;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

import app.config.ThemeManager;
import app.session.LanguageManager;

import butterknife.ButterKnife;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import me.yokeyword.fragmentation.SupportActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the app's activities. It also hosts MainActivity's tab fragments, hence SupportActivity.
 *
 * onCreate sets the layout from getLayoutResID, binds ButterKnife (subclasses with @BindView never
 * bind themselves), registers on EventBus when isUseEventBus says so, and then runs the hooks in the
 * order subclasses rely on: initView, initListener, initData. Subscriptions handed to addDisposable
 * are disposed in onDestroy.
 */
public abstract class BaseActivity extends SupportActivity {

    /**
     * This activity; for callers that need a BaseActivity rather than the enclosing object.
     */
    protected BaseActivity mActivity;
    protected Context mContext;

    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    protected void attachBaseContext(Context newBase) {
        // The language chosen in the app's settings applies to every screen; in system mode the
        // base context passes through unchanged.
        super.attachBaseContext(LanguageManager.INSTANCE.wrapWithSavedLocale(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        mActivity = this;
        mContext = this;
        // The saved light/dark choice is applied before the window is built, so the first frame
        // already uses it. It does nothing when the mode is unchanged.
        ThemeManager.INSTANCE.applySavedMode(this);
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResID());
        ButterKnife.bind(this);
        // Registered at most once: subclasses that also register themselves check isRegistered.
        if (isUseEventBus() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // initListener wires views that initView looks up, and initData may fill them.
        initView();
        initListener();
        initData();
    }

    @LayoutRes
    public abstract int getLayoutResID();

    public void initView() {
    }

    public void initListener() {
    }

    public void initData() {
    }

    /**
     * True registers this activity on the default EventBus from onCreate to onDestroy.
     */
    public boolean isUseEventBus() {
        return false;
    }

    /**
     * Keeps a subscription until the activity is destroyed. One added after onDestroy is disposed
     * at once, so a late response never reaches a dead screen. Null is ignored.
     */
    public void addDisposable(Disposable disposable) {
        if (disposable == null) {
            return;
        }
        compositeDisposable.add(disposable);
    }

    @Override
    protected void onDestroy() {
        compositeDisposable.dispose();
        if (isUseEventBus() && EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }
}
