package cn.zentetra.vod.ui.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.PlayScreens.open;
import testing.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.VodApi;
import app.session.ServiceLocator;
import cn.zentetra.av.play.AvVideoView;
import cn.zentetra.vod.bean.UcPlayProgressItemBean;
import testing.BackendTest;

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
}
