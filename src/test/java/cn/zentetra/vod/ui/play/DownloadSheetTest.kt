/*
 * Tests the download sheet opened from 下载 in the play screen's detail pane, against the test
 * backend and the app's download repository. Tests sign in with signInAs, fake free space with
 * ShadowStatFs and open a movie's sheet with openSheet. They then read tasks and segment rows from
 * DownloadRepositoryImpl, filtering by movie id or URL because tasks from earlier tests stay in
 * the repository. Covered cases: a film plus two episodes completing with six-segment playlists
 * whose Room rows match the files, a second download of the same film refused, the mobile-data
 * warning and confirm, quality picks, the line being played, member levels without download
 * rights, a film needing payment, and root-relative segment URLs.
 */
package cn.zentetra.vod.ui.play

import android.app.Dialog
import android.net.NetworkCapabilities
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.core.AppContainer
import app.download.DownloadRepositoryImpl
import app.session.UserSession
import com.blankj.utilcode.util.SPUtils
import com.google.android.material.bottomsheet.BottomSheetDialog
import cn.zentetra.vod.R
import cn.zhuzhumeiju.android.R.id as AndroidIdResources
import cn.zentetra.vod.download.model.DownloadState
import cn.zentetra.vod.ui.member.MembershipActivity
import cn.zentetra.vod.ui.settings.PlayDownloadActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import testing.BackendTest
import testing.PlayScreens
import testing.Ui
import java.io.File

/** The download sheet of the play screen's detail pane stores a film and episodes. */
@RunWith(RobolectricTestRunner::class)
class DownloadSheetTest : BackendTest() {

    /**
     * A getter, so each use reads the container's current repository; the tests read tasks and
     * segment rows through the cast to the implementation class.
     */
    private val repo get() = AppContainer.getInstance().downloadRepository() as DownloadRepositoryImpl

    /** Signs in as LoginActivity does after the last user signed out: tokens and member group. */
    private fun signInAs(username: String, password: String) {
        // Logging out first clears the previous user, so signIn starts from a signed-out session;
        // the member group that signIn returns is then saved.
        UserSession.logout()
        UserSession.saveGroupId(signIn(username, password))
    }

    private fun tap(view: View) {
        // Waits until the view is shown and laid out before clicking, so a view in a sheet that is
        // still opening is not clicked too early; LeboCastTest's tap asserts this instead of
        // waiting.
        Ui.await { view.isShown && view.width > 0 && view.height > 0 }
        view.performClick()
    }

    /** Opens the play screen of a movie and taps 下载 in its detail pane. */
    private fun openSheet(vodId: Int): Dialog {
        val activity = PlayScreens.open(vodId)
        // The 下载 button lives in the detail fragment, so the test waits until that fragment has a
        // view.
        Ui.await { activity.supportFragmentManager.fragments.any { it is VideoDetailFragment && it.view != null } }
        tap(activity.findViewById(R.id.tv_detail_download))
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun filmAndTwoEpisodesEndCompletedWithPlaylistSegmentsAndRows() {
        signInAs("vipdemo", "vip123")
        // The device has some 800 MB free.
        ShadowStatFs.registerStats("/", 200000, 200000, 200000)

        tap(openSheet(102).findViewById(R.id.tv_download_confirm))
        // Movie 104 is included because two of its episodes are downloaded later in this test.
        // Filtering by movie keeps other tests' tasks out of the count of 3.
        val tasks = { runBlocking { repo.getTasks() }.filter { it.resolverVodId == 102 || it.resolverVodId == 104 } }
        // Waits for the film to complete before reopening its sheet, so the second open finds an
        // existing download.
        Ui.await { tasks().any { it.state is DownloadState.Completed } }
        // 下载 again says the film is cached, and another quality's pick is refused: the film keeps one download.
        val again = openSheet(102)
        assertEquals("当前视频已缓存", ShadowToast.getTextOfLatestToast())
        val qualities = again.findViewById<LinearLayout>(R.id.ll_download_quality)
        // The quality row fills asynchronously; 3 matches the qualities listed in the quality test
        // below.
        Ui.await { qualities.childCount == 3 }
        Ui.tap(qualities.getChildAt(2))
        // Resetting the toast makes the next assertion prove the refusal came from the confirm
        // tap, not from opening the sheet.
        ShadowToast.reset()
        tap(again.findViewById(R.id.tv_download_confirm))
        assertEquals("当前视频已缓存", ShadowToast.getTextOfLatestToast())
        val episodes = openSheet(104).findViewById<RecyclerView>(R.id.rv_download_episodes)
        // Both first rows must be bound before tapping, because findViewHolderForAdapterPosition
        // gives null for a position not laid out.
        Ui.await { episodes.findViewHolderForAdapterPosition(1) != null }
        tap(episodes.findViewHolderForAdapterPosition(0)!!.itemView)
        tap(episodes.findViewHolderForAdapterPosition(1)!!.itemView)

        // Three tasks: the film and two episodes, all of which must complete.
        Ui.await { tasks().size == 3 && tasks().all { it.state is DownloadState.Completed } }
        for (task in tasks()) {
            val playlist = File((task.state as DownloadState.Completed).filePath)
            assertEquals("index.m3u8", playlist.name)
            val listed = playlist.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { File(playlist.parentFile, it) }
            // Blank lines and lines starting with # are tags, not segments. Each playlist must
            // list six segment files of 188 * 64 = 12032 bytes each.
            assertEquals(6, listed.size)
            assertTrue(listed.all { it.length() == 188L * 64 })
            // The Room rows name the files the downloader wrote.
            val rows = runBlocking { repo.observeSegments(task.id).first() }
            // Canonical paths are compared so that differently written paths to one file still
            // match; the rows must follow the playlist's order.
            assertEquals(listed.map { it.canonicalPath }, rows.map { File(it.filePath).canonicalPath })
        }
    }

    @Test
    fun onMobileDataTheFilmIsQueuedOnlyOnceTheUserConfirms() {
        signInAs("vipdemo", "vip123")
        ShadowStatFs.registerStats("/", 200000, 200000, 200000)
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        // 允许移动网络下载 off: 去设置 opens Settings → 播放与下载.
        SPUtils.getInstance().put(PlayDownloadActivity.KEY_ALLOW_MOBILE_DOWNLOAD, false)
        tap(openSheet(110).findViewById(R.id.tv_download_confirm))
        val warning = ShadowDialog.getLatestDialog()
        // With mobile download off, confirming shows this warning instead of the download going
        // ahead.
        assertTrue(Ui.shows(warning.window!!.decorView, "未开启非WIFI网络下载"))
        tap(warning.findViewById(R.id.btn_go_to_settings))
        assertEquals(PlayDownloadActivity::class.java.name, Ui.awaitStarted().component!!.className)
        // On: the film is queued after 确定.
        SPUtils.getInstance().put(PlayDownloadActivity.KEY_ALLOW_MOBILE_DOWNLOAD, true)
        tap(openSheet(110).findViewById(R.id.tv_download_confirm))
        val tasks = { runBlocking { repo.getTasks() }.filter { it.resolverVodId == 110 } }
        val confirm = ShadowDialog.getLatestDialog()
        // Nothing for movie 110 is queued while the 确定下载吗 dialog is waiting for an answer.
        assertTrue(tasks().isEmpty() && Ui.shows(confirm.window!!.decorView, "确定下载吗"))
        tap(confirm.findViewById(R.id.btn_confirm))
        Ui.await { tasks().isNotEmpty() }
    }

    @Test
    fun sheetListsThePlaylistsQualitiesAndALowerPickDownloadsThatVariant() {
        signInAs("vipdemo", "vip123")
        ShadowStatFs.registerStats("/", 200000, 200000, 200000)
        val sheet = openSheet(104)
        val qualities = sheet.findViewById<LinearLayout>(R.id.ll_download_quality)
        Ui.await { qualities.childCount == 3 }
        // Labels must appear in exactly this order, 1080P first.
        assertEquals(listOf("1080P", "720P", "480P"), (0..2).map { qualities.getChildAt(it).findViewById<TextView>(R.id.tv_quality).text.toString() })
        Ui.tap(qualities.getChildAt(2))
        val episodes = sheet.findViewById<RecyclerView>(R.id.rv_download_episodes)
        // The third episode: the first two may be downloaded by an earlier test (one download per episode).
        Ui.await { episodes.findViewHolderForAdapterPosition(2) != null }
        Ui.tap(episodes.findViewHolderForAdapterPosition(2)!!.itemView)

        // The task is found by the 480p URL of episode 3, showing that the third quality's pick
        // reached the download.
        val task = { runBlocking { repo.getTasks() }.firstOrNull { it.url.endsWith("/media/104/1/3/480p/index.m3u8") } }
        Ui.await { task()?.state is DownloadState.Completed }
        val rows = runBlocking { repo.observeSegments(task()!!.id).first() }
        // Every segment row must come from that same 480p path, and its file must be non-empty.
        assertTrue(rows.isNotEmpty() && rows.all { it.url.contains("/104/1/3/480p/seg") && File(it.filePath).length() > 0 })
    }

    @Test
    fun sheetDownloadsTheLineBeingPlayed() {
        signInAs("vipdemo", "vip123")
        // The device's media player takes whatever it is given.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val activity = PlayScreens.open(105)
        Ui.await { activity.supportFragmentManager.fragments.any { it is VideoDetailFragment && it.view != null } }
        // The viewer switches to the second line (direct mp4 files).
        tap(activity.findViewById(R.id.tvPlaySource))
        val lines = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(AndroidIdResources.rvSelectWorks)
        Ui.await { lines.findViewHolderForAdapterPosition(1) != null }
        tap(lines.findViewHolderForAdapterPosition(1)!!.itemView)
        Ui.await { activity.sourceIndex == 1 && activity.supportFragmentManager.fragments.any { it is VideoDetailFragment && it.view != null } }

        tap(activity.findViewById(R.id.tv_detail_download))
        val episodes = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rv_download_episodes)
        Ui.await { episodes.findViewHolderForAdapterPosition(0) != null }
        tap(episodes.findViewHolderForAdapterPosition(0)!!.itemView)
        // The test passes once the toast says the direct-link type of this line is not supported.
        Ui.await { ShadowToast.getTextOfLatestToast()?.contains("暂不支持该直链类型") == true }
    }

    @Test
    fun memberLevelWithoutDownloadRightsIsSentToMembership() {
        signInAs("demo", "demo123")
        val activity = PlayScreens.open(102)
        Ui.await { activity.supportFragmentManager.fragments.any { it is VideoDetailFragment && it.view != null } }
        tap(activity.findViewById(R.id.tv_detail_download))

        // The demo member's level leads to a toast and a start of MembershipActivity; no sheet is
        // opened.
        assertEquals("开通会员后可下载", ShadowToast.getTextOfLatestToast())
        assertEquals(MembershipActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // A null latest dialog shows that no dialog was created during this test.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun eachQualityOfTheSheetCanBeTapped() {
        signInAs("vipdemo", "vip123")
        val sheet = openSheet(102)
        val qualities = sheet.findViewById<LinearLayout>(R.id.ll_download_quality)
        Ui.await { qualities.childCount == 3 }
        // Qualities 1 and 2 are each tapped, and the confirm text must name the tapped one; for
        // example, index 1 gives 下载（720P） by the order checked in the quality test.
        for (i in 1..2) {
            Ui.tap(qualities.getChildAt(i))
            val name = qualities.getChildAt(i).findViewById<TextView>(R.id.tv_quality).text
            assertEquals("下载（$name）", sheet.findViewById<TextView>(R.id.tv_download_confirm).text.toString())
        }
    }

    @Test
    fun filmTheMemberMayNotWatchIsRefusedWithTheDenyText() {
        signInAs("vipdemo", "vip123")
        val activity = PlayScreens.open(109)
        Ui.await { activity.supportFragmentManager.fragments.any { it is VideoDetailFragment && it.view != null } }
        tap(activity.findViewById(R.id.tv_detail_download))

        // The toast carries the deny text, and the latest dialog must not be the bottom-sheet
        // download sheet.
        assertEquals("本片需支付 30 金币购买后可下载", ShadowToast.getTextOfLatestToast())
        assertFalse(ShadowDialog.getLatestDialog() is BottomSheetDialog)
    }

    @Test
    fun rootRelativeSegmentsResolveAgainstThePlaylistsHost() {
        // M3U8Downloader is used directly, without any screen. A segment path starting with /
        // keeps the playlist's scheme and host h but drops its /a/ path, so /b/seg0.ts resolves
        // under host h at /b/seg0.ts.
        val info = app.download.core.M3U8Downloader(RuntimeEnvironment.getApplication())
            .parseM3U8Content("http://h/a/index.m3u8", "#EXTM3U\n#EXTINF:10.0,\n/b/seg0.ts\n#EXT-X-ENDLIST\n")
        assertEquals("http://h/b/seg0.ts", info.segments[0].url)
    }
}
