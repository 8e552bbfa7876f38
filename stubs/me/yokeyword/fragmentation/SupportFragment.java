// Small stand-in for the Fragmentation library (me.yokeyword.fragmentation), not the library's code:
// written from this app's calls (onLazyInitView, onSupportVisible/onSupportInvisible,
// onBackPressedSupport, _mActivity) over androidx Fragment.
package me.yokeyword.fragmentation;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

public class SupportFragment extends Fragment {

    /** The host activity, set when the fragment attaches. */
    protected FragmentActivity _mActivity;

    private boolean supportVisible;
    private boolean resumedNow;
    private boolean lazyInitDone;
    private Bundle lazyInitState;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            _mActivity = (FragmentActivity) context;
        } else if (getActivity() != null) {
            _mActivity = getActivity();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lazyInitState = savedInstanceState;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumedNow = true;
        updateSupportVisible();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumedNow = false;
        updateSupportVisible();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        updateSupportVisible();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        updateSupportVisible();
    }

    @Override
    public void onDestroyView() {
        if (supportVisible) {
            supportVisible = false;
            onSupportInvisible();
        }
        // a later view gets its own lazy init
        lazyInitDone = false;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        _mActivity = null;
    }

    /** Called once per view, the first time the fragment becomes visible to the user. */
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
    }

    /** Called each time the fragment becomes visible to the user. */
    public void onSupportVisible() {
    }

    /** Called each time the fragment stops being visible to the user. */
    public void onSupportInvisible() {
    }

    /** Whether the fragment is currently visible to the user. */
    public final boolean isSupportVisible() {
        return supportVisible;
    }

    /** Back pressed while this fragment is shown: return true to consume it. */
    public boolean onBackPressedSupport() {
        return false;
    }

    // ---- child fragments, same semantics as the activity's methods ----

    public void loadMultipleRootFragment(int containerId, int showPosition, SupportFragment... fragments) {
        FragmentationHelper.loadMultipleRoot(getChildFragmentManager(), containerId, showPosition, fragments);
    }

    public void showHideFragment(SupportFragment show) {
        FragmentationHelper.showHide(getChildFragmentManager(), show, null);
    }

    public void showHideFragment(SupportFragment show, SupportFragment hide) {
        FragmentationHelper.showHide(getChildFragmentManager(), show, hide);
    }

    public <T extends Fragment> T findChildFragment(Class<T> fragmentClass) {
        return FragmentationHelper.find(getChildFragmentManager(), fragmentClass);
    }

    // ---- internals ----

    /** Shown children first, then this fragment. */
    boolean dispatchBackPressed() {
        if (isAdded() && FragmentationHelper.dispatchBack(getChildFragmentManager())) return true;
        return onBackPressedSupport();
    }

    @SuppressWarnings("deprecation")
    private boolean computeVisible() {
        if (!isAdded() || !resumedNow || isHidden() || !getUserVisibleHint() || getView() == null) {
            return false;
        }
        Fragment parent = getParentFragment();
        if (parent == null) return true;
        if (parent instanceof SupportFragment) return ((SupportFragment) parent).isSupportVisible();
        return parent.isResumed() && !parent.isHidden() && parent.getUserVisibleHint();
    }

    void updateSupportVisible() {
        boolean visible = computeVisible();
        if (visible == supportVisible) return;
        supportVisible = visible;
        if (visible) {
            if (!lazyInitDone) {
                lazyInitDone = true;
                onLazyInitView(lazyInitState);
            }
            onSupportVisible();
        } else {
            onSupportInvisible();
        }
        if (isAdded()) {
            List<Fragment> children = getChildFragmentManager().getFragments();
            for (Fragment child : children) {
                if (child instanceof SupportFragment) {
                    ((SupportFragment) child).updateSupportVisible();
                }
            }
        }
    }
}
