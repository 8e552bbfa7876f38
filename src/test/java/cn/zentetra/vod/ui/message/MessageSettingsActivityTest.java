/*
 * Checks that the message settings screen loads its switches from the backend and saves a change
 * back. Once a new user's like switch shows on, one click turns it off, and the backend must then
 * report the like setting as 0 while the reply setting stays at 1.
 */
package cn.zentetra.vod.ui.message;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import api.VodApi;
import app.session.ServiceLocator;
import cn.zentetra.vod.R;
import testing.Ui;
import testing.BackendTest;
import testing.NewUser;

/** Push settings are read from and saved to the backend. */
@RunWith(RobolectricTestRunner.class)
public class MessageSettingsActivityTest extends BackendTest {

    @Test
    public void turningOffLikePushIsSaved() {
        NewUser.signUp("push");
        MessageSettingsActivity a = Robolectric.buildActivity(MessageSettingsActivity.class).setup().get();
        SwitchCompat like = a.findViewById(R.id.switchLike);
        Ui.await(like::isChecked);

        like.performClick();
        VodApi api = ServiceLocator.INSTANCE.createJsonService(VodApi.class);
        // The save is asynchronous, so the backend is polled until it reflects the click.
        Ui.await(() -> api.getPushSettings().blockingFirst().getData().getPush_like_status() == 0);
        assertEquals(1, api.getPushSettings().blockingFirst().getData().getPush_reply_status());
    }
}
