package cn.zentetra.vod.ui.play;

import static org.junit.Assert.assertTrue;
import static testing.PlayScreens.open;
import testing.Ui;

import android.app.Dialog;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import api.VodApi;
import app.session.ServiceLocator;
import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.CommentBean;
import testing.BackendTest;

@RunWith(RobolectricTestRunner.class)
public class CommentFragmentTest extends BackendTest {

    @Test
    public void postedCommentIsListedAndHeld() {
        signIn("demo", "demo123");
        NewPlayActivity activity = open(105);
        Ui.await(() -> activity.findViewById(R.id.tv_comment_input) != null);
        activity.findViewById(R.id.tv_comment_input).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etComment)).setText("第一集很精彩");
        dialog.findViewById(R.id.btnSubmit).performClick();
        RecyclerView list = activity.findViewById(R.id.rv_comments);
        Ui.await(() -> shown(list, "第一集很精彩"));
        boolean held = false;
        for (CommentBean c : ServiceLocator.INSTANCE.createJsonService(VodApi.class)
                .getCommentList(105, 1, 20, "latest").blockingFirst().getData().getList()) {
            held |= "第一集很精彩".equals(c.getContent());
        }
        assertTrue(held);
    }

    private static boolean shown(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.TextView tv = list.getChildAt(i).findViewById(R.id.tvComment);
            if (tv != null && text.contentEquals(tv.getText())) return true;
        }
        return false;
    }
}
