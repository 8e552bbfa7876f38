/*
 * Drives offline playback end to end. A download task is queued in the app's download repository
 * against the test backend and awaited until it completes. The test then taps the bottom-nav item,
 * the download fragment's second tab and the matching group card in turn. The intent that card
 * starts must carry a local playlist whose non-comment lines name six non-empty segment files
 * beside it. The playback activity built from that intent must load that same local path.
 */
package cn.zentetra.vod.ui.play

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.core.AppContainer
import app.download.ui.EpisodeGroupAdapter
import cn.zentetra.av.play.AvVideoView
import cn.zentetra.vod.R
import cn.zentetra.vod.download.model.DownloadState
import cn.zentetra.vod.ui.down.DownloadFragment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.util.DataSource
import testing.BackendTest
import testing.Shell
import testing.Ui
import java.io.File

/** A finished download plays offline from the 已下载 list of the main tab 下载. */
@RunWith(RobolectricTestRunner::class)
class StorePlayActivityTest : BackendTest() {

    /**
     * Clicks only once the view is shown and has a non-zero width and height, so the tap matches
     * one a user could make on screen.
     */
    private fun tap(view: View) {
        Ui.await { view.isShown && view.width > 0 && view.height > 0 }
        view.performClick()
    }

    @Test
    fun finishedDownloadPlaysItsLocalPlaylist() {
        // Gives the root path 200000 total, free and available blocks in Robolectric's file-system
        // stats, so any free-space query made while downloading sees room.
        ShadowStatFs.registerStats("/", 200000, 200000, 200000)
        val repo = AppContainer.getInstance().downloadRepository()
        val id = runBlocking {
            // The task is added and resumed inside the same blocking call. Only its id is kept,
            // and it is used below to pick this task out of all tasks.
            repo.addTask(backend().baseUrl() + "/media/107/1/2/index.m3u8", "樱花物语", null, null).also { repo.resumeTask(it.id) }.id
        }
        // If the task is missing, firstOrNull yields null, the is-check is false and polling goes
        // on until the state is Completed.
        Ui.await { runBlocking { repo.getTasks() }.firstOrNull { it.id == id }?.state is DownloadState.Completed }

        val main = Shell.mainSignedIn()
        val items = main.findViewById<LinearLayout>(R.id.bottom_nav_items)
        // Picks the nav item by its label rather than by index. The cast assumes every child of
        // the nav container is a TextView.
        tap((0 until items.childCount).map { items.getChildAt(it) }.first { (it as TextView).text == "下载" })
        Ui.await { main.supportFragmentManager.fragments.any { it is DownloadFragment && it.view != null } }
        val downloads = main.supportFragmentManager.fragments.filterIsInstance<DownloadFragment>().first()
        // Index 1 selects the second tab, whose fragment is then read through downloadedFragment.
        tap(downloads.tabLayout.getTabAt(1)!!.view)
        val list = downloads.downloadedFragment.requireView().findViewById<RecyclerView>(R.id.rv_download_list)
        Ui.await { (list.adapter as EpisodeGroupAdapter).getData().any { it.showTitle == "樱花物语" } }
        val position = (list.adapter as EpisodeGroupAdapter).getData().indexOfFirst { it.showTitle == "樱花物语" }
        // The adapter can hold the row before the RecyclerView has bound a holder for that
        // position, so the test waits for the holder too.
        Ui.await { list.findViewHolderForAdapterPosition(position) != null }
        tap(list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(R.id.group_card_content))

        val play = shadowOf(main).nextStartedActivity
        val local = play.getStringExtra(StorePlayActivity.EXTRA_PLAY_LOCAL_URL)!!
        // Keeps only segment lines: blank lines and lines beginning with # are dropped.
        val segments = File(local).readLines().filter { it.isNotBlank() && !it.startsWith("#") }
        assertEquals(6, segments.size)
        // Segment names are relative and are resolved against the playlist file's own directory.
        assertTrue(segments.all { File(File(local).parentFile, it).length() > 0 })
        // The device's media player can decode the one-minute local playlist.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), ShadowMediaPlayer.MediaInfo(60_000, 0))
        // The activity is built from the captured intent, so it receives exactly the extras the
        // tap produced.
        val player = Robolectric.buildActivity(StorePlayActivity::class.java, play).setup().get()
        assertEquals(local, player.findViewById<AvVideoView>(R.id.video_view).currentPlayUrl)
    }
}
