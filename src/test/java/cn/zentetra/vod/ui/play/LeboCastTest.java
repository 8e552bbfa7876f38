/*
 * Tests casting from the play screen, using a cast SDK instance that lists the requests sent to it
 * and takes devices added by the test. castingScreen plays movie 104 as vipdemo, opens
 * LeboCastActivity from the cast entry, picks the one added device and returns once the control
 * overlay appears. The tests check that the play request carries the play URL and device and that
 * the overlay's pause sends pause. They also check that demo is sent to membership, that the
 * tutorial, scan and details entries open their pages, that the details URL serves the tutorial
 * text, and that the quality dialog's TV download opens the receiver APK.
 */
package cn.zentetra.vod.ui.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testing.PlayScreens.open;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.hpplay.sdk.source.api.LelinkSourceSDK;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.session.UserSession;
import cn.zentetra.av.play.AvVideoView;
import cn.zentetra.vod.R;
import cn.zentetra.vod.ui.member.MembershipActivity;
import cn.zentetra.vod.ui.qrcode.QrScanActivity;
import testing.BackendTest;
import testing.Shell;
import testing.Ui;

/** Cast the playing episode from the play screen and drive the TV from the control overlay. */
@RunWith(RobolectricTestRunner.class)
public class LeboCastTest extends BackendTest {

    @Test
    public void castEntryPlaysTheEpisodeOnThePickedDeviceAndTheOverlayPausesIt() {
        LelinkSourceSDK sdk = LelinkSourceSDK.getInstance();
        // The SDK instance is shared across tests, so requests are counted first and only those
        // made after this point are examined.
        int before = sdk.getRequests().size();
        NewPlayActivity play = castingScreen();
        AvVideoView video = play.findViewById(R.id.videoView);
        // While casting, the phone's own player must not be playing.
        assertFalse(video.isPlaying());
        tap(play.findViewById(R.id.btn_cast_pause));
        List<String> asked = sdk.getRequests().subList(before, sdk.getRequests().size());
        // The whole request list is the failure message, so a failed match shows what was actually
        // sent.
        assertTrue(asked.toString(), asked.stream().anyMatch(r -> r.startsWith("play type=102")
                && r.contains("url=" + video.getCurrentPlayUrl()) && r.endsWith("device=客厅电视 (tv-living-room)")));
        // The overlay's pause tap must be the last request sent.
        assertEquals("pause", asked.get(asked.size() - 1));
    }

    @Test
    public void castEntryAsksOtherLevelsForMembership() {
        signInAsTheApp("demo", "demo123");
        NewPlayActivity play = open(104);
        AvVideoView video = play.findViewById(R.id.videoView);
        // A set play URL shows the episode has loaded before the cast entry is tapped.
        Ui.await(() -> video.getCurrentPlayUrl() != null);
        tap(play.findViewById(R.id.tvPlayCast));
        assertEquals(MembershipActivity.class.getName(), Ui.awaitStarted().getComponent().getClassName());
    }

    @Test
    public void scanTutorialStartsACastScan() {
        signInAsTheApp("vipdemo", "vip123");
        Shell.main(); // the cast tutorials come with the start config
        NewPlayActivity play = open(104);
        Ui.await(() -> ((AvVideoView) play.findViewById(R.id.videoView)).getCurrentPlayUrl() != null);
        tap(play.findViewById(R.id.tvPlayCast));
        // Robolectric only records started activities, so each next screen is built by hand from
        // the captured intent.
        LeboCastActivity page = Robolectric.buildActivity(LeboCastActivity.class, Ui.awaitStarted()).setup().get();
        Ui.tap(page.findViewById(R.id.ll_tutorial_1));
        TutorialDetailActivity guide = Robolectric.buildActivity(TutorialDetailActivity.class, Ui.awaitStarted()).setup().get();
        assertTrue(Ui.shows(guide.tutorialContentView, "打开电视上的投屏接收应用"));
        Ui.tap(guide.findViewById(R.id.iv_back));
        assertTrue(guide.isFinishing());
        Ui.tap(page.findViewById(R.id.iv_scan_cast));
        ScanCastTutorialActivity tutorial = Robolectric.buildActivity(ScanCastTutorialActivity.class, Ui.awaitStarted()).setup().get();
        Ui.tap(tutorial.findViewById(R.id.btn_start_scan));
        Intent scan = Ui.awaitStarted();
        assertEquals(QrScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("cast", scan.getStringExtra(ScanCastTutorialActivity.EXTRA_SCAN_TYPE));
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void castInstructionsOpenTheTutorialPageTheBackendServes() throws Exception {
        signInAsTheApp("vipdemo", "vip123");
        Shell.main();
        NewPlayActivity play = open(104);
        Ui.await(() -> ((AvVideoView) play.findViewById(R.id.videoView)).getCurrentPlayUrl() != null);
        tap(play.findViewById(R.id.tvPlayCast));
        LeboCastActivity page = Robolectric.buildActivity(LeboCastActivity.class, Ui.awaitStarted()).setup().get();
        Ui.tap(page.findViewById(R.id.tv_view_details));
        String url = Ui.awaitStarted().getStringExtra("url");
        // The URL must point at the test backend; the page is then fetched for real to check its
        // text.
        assertTrue(url, url.startsWith(backend().baseUrl()));
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("打开电视上的投屏接收应用"));
        }
    }

    @Test
    public void qualityDialogTvDownloadOpensTheReceiversDownloadPage() {
        // The receiver's download address comes with the start config, which the launcher loads.
        signInAsTheApp("vipdemo", "vip123");
        Shell.main();
        NewPlayActivity play = castingScreen();
        tap(play.findViewById(R.id.btn_quality));
        // Starts recorded so far are cleared, so the next started intent is the one the TV
        // download tap makes.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_tv_download));
        Intent opened = Ui.awaitStarted();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The address comes from the start config that Shell.main loaded above.
        assertEquals(backend().baseUrl() + "/static/tv-receiver.apk", opened.getDataString());
    }

    /** vipdemo plays movie 104, casts it from the cast entry to 客厅电视 and gets the control overlay. */
    private static NewPlayActivity castingScreen() {
        // Robolectric's media player is told the stream's length, so the phone really plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        // Adding the device before the cast page opens gives its list exactly one row, which the
        // wait below relies on.
        LelinkSourceSDK.getInstance().addDevice(new LelinkServiceInfo("客厅电视", "tv-living-room"));
        signInAsTheApp("vipdemo", "vip123");
        NewPlayActivity play = open(104);
        AvVideoView video = play.findViewById(R.id.videoView);
        // Casting starts from a video that is already playing, which needs the media length set
        // just above.
        Ui.await(video::isPlaying);

        tap(play.findViewById(R.id.tvPlayCast));
        Intent started = Ui.awaitStarted();
        assertEquals(LeboCastActivity.class.getName(), started.getComponent().getClassName());
        LeboCastActivity page = Robolectric.buildActivity(LeboCastActivity.class, started).setup().get();
        RecyclerView devices = page.findViewById(R.id.rv_devices);
        Ui.await(() -> devices.getChildCount() == 1);
        tap(devices.getChildAt(0));
        // The pause button exists only once casting has begun, so its appearance ends the setup.
        Ui.await(() -> play.findViewById(R.id.btn_cast_pause) != null);
        return play;
    }

    /** A member logs out and in again: LoginActivity keeps the tokens and the member group. */
    private static void signInAsTheApp(String username, String password) {
        // Logging out first clears the previous user, so signIn starts from a signed-out session;
        // the returned member group is then saved.
        UserSession.logout();
        UserSession.saveGroupId(signIn(username, password));
    }

    private static void tap(View view) {
        // Unlike a plain click, this fails at once if the view is hidden or not laid out, instead
        // of clicking it anyway.
        assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        view.performClick();
    }
}
