package cn.zentetra.vod.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import me.yokeyword.fragmentation.SupportFragment;

/**
 * Base of the bottom-tab pages that MainActivity switches between.
 *
 * The view is inflated from getLayoutResID and bound with ButterKnife (tabs with @BindView never
 * bind themselves); the binding is released in onDestroyView. A host implementing
 * OnShowHomeListener is remembered while attached, and back on any tab but the home tab brings the
 * home tab forward instead of leaving.
 */
public abstract class BaseMainFragment extends SupportFragment {

    /**
     * The host, when it can show the home tab; null while detached.
     */
    protected OnShowHomeListener mShowHomeListener;

    private Unbinder unbinder;

    @LayoutRes
    public abstract int getLayoutResID();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnShowHomeListener) {
            mShowHomeListener = (OnShowHomeListener) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResID(), container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mShowHomeListener = null;
    }

    /**
     * On the home tab, or without a host that can show it, the default handling applies.
     */
    @Override
    public boolean onBackPressedSupport() {
        if (mShowHomeListener != null && !isHomeTab()) {
            mShowHomeListener.showHomeTab();
            return true;
        }
        return super.onBackPressedSupport();
    }

    /**
     * The home tab is the first tab page the host added, as MainActivity loads its roots with home
     * first. Fragments of other kinds in the same manager are skipped.
     */
    private boolean isHomeTab() {
        if (!isAdded()) {
            return false;
        }
        for (Fragment fragment : getParentFragmentManager().getFragments()) {
            if (fragment instanceof BaseMainFragment) {
                return fragment == this;
            }
        }
        return false;
    }

    /**
     * Implemented by the activity that hosts the tabs.
     */
    public interface OnShowHomeListener {
        void showHomeTab();
    }
}
