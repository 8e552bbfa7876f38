/*
 * Shows the user's downloads as two pages of a ViewPager, one fragment for tasks still in progress
 * and one for finished ones, and lets the user select and delete them. The activity owns edit mode
 * and the bottom bar with select-all, the selected count and delete; each fragment owns its own
 * set of selected task ids. Fragments talk upward through SelectionListener, asking for edit mode
 * on a long press and reporting the selected count and whether everything is selected. The
 * activity talks downward through setEditMode and selectAll. Both lists come from collecting the
 * shared DownloadViewModel's episodeGroups, and every task action goes back through that view
 * model inside a lifecycleScope coroutine.
 */
package cn.zentetra.vod.ui.down

import app.download.ui.DownloadPagerAdapter
import app.download.ui.EpisodeGroupAdapter
import app.download.ui.EpisodeGroupAdapter.DownloadActionListener
import app.session.CastNetworkHelper
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import cn.zentetra.vod.App
import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.download.model.DownloadEpisodeGroup
import cn.zentetra.vod.download.model.DownloadState
import cn.zentetra.vod.download.model.DownloadTask
import cn.zentetra.vod.ui.play.StorePlayActivity
import com.google.android.material.tabs.TabLayout
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import app.config.StartSettings
import app.config.ThemeUtils
import app.core.AppContainer as ServiceLocator
import java.io.File
import kotlinx.coroutines.launch
import listener.SelectionListener
import app.session.ToastUtils2
import download.presentation.viewmodel.DownloadViewModel

/**
 * Implements SelectionListener so the pager fragments, which find it through their host context in
 * onAttach, can switch the screen into edit mode and push selection counts to the bottom bar.
 */
class AllDownloadActivity : BaseActivity(), SelectionListener {

    companion object {
        /**
         * Takes no extras; the screen builds everything it shows in initView.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, AllDownloadActivity::class.java))
        }
    }

    private lateinit var tabLayout: TabLayout
    private lateinit var tabVp: ViewPager

    /**
     * Kept as fields so the activity can call setEditMode, selectAll and getSelectedTaskIds on
     * each page; page 0 is downloadingFragment and page 1 is downloadedFragment, matching the list
     * order in initView.
     */
    private var downloadingFragment: DownloadingFragment? = null
    private var downloadedFragment: DownloadedFragment? = null

    /**
     * The screen-wide edit-mode flag; enterEditMode and exitEditMode return early when it already
     * has the wanted value, so repeated requests from long presses have no effect.
     */
    private var isEditMode = false
    /**
     * Mirrors the select-all label for the current page: flipped by the select-all button,
     * overwritten by each onSelectionChanged report, and reset to false on entering or leaving
     * edit mode. It is not reset when the user swipes to the other page.
     */
    private var allSelected = false

    private lateinit var selectAllBtn: TextView
    private lateinit var deleteSelectedBtn: TextView
    private lateinit var selectedCountTv: TextView
    private lateinit var bottomActionsLayout: LinearLayout
    private lateinit var editActionTv: TextView

    override fun getLayoutResID(): Int = R.layout.activity_all_download

    override fun initData() {

    }

    /**
     * When downloads are disabled this returns before any view or the view model is set up, so
     * none of the lateinit fields are assigned on that path.
     */
    override fun initView() {
        // Check if download is enabled
        if (!StartSettings.isDownloadEnabled()) {
            ToastUtils2.showShort(this, "下载功能已关闭")
            finish()
            return
        }
        findViewById<TextView>(R.id.center_tv).apply {
            text = "我的下载"
            setTextColor(ContextCompat.getColor(this@AllDownloadActivity, R.color.color_text_primary))
        }

        findViewById<View>(R.id.backup).setOnClickListener { onBackClick(it) }

        // Edit / Cancel toggle button
        editActionTv = findViewById(R.id.btn_edit_action)
        editActionTv.setOnClickListener { onEditClick(it) }

        // Initialize bottom action bar views
        initBottomViews()

        // Initialize ViewModel
        val viewModelFactory = ServiceLocator.instance.viewModelFactory()
        // The activity and both fragments ask the same owner, App.getInstance(), for
        // DownloadViewModel, so ViewModelProvider hands all three the same instance and they share
        // its state.
        viewModel = ViewModelProvider(App.getInstance(), viewModelFactory).get(DownloadViewModel::class.java)
        viewModel.initNotificationService(this)

        tabVp = findViewById(R.id.tab_vp)
        tabLayout = findViewById(R.id.tl_down)

        downloadingFragment = DownloadingFragment.create()
        downloadedFragment = DownloadedFragment.create()

        // The order of this list fixes the page indexes that onSelectAllClick and handleDelete
        // test with currentItem == 0.
        val fragments = listOf(downloadingFragment!!, downloadedFragment!!)
        tabVp.adapter = DownloadPagerAdapter(supportFragmentManager, fragments, this)
        // With two pages, any limit of at least 1 keeps the hidden page's view alive. This value
        // keeps both fragments' views and adapters in place while swiping, so setEditMode and
        // selectAll can reach both.
        tabVp.offscreenPageLimit = fragments.size
        tabLayout.setupWithViewPager(tabVp)
        initTabs()
    }

    /**
     * Called by a fragment on a long press, or on a group tap outside edit mode; enterEditMode
     * ignores the call when the screen is already editing.
     */
    override fun onNeedEditMode() {
        enterEditMode()
    }

    private lateinit var viewModel: DownloadViewModel

    private fun initBottomViews() {
        bottomActionsLayout = findViewById(R.id.ll_bottom_actions)
        selectAllBtn = findViewById(R.id.btn_select_all)
        deleteSelectedBtn = findViewById(R.id.btn_delete_selected)
        selectedCountTv = findViewById(R.id.tv_selected_count)

        selectAllBtn.setOnClickListener { onSelectAllClick(it) }
        findViewById<View>(R.id.btn_delete_container).setOnClickListener { onDeleteClick(it) }
    }

    /**
     * Puts both pages into selection mode at once, not just the visible one. The counter is zeroed
     * because setEditMode clears each fragment's selected ids.
     */
    private fun enterEditMode() {
        if (isEditMode) return
        isEditMode = true

        bottomActionsLayout.visibility = View.VISIBLE
        editActionTv.text = "取消"

        // Reset selection UI
        allSelected = false
        selectAllBtn.text = "全选"
        updateSelectedCount(0)

        downloadingFragment?.setEditMode(true)
        downloadedFragment?.setEditMode(true)
    }

    /**
     * Mirror of enterEditMode: hides the bar, resets the select-all state and the count, and makes
     * both fragments drop their selections through setEditMode(false).
     */
    private fun exitEditMode() {
        if (!isEditMode) return
        isEditMode = false

        bottomActionsLayout.visibility = View.GONE
        editActionTv.text = "编辑"

        allSelected = false
        selectAllBtn.text = "全选"
        updateSelectedCount(0)

        downloadingFragment?.setEditMode(false)
        downloadedFragment?.setEditMode(false)
    }

    private fun onEditClick(v: View) {
        if (isEditMode) {
            exitEditMode()
        } else {
            enterEditMode()
        }
    }

    /**
     * Flips the flag first and sends the new value to the visible page only. Example: the flag is
     * false and page 1 is showing, so allSelected becomes true and
     * downloadedFragment.selectAll(true) is called. That fragment then reports back through
     * onSelectionChanged, which sets the flag again from the real selection.
     */
    private fun onSelectAllClick(v: View) {
        allSelected = !allSelected
        selectAllBtn.text = if (allSelected) "取消" else "全选"

        if (tabVp.currentItem == 0) {
            downloadingFragment?.selectAll(allSelected)
        } else {
            downloadedFragment?.selectAll(allSelected)
        }
    }

    private fun onDeleteClick(v: View) {
        handleDelete()
    }

    /**
     * Takes the fragment's own answer for whether every task is selected. Selecting each group by
     * hand therefore also switches the button label, and the next select-all tap clears
     * everything. Example: count 5 with selected true shows (5) and sets allSelected to true.
     */
    override fun onSelectionChanged(count: Int, selected: Boolean) {
        updateSelectedCount(count)
        allSelected = selected
        selectAllBtn.text = if (selected) "取消" else "全选"
    }

    /**
     * Formats the count in parentheses, so 3 becomes (3); the same colour is set for every count,
     * including 0.
     */
    private fun updateSelectedCount(count: Int) {
        selectedCountTv.text = "($count)"
        deleteSelectedBtn.setTextColor(Color.WHITE)
        selectedCountTv.setTextColor(Color.WHITE)
    }

    private fun initTabs() {
        val updateThemeColor = ThemeUtils.getThemeColor(this)
        tabLayout.setSelectedTabIndicatorColor(updateThemeColor)
        tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.color_text_secondary), updateThemeColor)
        tabLayout.tabMode = TabLayout.MODE_FIXED
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL
    }

    private fun onBackClick(v: View) {
        finish()
    }

    /**
     * Deletes only from the visible page, so selections kept on the hidden page are ignored here;
     * exitEditMode clears them after a confirmed delete.
     */
    private fun handleDelete() {
        val isDownloadingTab = tabVp.currentItem == 0
        val selectedIds = if (isDownloadingTab) {
            downloadingFragment?.getSelectedTaskIds()
        } else {
            downloadedFragment?.getSelectedTaskIds()
        }

        // With no selection, or a null fragment, no dialog is shown and edit mode stays on.
        if (selectedIds.isNullOrEmpty()) return

        showDeleteConfirmDialog(selectedIds, isDownloadingTab)
    }

    /**
     * The confirm handler captures taskIds, a list copied by getSelectedTaskIds, so later changes
     * to the fragment's selected set do not change what gets removed.
     */
    private fun showDeleteConfirmDialog(taskIds: List<String>, isDownloadingTab: Boolean) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_delete_confirm, null)
        dialog.setContentView(view)

        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The width is 85% of the screen width in pixels, truncated: a display 1080 pixels
            // wide gives a dialog 918 pixels wide. The height follows the content.
            setLayout(
                (resources.displayMetrics.widthPixels * 0.85).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        val messageTv = view.findViewById<TextView>(R.id.tv_delete_message)
        messageTv.text = if (isDownloadingTab) {
            "是否确认删除选中的下载任务？"
        } else {
            "是否确认删除选中的已下载内容？"
        }

        view.findViewById<View>(R.id.btn_cancel).setOnClickListener { onCancelDelete(dialog, it) }

        view.findViewById<View>(R.id.btn_confirm).setOnClickListener {
            onConfirmDelete(dialog, taskIds, it)
        }

        dialog.show()
    }

    private fun onCancelDelete(dialog: Dialog, v: View) {
        dialog.dismiss()
    }

    /**
     * The removal runs in a coroutine, while edit mode is left and the dialog is closed right
     * away. exitEditMode clears the fragments' selected sets without affecting taskIds, which is a
     * separate list. The coroutine belongs to the activity's lifecycleScope, so it is cancelled if
     * the activity is destroyed first.
     */
    private fun onConfirmDelete(dialog: Dialog, taskIds: List<String>, v: View) {
        lifecycleScope.launch {
            viewModel.removeTasksWithUIUpdate(taskIds)
        }
        exitEditMode()
        dialog.dismiss()
    }

    /**
     * Fragment for the downloading tab.
     */
    class DownloadingFragment : Fragment(), DownloadActionListener, OnRefreshListener {

        private lateinit var recyclerView: RecyclerView
        internal lateinit var emptyView: TextView
        private lateinit var refreshLayout: SmartRefreshLayout
        internal lateinit var adapter: EpisodeGroupAdapter
        /**
         * Resolved in onAttach, from a parent fragment first and then the host context; in this
         * screen that is the activity. Every call through it is null-safe, so a fragment that is
         * not attached reports nothing.
         */
        private var listener: SelectionListener? = null

        // Whether the list is in selection (edit) mode
        internal var isAllSelected = false
        internal lateinit var viewModel: DownloadViewModel
        /**
         * Selection is stored per task id. Group state is derived from it, as selectedGroupKeys
         * and isAllTasksSelected show.
         */
        private val selectedIds = mutableSetOf<String>()
        /** The groups this tab lists (DownloadingGroupsCollector) and their episodes. */
        internal var allGroups: List<DownloadEpisodeGroup> = emptyList()
        /**
         * Internal, like allGroups, so code outside the class, such as the collector handed this
         * fragment in onViewCreated, can set it. updateSelectionUI prunes the selection against
         * it.
         */
        internal var allEpisodes: List<DownloadTask> = emptyList()

        companion object {
            fun create() = DownloadingFragment()
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            // Only inflates and binds views. The adapter and view model are set in onViewCreated,
            // which is why setEditMode and the selection helpers check ::adapter.isInitialized.
            val view = inflater.inflate(R.layout.fragment_download_list, container, false)
            recyclerView = view.findViewById(R.id.rv_download_list)
            emptyView = view.findViewById(R.id.tv_empty)
            refreshLayout = view.findViewById(R.id.srl_download_list)
            return view
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val viewModelFactory = ServiceLocator.instance.viewModelFactory()
            viewModel = ViewModelProvider(App.getInstance(), viewModelFactory).get(DownloadViewModel::class.java)
            recyclerView.layoutManager = LinearLayoutManager(context)
            adapter = EpisodeGroupAdapter(this)
            recyclerView.adapter = adapter
            refreshLayout.setOnRefreshListener(this)

            // Observe episode groups: this tab lists the groups with an unfinished episode
            lifecycleScope.launch {
                // collect suspends while the flow emits, keeping this coroutine running inside the
                // fragment's lifecycleScope. Each emission goes to the collector, which receives
                // this fragment.
                viewModel.episodeGroups.collect(DownloadingGroupsCollector(this@DownloadingFragment))
            }
        }

        /**
         * The isAllSelected flag set here is what selectGroupTasks, toggleGroupSelection and
         * selectAll test before changing anything. Entering and leaving the mode both empty the
         * selection, and the adapter call is skipped if the view was never created.
         */
        fun setEditMode(enabled: Boolean) {
            isAllSelected = enabled
            selectedIds.clear()
            if (::adapter.isInitialized) adapter.setSelectionMode(enabled)
        }

        override fun onAttach(context: Context) {
            super.onAttach(context)
            listener = parentFragment as? SelectionListener ?: context as? SelectionListener
        }

        override fun onDetach() {
            listener = null
            super.onDetach()
        }

        /**
         * Compares against allGroups, not allEpisodes. Example: with groups holding a, b and c, a
         * selection of {a, b} gives false and {a, b, c} gives true. With no episodes at all the
         * result is false.
         */
        fun isAllTasksSelected(): Boolean {
            val allTaskIds = allGroups.flatMap { it.episodes }
            return allTaskIds.isNotEmpty() && allTaskIds.all { it.id in selectedIds }
        }

        /**
         * Example: a selection of {a, b, x} pruned against tasks [a, b] leaves {a, b}.
         */
        private fun pruneSelection(tasks: List<DownloadTask>) {
            selectedIds.retainAll(tasks.map { it.id }.toSet())
        }

        /**
         * The start request runs only inside the callback given to
         * CastNetworkHelper.whenDownloadAllowed; whether and when that callback fires is decided
         * there.
         */
        override fun onEpisodeResume(task: DownloadTask) {
            CastNetworkHelper.whenDownloadAllowed(requireContext()) {
                lifecycleScope.launch {
                    viewModel.startTask(task.id)
                }
            }
        }

        override fun onEpisodePause(task: DownloadTask) {
            lifecycleScope.launch {
                viewModel.pauseTask(task.id)
            }
        }

        override fun onEpisodeDelete(task: DownloadTask) {
            lifecycleScope.launch {
                viewModel.removeTaskWithUIUpdate(task.id)
            }
        }

        override fun onTaskLongPress(task: DownloadTask) {
            listener?.onNeedEditMode()
        }

        /**
         * Completed tasks, and any other state not listed, match no branch, so the tap does
         * nothing for them.
         */
        override fun onTaskClick(task: DownloadTask) {
            val state = task.state
            when {
                state is DownloadState.Downloading -> {
                    // Pause if downloading
                    onEpisodePause(task)
                }
                state is DownloadState.Paused ||
                state is DownloadState.Error ||
                state is DownloadState.Queued ||
                state is DownloadState.Preparing -> {
                    // Resume/Start if paused, queued, preparing or error
                    onEpisodeResume(task)
                }
            }
        }

        override fun onGroupLongPress(group: DownloadEpisodeGroup) {
            // The mode switch must run before selectGroupTasks. Through the activity it sets
            // isAllSelected synchronously, so the group gets selected by the same long press. With
            // no listener the group is not selected.
            if (!isAllSelected) {
                listener?.onNeedEditMode()
            }
            selectGroupTasks(group)
        }

        /**
         * finishRefresh(true) runs only if refreshDownloadingTasks returns normally. Any exception
         * it throws is caught and ends the refresh as failed.
         */
        override fun onRefresh(refreshLayout: RefreshLayout) {
            lifecycleScope.launch {
                try {
                    viewModel.refreshDownloadingTasks()
                    refreshLayout.finishRefresh(true)
                } catch (e: Exception) {
                    refreshLayout.finishRefresh(false)
                }
            }
        }

        override fun onGroupToggle(group: DownloadEpisodeGroup) {
            toggleGroupSelection(group)
        }

        override fun onGroupPause(group: DownloadEpisodeGroup) {
            // Hands pauseGroupTasks a copy of the group cut down to active episodes. Example:
            // episodes in the Downloading, Paused and Queued states leave a copy with the first
            // and third only; the original group is not changed.
            lifecycleScope.launch {
                // Pause all active tasks in the group
                pauseGroupTasks(group.copy(episodes = group.episodes.filter { task ->
                    val state = task.state
                    state is DownloadState.Downloading
                        || state is DownloadState.Preparing
                        || state is DownloadState.Queued
                }))
            }
        }

        override fun onGroupResume(group: DownloadEpisodeGroup) {
            // Uses the same gate as onEpisodeResume. The filtered copy keeps only Paused and Error
            // episodes, so Queued and Preparing ones are not passed on here, unlike onTaskClick,
            // which resumes those too.
            CastNetworkHelper.whenDownloadAllowed(requireContext()) {
                lifecycleScope.launch {
                    // Resume all paused or failed tasks in the group
                    resumeGroupTasks(group.copy(episodes = group.episodes.filter { task ->
                        val state = task.state
                        state is DownloadState.Paused || state is DownloadState.Error
                    }))
                }
            }
        }

        override fun onGroupDelete(group: DownloadEpisodeGroup) {
            // Removes every episode of the group without a confirmation dialog, unlike the
            // bottom-bar delete, and does so whether or not edit mode is on.
            lifecycleScope.launch {
                val taskIds = group.episodes.map { it.id }
                viewModel.removeTasksWithUIUpdate(taskIds)
            }
        }

        // Selection helpers

        private fun selectGroupTasks(group: DownloadEpisodeGroup) {
            // Adds ids and never removes them, so a repeated long press keeps the group selected.
            // The report passes the new total and whether every listed task is now selected.
            if (!isAllSelected) return
            group.episodes.forEach { selectedIds.add(it.id) }
            if (::adapter.isInitialized) adapter.setGroupSelected(group.groupKey, true)
            listener?.onSelectionChanged(getSelectedTaskIds().size, isAllTasksSelected())
        }

        private fun toggleGroupSelection(group: DownloadEpisodeGroup) {
            // Outside edit mode a tap only asks for edit mode and selects nothing. Example: in
            // edit mode, group [a, b] with {a} selected is not fully selected, so both ids are
            // added and the group is marked selected; the next tap removes both.
            if (!isAllSelected) {
                listener?.onNeedEditMode()
                return
            }
            // Here allSelected means "every task of this group is selected", and the tap flips
            // the whole group to the opposite state.
            val allSelected = group.episodes.all { it.id in selectedIds }
            if (allSelected) {
                group.episodes.forEach { selectedIds.remove(it.id) }
            } else {
                group.episodes.forEach { selectedIds.add(it.id) }
            }
            if (::adapter.isInitialized) adapter.setGroupSelected(group.groupKey, !allSelected)
            listener?.onSelectionChanged(getSelectedTaskIds().size, isAllTasksSelected())
        }

        /**
         * Returns a new list on each call, so callers can hold it while the set changes.
         */
        fun getSelectedTaskIds(): List<String> = selectedIds.toList()

        /** Drops selected ids of tasks the tab no longer lists and reports the selection. */
        internal fun updateSelectionUI() {
            // Example: with {a, b} selected and allEpisodes now [b, c], the selection becomes {b}
            // and the listener gets a count of 1.
            pruneSelection(allEpisodes)
            listener?.onSelectionChanged(getSelectedTaskIds().size, isAllTasksSelected())
        }

        /**
         * A group counts only if it has episodes and all of them are selected. Example: G1 [a, b]
         * and G2 [c] with {a, b} selected give only G1's key; a group without episodes never
         * appears.
         */
        internal val selectedGroupKeys: Set<String>
            get() = allGroups.filter { group ->
                group.episodes.isNotEmpty() && group.episodes.all { it.id in selectedIds }
            }.map { it.groupKey }.toSet()

        /**
         * Clears first, so false empties the selection and true leaves exactly the ids found in
         * allGroups, dropping any stale ids.
         */
        fun selectAll(selected: Boolean) {
            if (!isAllSelected) return
            selectedIds.clear()
            if (selected) {
                allGroups.forEach { group ->
                    group.episodes.forEach { selectedIds.add(it.id) }
                }
            }
            if (::adapter.isInitialized) adapter.selectAll(selected)
            listener?.onSelectionChanged(getSelectedTaskIds().size, isAllTasksSelected())
        }

        fun markSelectedTasksAsDeleted() {
            val ids = getSelectedTaskIds()
            if (ids.isNullOrEmpty()) return
            lifecycleScope.launch {
                viewModel.removeTasksWithUIUpdate(ids)
            }
        }
    }

    /**
     * Fragment for the downloaded tab.
     */
    class DownloadedFragment : Fragment(), DownloadActionListener, OnRefreshListener {

        private lateinit var recyclerView: RecyclerView
        internal lateinit var emptyView: TextView
        private lateinit var refreshLayout: SmartRefreshLayout
        internal lateinit var adapter: EpisodeGroupAdapter
        private var listener: SelectionListener? = null

        // Whether the list is in selection (edit) mode
        internal var isAllSelected = false
        internal lateinit var viewModel: DownloadViewModel

        private val selectedIds = mutableSetOf<String>()
        /** The groups this tab lists (DownloadedGroupsCollector) and their episodes. */
        internal var allGroups: List<DownloadEpisodeGroup> = emptyList()
        internal var allEpisodes: List<DownloadTask> = emptyList()

        companion object {
            fun create() = DownloadedFragment()
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            val view = inflater.inflate(R.layout.fragment_download_list, container, false)
            recyclerView = view.findViewById(R.id.rv_download_list)
            emptyView = view.findViewById(R.id.tv_empty)
            refreshLayout = view.findViewById(R.id.srl_download_list)
            return view
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val viewModelFactory = ServiceLocator.instance.viewModelFactory()
            viewModel = ViewModelProvider(App.getInstance(), viewModelFactory).get(DownloadViewModel::class.java)
            recyclerView.layoutManager = LinearLayoutManager(context)
            adapter = EpisodeGroupAdapter(this)
            recyclerView.adapter = adapter
            refreshLayout.setOnRefreshListener(this)

            // Observe episode groups: this tab lists the completed episodes
            lifecycleScope.launch {
                // Same pattern as the downloading tab, but the emissions go to a
                // DownloadedGroupsCollector that receives this fragment.
                viewModel.episodeGroups.collect(DownloadedGroupsCollector(this@DownloadedFragment))
            }
        }

        fun setEditMode(enabled: Boolean) {
            isAllSelected = enabled
            selectedIds.clear()
            if (::adapter.isInitialized) adapter.setSelectionMode(enabled)
        }

        override fun onAttach(context: Context) {
            super.onAttach(context)
            listener = parentFragment as? SelectionListener ?: context as? SelectionListener
        }

        override fun onDetach() {
            listener = null
            super.onDetach()
        }

        fun isAllTasksSelected(): Boolean {
            val allTaskIds = allGroups.flatMap { it.episodes }
            return allTaskIds.isNotEmpty() && allTaskIds.all { it.id in selectedIds }
        }

        private fun pruneSelection(tasks: List<DownloadTask>) {
            selectedIds.retainAll(tasks.map { it.id }.toSet())
        }

        override fun onEpisodeResume(task: DownloadTask) {
            // Completed tasks don't need resume
        }

        override fun onEpisodePause(task: DownloadTask) {
            // Completed tasks don't need pause
        }

        override fun onEpisodeDelete(task: DownloadTask) {
            lifecycleScope.launch {
                viewModel.removeTaskWithUIUpdate(task.id)
            }
        }

        override fun onTaskClick(task: DownloadTask) {
            // Uses the path carried by a Completed state first, then task.filePath, then an empty
            // string; a blank result means the tap does nothing.
            val filePath = (task.state as? DownloadState.Completed)?.filePath ?: task.filePath ?: ""
            if (filePath.isNotBlank()) {
                // Check if path is a directory (m3u8 content is directory with segments)
                val file = File(filePath)
                // A directory is resolved to a playable entry: index.m3u8 if it exists, else the
                // first entry ending in .m3u8, .ts or .m4s, else the directory path itself.
                // listFiles returns null when the directory cannot be read, which also falls back
                // to the directory; its order is not guaranteed. A plain file path is used as it
                // is.
                val playPath = when {
                    file.isDirectory -> {
                        // For m3u8 tasks, find the index.m3u8 file in the directory
                        val indexFile = File(file, "index.m3u8")
                        when {
                            indexFile.exists() -> indexFile.absolutePath
                            // Otherwise use the first playlist or segment file, else the directory itself
                            else -> file.listFiles()?.firstOrNull {
                                it.name.endsWith(".m3u8") || it.name.endsWith(".ts") || it.name.endsWith(".m4s")
                            }?.absolutePath ?: file.absolutePath
                        }
                    }
                    else -> filePath
                }
                // Started from the fragment's context, with the resolved path in the
                // play_local_url extra.
                val intent = Intent(requireContext(), StorePlayActivity::class.java)
                intent.putExtra("play_local_url", playPath)
                startActivity(intent)
            }
        }

        override fun onTaskLongPress(task: DownloadTask) {
            listener?.onNeedEditMode()
        }

        /**
         * Requests edit mode before selecting, in the same order as the downloading tab, so one
         * long press both opens edit mode and selects the group.
         */
        override fun onGroupLongPress(group: DownloadEpisodeGroup) {
            if (!isAllSelected) {
                listener?.onNeedEditMode()
            }
            selectGroupTasks(group)
        }

        override fun onRefresh(refreshLayout: RefreshLayout) {
            lifecycleScope.launch {
                try {
                    viewModel.refreshDownloadedTasks()
                    // Unlike the downloading tab, this also calls adapter.refresh() after the
                    // view-model refresh and before reporting success; an exception from either
                    // one ends the refresh as failed.
                    adapter.refresh()
                    refreshLayout.finishRefresh(true)
                } catch (e: Exception) {
                    refreshLayout.finishRefresh(false)
                }
            }
        }

        override fun onGroupToggle(group: DownloadEpisodeGroup) {
            toggleGroupSelection(group)
        }

        override fun onGroupPause(group: DownloadEpisodeGroup) {
            // Completed tasks don't need pause
        }

        override fun onGroupResume(group: DownloadEpisodeGroup) {
            // Completed tasks don't need resume
        }

        override fun onGroupDelete(group: DownloadEpisodeGroup) {
            lifecycleScope.launch {
                val taskIds = group.episodes.map { it.id }
                viewModel.removeTasksWithUIUpdate(taskIds)
            }
        }

        // Selection helpers
        private fun selectGroupTasks(group: DownloadEpisodeGroup) {
            if (!isAllSelected) return
            group.episodes.forEach { selectedIds.add(it.id) }
            if (::adapter.isInitialized) adapter.setGroupSelected(group.groupKey, true)
            listener?.onSelectionChanged(getSelectedTaskIds().size, isAllTasksSelected())
        }

        /**
         * Example: for group [a, b] with {a, b} selected, both ids are removed and
         * setGroupSelected gets false.
         */
        private fun toggleGroupSelection(group: DownloadEpisodeGroup) {
            if (!isAllSelected) {
                listener?.onNeedEditMode()
                return
            }
            // The local means every task of the group is selected.
            val allSelected = group.episodes.all { it.id in selectedIds }
            if (allSelected) {
                group.episodes.forEach { selectedIds.remove(it.id) }
            } else {
                group.episodes.forEach { selectedIds.add(it.id) }
            }
            if (::adapter.isInitialized) adapter.setGroupSelected(group.groupKey, !allSelected)
            listener?.onSelectionChanged(getSelectedTaskIds().size, isAllTasksSelected())
        }

        fun getSelectedTaskIds(): List<String> = selectedIds.toList()

        /** Drops selected ids of tasks the tab no longer lists and reports the selection. */
        internal fun updateSelectionUI() {
            pruneSelection(allEpisodes)
            listener?.onSelectionChanged(getSelectedTaskIds().size, isAllTasksSelected())
        }

        internal val selectedGroupKeys: Set<String>
            get() = allGroups.filter { group ->
                group.episodes.isNotEmpty() && group.episodes.all { it.id in selectedIds }
            }.map { it.groupKey }.toSet()

        /**
         * Follows the same rules as the downloading tab's selectAll: nothing happens outside edit
         * mode, and true selects exactly the episodes in allGroups.
         */
        fun selectAll(selected: Boolean) {
            if (!isAllSelected) return
            selectedIds.clear()
            if (selected) {
                allGroups.forEach { group ->
                    group.episodes.forEach { selectedIds.add(it.id) }
                }
            }
            if (::adapter.isInitialized) adapter.selectAll(selected)
            listener?.onSelectionChanged(getSelectedTaskIds().size, isAllTasksSelected())
        }

        fun markSelectedTasksAsDeleted() {
            val ids = getSelectedTaskIds()
            if (ids.isNullOrEmpty()) return
            lifecycleScope.launch {
                viewModel.removeTasksWithUIUpdate(ids)
            }
        }
    }
}
