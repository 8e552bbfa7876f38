/*
 * Opens the chat from the service hub as a new user, sends a message, and waits for the backend's
 * automatic reply to arrive through the screen's polling. The reply is the last child of the chat
 * list, and its time label is expected to be hidden.
 */
package cn.zentetra.vod.ui.customer;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zentetra.vod.MainActivity;
import cn.zentetra.vod.R;
import cn.zentetra.vod.ui.service.ServiceManageActivity;
import testing.BackendTest;
import testing.NewUser;
import testing.Shell;
import testing.Ui;

/** Mine → service hub → chat: the sent text shows in its row and the answer arrives by polling, with no time label of its own. */
@RunWith(RobolectricTestRunner.class)
public class CustomerServiceActivityTest extends BackendTest {

    @Test
    public void sentTextAndPolledAnswerShowInTheChat() {
        NewUser.signUp("cs");
        MainActivity main = Shell.main();
        Ui.tap(Shell.mine(main).findViewById(R.id.llServiceManage));
        Ui.tap(Shell.next(ServiceManageActivity.class).findViewById(R.id.llCustomerService));
        CustomerServiceActivity a = Shell.next(CustomerServiceActivity.class);
        View chat = a.findViewById(R.id.rv_chat_messages);
        // Waits for the FAQ bubbles to appear before typing, as a sign that the screen's first
        // load is done.
        Ui.await(() -> ((android.view.ViewGroup) a.findViewById(R.id.flexbox_faq_bubbles)).getChildCount() > 0);

        ((EditText) a.findViewById(R.id.et_message)).setText("在吗 hello");
        Ui.tap(a.findViewById(R.id.tv_send));
        Ui.await(() -> Ui.shows(chat, "在吗 hello"));
        Ui.await(() -> Ui.shows(chat, "已收到你的消息，客服会尽快回复。"));
        ViewGroup rows = (ViewGroup) chat;
        View answer = rows.getChildAt(rows.getChildCount() - 1);
        // The answer comes seconds after the question, so its row should not show a time of its
        // own.
        assertTrue(Ui.shows(answer, "已收到你的消息") && !answer.findViewById(R.id.tv_time).isShown()); // seconds after the question
    }
}
