/*
 * Exercises the invite flow. The Mine tab's invite entry opens a WebView activity, and the URL it
 * loads is read back through Robolectric's WebView shadow and parsed. A registration that uses
 * another account's invite code is then checked from both sides through the backend API, with the
 * session moving from inviter to invitee and back.
 */
package cn.zentetra.vod.ui.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.VodApi;
import app.session.ServiceLocator;
import cn.zentetra.vod.MainActivity;
import cn.zentetra.vod.R;
import cn.zentetra.vod.ui.login.RegisterActivity;
import testing.BackendTest;
import testing.NewUser;
import testing.Shell;
import testing.Ui;

/**
 * Mine → invite friends opens the invite page on the backend's https link base with a session ticket; registering
 * with an inviter's code rewards both sides.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteWebActivityTest extends BackendTest {

    @Test
    public void invitePageOpensOverHttpsWithTicket() {
        Ui.tap(Shell.mine(Shell.mainSignedIn()).findViewById(R.id.llExpand));
        WebView web = Shell.next(InviteWebActivity.class).findViewById(R.id.h5_webview);
        Ui.await(() -> shadowOf(web).getLastLoadedUrl() != null);

        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        // The page must use https on the loopback host but on a port other than the backend API's,
        // so it comes from a separate link base. Its path must be /profile/invite, with a ticket
        // query parameter that starts with wt_.
        assertTrue(page.toString(), "https".equals(page.getScheme()) && "127.0.0.1".equals(page.getHost()) && page.getPort() != backend().port());
        assertTrue(page.toString(), "/profile/invite".equals(page.getPath()) && page.getQueryParameter("ticket").startsWith("wt_"));
    }

    @Test
    public void registeringWithAnInvitersCodeRewardsBoth() {
        String inviter = NewUser.signUp("inviter");
        // The code is fetched while the new inviter is the session user, before the login screen
        // is opened to register another account.
        String code = (String) ServiceLocator.INSTANCE.createJsonService(VodApi.class).getInviteMyCode().blockingFirst().getData().get("invite_code");
        // The invitee's address embeds the nanosecond clock, so each run registers a fresh
        // account.
        RegisterActivity r = Shell.tapOpens(Shell.login(), R.id.tv_to_register, RegisterActivity.class);
        ((EditText) r.findViewById(R.id.et_phone)).setText("invitee" + System.nanoTime() + "@example.com");
        ((EditText) r.findViewById(R.id.et_password)).setText("secret12");
        ((EditText) r.findViewById(R.id.et_repassword)).setText("secret12");
        ((EditText) r.findViewById(R.id.et_invite)).setText(code);
        Ui.tap(r.findViewById(R.id.btn_register));
        MainActivity main = Shell.mine(Shell.next(MainActivity.class));
        // Registration signs the invitee in; a subtitle mentioning 到期 on the Mine tab shows that
        // the invitee received member days.
        Ui.await(() -> Ui.shows(main.findViewById(R.id.tv_membership_subtitle), "到期")); // the invitee's member days

        // Back as the inviter, the first entry in the invitee list must hold exactly one reward
        // detail.
        signIn(inviter, "pass1234");
        List<?> invitees = (List<?>) ServiceLocator.INSTANCE.createJsonService(VodApi.class).inviteMyList(1, 20).blockingFirst().getData().get("list");
        assertEquals(1, ((List<?>) ((Map<?, ?>) invitees.get(0)).get("reward_details")).size());
    }
}
