package cn.zentetra.vod.ui.invite;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.zentetra.vod.R;
import testing.Await;
import testing.BackendTest;
import testing.NewUser;
import testing.Views;

/** Job 37: invite code shown, a new user binds it, the inviter's list shows the invitee. */
@RunWith(RobolectricTestRunner.class)
public class InviteCenterActivityTest extends BackendTest {

    @Test
    public void bindInviteCodeAndInviterSeesInvitee() {
        String inviterName = NewUser.signUp("inviter");
        InviteCenterActivity inviter = Robolectric.buildActivity(InviteCenterActivity.class).setup().get();
        TextView codeView = inviter.findViewById(R.id.tvInviteCode);
        String before = codeView.getText().toString();
        Await.until("invite code", () -> !codeView.getText().toString().equals(before));
        String code = codeView.getText().toString();

        String inviteeName = NewUser.signUp("invitee");
        InviteCenterActivity invitee = Robolectric.buildActivity(InviteCenterActivity.class).setup().get();
        ((EditText) invitee.findViewById(R.id.etInviteCode)).setText(code);
        invitee.findViewById(R.id.btnBindInline).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_confirm).performClick();
        Await.until("bound", () -> invitee.getString(R.string.invite_bind_success)
                .equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        signIn(inviterName, "pass1234");
        inviter.findViewById(R.id.tv_records).performClick();
        Intent records = shadowOf(inviter).getNextStartedActivity();
        MyInviteListActivity list = Robolectric.buildActivity(MyInviteListActivity.class, records).setup().get();
        View root = list.getWindow().getDecorView();
        Await.until("invitee listed", () -> Views.showsText(root, inviteeName));
        TextView total = list.findViewById(R.id.tv_total_invites);
        Await.until("invite stats", () -> "1".equals(total.getText().toString()));
    }
}
