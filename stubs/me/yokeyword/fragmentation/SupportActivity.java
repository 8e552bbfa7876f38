// Small stand-in for the Fragmentation library (me.yokeyword.fragmentation), not the library's code:
// written from this app's calls (loadMultipleRootFragment, showHideFragment, findFragment,
// onBackPressedSupport) over androidx AppCompatActivity.
package me.yokeyword.fragmentation;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class SupportActivity extends AppCompatActivity {

    /** Adds all fragments to containerId and shows only fragments[showPosition]. */
    public void loadMultipleRootFragment(int containerId, int showPosition, SupportFragment... fragments) {
        FragmentationHelper.loadMultipleRoot(getSupportFragmentManager(), containerId, showPosition, fragments);
    }

    /** Shows {@code show} and hides the other fragments of its container. */
    public void showHideFragment(SupportFragment show) {
        FragmentationHelper.showHide(getSupportFragmentManager(), show, null);
    }

    /** Shows {@code show} and hides {@code hide}. */
    public void showHideFragment(SupportFragment show, SupportFragment hide) {
        FragmentationHelper.showHide(getSupportFragmentManager(), show, hide);
    }

    /** The fragment of exactly this class in the activity's fragment manager, or null. */
    public <T extends Fragment> T findFragment(Class<T> fragmentClass) {
        return FragmentationHelper.find(getSupportFragmentManager(), fragmentClass);
    }

    /** Back goes to the shown fragments first; if none consumes it, onBackPressedSupport runs. */
    @Override
    public void onBackPressed() {
        if (FragmentationHelper.dispatchBack(getSupportFragmentManager())) return;
        onBackPressedSupport();
    }

    /** Default back handling: pop the back stack, or close the activity when it is empty. */
    public void onBackPressedSupport() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0 && !fm.isStateSaved()) {
            fm.popBackStack();
        } else {
            ActivityCompat.finishAfterTransition(this);
        }
    }
}
