/*
 * Shows the user's watch history as a paged list grouped under relative-time headers, with an edit
 * mode for selecting and deleting records. loadPage asks VodApi for pages of 8.
 * PlayProgressCallback maps each result into a PlayScoreBean and either appends to playScoreBeans
 * or replaces it. updateGroupData then rebuilds the adapter's flat list of header and record rows.
 * playScoreBeans is the single shared state: selection flags live on its beans, and every
 * selection or edit-mode change regroups the whole list so the rows reflect it. Deleting runs from
 * getSelectedIds through a confirm dialog, parseAndDelete and deleteOnServer, and on success
 * reloads from page 1.
 */
package cn.zentetra.vod.ui.score

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.net.RequestSubscriber
import app.net.callback.LoadingSubscriber
import app.session.ApiGuard
import app.session.DrawableUtil
import app.session.PlayScoreMapper
import app.session.PlayProgressFormatter
import app.session.RetrofitManager
import app.session.TimeFormatter
import app.session.ToastUtils2
import app.session.UserSession
import api.VodApi
import com.bumptech.glide.request.RequestOptions
import cn.zentetra.vod.App
import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.PlayScoreBean
import cn.zentetra.vod.bean.PlayScoreGroupItem
import cn.zentetra.vod.bean.UcPlayProgressItemBean
import cn.zentetra.vod.ui.play.PlayActivity
import cn.zentetra.vod.utils.MyLinearLayoutManager
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import exception.ApiException
import com.bumptech.glide.load.MultiTransformation
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import java.util.ArrayList

class PlayScoreActivity : BaseActivity() {

    /**
     * True only after the select-all toggle has selected everything; it is reset by entering edit
     * mode or deselecting any one row. Ticking every row by hand leaves it false.
     */
    var selectAll: Boolean = false
    var editMode: Boolean = false
    /**
     * 1-based page of the last request. Load-more pre-increments it and onError rolls it back;
     * refresh, onResume and reloadData reset it to 1.
     */
    var pageNo: Int = 1

    /** 列表原始数据（平铺） */
    var playScoreBeans: java.util.ArrayList<PlayScoreBean> = java.util.ArrayList()

    /** RecyclerView 适配器（按时间段分组显示） */
    private val adapter: PlayScoreGroupAdapter by lazy {
        PlayScoreGroupAdapter()
    }

    override fun getLayoutResID(): Int {
        return R.layout.activity_play_score
    }

    override fun initListener() {
        super.initListener()

        findViewById<TextView>(R.id.tvSelect).setOnClickListener {
            // Flips every bean rather than only visible rows, then regroups so the checkboxes
            // redraw. For example, with 5 beans and selectAll false, all 5 become selected and the
            // delete label is formatted with 5.
            if (selectAll) {
                playScoreBeans.forEach { it.isSelect = false }
                selectAll = false
                findViewById<TextView>(R.id.tvSelect).text = getString(R.string.select_all)
            } else {
                playScoreBeans.forEach { it.isSelect = true }
                selectAll = true
                findViewById<TextView>(R.id.tvSelect).text = getString(R.string.deselect_all)
            }
            updateGroupData()
            updateSelectCount()
        }

        findViewById<TextView>(R.id.tvSelectCount).setOnClickListener {
            // 获取要删除的ID列表（使用记录ID）
            val deleteIds = getSelectedIds()
            if (deleteIds.isEmpty()) {
                ToastUtils2.showShort(this, getString(R.string.no_data_selected))
                return@setOnClickListener
            }
            // 显示确认对话框
            val dialog = Dialog(this)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            
            val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_delete_confirm, null)
            dialog.setContentView(dialogView)
            
            dialog.window?.run {
                // ColorDrawable(0) is fully transparent, so only the inflated layout's own
                // background shows. The width is 85% of the screen, for example 1080 px gives 918
                // px.
                setBackgroundDrawable(ColorDrawable(0))
                val width = (resources.displayMetrics.widthPixels * 0.85).toInt()
                setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            
            // 设置删除消息
            dialogView.findViewById<TextView>(R.id.tv_delete_message).text = "是否确认删除选中的观看记录？"
            
            // 设置按钮点击事件
            dialogView.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
                dialog.dismiss()
            }
            
            dialogView.findViewById<Button>(R.id.btn_confirm).setOnClickListener {
                // Deletion runs asynchronously; the dialog closes at once and the result arrives
                // later as a toast and reload.
                parseAndDelete(deleteIds)
                dialog.dismiss()
            }

            dialog.show()
        }

        findViewById<TextView>(R.id.tvEdit).setOnClickListener {
            // updateEditUi clears all selections when edit mode is entered, so a new session
            // always starts with nothing selected.
            editMode = !editMode
            updateEditUi()
        }

        findViewById<RelativeLayout>(R.id.rlBack).setOnClickListener {
            // Result code 5 is returned to whichever screen started this one.
            setResult(5)
            finish()
        }

    }

    override fun initView() {
        super.initView()

        findViewById<RecyclerView>(R.id.rvPlayScore).run {
            layoutManager = MyLinearLayoutManager(mActivity)
            adapter = this@PlayScoreActivity.adapter
            // Positions index the grouped list, header rows included, not playScoreBeans. Any cast
            // or binding exception is caught and logged, so a bad row cannot crash the tap.
            addOnItemTouchListener(object : OnItemClickListener() {
                override fun onSimpleItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                    Log.d("PlayScoreActivity", "RecyclerView点击事件被触发: position=$position")
                    try {
                        val rawItem = adapter.getItem(position) ?: return
                        val item = rawItem as PlayScoreGroupItem
                        Log.d("PlayScoreActivity", "点击项类型: ${item.type}, 是否为播放记录项: ${item.type == 1}")
                        
                        // Type 0 rows are time headers and are ignored; only type 1 rows carry a
                        // bean.
                        if (item.type == 1) {
                            val bean = item.playScoreBean
                            Log.d("PlayScoreActivity", "点击播放记录: ${bean.vodName}, 编辑模式: $editMode")
                            // The toggle mutates the shared bean itself, so regrouping redraws its
                            // checkbox and updateSelectCount recounts from the same list.
                            if (editMode) {
                                // 编辑模式：切换选中状态
                                bean.isSelect = !bean.isSelect
                                // 如果取消选中，从全选状态中移除
                                if (selectAll && !bean.isSelect) {
                                    selectAll = false
                                    this@PlayScoreActivity.findViewById<TextView>(R.id.tvSelect).text = getString(R.string.select_all)
                                }
                                updateGroupData() // 更新分组数据
                                updateSelectCount()
                            } else {
                                Log.d("PlayScoreActivity", "启动播放: vodId=${bean.vodId}")
                                // 非编辑模式：按 vodId 播放视频
                                App.playScore = bean
                                PlayActivity.start(bean.vodId)
                            }
                        } else {
                            Log.d("PlayScoreActivity", "点击了分组标题，忽略")
                        }
                    } catch (e: Exception) {
                        Log.e("PlayScoreActivity", "点击事件处理异常: ${e.message}", e)
                    }
                }
            })
        }

        findViewById<SmartRefreshLayout>(R.id.refreshLayout).run {
            setEnableOverScrollBounce(false)
            setEnableOverScrollDrag(false)
            setEnableLoadMore(true)
            setEnableRefresh(true)
            setEnableAutoLoadMore(true)
            setOnRefreshListener {
                // A refresh clears the list and then requests page 1 in replace mode.
                pageNo = 1
                playScoreBeans.clear()
                loadPage(pageNo, false)
            }
            setOnLoadMoreListener {
                // The pre-increment means the request already uses the next page. If it fails,
                // onError lowers pageNo again so the next load-more retries the same page.
                loadPage(++pageNo, true)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The list is fetched again from page 1 each time the screen returns to the foreground.
        // This replaces every bean, so selections made earlier do not survive.
        pageNo = 1
        playScoreBeans.clear()
        loadPage(pageNo, false)
    }

    /**
     * 重新加载数据：先清空缓存，再请求第一页
     */
    private fun reloadData() {
        // Regrouping the now-empty list clears the stale rows and shows the empty view before the
        // response arrives. updateEditVisibility then hides the edit button and leaves edit mode,
        // because the list is empty.
        pageNo = 1
        playScoreBeans.clear()
        updateGroupData()
        updateEditVisibility()
        loadPage(pageNo, false)
    }

    /**
     * 适配器：按时间段分组显示播放记录（类型 0=分组标题，类型 1=播放记录）
     */
    class PlayScoreGroupAdapter(var editMode: Boolean = false) :
        BaseQuickAdapter<PlayScoreGroupItem, BaseViewHolder>(0) {

        /**
         * 根据 viewType 加载分组标题或播放记录的布局
         */
        override fun onCreateViewHolder(parent: ViewGroup, i: Int): BaseViewHolder {
            // viewType 0 inflates the header layout; every other value inflates the record layout.
            val layoutId = if (i == 0) {
                R.layout.item_play_score_header
            } else {
                R.layout.item_play_score_vertical
            }

            val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)

            return createBaseViewHolder(view)
        }

        /**
         * 设置编辑模式并通知数据变化
         */
        fun setEditModeNotify(edit: Boolean) {
            // This is the adapter's own copy of edit mode, separate from the activity field.
            // updateEditUi keeps the two in sync through this method.
            editMode = edit
            notifyDataSetChanged()
        }

        // 根据数据类型返回 viewType，用于决定使用哪个ViewHolder
        override fun getItemViewType(i: Int): Int {
            // 如果位置 i 有数据，返回该项的类型；否则返回1（播放记录类型）
            return getItem(i)?.type ?: 1
        }

        /**
         * Binds header rows with their time text and record rows with title, progress, device
         * icon, view time, checkbox and cover.
         */
        override fun convert(helper: BaseViewHolder, item: PlayScoreGroupItem?) {
            Log.d("PlayScoreGroupAdapter", "convert被调用: item=$item, type=${item?.type}")
            // 使用 when 分发类型，然后使用 setText 进行绑定
            item?.let { groupItem ->
                when (groupItem.type) {
                    0 -> {
                        // === 分组标题项：set 直接绑定文字 ===
                        Log.d("PlayScoreGroupAdapter", "处理分组标题: ${groupItem.timeHeader}")
                        helper.setText(R.id.tvTimeHeader, groupItem.timeHeader)
                    }
                    1 -> {
                        // === 播放记录项：set 绑定 + glide 加载图片 ===
                        val bean = groupItem.playScoreBean ?: return@let

                        val displayTitle = bean.displayTitleForList
                        Log.d("PlayScoreGroupAdapter", "设置影片名称: $displayTitle, typeId: ${bean.typeId}")
                        helper.setText(R.id.tvName, displayTitle)

                        // 播放进度（设备标识由左侧图标展示）
                        helper.setText(R.id.tvPlayProgress, PlayProgressFormatter.format(bean.durationSeconds, bean.curProgress, bean.percentage))

                        // 设置设备类型图标（根据deviceType显示不同的小图标）
                        val deviceType = (bean.deviceType ?: "mobile").lowercase()
                        val iconResId = when (deviceType) {
                            "tv" -> R.drawable.ic_device_tv_small
                            "pc" -> R.drawable.ic_device_computer_small
                            else -> R.drawable.ic_device_mobile_small
                        }
                        helper.getView<TextView>(R.id.tvPlayProgress).setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0)

                        helper.setText(R.id.tvViewTime, TimeFormatter.formatTime(bean.lastViewTime))

                        // 使用setBackground直接替换复选框样式
                        helper.getView<CheckBox>(R.id.cb).apply {
                            // The checkbox background is swapped for a drawable chosen by the
                            // bean's selection state instead of relying on the checkbox's own
                            // state drawable.
                            background = DrawableUtil.getSelectBackground(helper.itemView.context, bean.isSelect)
                        }

                        // === 复选框：根据 editMode 显示/隐藏，并设置选中状态 ===
                        if (editMode) {
                            // BaseViewHolder.setGone takes a visible flag: true makes the view
                            // VISIBLE and false makes it GONE.
                            helper.setGone(R.id.cb, true)
                            helper.setChecked(R.id.cb, bean.isSelect)
                        } else {
                            helper.setGone(R.id.cb, false)
                        }

                        // 图片加载：glide 加载封面
                        val transformation = MultiTransformation(
                            CenterCrop(),
                            RoundedCornersTransformation(20, 0, RoundedCornersTransformation.CornerType.ALL)
                        )
                        val imageView = helper.getView<View>(R.id.ivImg) as ImageView

                        // 重置 ImageView 状态，防止图片错乱
                        imageView.setBackgroundResource(R.drawable.bg_yellow)
                        imageView.setImageResource(android.R.color.transparent)

                        val vodImgUrl = bean.vodImgUrl
                        // With no URL the row keeps the transparent image, so only the yellow
                        // background shows.
                        if (vodImgUrl.isNullOrEmpty()) {
                            imageView.setImageResource(android.R.color.transparent)
                        } else {
                            // The cover is centre-cropped first and then rounded with a 20 px
                            // radius on all corners. The yellow drawable is used as the
                            // placeholder and on error.
                            Glide.with(helper.itemView.context).load(vodImgUrl)
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .apply(
                                    RequestOptions.bitmapTransform(transformation)
                                        .placeholder(R.drawable.bg_yellow)
                                        .error(R.drawable.bg_yellow)
                                ).into(imageView)
                        }
                    }
                }
            }

            // === 编辑模式：仅对播放记录项控制复选框显隐 ===
            if (item?.type == 1) {
                if (editMode) {
                    helper.setGone(R.id.cb, true)
                } else {
                    helper.setGone(R.id.cb, false)
                }
            }
        }
    }

    /**
     * 分页结果回调：成功时合并数据并刷新界面，失败时结束刷新/加载
     */
    private class PlayProgressCallback(
        private val isLoadMore: Boolean,
        private val activity: PlayScoreActivity,
        activity_: BaseActivity
    ) : LoadingSubscriber<cn.zentetra.vod.bean.Page<UcPlayProgressItemBean>>(activity_) {

        override fun onSuccess(data: cn.zentetra.vod.bean.Page<UcPlayProgressItemBean>) {
            val temp = ArrayList<PlayScoreBean>()
            // A null page list is treated as empty. A refresh then clears the list, and the empty
            // view appears.
            val pageList = data.list ?: ArrayList()

            pageList.forEach { item ->
                // 在转换之前打印日志
                Log.d("PlayScoreActivity", "Go play-progress: title=${item.title}, contentId=${item.contentId}")
                val bean = PlayScoreMapper.toPlayScoreBean(item)
                // New records always arrive unselected, even while select-all is active.
                bean.isSelect = false
                temp.add(bean)
            }

            // Load-more appends to the list, while a first-page load replaces whatever is there.
            if (isLoadMore) {
                activity.playScoreBeans.addAll(temp)
            } else {
                activity.playScoreBeans.clear()
                activity.playScoreBeans.addAll(temp)
            }

            // 更新分组数据
            activity.updateGroupData()
            activity.updateEditVisibility()

            if (isLoadMore) {
                // The 200 ms delay lets the refresh layout finish its animation after the rows
                // have been replaced.
                activity.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore(200)
            } else {
                activity.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh(200)
            }
        }

        override fun onError(e: ApiException) {
            if (isLoadMore) {
                // Undoing the pre-increment makes the next load-more retry the failed page. For
                // example, a failure on page 3 resets pageNo to 2, and the next ++ asks for 3
                // again. The guard keeps pageNo at 1 or above.
                if (activity.pageNo > 1) activity.pageNo--
                activity.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore(false)
            } else {
                activity.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh(false)
            }
        }
    }

    /**
     * 分页拉取播放记录，每页 8 条
     */
    private fun loadPage(pageNo: Int, isLoadMore: Boolean) {
        // When ApiGuard reports the service as blocked, no request is sent and no callback runs.
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isBlocked(api)) return

        // The page size is fixed at 8. The callback receives isLoadMore to choose between append
        // and replace.
        RequestSubscriber.subscribeForActivity(
            this,
            api.getPlayProgress(pageNo, 8),
            PlayProgressCallback(isLoadMore, this, mActivity)
        )
    }

    /**
     * 更新删除按钮文字
     */
    private fun updateSelectCount() {
        // Recounts from playScoreBeans on every call, so the label matches the flags however they
        // were changed.
        val selectedCount = getSelectedCount()
        findViewById<TextView>(R.id.tvSelectCount).text =
            getString(R.string.delete_count_fmt, selectedCount)
    }

    /**
     * 更新编辑按钮显隐（无数据时隐藏）
     */
    private fun updateEditVisibility() {
        // With no records the edit button is hidden, and an active edit mode is exited so the edit
        // panel does not stay open over an empty list.
        val hasData = playScoreBeans.isNotEmpty()
        findViewById<TextView>(R.id.tvEdit).visibility = if (hasData) View.VISIBLE else View.GONE
        if (!hasData && editMode) {
            editMode = false
            updateEditUi()
        }
    }

    /**
     * 更新编辑区 UI（面板显隐/按钮文案/适配器 editMode）
     */
    private fun updateEditUi() {
        // Entering edit mode clears every selection and the select-all state; leaving it hides the
        // panel but keeps the flags.
        if (editMode) {
            findViewById<TextView>(R.id.tvEdit).text = getString(R.string.cancel)
            findViewById<View>(R.id.breakLine).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.rlEdit).visibility = View.VISIBLE
            // 重置选择状态
            playScoreBeans.forEach { it.isSelect = false }
            selectAll = false
            findViewById<TextView>(R.id.tvSelect).text = getString(R.string.select_all)
        } else {
            findViewById<TextView>(R.id.tvEdit).text = getString(R.string.edit)
            findViewById<View>(R.id.breakLine).visibility = View.GONE
            findViewById<LinearLayout>(R.id.rlEdit).visibility = View.GONE
        }
        // The adapter's edit flag is updated first and the rows are regrouped afterwards, so the
        // rebuilt rows bind with the new mode.
        adapter.setEditModeNotify(editMode)
        updateGroupData() // 更新分组数据
    }

    /**
     * 获取选中项目的ID列表（用于删除接口）
     * 有记录ID时使用记录ID，否则退回使用 vodId
     */
    private fun getSelectedIds(): List<String> {
        // Selected beans are taken in list order. A positive recordId is used where present;
        // otherwise vodId is sent. For example, recordId 0 with vodId 123 yields "123".
        val ids = mutableListOf<String>()
        playScoreBeans.forEach { bean ->
            if (bean.isSelect) {
                if (bean.recordId > 0) {
                    ids.add(bean.recordId.toString())
                    Log.i("PlayScoreActivity", "使用记录ID删除: ${bean.recordId}, 视频: ${bean.vodName}")
                } else {
                    // 缺少记录ID，改用 vodId
                    Log.e("PlayScoreActivity", "未找到记录ID映射: vodId=${bean.vodId}")
                    ids.add(bean.vodId.toString())
                }
            }
        }
        return ids
    }

    /**
     * 获取选中的项目数量
     */
    private fun getSelectedCount(): Int {
        // Counts selected beans across the flat list, header rows excluded.
        var count = 0
        playScoreBeans.forEach { bean ->
            if (bean.isSelect) {
                count++
            }
        }
        return count
    }

    /**
     * 删除：非空校验 -> 转换为 Long -> 调用服务端
     */
    private fun parseAndDelete(ids: List<String>) {
        if (ids.isEmpty()) {
            ToastUtils2.showShort(this, getString(R.string.no_data_selected))
            return
        }
        // 转换为 Long 类型，无法解析的ID被忽略
        val longIds = ids.mapNotNull { id -> id.toLongOrNull() }
        if (longIds.isEmpty()) {
            ToastUtils2.showShort(this, "删除失败！")
            return
        }
        deleteOnServer(longIds)
    }

    /**
     * 对接服务端删除播放记录
     */
    private fun deleteOnServer(ids: List<Long>) {
        // Without a user session no request is made, and the failure toast is shown.
        if (!UserSession.hasSession()) {
            ToastUtils2.showShort(this, "删除失败！")
            return
        }

        val api = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isBlocked(api)) return

        RequestSubscriber.subscribeForActivity(
            mActivity,
            api.deletePlayProgress(hashMapOf("ids" to ids)),
            object : LoadingSubscriber<Any?>(mActivity) {
            override fun onError(e: ApiException) {
                ToastUtils2.showShort(this@PlayScoreActivity, "删除失败！")
            }

            // After reloadData empties the list and requests page 1, edit mode is forced off, the
            // panel is hidden, and the delete label recounts to 0 from the emptied list.
            override fun onSuccess(data: Any?) {
                ToastUtils2.showShort(this@PlayScoreActivity, "删除成功！")
                // 删除成功后重新加载，并结束编辑模式
                reloadData()
                editMode = false
                updateEditUi()
                updateSelectCount()
                updateEditVisibility()
            }
            }
        )
    }

    /**
     * 按时间段分组数据
     * @param playScoreBeans 原始播放记录列表
     * @return 分组后的数据列表（包含标题项和播放记录项）
     */
    private fun groupPlayScores(playScoreBeans: List<PlayScoreBean>): List<PlayScoreGroupItem> {
        // mutableMapOf keeps insertion order, so groups start in the order their first record
        // appears. Each key is the same TimeFormatter string shown as the row's view time.
        val groupedItems = mutableListOf<PlayScoreGroupItem>()
        val groupMap = mutableMapOf<String, MutableList<PlayScoreBean>>()

        // 按时间段分组
        playScoreBeans.forEach { bean ->
            val timeHeader = TimeFormatter.formatTime(bean.lastViewTime)
            groupMap.getOrPut(timeHeader) { mutableListOf() }.add(bean)
        }

        // 按照固定顺序排序时间段
        val timeOrder = listOf("刚刚", "分钟前", "小时前", "昨天", "7天内", "更早")
        // Each header is ranked by the first keyword it contains; a header matching none ranks
        // last at 6. sortedWith is stable, so headers with equal rank keep their first-seen order.
        // For example, "昨天", "刚刚" and "2小时前" rank 3, 0 and 2 and are sorted as 刚刚, 2小时前, 昨天.
        val sortedGroups = groupMap.toList().sortedWith(Comparator { a, b ->
            val aIndex = timeOrder.indexOfFirst { a.first.contains(it) }.let { if (it == -1) timeOrder.size else it }
            val bIndex = timeOrder.indexOfFirst { b.first.contains(it) }.let { if (it == -1) timeOrder.size else it }
            aIndex.compareTo(bIndex)
        })

        // 构建分组数据列表
        sortedGroups.forEach { (timeHeader, items) ->
            // 添加分组标题
            groupedItems.add(PlayScoreGroupItem.createHeader(timeHeader))
            // 添加该时间段的播放记录
            items.forEach { bean ->
                groupedItems.add(PlayScoreGroupItem.createItem(bean))
            }
        }

        // Within each group, records keep their order from playScoreBeans, followed by the next
        // header.
        return groupedItems
    }

    /**
     * 更新分组数据到适配器
     */
    private fun updateGroupData() {
        // The full grouped list is rebuilt on every call, and setNewData replaces the adapter's
        // data.
        Log.d("PlayScoreActivity", "updateGroupData被调用: originalPlayScoreBeans.size=${playScoreBeans.size}")
        val groupedItems = groupPlayScores(playScoreBeans)
        Log.d("PlayScoreActivity", "分组后数据: groupedItems.size=${groupedItems.size}")
        adapter.setNewData(groupedItems)
        Log.d("PlayScoreActivity", "适配器数据已更新")

        // 空状态：显示/隐藏 emptyView
        val emptyView = findViewById<View>(cn.zhuzhumeiju.android.R.id.emptyView)
        Log.d("PlayScoreActivity", "空状态视图: emptyView=$emptyView")
        // The empty state is judged from the flat bean list, not the grouped rows.
        if (playScoreBeans.isEmpty()) {
            emptyView?.visibility = View.VISIBLE
            Log.d("PlayScoreActivity", "显示空状态视图")
        } else {
            emptyView?.visibility = View.GONE
            Log.d("PlayScoreActivity", "隐藏空状态视图")
        }
    }
}
