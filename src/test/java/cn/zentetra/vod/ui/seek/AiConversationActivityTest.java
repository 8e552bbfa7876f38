package cn.zentetra.vod.ui.seek;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.zentetra.vod.R;
import testing.BackendTest;
import testing.Ui;

/** AI conversation: a question answered from the catalog, then found again in the history. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h4000dp")
public class AiConversationActivityTest extends BackendTest {

    @Test
    public void questionIsAnsweredAndKeptInHistory() {
        signIn("demo", "demo123");
        AiConversationActivity chat = Robolectric.buildActivity(AiConversationActivity.class).setup().get();
        chat.messageInput.setText("科幻");
        chat.sendButton.performClick();
        Ui.await(() -> Ui.shows(chat.recyclerView, "星际远航"));

        chat.findViewById(R.id.iv_more).performClick();
        Intent history = Ui.awaitStarted();
        AiConversationHistoryActivity list = Robolectric.buildActivity(AiConversationHistoryActivity.class, history).setup().get();
        Ui.await(() -> Ui.shows(list.findViewById(android.R.id.content), "科幻"));
    }
}
