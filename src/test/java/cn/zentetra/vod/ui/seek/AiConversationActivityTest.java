/*
 * Searches for 樱花 from home, waits for the AI answer bubble to be clickable and taps it. It then
 * checks that the started conversation activity got the keyword, shows a reply and holds a
 * conversation id. Two questions follow. One has a reply that must mention a catalog film and show
 * a count line. The other names a film the catalog lacks, and its 求片 card must open a request
 * dialog holding that name.
 */
package cn.zentetra.vod.ui.seek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.ui.RequestMovieDialog;

import cn.zentetra.vod.R;
import testing.BackendTest;
import testing.Shell;
import testing.Ui;

/** AI answer and conversation: the search's answer bubble opens the conversation, a question there is answered. */
@RunWith(RobolectricTestRunner.class)
public class AiConversationActivityTest extends BackendTest {

    @Test
    public void answerBubbleOpensAConversationThatAnswersQuestions() {
        SeekActivity seek = SeekActivityTest.openFromHome(Shell.mainSignedIn());
        SeekActivityTest.search(seek, "樱花");
        // Also requires a click listener on the bubble, so the tap below cannot land before one is
        // attached.
        Ui.await(() -> Ui.shows(seek.vp_search_results, "找到了《樱花物语》")
                && seek.vp_search_results.findViewById(R.id.ll_ai_search_bubble).hasOnClickListeners());
        Ui.tap(seek.vp_search_results.findViewById(R.id.ll_ai_search_bubble));

        Intent opened = Ui.awaitStarted();
        assertEquals("樱花", opened.getStringExtra(AiConversationActivity.EXTRA_KEYWORD));
        AiConversationActivity chat = Robolectric.buildActivity(AiConversationActivity.class, opened).setup().get();
        View messages = chat.findViewById(R.id.rv_messages);
        // Besides the answer text, the activity must have stored a non-empty conversation id
        // before further questions are sent.
        Ui.await(() -> Ui.shows(messages, "樱花物语") && !chat.conversationId.isEmpty());

        chat.messageInput.setText("有什么科幻片");
        Ui.tap(chat.findViewById(R.id.iv_send));
        // The reply is checked first in the message model, then separately in the rendered list.
        Ui.await(() -> chat.messages.stream().anyMatch(m -> m.content != null && m.content.contains("代码之城")));
        Ui.await(() -> Ui.shows(messages, "部相关影片"));

        // A film the catalog lacks gets the 求片 card, whose button opens the request.
        chat.messageInput.setText("有没有无名之片");
        Ui.tap(chat.findViewById(R.id.iv_send));
        Ui.await(() -> Ui.find(messages, "求片") != null);
        Ui.tap(Ui.find(messages, "求片"));
        Dialog request = ShadowDialog.getLatestDialog();
        assertTrue(request instanceof RequestMovieDialog);
        Ui.await(() -> Ui.shows(request.getWindow().getDecorView(), "无名之片"));
    }
}
