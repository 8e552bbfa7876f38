/*
 * Drives a nickname change end to end for a freshly signed-up user. The test opens Mine in the
 * main shell, waits for the header to show the name, and taps it to start the profile screen. From
 * there it opens the change-nickname screen and saves a new value. It then checks three things:
 * the success toast, the nickname the backend now returns, and the profile screen's own label
 * after a pause and resume.
 */
package cn.zentetra.vod.ui.settings;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import api.VodApi;
import app.session.ServiceLocator;
import cn.zentetra.vod.MainActivity;
import cn.zentetra.vod.R;
import cn.zentetra.vod.ui.account.ChangeNicknameActivity;
import testing.BackendTest;
import testing.Shell;
import testing.NewUser;
import testing.Ui;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest extends BackendTest {

    @Test
    public void nicknameChangedThroughProfileIsShownAndStored() {
        String before = NewUser.signUp("profile");
        MainActivity main = Shell.mine(Shell.main());
        TextView mineName = main.findViewById(R.id.tv_user_name);
        // The header fills in asynchronously, so the test waits for the signed-up name before
        // tapping it.
        Ui.await(() -> before.contentEquals(mineName.getText()));
        Ui.settle(); // the shell and the tab each ask for the profile
        // A controller is kept rather than just the activity, so the test can drive the profile
        // screen's lifecycle later.
        ActivityController<ProfileActivity> profile = Shell.tapStarts(main, R.id.tv_user_name, ProfileActivity.class);
        ProfileActivity p = profile.get();
        TextView shown = p.findViewById(R.id.tv_nickname);
        assertEquals(before, shown.getText().toString());

        ChangeNicknameActivity c = Shell.tapOpens(p, R.id.rl_change_nickname, ChangeNicknameActivity.class);
        ((EditText) c.findViewById(R.id.et_nickname)).setText("新昵称");
        Ui.tap(c.findViewById(R.id.btn_save));
        // The save closes the screen only once its request completes, so waiting on isFinishing
        // puts the toast and backend checks after it.
        Ui.await(c::isFinishing);

        assertEquals(c.getString(R.string.change_nickname_success), ShadowToast.getTextOfLatestToast());
        assertEquals("新昵称", ServiceLocator.INSTANCE.createJsonService(VodApi.class).getUserProfile().blockingFirst().getData().getNickname());
        // The check relies on resume refreshing the nickname into the same view instance captured
        // before the change.
        profile.pause().resume();
        assertEquals("新昵称", shown.getText().toString());
    }
}
