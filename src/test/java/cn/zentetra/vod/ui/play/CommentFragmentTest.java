package cn.zentetra.vod.ui.play;

import static org.junit.Assert.assertTrue;
import testing.Ui;

import android.app.Dialog;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import api.VodApi;
import app.session.ServiceLocator;
import app.session.UserSession;
import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.CommentBean;
import testing.BackendTest;
import testing.NewUser;
import testing.PlayScreens;
import testing.Shell;

@RunWith(RobolectricTestRunner.class)
public class CommentFragmentTest extends BackendTest {

    @Test
    public void ownPostedCommentIsListedAndHeld() {
        NewUser.signUp("cm_own");
        Shell.main();
        Ui.await(() -> UserSession.INSTANCE.getUserInfo() != null);
        NewPlayActivity activity = PlayScreens.open(105);
        ViewPager pager = activity.findViewById(R.id.viewPager);
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        Ui.await(() -> tabs.getTabCount() > 1);
        Ui.tap(tabs.getTabAt(1).view);
        Ui.await(() -> pager.getCurrentItem() == 1); // the comments page
        Ui.tap(activity.findViewById(R.id.tv_comment_input));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etComment)).setText("第一集很精彩");
        Ui.tap(dialog.findViewById(R.id.btnSubmit));
        RecyclerView list = activity.findViewById(R.id.rv_comments);
        Ui.await(() -> Ui.shows(list, "第一集很精彩"));
        boolean held = false;
        for (CommentBean c : ServiceLocator.INSTANCE.createJsonService(VodApi.class)
                .getCommentList(105, 1, 20, "latest").blockingFirst().getData().getList()) {
            held |= "第一集很精彩".equals(c.getContent());
        }
        assertTrue(held);
    }
}
