package cn.zentetra.vod.ui.down

import android.net.NetworkCapabilities
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.core.AppContainer
import app.download.ui.EpisodeGroupAdapter
import cn.zentetra.vod.MainActivity
import cn.zentetra.vod.R
import cn.zentetra.vod.download.model.DownloadState
import cn.zentetra.vod.download.model.DownloadTask
import cn.zentetra.vod.ui.settings.PlayDownloadActivity
import com.blankj.utilcode.util.SPUtils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import testing.BackendTest
import testing.Shell
import testing.Ui
import java.io.File

/** The main tab 下载 lists unfinished and finished downloads apart and pauses, resumes and deletes them. */
@RunWith(RobolectricTestRunner::class)
class DownloadFragmentTest : BackendTest() {

    private val repo get() = AppContainer.getInstance().downloadRepository()

    private fun tap(view: View) {
        Ui.await { view.isShown && view.width > 0 && view.height > 0 }
        view.performClick()
    }

    private fun task(id: String): DownloadTask? = runBlocking { repo.getTasks() }.firstOrNull { it.id == id }

    /** Starts a download the way the download sheet hands one to the repository. */
    private fun started(path: String, title: String): String = runBlocking {
        repo.addTask(backend().baseUrl() + path, title, null, null).also { repo.resumeTask(it.id) }.id
    }

    private fun downloads(): DownloadFragment? = main.supportFragmentManager.fragments.filterIsInstance<DownloadFragment>().firstOrNull()

    /** The list of a page of the 下载 tab: 0 下载中, 1 已下载. */
    private fun list(page: Int): RecyclerView? =
        downloads()?.let { if (page == 0) it.downloadingFragment else it.downloadedFragment }?.view?.findViewById(R.id.rv_download_list)

    private fun listed(page: Int): List<String> =
        (list(page)?.adapter as? EpisodeGroupAdapter)?.getData().orEmpty().map { it.showTitle }

    /** The row of a title in a page, once it is listed and bound. */
    private fun row(page: Int, title: String): View? {
        val position = listed(page).indexOf(title).takeIf { it >= 0 } ?: return null
        return list(page)?.findViewHolderForAdapterPosition(position)?.itemView
    }

    private lateinit var main: MainActivity

    private fun openDownloadTab() {
        main = Shell.mainSignedIn()
        val items = main.findViewById<LinearLayout>(R.id.bottom_nav_items)
        tap((0 until items.childCount).map { items.getChildAt(it) }.first { (it as TextView).text == "下载" })
    }

    @Test
    fun tabsListTheirOwnTasksAndPauseResumeDelete() {
        ShadowStatFs.registerStats("/", 200000, 200000, 200000)
        val done = started("/media/106/1/1/index.m3u8", "小龙侠")
        Ui.await { task(done)?.state is DownloadState.Completed }
        openDownloadTab()
        // A source that no longer serves: the task keeps retrying it for some seconds while it prepares.
        val failing = started("/static/expired/index.m3u8", "失效片源")
        Ui.await { row(0, "失效片源") != null }
        assertFalse(listed(0).contains("小龙侠"))
        assertEquals(listOf("小龙侠"), listed(1).filter { it == "小龙侠" || it == "失效片源" })

        assertEquals("失效片源", row(0, "失效片源")!!.findViewById<TextView>(R.id.tv_group_title).text.toString())
        // The storage line counts the files the downloads wrote.
        Ui.await { Regex("已下载 [1-9]").containsMatchIn(downloads()!!.storageInfoView.text) }
        tap(row(0, "失效片源")!!.findViewById(R.id.tv_group_status_text))
        Ui.await { task(failing)?.state == DownloadState.Paused && Ui.shows(row(0, "失效片源"), "已暂停") }
        tap(row(0, "失效片源")!!.findViewById(R.id.tv_group_status_text))
        Ui.await { task(failing)?.state != DownloadState.Paused }
        tap(row(0, "失效片源")!!.findViewById(R.id.tv_group_delete))
        Ui.await { task(failing) == null && !listed(0).contains("失效片源") }
        // A film whose title ends in "e" and a number is a group of its own, not episode 2 of "Blad".
        started("/static/expired/index.m3u8", "Blade 2")
        Ui.await { listed(0).contains("Blade 2") }

        val playlist = File((task(done)!!.state as DownloadState.Completed).filePath)
        tap(downloads()!!.tabLayout.getTabAt(1)!!.view)
        Ui.await { row(1, "小龙侠")?.isShown == true }
        tap(row(1, "小龙侠")!!.findViewById(R.id.tv_group_delete))
        Ui.await { task(done) == null && !playlist.exists() && !listed(1).contains("小龙侠") }
    }

    @Test
    fun onMobileDataAPausedDownloadResumesOnlyOnceTheUserConfirms() {
        ShadowStatFs.registerStats("/", 200000, 200000, 200000)
        val paused = runBlocking {
            repo.addTask(backend().baseUrl() + "/media/106/1/1/index.m3u8", "小龙侠", null, null).also { repo.pauseTask(it.id) }.id
        }
        openDownloadTab()
        Ui.await { row(0, "小龙侠") != null }
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        // 允许移动网络下载 off: 继续 warns, and 去设置 opens Settings → 播放与下载.
        SPUtils.getInstance().put(PlayDownloadActivity.KEY_ALLOW_MOBILE_DOWNLOAD, false)
        tap(row(0, "小龙侠")!!.findViewById(R.id.tv_group_status_text))
        val warning = ShadowDialog.getLatestDialog()
        assertTrue(Ui.shows(warning.window!!.decorView, "未开启非WIFI网络下载"))
        tap(warning.findViewById(R.id.btn_go_to_settings))
        assertEquals(PlayDownloadActivity::class.java.name, Ui.awaitStarted().component!!.className)
        // On: the task resumes after 确定.
        SPUtils.getInstance().put(PlayDownloadActivity.KEY_ALLOW_MOBILE_DOWNLOAD, true)
        tap(row(0, "小龙侠")!!.findViewById(R.id.tv_group_status_text))
        val confirm = ShadowDialog.getLatestDialog()
        assertTrue(task(paused)?.state == DownloadState.Paused && Ui.shows(confirm.window!!.decorView, "确定下载吗"))
        tap(confirm.findViewById(R.id.btn_confirm))
        Ui.await { task(paused)?.state != DownloadState.Paused }
    }
}
