package cn.zentetra.vod.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.blankj.utilcode.util.Utils;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import api.VodApi;
import app.session.ServiceLocator;
import app.session.UserSession;
import cn.zentetra.vod.R;
import app.session.UserInfoConverter;
import cn.zentetra.vod.bean.LoginData;
import cn.zentetra.vod.bean.UcUserProfileBean;
import cn.zentetra.vod.ui.account.ChangeNicknameActivity;
import testing.BackendTest;
import testing.Ui;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest extends BackendTest {

    private static UcUserProfileBean serverProfile() {
        return ServiceLocator.INSTANCE.createJsonService(VodApi.class).getUserProfile().blockingFirst().getData();
    }

    @Test
    public void nicknameChangedThroughProfileIsShownAndStored() {
        Map<String, Object> account = new HashMap<>();
        account.put("accountType", "email");
        account.put("email", "profile" + System.nanoTime() + "@example.com");
        account.put("password", "secret12");
        LoginData data = ServiceLocator.INSTANCE.createJsonService(VodApi.class).registerByPassword(account).blockingFirst().getData();
        UserSession.INSTANCE.saveTokens(data.getAccessTokenValue(), data.getRefreshTokenValue());
        // The Mine tab keeps the signed-in profile in the session before it opens this screen.
        UserSession.INSTANCE.setUserInfo(UserInfoConverter.INSTANCE.toUserInfo(serverProfile()));
        String before = UserSession.INSTANCE.getUserInfo().getNickname();
        String name = "新昵称";
        // blankj's own provider runs this at app start; the hand-written manifest merges no provider.
        Utils.init(RuntimeEnvironment.getApplication());
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity p = profile.get();
        TextView shown = p.findViewById(R.id.tv_nickname);
        assertEquals(before, shown.getText().toString());

        p.findViewById(R.id.rl_change_nickname).performClick();
        Intent next = shadowOf(p).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ChangeNicknameActivity.class.getName(), next.getComponent().getClassName());
        ChangeNicknameActivity c = Robolectric.buildActivity(ChangeNicknameActivity.class, next).setup().get();
        ((EditText) c.findViewById(R.id.et_nickname)).setText(name);
        c.findViewById(R.id.btn_save).performClick();
        Ui.await(c::isFinishing);

        assertEquals(c.getString(R.string.change_nickname_success), ShadowToast.getTextOfLatestToast());
        assertEquals(name, serverProfile().getNickname());
        profile.pause().resume();
        assertEquals(name, shown.getText().toString());
    }
}
