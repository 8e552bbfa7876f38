package cn.zentetra.vod.ui.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.zentetra.vod.R;
import testing.Await;
import testing.BackendTest;
import testing.Views;

/** Job 34: submit feedback, see it in the list, open its detail with the operator's reply. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest extends BackendTest {

    @Test
    public void submitListAndDetailWithReply() {
        signIn("demo", "demo123");
        Intent intent = FeedbackActivity.createIntent(RuntimeEnvironment.getApplication(), 0, "", null, null, null, null);
        FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        RecyclerView types = f.findViewById(R.id.rvIssueTypes);
        Await.until("issue types", () -> types.getAdapter() != null && types.getAdapter().getItemCount() > 0);
        ((EditText) f.findViewById(R.id.etComment)).setText("播放卡顿 T4");
        f.findViewById(R.id.tvSubmit).performClick();
        Await.until("submitted", f::isFinishing);

        FeedbackManageActivity m = Robolectric.buildActivity(FeedbackManageActivity.class).setup().get();
        RecyclerView list = m.findViewById(R.id.rvMyFeedback);
        Await.until("my feedback", () -> Views.showsText(list, "播放卡顿 T4"));
        list.getChildAt(0).findViewById(R.id.btnDetail).performClick();
        Intent detail = shadowOf(m).getNextStartedActivity();
        assertTrue(backend().replyAsOperator("feedback", detail.getIntExtra("id", 0), "已处理 T4", true));

        FeedbackDetailActivity d = Robolectric.buildActivity(FeedbackDetailActivity.class, detail).setup().get();
        Await.until("reply", () -> d.findViewById(R.id.cardAdminReply).getVisibility() == View.VISIBLE);
        assertEquals("已处理 T4", ((TextView) d.findViewById(R.id.tvAdminReply)).getText().toString());
        assertEquals("播放卡顿 T4", ((TextView) d.findViewById(R.id.tvContent)).getText().toString());
    }
}
