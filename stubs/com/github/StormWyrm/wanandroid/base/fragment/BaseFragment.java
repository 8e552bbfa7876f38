// Small stand-in for the StormWyrm wanandroid BaseFragment (com.github.StormWyrm.wanandroid.base.fragment),
// not that project's code: written from the hooks this app's subclasses override and call.
//
// Hooks, in the order they run:
//   A() / getLayoutId()            layout inflated in onCreateView (A() defaults to getLayoutId()); 0 = none
//   initView(), initViews()        onViewCreated, views ready
//   E(), initListeners(),
//   bindListeners(), initListener() onViewCreated, listeners
//   G(), initData(), loadData()    onViewCreated, data
//   K() / O(Boolean)               "register with EventBus" flag (default false): registered after the
//                                  hooks in onViewCreated, unregistered in onDestroyView
//   w(Disposable)                  keeps a subscription, disposed in onDestroy
//   B(), getHostActivity(), mActivity, root   host activity and the fragment's root view
package com.github.StormWyrm.wanandroid.base.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import org.greenrobot.eventbus.EventBus;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import me.yokeyword.fragmentation.SupportFragment;

public abstract class BaseFragment extends SupportFragment {

    /** Host activity, set in onAttach. */
    public FragmentActivity mActivity;

    /** Root view of the fragment, set in onCreateView / onViewCreated. */
    protected View root;

    private final CompositeDisposable disposables = new CompositeDisposable();
    private boolean useEventBus;
    private boolean eventBusRegistered;

    // ---------------------------------------------------------------- hooks

    /** Layout resource of the fragment; 0 leaves onCreateView to the subclass. */
    public int getLayoutId() {
        return 0;
    }

    /** Layout resource used by onCreateView; defaults to {@link #getLayoutId()}. */
    public int A() {
        return getLayoutId();
    }

    /** The host activity. */
    public FragmentActivity B() {
        return mActivity != null ? mActivity : getActivity();
    }

    /** The host activity. */
    public FragmentActivity getHostActivity() {
        return B();
    }

    /** Listener hook, run in onViewCreated. */
    public void E() {
    }

    /** Data hook, run in onViewCreated after the listener hooks. */
    public void G() {
    }

    /** Whether this fragment registers itself with EventBus while its view exists. */
    public boolean K() {
        return useEventBus;
    }

    /** Sets the EventBus flag read by {@link #K()}. */
    public void O(boolean flag) {
        useEventBus = flag;
    }

    /** Keeps a subscription; it is disposed when the fragment is destroyed. */
    public void w(Disposable disposable) {
        if (disposable == null) return;
        if (disposable.isDisposed()) return;
        disposables.add(disposable);
    }

    public void initView() {
    }

    public void initViews() {
    }

    public void initListeners() {
    }

    public void bindListeners() {
    }

    public void initListener() {
    }

    public void initData() {
    }

    public void loadData() {
    }

    // ---------------------------------------------------------------- lifecycle

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            mActivity = (FragmentActivity) context;
        } else {
            mActivity = getActivity();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        int layoutId = A();
        if (layoutId != 0) {
            root = inflater.inflate(layoutId, container, false);
            return root;
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        root = view;
        if (mActivity == null) mActivity = getActivity();

        initView();
        initViews();

        E();
        initListeners();
        bindListeners();
        initListener();

        G();
        initData();
        loadData();

        if (K() && !eventBusRegistered) {
            EventBus bus = EventBus.getDefault();
            if (!bus.isRegistered(this)) bus.register(this);
            eventBusRegistered = true;
        }
    }

    @Override
    public void onDestroyView() {
        if (eventBusRegistered) {
            EventBus.getDefault().unregister(this);
            eventBusRegistered = false;
        }
        super.onDestroyView();
        root = null;
    }

    @Override
    public void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }
}
