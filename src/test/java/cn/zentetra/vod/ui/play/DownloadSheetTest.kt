package cn.zentetra.vod.ui.play

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import app.core.AppContainer
import cn.zentetra.vod.R
import cn.zentetra.vod.bean.VodBean
import cn.zentetra.vod.download.model.DownloadState
import cn.zentetra.vod.download.model.DownloadTask
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import testing.BackendTest
import java.io.File

/** Job 17: the play screen's download sheet stores a film's m3u8 and its segments. */
@RunWith(RobolectricTestRunner::class)
class DownloadSheetTest : BackendTest() {

    @Test
    fun filmDownloadFromDetailSheetStoresSegments() {
        signIn("demo", "demo123")
        val app = RuntimeEnvironment.getApplication()
        ShadowStatFs.registerStats(app.getExternalFilesDir(null)!!, 200000, 200000, 200000)
        val intent = Intent(app, NewPlayActivity::class.java).putExtra("KEY_VOD", VodBean().apply { setVodId(101) })
        val activity = Robolectric.buildActivity(NewPlayActivity::class.java, intent).setup().get()
        val detail = waitFor { activity.supportFragmentManager.fragments.filterIsInstance<VideoDetailFragment>().firstOrNull()?.view }!!

        detail.findViewById<TextView>(R.id.tv_detail_download).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<TextView>(R.id.tv_download_confirm).performClick()

        val repo = AppContainer.getInstance().downloadRepository()
        val task: DownloadTask = waitFor {
            runBlocking { repo.getTasks() }.firstOrNull { it.state is DownloadState.Completed || it.state is DownloadState.Error }
        }!!
        assertTrue("${task.state}", task.state is DownloadState.Completed)
        val playlist = runBlocking { repo.getDownloadedFile(task.id) }!!
        val segments = playlist.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { File(playlist.parentFile, it) }
        assertEquals(6, segments.size)
        assertTrue(segments.all { it.length() == 188L * 64 })
    }

    private fun <T> waitFor(get: () -> T?): T? {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(50)
        }
        return get()
    }
}
