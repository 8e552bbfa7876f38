package cn.zentetra.vod.ui.down

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.config.StartSettings
import app.core.AppContainer
import cn.zentetra.av.play.AvVideoView
import cn.zentetra.vod.R
import cn.zentetra.vod.download.model.DownloadState
import cn.zentetra.vod.ui.play.StorePlayActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import testing.BackendTest
import testing.MainLooperWait
import java.io.File

/** Jobs 18 and 19: the downloads screen resumes, lists, deletes and plays offline what the app downloaded. */
@RunWith(RobolectricTestRunner::class)
class AllDownloadTest : BackendTest() {

    private val repo by lazy { AppContainer.getInstance().downloadRepository() }

    @Before
    fun enableDownloads() {
        StartSettings.downloadEnabled = true
        val app = RuntimeEnvironment.getApplication()
        ShadowStatFs.registerStats(app.getExternalFilesDir(null)!!, 200000, 200000, 200000)
    }

    /** Adds a paused download of a catalog playlist through the app's repository. */
    private fun pausedTask(path: String): String = runBlocking {
        repo.addTask(backend().baseUrl() + path, "Film", null, null).also { repo.pauseTask(it.id) }.id
    }

    private fun state(id: String): DownloadState? = runBlocking { repo.getTasks() }.firstOrNull { it.id == id }?.state

    private fun row(screen: AllDownloadActivity, downloaded: Boolean): View? {
        val page = screen.supportFragmentManager.fragments.firstOrNull {
            if (downloaded) it is AllDownloadActivity.DownloadedFragment else it is AllDownloadActivity.DownloadingFragment
        }
        val list = page?.view?.findViewById<RecyclerView>(R.id.rv_download_list) ?: return null
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(0)?.itemView
    }

    @Test
    fun resumePausedThenSelectAllAndDelete() {
        val id = pausedTask("/media/103/1/1/index.m3u8")
        val screen = Robolectric.buildActivity(AllDownloadActivity::class.java).setup().get()
        MainLooperWait.until { row(screen, false) }!!.performClick()
        assertTrue("${state(id)}", MainLooperWait.until { state(id) is DownloadState.Completed })
        val playlist = File((state(id) as DownloadState.Completed).filePath)

        screen.findViewById<ViewPager>(R.id.tab_vp).currentItem = 1
        MainLooperWait.until { row(screen, true) }
        screen.findViewById<View>(R.id.btn_edit_action).performClick()
        screen.findViewById<View>(R.id.btn_select_all).performClick()
        assertEquals("(1)", screen.findViewById<TextView>(R.id.tv_selected_count).text.toString())
        screen.findViewById<View>(R.id.btn_delete_container).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()

        assertTrue(MainLooperWait.until { state(id) == null })
        assertTrue(!playlist.exists())
    }

    @Test
    fun tapDownloadedPlaysLocalPlaylist() {
        val id = pausedTask("/media/104/1/2/index.m3u8")
        runBlocking { repo.resumeTask(id) }
        MainLooperWait.until { state(id) is DownloadState.Completed }
        val screen = Robolectric.buildActivity(AllDownloadActivity::class.java).setup().get()
        screen.findViewById<ViewPager>(R.id.tab_vp).currentItem = 1
        MainLooperWait.until { row(screen, true) }!!.performClick()

        val play = shadowOf(screen).nextStartedActivity
        val local = play.getStringExtra(StorePlayActivity.EXTRA_PLAY_LOCAL_URL)!!
        assertTrue(local, File(local).readText().contains("#EXTINF"))
        val player = Robolectric.buildActivity(StorePlayActivity::class.java, play).setup().get()
        assertEquals(local, player.findViewById<AvVideoView>(R.id.video_view).currentPlayUrl)
    }
}
