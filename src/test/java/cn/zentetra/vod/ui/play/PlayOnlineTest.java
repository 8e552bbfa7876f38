package cn.zentetra.vod.ui.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.PlayScreens.open;
import testing.Ui;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import api.VodApi;
import app.session.ServiceLocator;
import cn.zentetra.av.play.AvVideoView;
import cn.zentetra.vod.bean.UcPlayProgressItemBean;
import cn.zentetra.vod.R;
import testing.BackendTest;
import testing.NewUser;
import testing.PlayScreens;
import testing.SpeedMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayOnlineTest extends BackendTest {

    @Test
    public void episodeUrlGoesToThePlayer() {
        signIn("demo", "demo123");
        NewPlayActivity activity = open(104);
        AvVideoView video = activity.findViewById(cn.zentetra.vod.R.id.videoView);
        Ui.await(() -> video.getCurrentPlayUrl() != null);
        assertEquals(backend().baseUrl() + "/media/104/1/1/index.m3u8", video.getCurrentPlayUrl());
        boolean inHistory = false;
        for (UcPlayProgressItemBean row : ServiceLocator.INSTANCE.createJsonService(VodApi.class)
                .getPlayProgress(1, 20).blockingFirst().getData().getList()) {
            inHistory |= row.getContentId() == 104;
        }
        assertTrue(inHistory);
    }

    @Test
    public void vipMovieGivesNonVipTheTrySee() {
        signIn("demo", "demo123");
        NewPlayActivity activity = open(103);
        AvVideoView video = activity.findViewById(cn.zentetra.vod.R.id.videoView);
        Ui.await(() -> video.getCurrentPlayUrl() != null);
        assertEquals(5 * 60_000L, activity.getController().getTrySeeMaxPositionMs());
    }

    @Test
    public void vipPlaysTheVipMovieInFull() {
        signIn("vipdemo", "vip123");
        NewPlayActivity activity = open(103);
        AvVideoView video = activity.findViewById(cn.zentetra.vod.R.id.videoView);
        Ui.await(() -> video.getCurrentPlayUrl() != null);
        assertEquals(Long.MAX_VALUE, activity.getController().getTrySeeMaxPositionMs());
    }

    @Test
    @Config(shadows = SpeedMediaPlayer.class)
    public void chosenSpeedHoldsOnTheNextEpisode() {
        NewUser.signUp("speed");
        NewPlayActivity activity = PlayScreens.openPlaying(104);
        AvVideoView video = activity.findViewById(R.id.videoView);
        Ui.tap(activity.findViewById(R.id.tvPlaySpeed));
        View speeds = ShadowDialog.getLatestDialog().findViewById(R.id.rv_speed_list);
        Ui.await(() -> Ui.find(speeds, "1.5X") != null);
        Ui.tapText(speeds, "1.5X");
        Ui.tap(activity.findViewById(R.id.tvPlayEpisodes));
        Ui.await(() -> Ui.find(activity.findViewById(R.id.flPlayList), "第2集") != null);
        Ui.tapText(activity.findViewById(R.id.flPlayList), "第2集");
        Ui.await(() -> video.getCurrentPlayUrl().endsWith("/media/104/1/2/index.m3u8") && video.isPlaying());
        assertEquals(1.5f, video.getSpeed(), 0.001f);
    }

    @Test
    public void infoCardEpisodeChipPlaysThatEpisode() {
        NewUser.signUp("chip");
        NewPlayActivity activity = PlayScreens.openPlaying(104);
        AvVideoView video = activity.findViewById(R.id.videoView);
        Ui.await(() -> activity.findViewById(R.id.rvLastest) != null);
        Ui.tapText(activity.findViewById(R.id.rvLastest), "第3集");
        Ui.await(() -> video.getCurrentPlayUrl().endsWith("/media/104/1/3/index.m3u8"));
    }
}
