/*
 * Robolectric tests of the related-movies part of the play screen's detail pane, the recommend
 * dialog with its tag filter, and the actor profile sheet reached from a cast link, all on seeded
 * movies. Taps on a movie or a work are checked through the started activity's KEY_VOD parcelable,
 * which names the movie the next player receives.
 */
package cn.zentetra.vod.ui.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static testing.PlayScreens.open;
import testing.Ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.VodBean;
import testing.BackendTest;

@RunWith(RobolectricTestRunner.class)
public class RecommendMoviesDialogTest extends BackendTest {

    @Test
    public void relatedMovieOpensInThePlayer() {
        NewPlayActivity activity = open(102);
        Ui.await(() -> activity.findViewById(R.id.rv_detail_recommend) != null); // the detail pane is added after the screen starts
        RecyclerView related = activity.findViewById(R.id.rv_detail_recommend);
        // The adapter is set and filled after the pane appears, so the wait needs both a non-null
        // adapter and data.
        Ui.await(() -> related.getAdapter() != null && !((VideoDetailFragment.ItemAdapter) related.getAdapter()).getData().isEmpty());
        for (VodBean vod : ((VideoDetailFragment.ItemAdapter) related.getAdapter()).getData()) {
            assertNotEquals(102, vod.getVodId()); // a movie is not related to itself
        }
        Ui.tap(activity.findViewById(R.id.tv_detail_recommend_more));
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView grid = dialog.findViewById(R.id.rv_recommend_movies);
        Ui.await(() -> grid.getChildCount() > 0);
        // The dialog's first cell is expected to be the same movie as the first related item in
        // the pane.
        VodBean first = ((VideoDetailFragment.ItemAdapter) related.getAdapter()).getItem(0);
        Ui.tap(grid.getChildAt(0));
        // Idling the main looper runs any posted work, so the activity start is recorded before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(first.getVodId(), ((VodBean) next.getParcelableExtra("KEY_VOD")).getVodId());
    }

    @Test
    public void relatedMoviesNarrowToATappedTag() {
        NewPlayActivity activity = open(102);
        // Waiting for the title 长街追击 shows the detail data has loaded, which the dialog's tags
        // depend on.
        Ui.await(() -> Ui.shows(activity.findViewById(R.id.viewPager), "长街追击")); // the detail has loaded
        Ui.tap(activity.findViewById(R.id.tv_detail_recommend_more));
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView tags = dialog.findViewById(R.id.rv_tags);
        Ui.await(() -> Ui.find(tags, "香港") != null);
        Ui.tapText(tags, "香港");
        // The heading must show the tapped tag at once, while the filtered grid is awaited because
        // it loads afterwards.
        assertEquals("香港", ((TextView) dialog.findViewById(R.id.tv_current_tag)).getText().toString());
        Ui.await(() -> Ui.shows(dialog.findViewById(R.id.rv_recommend_movies), "暗夜孤城"));
        Ui.tap(dialog.findViewById(R.id.iv_close));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void actorNameOpensTheProfileAndAWorkPlays() {
        NewPlayActivity activity = open(101);
        Ui.await(() -> Ui.shows(activity.findViewById(R.id.viewPager), "星际远航")); // the detail has loaded
        Ui.tap(activity.findViewById(R.id.tvPlaySummary));
        TextView actors = activity.findViewById(R.id.tvActor);
        // The cast line becomes tappable only once its text is a Spanned carrying at least one
        // ClickableSpan.
        Ui.await(() -> actors.getText() instanceof Spanned
                && ((Spanned) actors.getText()).getSpans(0, actors.length(), ClickableSpan.class).length > 0);
        tapText(actors, "苏晴");
        Ui.await(() -> ShadowDialog.getLatestDialog() instanceof ActorProfileSheet);
        Dialog sheet = ShadowDialog.getLatestDialog();
        Ui.await(() -> Ui.shows(sheet.findViewById(R.id.tv_actor_name), "苏晴"));
        ViewGroup works = sheet.findViewById(R.id.ll_actor_timeline);
        Ui.await(() -> works.getChildCount() > 0);
        Ui.tap(works.getChildAt(0));
        VodBean played = Ui.awaitStarted().getParcelableExtra("KEY_VOD");
        assertEquals(101, played.getVodId());
    }

    /** Taps the link on the words of a shown text view (its ClickableSpan, as LinkMovementMethod does). */
    private static void tapText(TextView view, String words) {
        Ui.await(() -> view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        // The words must appear in the text and be covered by a ClickableSpan; otherwise indexOf
        // gives -1 or the span array is empty.
        int at = view.getText().toString().indexOf(words);
        ((Spanned) view.getText()).getSpans(at, at + words.length(), ClickableSpan.class)[0].onClick(view);
    }
}
