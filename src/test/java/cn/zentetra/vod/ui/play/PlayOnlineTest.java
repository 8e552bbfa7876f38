/*
 * Robolectric tests of the online play screen against the test backend. They cover the URL handed
 * to the player, the mobile-data gate, the VIP trial limit, quality switching and the remembered
 * quality, pay-per-view with coins, playback speed across episodes, and saved watch history.
 * Accounts come either from NewUser.signUp or from the seeded demo logins through signInAs, and
 * screens open through PlayScreens.open or openPlaying. Results are checked on the AvVideoView, on
 * the latest dialog recorded by ShadowDialog, or by fetching the account's history from VodApi
 * with historyRow.
 */
package cn.zentetra.vod.ui.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testing.PlayScreens.open;
import static testing.PlayScreens.openPlaying;
import testing.Ui;

import android.content.DialogInterface;
import android.net.NetworkCapabilities;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import api.VodApi;
import app.session.ServiceLocator;
import app.session.UserSession;
import com.blankj.utilcode.util.SPUtils;
import cn.zentetra.av.play.AvVideoView;
import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.UcPlayProgressItemBean;
import cn.zentetra.vod.ui.member.MembershipActivity;
import cn.zentetra.vod.ui.settings.PlayDownloadActivity;
import testing.BackendTest;
import testing.NewUser;
import testing.PlayScreens;
import testing.SpeedMediaPlayer;
import xyz.doikki.videoplayer.player.BaseVideoView;

@RunWith(RobolectricTestRunner.class)
public class PlayOnlineTest extends BackendTest {

    /** Signs in as LoginActivity does after the last user signed out: tokens and member group. */
    private static void signInAs(String username, String password) {
        // Logging out first clears the previous account's session; the value returned by signIn is
        // then stored as the member group id.
        UserSession.INSTANCE.logout();
        UserSession.INSTANCE.saveGroupId(signIn(username, password));
    }

    @Test
    public void episodeUrlGoesToThePlayer() {
        NewUser.signUp("history"); // its own watch history
        NewPlayActivity activity = open(104);
        AvVideoView video = activity.findViewById(cn.zentetra.vod.R.id.videoView);
        Ui.await(() -> video.getCurrentPlayUrl() != null);
        // The standard quality path has no hd segment; the quality tests below tell the two
        // streams apart by that segment.
        assertEquals(backend().baseUrl() + "/media/104/1/1/index.m3u8", video.getCurrentPlayUrl());
        // A history row exists only once the play start has been reported, so this wait shows the
        // report was sent along with the URL.
        Ui.await(() -> historyRow(104) != null); // the play-start report is sent beside the URL
    }

    @Test
    public void onMobileDataWithMobilePlayOffTheEpisodeWaitsForUseMobileData() {
        signInAs("demo", "demo123");
        // The network is set to cellular and the allow-mobile-play preference to false. The shadow
        // media player then reports every source as 600,000 ms long, with no preparation delay.
        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        SPUtils.getInstance().put(PlayDownloadActivity.KEY_ALLOW_MOBILE_PLAY, false);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        NewPlayActivity activity = open(104);
        Ui.await(() -> Ui.shows(activity.findViewById(android.R.id.content), "当前为移动网络"));
        // Until the user confirms mobile data, the player has been given no URL at all.
        assertNull(activity.videoView.getCurrentPlayUrl());
        Ui.tap(activity.findViewById(R.id.btn_use_mobile_data));
        Ui.await(activity.videoView::isPlaying);
        // Switching episodes asks again, and the episode that played stops while the overlay waits.
        Ui.tapText(activity.findViewById(R.id.rvLastest), "第2集");
        // The button appears again after the episode switch, which shows the overlay now holds the
        // new episode.
        Ui.await(() -> activity.findViewById(R.id.btn_use_mobile_data) != null);
        assertFalse(activity.videoView.isPlaying());
    }

    @Test
    public void vipMovieGivesNonVipTheTrySee() {
        signInAs("demo", "demo123");
        NewPlayActivity activity = open(103);
        AvVideoView video = activity.findViewById(cn.zentetra.vod.R.id.videoView);
        Ui.await(() -> video.getCurrentPlayUrl() != null);
        // A non-VIP is held to a trial of 5 × 60,000 = 300,000 ms, five minutes.
        assertEquals(5 * 60_000L, activity.getController().getTrySeeMaxPositionMs());
    }

    @Test
    public void vipPlaysTheVipMovieInFull() {
        signInAs("vipdemo", "vip123");
        NewPlayActivity activity = open(103);
        AvVideoView video = activity.findViewById(cn.zentetra.vod.R.id.videoView);
        Ui.await(() -> video.getCurrentPlayUrl() != null);
        // For a VIP the limit is Long.MAX_VALUE, so no trial limit applies.
        assertEquals(Long.MAX_VALUE, activity.getController().getTrySeeMaxPositionMs());
    }

    /** Picks a row of the play screen's quality dialog (高清, 标清, 流畅). */
    private static void pickQuality(NewPlayActivity activity, int row) {
        Ui.tap(activity.findViewById(R.id.tvPlayResolution));
        RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.rv_resolution_list);
        // The RecyclerView lays out its rows after the dialog shows, so the row's view holder must
        // exist before it can be tapped.
        Ui.await(() -> rows.findViewHolderForAdapterPosition(row) != null);
        Ui.tap(rows.findViewHolderForAdapterPosition(row).itemView);
    }

    /** Taps a side action of the player, showing its controls first. */
    private static android.app.Dialog sideAction(NewPlayActivity activity, int id) {
        // Controls are shown only when the action is hidden. The method then returns the latest
        // dialog, which it takes to be the one the tap opened.
        if (!activity.findViewById(id).isShown()) testing.PlayScreens.showControls(activity);
        Ui.tap(activity.findViewById(id));
        return ShadowDialog.getLatestDialog();
    }

    private static void closeWithX(android.app.Dialog panel) {
        Ui.tap(panel.findViewById(R.id.iv_close));
        // The panel must be closed as soon as the tap returns, with no waiting.
        assertFalse(panel.isShowing());
    }

    @Test
    public void memberOnlyQualityGivesAFreeMemberThePremiumPrompt() {
        NewUser.signUp("free");
        NewPlayActivity activity = openPlaying(104);
        AvVideoView video = activity.findViewById(R.id.videoView);
        // The free member starts on 标清, the best quality open to them.
        String sd = backend().baseUrl() + "/media/104/1/1/index.m3u8";
        assertEquals(sd, video.getCurrentPlayUrl());
        // Row 0 is the member-only quality. A free member is sent to MembershipActivity instead,
        // and the URL stays on standard quality.
        pickQuality(activity, 0);
        assertEquals(MembershipActivity.class.getName(), Ui.awaitStarted().getComponent().getClassName());
        assertEquals(sd, video.getCurrentPlayUrl());
    }

    @Test
    public void vipSwitchesToTheMemberOnlyQuality() {
        signInAs("vipdemo", "vip123");
        NewPlayActivity activity = openPlaying(104);
        AvVideoView video = activity.findViewById(R.id.videoView);
        // Row 1 is standard quality; the wait requires that URL and a playing state together.
        pickQuality(activity, 1);
        Ui.await(() -> video.getCurrentPlayUrl().endsWith("/media/104/1/1/index.m3u8") && video.isPlaying());
        // The player takes one switch per 1.5 s.
        long switched = System.currentTimeMillis();
        // The wait lasts 1,600 ms of wall-clock time, just over the 1.5 s gap, so the player does
        // not ignore the next switch.
        Ui.await(() -> System.currentTimeMillis() - switched > 1600);
        // A video paused before the switch stays paused in the new quality.
        video.pause();
        pickQuality(activity, 0);
        // The hd URL and a paused state must hold together, which shows the pause carried over
        // into the new quality.
        Ui.await(() -> video.getCurrentPlayUrl().endsWith("/media/104/1/1/hd/index.m3u8")
                && video.getCurrentPlayState() == BaseVideoView.STATE_PAUSED);
        // The bar's line and quality panels and the player's quality and subtitle panels close with their X;
        // the player's quality panel keeps its 记住清晰度选择 switch as tapped.
        Ui.tap(activity.findViewById(R.id.tvPlaySource));
        closeWithX(ShadowDialog.getLatestDialog());
        Ui.tap(activity.findViewById(R.id.tvPlayResolution));
        closeWithX(ShadowDialog.getLatestDialog());
        android.widget.CompoundButton remember = sideAction(activity, R.id.tv_av_resolution).findViewById(R.id.switch_remember_resolution);
        // The switch state is read before the tap, so the check after reopening expects its
        // inverse whatever an earlier test left behind.
        boolean was = remember.isChecked();
        Ui.tap(remember);
        closeWithX(ShadowDialog.getLatestDialog());
        assertEquals(!was, ((android.widget.CompoundButton) sideAction(activity, R.id.tv_av_resolution)
                .findViewById(R.id.switch_remember_resolution)).isChecked());
        closeWithX(ShadowDialog.getLatestDialog());
        closeWithX(sideAction(activity, R.id.tv_av_subtitle));
    }

    @Test
    public void bothQualityListsMarkTheQualityThatPlays() {
        NewUser.signUp("marker");
        NewPlayActivity activity = openPlaying(104);
        Ui.tap(activity.findViewById(R.id.tvPlayResolution));
        // tv_current_resolution names the playing quality, and both the bar's dialog and the
        // player's side panel must show 标清.
        assertEquals("标清", current(ShadowDialog.getLatestDialog()));
        closeWithX(ShadowDialog.getLatestDialog());
        assertEquals("标清", current(sideAction(activity, R.id.tv_av_resolution)));
    }

    private static String current(android.app.Dialog qualities) {
        return ((android.widget.TextView) qualities.findViewById(R.id.tv_current_resolution)).getText().toString();
    }

    @Test
    public void rememberedQualityStartsThePlayUnlessAutoIsOn() {
        signInAs("vipdemo", "vip123");
        android.app.Dialog panel = sideAction(openPlaying(104), R.id.tv_av_resolution);
        // 记住清晰度选择 on (another test may have left it off); a quality picked here turns 自动清晰度 off.
        android.widget.CompoundButton remember = panel.findViewById(R.id.switch_remember_resolution);
        // 记住清晰度选择 is forced on first. Tapping row 1 (standard) then stores that choice and turns
        // auto quality off, so the next openPlaying must start on the standard URL.
        if (!remember.isChecked()) Ui.tap(remember);
        RecyclerView rows = panel.findViewById(R.id.rv_resolution_list);
        Ui.await(() -> rows.findViewHolderForAdapterPosition(1) != null);
        Ui.tap(rows.findViewHolderForAdapterPosition(1).itemView);
        NewPlayActivity again = openPlaying(104);
        assertEquals(backend().baseUrl() + "/media/104/1/1/index.m3u8", again.videoView.getCurrentPlayUrl());
        // Turning auto quality back on means the next open ignores the remembered standard quality
        // and starts on hd.
        Ui.tap(sideAction(again, R.id.tv_av_resolution).findViewById(R.id.switch_auto_resolution));
        assertEquals(backend().baseUrl() + "/media/104/1/1/hd/index.m3u8", openPlaying(104).videoView.getCurrentPlayUrl());
    }

    @Test
    public void barQualityListHoldsTheEpisodesQualities() {
        NewPlayActivity activity = openPlaying(101);
        Ui.tap(activity.findViewById(R.id.tvPlayResolution));
        RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.rv_resolution_list);
        Ui.await(() -> rows.findViewHolderForAdapterPosition(0) != null);
        // Movie 101 has exactly one quality, so the bar's list holds a single row.
        assertEquals(1, rows.getAdapter().getItemCount());
        assertFalse("the bar's list has no remember switch of its own", ShadowDialog.getLatestDialog().findViewById(R.id.switch_remember_resolution).isShown());
    }

    /** Waits for the play screen's offer to buy the film and taps 购买. */
    private static void buy() {
        // The offer to buy is an AlertDialog, and the wait requires it to be showing before the
        // positive button is tapped.
        Ui.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Ui.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void payPerViewFilmIsBoughtWithCoinsThenPlays() {
        NewUser.signUp("ppv");
        VodApi api = ServiceLocator.INSTANCE.createJsonService(VodApi.class);
        // A paid VIP year order brings 100 coins.
        Map<String, Object> order = new HashMap<>();
        order.put("bizType", "vip");
        order.put("packageId", 2);
        assertTrue(backend().markOrderPaid(api.createPayOrder(order).blockingFirst().getData().getOrderNo()));
        // The balance is read after the paid order, so the later check counts only what the film
        // costs.
        long coins = api.getUserProfile().blockingFirst().getData().getPoints();
        NewPlayActivity activity = open(109);
        AvVideoView video = activity.findViewById(R.id.videoView);
        buy();
        Ui.await(() -> video.getCurrentPlayUrl() != null);
        // The film costs 30 coins; a balance of 100 would drop to 70.
        assertEquals(coins - 30, api.getUserProfile().blockingFirst().getData().getPoints());
    }

    @Test
    public void payPerViewFilmIsRefusedWithoutEnoughCoins() {
        NewUser.signUp("ppv");
        NewPlayActivity activity = open(109);
        AvVideoView video = activity.findViewById(R.id.videoView);
        buy();
        // An account with no paid order gets the 金币不足 toast, and the player still has no URL.
        Ui.await(() -> "金币不足".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(video.getCurrentPlayUrl());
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
        // The path changes from episode 1 to 2; the speed of 1.5 picked on the first episode must
        // still apply.
        Ui.await(() -> video.getCurrentPlayUrl().endsWith("/media/104/1/2/index.m3u8") && video.isPlaying());
        assertEquals(1.5f, video.getSpeed(), 0.001f);
    }

    @Test
    public void infoCardEpisodeChipPlaysThatEpisode() {
        NewUser.signUp("chip");
        NewPlayActivity activity = PlayScreens.openPlaying(104);
        AvVideoView video = activity.findViewById(R.id.videoView);
        Ui.await(() -> activity.findViewById(R.id.rvLastest) != null);
        // The seek goes to 40 s and waits until it lands, so there is a known position to leave
        // behind before switching to 第3集.
        video.seekTo(40_000);
        Ui.await(() -> video.getCurrentPosition() >= 40_000);
        Ui.tapText(activity.findViewById(R.id.rvLastest), "第3集");
        Ui.await(() -> video.getCurrentPlayUrl().endsWith("/media/104/1/3/index.m3u8"));
        // The place left in 第1集 is saved as 第1集's, not as the next episode's.
        Ui.await(() -> historyRow(104) != null && historyRow(104).getProgressSeconds() >= 40);
        assertEquals("第1集", historyRow(104).getEpisodeDisplay());
    }

    private static UcPlayProgressItemBean historyRow(long movieId) {
        for (UcPlayProgressItemBean row : ServiceLocator.INSTANCE.createJsonService(VodApi.class)
                .getPlayProgress(1, 20).blockingFirst().getData().getList()) {
            if (row.getContentId() == movieId) return row;
        }
        return null;
    }
}
