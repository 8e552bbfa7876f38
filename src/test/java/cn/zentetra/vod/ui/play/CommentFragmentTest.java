/*
 * Tests the comments page of movie 105's play screen against the test backend. commentsPage opens
 * the play screen as the signed-in user and switches to the second tab. rowOf finds the laid-out
 * list row that shows a given text. Each test signs up its users first, since commentsPage waits
 * for the session's user info. The tests post, like and rate; open a comment's thread through the
 * author's name span and report it; page a thread past ten items; and cancel a reply, checking
 * that the next comment is top level.
 */
package cn.zentetra.vod.ui.play;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import testing.Ui;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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

    /** The play screen of movie 105 as the signed-in user sees it, on its comments page. */
    private static NewPlayActivity commentsPage() {
        Shell.main();
        // The play screen is opened only once the session holds the signed-in user's info.
        Ui.await(() -> UserSession.INSTANCE.getUserInfo() != null);
        NewPlayActivity activity = PlayScreens.open(105);
        ViewPager pager = activity.findViewById(R.id.viewPager);
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // Tabs appear after the screen's data loads; getTabAt(1) on a pager with fewer tabs would
        // give null.
        Ui.await(() -> tabs.getTabCount() > 1);
        Ui.tap(tabs.getTabAt(1).view);
        Ui.await(() -> pager.getCurrentItem() == 1); // the comments page
        return activity;
    }

    /** The shown row of the list that holds the text. */
    private static View rowOf(RecyclerView list, String text) {
        // Only children attached to the RecyclerView are searched, so a row scrolled out of view
        // is not found and the result is null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Ui.shows(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void ownPostedCommentIsListedHeldLikedAndTheMovieRated() {
        NewUser.signUp("cm_own");
        NewPlayActivity activity = commentsPage();
        Ui.tap(activity.findViewById(R.id.tv_comment_input));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etComment)).setText("第一集很精彩");
        Ui.tap(dialog.findViewById(R.id.btnSubmit));
        RecyclerView list = activity.findViewById(R.id.rv_comments);
        Ui.await(() -> Ui.shows(list, "第一集很精彩"));
        boolean held = false;
        // The list is fetched straight from the API to prove the post reached the backend and not
        // just the local list.
        for (CommentBean c : ServiceLocator.INSTANCE.createJsonService(VodApi.class)
                .getCommentList(105, 1, 20, "latest").blockingFirst().getData().getList()) {
            held |= "第一集很精彩".equals(c.getContent());
        }
        assertTrue(held);

        Ui.tap(rowOf(list, "第一集很精彩").findViewById(R.id.btnLike));
        // The row is looked up again on every poll rather than captured once, so the check still
        // works if the list rebinds after the like. The count must become 1 because no one else
        // has liked this new comment.
        Ui.await(() -> rowOf(list, "第一集很精彩") != null
                && "1".contentEquals(((TextView) rowOf(list, "第一集很精彩").findViewById(R.id.tvLikeCount)).getText()));

        Ui.tap(((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(0).view);
        Ui.tap(activity.findViewById(R.id.tv_detail_score));
        Dialog sheet = ShadowDialog.getLatestDialog();
        View stars = sheet.findViewById(R.id.ratingbar_user);
        Ui.await(() -> stars.isShown() && stars.getWidth() > 0);
        // Taking x at 75% of the width lands inside the fourth fifth, which spans 60% to 80%. For
        // example, 300 px wide gives x = 225, between 180 and 240.
        float x = stars.getWidth() * 0.75f, y = stars.getHeight() / 2f; // the fourth of five stars
        // A down and an up at the same point, 50 ms apart, make the rating bar take the touched
        // position as the rating.
        stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        stars.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        Ui.tap(sheet.findViewById(R.id.tv_rating_submit));
        // Four stars in the label confirm that the touch became a rating of 4 and that the submit
        // reached the detail pane.
        Ui.await(() -> Ui.shows(activity.findViewById(R.id.tv_detail_my_rating), "我的评分 ★★★★"));
    }

    @Test
    public void othersCommentIsReportedFromItsThread() {
        NewUser.signUp("cm_author");
        // One user posts and another reads, so the comment reported below is not the reader's own.
        ServiceLocator.INSTANCE.createJsonService(VodApi.class)
                .postMovieCommentMap(105, Collections.singletonMap("content", "结局在第十集")).blockingFirst();
        NewUser.signUp("cm_reader");
        RecyclerView list = commentsPage().findViewById(R.id.rv_comments);
        Ui.await(() -> Ui.shows(list, "结局在第十集"));
        TextView author = rowOf(list, "结局在第十集").findViewById(R.id.tvUser);
        Ui.tapSpan(author, author.getText().toString());
        RecyclerView thread = Shell.next(CommentDetailActivity.class).findViewById(R.id.rv_comments);
        Ui.await(() -> Ui.find(thread, "结局在第十集") != null);
        Ui.find(thread, "结局在第十集").performLongClick();
        Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnActionReport));
        // The report dialog follows the action dialog, so the latest dialog is polled until it is
        // the one holding the report type grid.
        Ui.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.grid_report_types) != null);
        Dialog report = ShadowDialog.getLatestDialog();
        Ui.tapText(report.findViewById(R.id.grid_report_types), "恶意剧透");
        ((EditText) report.findViewById(R.id.et_report_reason)).setText("剧透");
        Ui.tap(report.findViewById(R.id.btn_report_submit));
        Ui.await(() -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void threadScrolledToTheEndLoadsTheNextTenComments() {
        NewUser.signUp("cm_many");
        VodApi api = ServiceLocator.INSTANCE.createJsonService(VodApi.class);
        // Eleven comments, one more than the ten the thread is expected to show at first, so the
        // scroll below has something left to load.
        for (int i = 1; i <= 11; i++) api.postMovieCommentMap(105, Collections.singletonMap("content", "楼层" + i)).blockingFirst();
        RecyclerView list = commentsPage().findViewById(R.id.rv_comments);
        Ui.await(() -> Ui.shows(list, "楼层11"));
        TextView author = rowOf(list, "楼层11").findViewById(R.id.tvUser);
        Ui.tapSpan(author, author.getText().toString());
        RecyclerView thread = Shell.next(CommentDetailActivity.class).findViewById(R.id.rv_comments);
        Ui.await(() -> thread.getAdapter().getItemCount() >= 10);
        // A scroll far past any content reaches the list's end, where the next page is expected to
        // load.
        thread.scrollBy(0, 100000);
        Ui.await(() -> thread.getAdapter().getItemCount() > 10);
    }

    @Test
    public void aReplyClosedWithCancelLeavesTheNextCommentTopLevel() {
        NewUser.signUp("cm_asker");
        ServiceLocator.INSTANCE.createJsonService(VodApi.class)
                .postMovieCommentMap(105, Collections.singletonMap("content", "第二季什么时候出")).blockingFirst();
        NewUser.signUp("cm_replier");
        RecyclerView list = commentsPage().findViewById(R.id.rv_comments);
        Ui.await(() -> Ui.shows(list, "第二季什么时候出"));
        TextView author = rowOf(list, "第二季什么时候出").findViewById(R.id.tvUser);
        Ui.tapSpan(author, author.getText().toString());
        CommentDetailActivity detail = Shell.next(CommentDetailActivity.class);
        RecyclerView thread = detail.findViewById(R.id.rv_comments);
        Ui.await(() -> Ui.find(thread, "第二季什么时候出") != null);
        Ui.find(thread, "第二季什么时候出").performLongClick();
        Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnActionReply));
        Dialog reply = ShadowDialog.getLatestDialog();
        // While a reply is pending, the dialog title starts with 回复. After cancel, the dialog
        // opened from the bottom input bar must not carry that prefix, showing the reply target
        // was cleared.
        assertTrue(((TextView) reply.findViewById(R.id.tvDialogTitle)).getText().toString().startsWith("回复"));
        Ui.tap(reply.findViewById(R.id.btnCancel));
        Ui.tap(detail.findViewById(R.id.cl_comment_input));
        assertFalse(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogTitle)).getText().toString().startsWith("回复"));
    }
}
