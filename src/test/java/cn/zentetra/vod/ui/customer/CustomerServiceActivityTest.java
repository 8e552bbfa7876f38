package cn.zentetra.vod.ui.customer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.zentetra.vod.R;
import testing.Await;
import testing.BackendTest;
import testing.Views;

/** Job 33: customer-service chat: FAQ bubbles, sending text, the answer arriving by polling. */
@RunWith(RobolectricTestRunner.class)
public class CustomerServiceActivityTest extends BackendTest {

    @Test
    public void sendTextAndPollingShowsTheAnswer() {
        signIn("demo", "demo123");
        CustomerServiceActivity a = Robolectric.buildActivity(CustomerServiceActivity.class).setup().get();
        View bubbles = a.findViewById(R.id.flexbox_faq_bubbles);
        Await.until("FAQ bubbles", () -> ((android.view.ViewGroup) bubbles).getChildCount() > 0);

        ((EditText) a.findViewById(R.id.et_message)).setText("在吗 hello");
        a.findViewById(R.id.tv_send).performClick();
        View chat = a.findViewById(R.id.rv_chat_messages);
        Await.until("my message", () -> Views.showsText(chat, "在吗 hello"));
        Await.until("answer by polling", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return Views.showsText(chat, "已收到你的消息，客服会尽快回复。");
        });
    }
}
