package cn.zentetra.vod.ui.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.PlayScreens.open;
import testing.Ui;

import android.app.Dialog;
import android.widget.RadioButton;
import android.widget.SeekBar;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.zentetra.av.R;
import cn.zentetra.av.play.AvVideoView;
import cn.zentetra.av.play.SkipConfig;
import testing.BackendTest;

@RunWith(RobolectricTestRunner.class)
public class SkipRulesTest extends BackendTest {

    @Test
    public void manualIntroSkipIsSavedFromTheNextEpisode() {
        NewPlayActivity activity = open(105);
        AvVideoView video = activity.findViewById(R.id.videoView);
        Ui.await(() -> video.getCurrentPlayUrl() != null);
        activity.findViewById(R.id.tv_av_more).performClick();
        Dialog more = ShadowDialog.getLatestDialog();
        ((SwitchCompat) more.findViewById(R.id.switch_skip_all)).setChecked(true);
        ((RadioButton) more.findViewById(R.id.rb_mode_manual)).setChecked(true);
        ((SeekBar) more.findViewById(R.id.seekbar_head)).setProgress(90);
        assertTrue(SkipConfig.isEnabled(105) && SkipConfig.isManualMode(105));
        assertEquals(90, SkipConfig.getHeadSeconds(105));
        assertEquals(1, SkipConfig.getApplyFromEpisodeIndex(105));
    }
}
