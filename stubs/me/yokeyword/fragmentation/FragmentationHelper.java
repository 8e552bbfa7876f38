// Small stand-in for the Fragmentation library (me.yokeyword.fragmentation), not the library's code:
// written from this app's calls. Shared transaction helpers for SupportActivity / SupportFragment.
package me.yokeyword.fragmentation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

final class FragmentationHelper {

    private FragmentationHelper() {
    }

    static String tagOf(Fragment f) {
        return f.getClass().getName();
    }

    /** Runs queued transactions so getFragments() reflects them; ignored while the manager is busy. */
    static void flush(FragmentManager fm) {
        try {
            fm.executePendingTransactions();
        } catch (IllegalStateException ignored) {
            // already executing transactions or state saved: the queue keeps its order anyway
        }
    }

    /** Adds every fragment to the container; only the one at showPosition stays shown. */
    static void loadMultipleRoot(FragmentManager fm, int containerId, int showPosition,
                                 SupportFragment... fragments) {
        if (fragments == null || fragments.length == 0) return;
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            SupportFragment f = fragments[i];
            if (f == null) continue;
            if (!f.isAdded()) {
                ft.add(containerId, f, tagOf(f));
            }
            if (i == showPosition) {
                ft.show(f);
            } else {
                ft.hide(f);
            }
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * Shows {@code show}. With a {@code hide} fragment only that one is hidden; without one every other
     * shown SupportFragment in the same container is hidden.
     */
    static void showHide(FragmentManager fm, Fragment show, Fragment hide) {
        if (show == null) return;
        flush(fm);
        FragmentTransaction ft = fm.beginTransaction();
        if (hide != null) {
            if (hide != show && hide.isAdded()) ft.hide(hide);
        } else {
            int container = show.getId();
            List<Fragment> all = fm.getFragments();
            for (Fragment f : all) {
                if (f == null || f == show || f.isHidden()) continue;
                if (!(f instanceof SupportFragment)) continue;
                if (container != 0 && f.getId() != container) continue;
                ft.hide(f);
            }
        }
        ft.show(show);
        ft.commitAllowingStateLoss();
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T find(FragmentManager fm, Class<T> cls) {
        if (cls == null) return null;
        flush(fm);
        Fragment byTag = fm.findFragmentByTag(cls.getName());
        if (byTag != null && cls.isInstance(byTag)) return (T) byTag;
        for (Fragment f : fm.getFragments()) {
            if (f != null && f.getClass() == cls) return (T) f;
        }
        return null;
    }

    /** Offers back to the shown SupportFragments (innermost first); true when one consumed it. */
    static boolean dispatchBack(FragmentManager fm) {
        List<Fragment> all = fm.getFragments();
        for (int i = all.size() - 1; i >= 0; i--) {
            Fragment f = all.get(i);
            if (f instanceof SupportFragment && ((SupportFragment) f).isSupportVisible()) {
                if (((SupportFragment) f).dispatchBackPressed()) return true;
            }
        }
        return false;
    }
}
