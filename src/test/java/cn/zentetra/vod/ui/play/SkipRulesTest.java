/*
 * Robolectric tests of intro skipping as set in the player's MoreSettingsDialog, stored per movie
 * in SkipConfig and shared through SkipBackend. openMore opens the panel; the tests then read
 * SkipConfig for the movie id or watch where the next episode starts. In the sharing tests one
 * account uploads a rule, backend().approveSkipRule approves it, and a second account signed up
 * afterwards plays the next episode.
 */
package cn.zentetra.vod.ui.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testing.PlayScreens.openPlaying;
import testing.Ui;

import android.app.Dialog;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.zentetra.av.R;
import cn.zentetra.av.play.AvServiceLocator;
import cn.zentetra.av.play.MoreSettingsDialog;
import cn.zentetra.av.play.SkipConfig;
import cn.zentetra.av.play.SkipBackend;
import testing.BackendTest;
import testing.NewUser;
import testing.PlayScreens;

@RunWith(RobolectricTestRunner.class)
public class SkipRulesTest extends BackendTest {

    @Test
    public void manualIntroSkipIsSavedFromTheNextEpisode() {
        Dialog more = openMore(openPlaying(105));
        Ui.tap(more.findViewById(R.id.switch_skip_all));
        Ui.tap(more.findViewById(R.id.rb_mode_manual));
        ((SeekBar) more.findViewById(R.id.seekbar_head)).setProgress(90);
        assertTrue(SkipConfig.isEnabled(105) && SkipConfig.isManualMode(105));
        assertEquals(90, SkipConfig.getHeadSeconds(105));
        // The rule applies from episode index 1, the same index getUrlIndex reports for 第2集 in the
        // sharing tests, so the episode already playing is unaffected.
        assertEquals(1, SkipConfig.getApplyFromEpisodeIndex(105));
    }

    @Test
    public void restoringThePanelSavesNothing() {
        NewPlayActivity activity = openPlaying(107);
        Dialog more = openMore(activity);
        assertFalse(SkipConfig.isEnabled(107) || SkipConfig.isManualMode(107));
        // Switching skipping on, choosing manual and switching it off again returns the panel to
        // where it started. After closing and reopening, nothing must have been saved.
        Ui.tap(more.findViewById(R.id.switch_skip_all));
        Ui.tap(more.findViewById(R.id.rb_mode_manual));
        Ui.tap(more.findViewById(R.id.switch_skip_all));
        Ui.tap(more.findViewById(R.id.iv_close));
        more = openMore(activity);
        assertFalse(((SwitchCompat) more.findViewById(R.id.switch_skip_all)).isChecked());
        assertFalse(SkipConfig.isEnabled(107));
    }

    @Test
    public void uploadedRuleIsSharedWithAnotherAccountAndSkipsItsNextIntro() {
        NewUser.signUp("skip_up");
        NewPlayActivity activity = openPlaying(108);
        Dialog more = openMore(activity);
        Ui.tap(more.findViewById(R.id.switch_skip_all));
        Ui.tap(more.findViewById(R.id.rb_mode_manual));
        ((SeekBar) more.findViewById(R.id.seekbar_head)).setProgress(85);
        Ui.tap(more.findViewById(R.id.btn_upload_all));
        TextView upload = more.findViewById(R.id.btn_upload_all);
        Ui.await(() -> Ui.shows(upload, "审核中"));
        int[] pending = {0};
        // The callback runs later, so the id is passed out through a one-element array that the
        // wait below polls. The map's id value is cast to Integer.
        AvServiceLocator.getSkipBackend().getPendingSubmission(108, "1", "default", new SkipBackend.Callback<Map<String, Object>>() {
            @Override public void onSuccess(Map<String, Object> body) { pending[0] = (Integer) body.get("id"); }
            @Override public void onError(int httpCode, String message) { }
        });
        Ui.await(() -> pending[0] > 0);
        backend().approveSkipRule(pending[0]); // the operator's review

        NewUser.signUp("skip_viewer");
        NewPlayActivity viewer = openPlaying(108);
        Dialog other = openMore(viewer);
        // The same device: skipping is still on, in manual mode, from the upload; its own intro is 5 s.
        ((SeekBar) other.findViewById(R.id.seekbar_head)).setProgress(5);
        Ui.tap(other.findViewById(R.id.rb_mode_share));
        TextView hint = other.findViewById(R.id.tv_shared_hint);
        Ui.await(() -> Ui.shows(hint, "片头 0~85s"));
        Ui.tap(other.findViewById(R.id.iv_close));
        // The next episode starts after the shared intro.
        Ui.tap(viewer.findViewById(R.id.tvPlayEpisodes));
        RecyclerView episodes = viewer.findViewById(R.id.flPlayList).findViewById(R.id.rvSelectWorks);
        Ui.await(() -> episodes.findViewHolderForAdapterPosition(1) != null);
        Ui.tap(episodes.findViewHolderForAdapterPosition(1).itemView);
        // Index 1 is the second episode. A position of at least 85,000 ms shows the shared 85 s
        // intro was skipped.
        Ui.await(() -> viewer.getUrlIndex() == 1 && viewer.videoView.isPlaying() && viewer.videoView.getCurrentPosition() >= 85_000);
        Ui.tap(viewer.findViewById(R.id.ivClose));
        Ui.await(() -> !viewer.findViewById(R.id.flPlayList).isShown());
    }

    @Test
    public void skippingSwitchedOnUnderSharedKeepsTheSharedRule() {
        NewUser.signUp("skip_sharer");
        int[] rule = {0};
        // The rule is uploaded straight through the backend client and approved before the second
        // account signs up. The later wait expects that account's next episode to start at or past
        // 90 s.
        AvServiceLocator.getSkipBackend().uploadShared(106, "1", "default", 0, 90, 0, 0, null, new SkipBackend.Callback<Integer>() {
            @Override public void onSuccess(Integer id) { rule[0] = id; }
            @Override public void onError(int httpCode, String message) { }
        });
        Ui.await(() -> rule[0] > 0);
        backend().approveSkipRule(rule[0]);

        NewUser.signUp("skip_sharing");
        NewPlayActivity viewer = openPlaying(106);
        Dialog more = openMore(viewer);
        // Share mode is already checked when the panel opens, and it must still be checked after
        // skipping is switched on and the panel is reopened.
        assertTrue(((RadioButton) more.findViewById(R.id.rb_mode_share)).isChecked());
        Ui.tap(more.findViewById(R.id.switch_skip_all));
        Ui.tap(more.findViewById(R.id.iv_close));
        more = openMore(viewer);
        assertTrue(((RadioButton) more.findViewById(R.id.rb_mode_share)).isChecked());
        Ui.tap(more.findViewById(R.id.iv_close));
        // The next episode starts after the shared intro.
        Ui.tap(viewer.findViewById(R.id.tvPlayEpisodes));
        Ui.await(() -> Ui.find(viewer.findViewById(R.id.flPlayList), "第2集") != null);
        Ui.tapText(viewer.findViewById(R.id.flPlayList), "第2集");
        Ui.await(() -> viewer.getUrlIndex() == 1 && viewer.videoView.isPlaying() && viewer.videoView.getCurrentPosition() >= 90_000);
    }

    /** The player's more-settings panel, from its side action. */
    private static Dialog openMore(NewPlayActivity activity) {
        // Controls are shown only when the more action is hidden. The wait then requires a showing
        // MoreSettingsDialog, not just any latest dialog.
        if (!activity.findViewById(R.id.tv_av_more).isShown()) PlayScreens.showControls(activity);
        Ui.tap(activity.findViewById(R.id.tv_av_more));
        Ui.await(() -> ShadowDialog.getLatestDialog() instanceof MoreSettingsDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }
}
