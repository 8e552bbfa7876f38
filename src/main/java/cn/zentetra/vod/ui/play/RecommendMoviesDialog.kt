/*
 * Shows recommended videos in a bottom-sheet dialog as a three-column grid, with a horizontal tag
 * strip above it for re-filtering. The grid starts from the list passed in. Tapping a tag goes
 * from TagAdapter's listener to resetList, reloadByRegion or selectTag, each of which resets
 * paging and calls requestMovies, which replaces the adapter data. Loading more re-enters
 * requestMovies through loadMoreAll, loadMoreRegion or loadMoreTag, chosen by the text of
 * currentTagView. The shared fields currentPage, currentCategoryId and selectedRegionTagId carry
 * the active filter from the first page into every later page.
 */
package cn.zentetra.vod.ui.play

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.config.ThemeUtils
import app.session.ApiGuard
import app.session.RetrofitManager
import app.session.TagStyler

import api.VodApi

import cn.zentetra.vod.R
import cn.zentetra.vod.bean.BaseResult
import cn.zentetra.vod.bean.MovieDetailCategoryTagBean
import cn.zentetra.vod.bean.Page
import cn.zentetra.vod.bean.VodBean

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter

import retry.RetryWithDelay

//底部推荐列表弹框
class RecommendMoviesDialog(
    context: Context,
    private val recommendTitle: String,
    private val moviesList: List<VodBean>,
    private val vodBean: VodBean
) : BottomSheetDialog(context, R.style.BottomSheetDialogStyle) {

    /**
     * Inflated in onCreate; this and the other lateinit views are touched by every loader, so no
     * loader may run before initViews has finished.
     */
    private lateinit var rootView: View
    private lateinit var refreshLayout: SmartRefreshLayout
    private lateinit var movieAdapter: MovieAdapter
    private lateinit var currentTagView: TextView
    /**
     * One-based page sent to the API; every reload sets it back to 1, and every load-more path
     * increments it before requesting.
     */
    private var currentPage = 1
    /**
     * Nine items fill three full rows of the three-column grid.
     */
    private val pageSize = 9
    /**
     * The parentId of the tag picked through selectTag, or 0 when no tag bean matched or a non-tag
     * filter is active; loadMoreTag reuses it so later pages keep the same category.
     */
    private var currentCategoryId = 0
    /**
     * The id of the tag bean matched in selectTag, or null; when set, loadMoreTag filters by this
     * id instead of by a tag name.
     */
    private var selectedRegionTagId: Int? = null

    /**
     * Receives the tapped grid position and item; the dialog dismisses itself right after calling
     * it.
     */
    private var onMovieClickListener: ((Int, VodBean) -> Unit)? = null
    private lateinit var tagsView: RecyclerView

    // 静态方法用于创建对象并执行初始化操作
    companion object {
        /**
         * Sets the click listener before show() so that it is already in place when onCreate
         * builds the grid.
         */
        fun show2(context: Context, recommendTitle: String, moviesList: List<VodBean>, vodBean: VodBean,onMovieClick: (Int, VodBean) -> Unit): RecommendMoviesDialog {
            val dialog = RecommendMoviesDialog(context, recommendTitle, moviesList, vodBean)
            dialog.setOnMovieClickListener(onMovieClick)
            dialog.show()
            return dialog
        }
    }

    fun setOnMovieClickListener(listener: (Int, VodBean) -> Unit) {
        onMovieClickListener = listener
    }

    /**
     * Single-selection tag strip: selectedPosition starts at 0, so the first tag is highlighted
     * before any tap.
     */
    class TagAdapter : RecyclerView.Adapter<TagAdapter.TagViewHolder>() {

        private var tags: List<String> = ArrayList()
        private var selectedPosition = 0
        private var onTagSelectedListener: OnTagSelectedListener? = null

        interface OnTagSelectedListener {
            fun onTagSelected(position: Int, tag: String)
        }

        fun setOnTagSelectedListener(listener: OnTagSelectedListener) {
            onTagSelectedListener = listener
        }

        class TagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tagTextView: TextView = itemView.findViewById(R.id.tv_tag)
            val indicatorView: View = itemView.findViewById(R.id.v_tag_indicator)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_tag, parent, false)
            return TagViewHolder(view)
        }

        /**
         * Recycled holders are fully restyled on each bind, so a row that was selected earlier
         * does not keep the theme colour or its indicator.
         */
        override fun onBindViewHolder(holder: TagViewHolder, position: Int) {
            val tag = tags[position]
            val context = holder.itemView.context

            holder.tagTextView.text = tag
            val themeColor = ThemeUtils.getThemeColor(context)
            val defaultColor = ContextCompat.getColor(context, R.color.app_fbt)
            val isSelected = position == selectedPosition

            holder.tagTextView.apply {
                setBackgroundResource(0)
                setTextColor(if (isSelected) themeColor else defaultColor)
            }
            holder.indicatorView.apply {
                setBackgroundColor(themeColor)
                visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
            }
            // The closure captures the bound position; a tap on the row that is already selected
            // does nothing, so the listener fires only on a real change.
            holder.itemView.setOnClickListener {
                if (position != selectedPosition) {
                    val previousSelected = selectedPosition
                    selectedPosition = position
                    // Both the old and the new row are rebound, so that only one text colour and
                    // one indicator change.
                    notifyItemChanged(previousSelected)
                    notifyItemChanged(selectedPosition)
                    onTagSelectedListener?.onTagSelected(position, tag)
                }
            }

        }

        override fun getItemCount(): Int = tags.size

        /**
         * Replaces the whole list and rebinds every row; selectedPosition is left as it is.
         */
        fun setTags(tagList: List<String>) {
            tags = tagList
            notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rootView = LayoutInflater.from(context).inflate(R.layout.dialog_recommend_movies, null)
        setContentView(rootView)

        // 弹框高度设为屏幕高度的 77%
        val screenHeight = context.resources.displayMetrics.heightPixels
        // Posted so that it runs after the content view is attached; only then is its parent the
        // sheet container that BottomSheetBehavior.from can resolve.
        rootView.post {
            val bottomSheet = rootView.parent as View
            val behavior = BottomSheetBehavior.from(bottomSheet)

            // Example: on a screen 2000 px tall, the peek height and the sheet height both become
            // 1540 px.
            val minHeight = (screenHeight * 0.77).toInt()
            behavior.setPeekHeight(minHeight)
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED)
            behavior.setHideable(true)
            // With skipCollapsed, a downward drag from expanded goes straight to hidden, and
            // onStart turns that hidden state into a dismiss.
            behavior.setSkipCollapsed(true)

            window?.findViewById<View>(R.id.design_bottom_sheet)?.apply {
                background = ColorDrawable(Color.TRANSPARENT)
                // The sheet container is fixed at the same 77% height, so the expanded sheet never
                // grows to full screen.
                layoutParams = layoutParams.apply {
                    height = minHeight
                }
            }
        }

        initViews()
    }

    /**
     * Shows the unfiltered list again: clears paging, the no-more-data flag and both tag filters,
     * then requests page 1 with every filter null. isRefresh is false, so the footer is not
     * finished by this request.
     */
    fun resetList() {
        currentPage = 1
        refreshLayout.setNoMoreData(false)
        currentCategoryId = 0
        selectedRegionTagId = null
        requestMovies(0, null, null, null, null, false, false)
    }

    /**
     * 优先按 tagId 筛选（同时传 categoryId）；
     * 若无 tagId，则用标签的 slug 或名称筛选。
     */
    fun selectTag(tagName: String) {
        // Paging and the no-more-data flag are reset before the new filter, so a list that was
        // exhausted earlier can load again.
        currentPage = 1
        refreshLayout.setNoMoreData(false)

        val tagBean = findTagBean(tagName)
        // Because findTagBean only returns beans with parentId > 0, a match always gives a real
        // category; no match gives 0.
        currentCategoryId = tagBean?.parentId?.takeIf { it > 0 } ?: 0
        selectedRegionTagId = tagBean?.id?.takeIf { it > 0 }
        // Without a usable id, the name sent is the bean's trimmed slug, then its trimmed name,
        // then resolveTagName. Example: for a bean with id 0, a blank slug and the name "X", the
        // request uses tagName "X" under that bean's parentId.
        val tagParam = if (selectedRegionTagId == null) {
            (tagBean?.slug?.trim()?.takeIf { it.isNotEmpty() }
                ?: tagBean?.name?.trim()?.takeIf { it.isNotEmpty() }
                ?: resolveTagName(tagName)).trim()
        } else {
            null
        }

        // A request is sent only when there is an id or a non-empty name; otherwise the grid keeps
        // its current items.
        if (selectedRegionTagId != null || !tagParam.isNullOrEmpty()) {
            requestMovies(
                categoryId = currentCategoryId,
                tagName = tagParam,
                tagId = selectedRegionTagId,
                keyword = null,
                region = null,
                isLoadMore = false,
                isRefresh = false
            )
        }
    }

    private fun initViews() {
        rootView.apply {
            findViewById<TextView>(R.id.tv_recommend_title).text = "更多推荐"
            findViewById<ImageView>(R.id.iv_close).setOnClickListener { dismiss() }

            // Pull-to-refresh is off, so the layout only drives the load-more footer.
            refreshLayout = findViewById(cn.zhuzhumeiju.android.R.id.refreshLayout)
            refreshLayout.setEnableRefresh(false)
            refreshLayout.setRefreshFooter(ClassicsFooter(context))

            findViewById<RecyclerView>(R.id.rv_recommend_movies).apply {
                layoutManager = GridLayoutManager(context, 3)
                // With density 3, dpToPx(0.5f) gives 2 px, so cells are separated by about 2 px
                // with edges included.
                addItemDecoration(SpacingDecoration(3, dpToPx(0.5f), true))
                // 启用嵌套滚动
                isNestedScrollingEnabled = true
                // 添加触摸监听器处理拖拽事件
                addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
                    // As soon as a touch reaches the list, the parent is asked not to intercept,
                    // so vertical drags scroll the grid instead of moving the bottom sheet.
                    // Returning false leaves the gesture to the RecyclerView.
                    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                        // 当用户手指触摸到RecyclerView时，通知父容器不要拦截事件
                        rv.parent.requestDisallowInterceptTouchEvent(true)
                        return false
                    }
                    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}
                    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
                })

                // 为推荐列表设置触摸监听
                rootView.findViewById<View>(R.id.rv_recommend_movies).setOnTouchListener { v, _ ->
                    // 触摸时禁止父容器拦截事件
                    v.parent.requestDisallowInterceptTouchEvent(true)
                    false // 返回false，事件继续交由列表自身处理
                }
                movieAdapter = MovieAdapter()
                adapter = movieAdapter
                // The grid first shows the list passed to the constructor; no request is made
                // until a tag is tapped or the user loads more.
                movieAdapter.setNewData(moviesList)
                movieAdapter.setOnItemClickListener { _, _, position ->
                    val movie = movieAdapter.getItem(position) as VodBean?
                    if (movie != null) {
                        onMovieClickListener?.invoke(position,movie)
                        // Dismissed only after the callback, so the caller gets the item while the
                        // dialog still exists.
                        dismiss()
                    }
                }
            }

            tagsView = findViewById(R.id.rv_tags)
            tagsView.layoutManager = LinearLayoutManager(context).apply { orientation = RecyclerView.HORIZONTAL }
            currentTagView = findViewById(R.id.tv_current_tag)
            // This text is the state that the load-more dispatcher below reads, so it must match
            // the labels that setupTags builds.
            currentTagView.text = "全部"

            // 设置标签数据
            setupTags()

            // The mode is chosen by the label of the selected tag: "全部" pages the unfiltered list,
            // a label equal to vod_area pages by region, and any other label pages by tag.
            refreshLayout.setOnLoadMoreListener { _ ->
                when {
                    // Checked first, so "全部" always means the unfiltered list, even when another
                    // rule could also match.
                    currentTagView.text == "全部" -> loadMoreAll()
                    currentTagView.text?.toString() == (vodBean.vod_area ?: "") -> loadMoreRegion()
                    else -> loadMoreTag(currentTagView.text.toString())
                }
            }
        }
    }

    /**
     * An empty region ends the footer without a request, so the spinner does not hang, though
     * currentPage has already moved forward.
     */
    private fun loadMoreRegion() {
        currentPage++
        val region = vodBean.vod_area?.trim().orEmpty()
        if (region.isEmpty()) {
            refreshLayout.finishLoadMore()
            return
        }
        // isRefresh is true on every load-more path, so the response closes the footer; isLoadMore
        // appends instead of replacing.
        requestMovies(
            categoryId = 0,
            tagName = null,
            tagId = null,
            keyword = null,
            region = region,
            isLoadMore = true,
            isRefresh = true
        )
    }

    private fun loadMoreAll() {
        currentPage++
        requestMovies(0, null, null, null, null, true, true)
    }

    /**
     * Filtering by id takes priority; a name lookup happens only when selectTag stored no id.
     */
    private fun loadMoreTag(tagDisplay: String) {
        currentPage++
        val tagId = selectedRegionTagId?.takeIf { it > 0 }
        if (tagId != null) {
            requestMovies(
                categoryId = currentCategoryId,
                tagName = null,
                tagId = tagId,
                keyword = null,
                region = null,
                isLoadMore = true,
                isRefresh = true
            )
            return
        }
        val tagName = resolveTagName(tagDisplay)
        // A blank name cannot filter anything, so the footer is closed and no request is sent.
        if (tagName.isEmpty()) {
            refreshLayout.finishLoadMore()
            return
        }
        requestMovies(currentCategoryId, tagName, null, null, null, true, true)
    }

    /**
     * Only beans with parentId > 0 are candidates, the same set that setupTags shows. A match on
     * either the trimmed name or the trimmed slug counts, and the first match wins. Blank input or
     * a null tag list gives null.
     */
    private fun findTagBean(tagDisplay: String): MovieDetailCategoryTagBean? {
        val normalized = tagDisplay.trim()
        if (normalized.isEmpty()) return null
        val tags = vodBean.category_tags ?: return null
        return tags
            .filter { it.parentId > 0 }
            .firstOrNull { tag ->
                normalized == tag.name?.trim() || normalized == tag.slug?.trim()
            }
    }

    private fun requestMovies(
        categoryId: Int,
        tagName: String?,
        tagId: Int?,
        keyword: String?,
        region: String?,
        isLoadMore: Boolean,
        isRefresh: Boolean
    ) {
        // The service is created again on each call; when ApiGuard reports it unavailable, only a
        // load-more (isRefresh) closes its footer, as failed, and nothing else changes.
        val vodApi = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isUnavailable(vodApi)) {
            if (isRefresh) refreshLayout.finishLoadMore(false)
            return
        }
        // Blank strings and non-positive ids are turned into null, so the API never gets an empty
        // filter. The two trailing nulls are always sent.
        vodApi.listMoviesFiltered(
            categoryId,
            currentPage,
            pageSize,
            tagName?.trim()?.takeIf { it.isNotEmpty() },
            tagId?.takeIf { it > 0 },
            keyword?.trim()?.takeIf { it.isNotEmpty() },
            region?.trim()?.takeIf { it.isNotEmpty() },
            null,
            null
        )
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .retryWhen(RetryWithDelay(3, 3))
            .subscribe(object : io.reactivex.Observer<BaseResult<Page<VodBean>>> {
                override fun onSubscribe(d: io.reactivex.disposables.Disposable) {}
                override fun onNext(responseBean: BaseResult<Page<VodBean>>) {
                    // The footer is closed before the result is checked, so it stops even when the
                    // server reports failure.
                    if (isRefresh) refreshLayout.finishLoadMore()
                    if (responseBean.isSuccess) {
                        val list = responseBean.data?.list ?: emptyList()
                        // Four cases: a non-empty page is appended on load-more or replaces the
                        // list otherwise. An empty load-more marks the end with the no-more-data
                        // flag, so the footer stops offering more. An empty first page only shows
                        // a toast and leaves the old items in place.
                        when {
                            list.isNotEmpty() && isLoadMore -> movieAdapter.addData(list)
                            list.isNotEmpty() && !isLoadMore -> movieAdapter.setNewData(list)
                            list.isEmpty() && isLoadMore -> {
                                Toast.makeText(context, "没有更多数据了", Toast.LENGTH_SHORT).show()
                                refreshLayout.setNoMoreData(true)
                            }
                            else -> Toast.makeText(context, "暂无相关推荐", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(context, if (isRefresh) "获取数据失败" else "获取推荐数据失败", Toast.LENGTH_SHORT).show()
                    }
                }
                // After the retries, a load-more closes its footer as failed; a first-page failure
                // only shows a toast and keeps the current grid.
                override fun onError(e: Throwable) {
                    if (isRefresh) refreshLayout.finishLoadMore(false)
                    Toast.makeText(context, "获取推荐数据失败", Toast.LENGTH_SHORT).show()
                }
                override fun onComplete() {}
            })
    }

    /**
     * Position 0 is always "全部", which the listener treats as a reset. Then come the trimmed names
     * of beans with parentId > 0, without blanks or duplicates. vod_area is added last unless it
     * is empty or already present.
     */
    private fun setupTags() {
        // 接口返回的标签在前，地区单独追加
        val tagsList = mutableListOf("全部")
        vodBean.category_tags
            ?.filter { it.parentId > 0 }
            ?.forEach { tag ->
                val display = tag.name?.trim().orEmpty()
                if (display.isNotEmpty() && !tagsList.contains(display)) tagsList.add(display)
            }
        // If vod_area equals one of the tag names, it is not added again, and that label then
        // loads by region, because the listener checks the region before selectTag.
        if (!vodBean.vod_area.isNullOrEmpty() && !tagsList.contains(vodBean.vod_area)) {
            tagsList.add(vodBean.vod_area)
        }

        val tagAdapter = TagAdapter().apply { setTags(tagsList) }
        tagsView.adapter = tagAdapter
        tagAdapter.setOnTagSelectedListener(object : TagAdapter.OnTagSelectedListener {
            override fun onTagSelected(position: Int, tag: String) {
                when {
                    // Checked by index, so the first tag resets the list whatever its label.
                    position == 0 -> resetList()
                    tag == vodBean.vod_area -> reloadByRegion()
                    else -> selectTag(tag)
                }
                // The label is updated after the load has started, so the load-more dispatcher
                // sees the newly selected mode.
                currentTagView.text = tag
            }
        })
    }

    /**
     * Clears the tag filters and paging like resetList; only then, with a blank region, it shows a
     * toast and returns, leaving the old items on screen.
     */
    private fun reloadByRegion() {
        currentPage = 1
        refreshLayout.setNoMoreData(false)
        currentCategoryId = 0
        selectedRegionTagId = null
        val region = vodBean.vod_area?.trim().orEmpty()
        if (region.isEmpty()) {
            Toast.makeText(context, "地区信息为空，无法筛选", Toast.LENGTH_SHORT).show()
            return
        }
        requestMovies(0, null, null, null, region, false, false)
    }

    /**
     * Returns the matched bean's slug, or its name when the slug is blank; with no match, it
     * returns the display text itself, trimmed.
     */
    private fun resolveTagName(tagDisplay: String): String {
        findTagBean(tagDisplay)?.let { bean ->
            val slug = bean.slug?.trim().orEmpty()
            if (slug.isNotEmpty()) return slug
            return bean.name?.trim().orEmpty()
        }
        return tagDisplay.trim()
    }

    override fun onStart() {
        super.onStart()
        // The callback is attached here, not in onCreate; it turns a drag to the hidden state into
        // a real dismiss, so the dialog does not stay as an invisible window.
        window?.findViewById<View>(R.id.design_bottom_sheet)?.let { bottomSheet ->
            BottomSheetBehavior.from(bottomSheet).apply {
                try {
                    // 创建一个简单的 BottomSheetCallback 实现
                    this.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                        override fun onSlide(bottomSheet: View, slideOffset: Float) {
                            // 滑动过程中的回调，可以在这里处理滑动偏移量
                        }

                        override fun onStateChanged(bottomSheet: View, newState: Int) {
                            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                                dismiss()
                            }
                        }
                    })
                    this.setHideable(true)
                } catch (e: Exception) {
                    // 捕获可能的异常
                    Log.e("RecommendMoviesDialog", "无法设置BottomSheetCallback", e)
                }
            }
        }
    }

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel for positive values, as 0.5 dp at
     * density 3 gives 2.
     */
    private fun dpToPx(dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    private inner class SpacingDecoration(
        private val spanCount: Int,
        private val spacing: Int,
        private val includeEdge: Boolean
    ) : RecyclerView.ItemDecoration() {
        // Splits the spacing across the columns by integer division. With 3 columns and 2 px, the
        // left/right insets are 2/0, 2/1 and 1/2 for columns 0, 1 and 2. With includeEdge, the
        // first row also gets top spacing and every row gets bottom spacing.
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            val column = position % spanCount

            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount
                outRect.right = (column + 1) * spacing / spanCount
                if (position < spanCount) outRect.top = spacing
                outRect.bottom = spacing
            } else {
                outRect.left = column * spacing / spanCount
                outRect.right = spacing - (column + 1) * spacing / spanCount
                if (position >= spanCount) outRect.top = spacing
            }
        }
    }

    private inner class MovieAdapter : BaseQuickAdapter<VodBean, BaseViewHolder>(R.layout.item_card_child) {
        /**
         * Each view is reset on bind, because holders are recycled: the background, an empty image
         * and a cleared Glide load, so that no old poster shows on a new item.
         */
        override fun convert(helper: BaseViewHolder, item: VodBean) {
            helper.setText(R.id.item_tv_card_child_title, item.vod_name)
                .setText(R.id.item_tv_card_child_vod_blurb, item.vod_blurb)

            val iconView = helper.getView<ImageView>(R.id.item_iv_card_child_icon)
            iconView.setBackgroundResource(R.drawable.bg_yellow)
            iconView.setImageResource(android.R.color.transparent)

            if (item.vod_pic.isNullOrEmpty()) {
                Glide.with(helper.itemView.context).clear(iconView)
                iconView.setImageResource(android.R.color.transparent)
            } else {
                // A thumbnail at 10% size appears first; the yellow background is both the
                // placeholder and the error image.
                Glide.with(helper.itemView.context)
                    .load(item.vod_pic)
                    .thumbnail(0.1f)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.bg_yellow)
                    .error(R.drawable.bg_yellow)
                    .into(iconView)
            }

            val tipView = helper.getView<TextView>(R.id.item_tv_card_child_tip)
            val upTitleView = helper.getView<TextView>(R.id.item_tv_card_child_up_title)

            val versionText = item.vod_version

            // A version text takes precedence: the tip is hidden and TagStyler styles the upper
            // tag. The remarks are used only when there is no version.
            if (!versionText.isNullOrEmpty()) {
                tipView.visibility = View.GONE
                upTitleView.apply {
                    setBackgroundResource(R.drawable.bg_version_tag_custom)
                    TagStyler.bindTag(
                        this,
                        helper.bindingAdapterPosition,
                        null,
                        versionText,
                        item.vod_current_episode,
                        item.vod_total_episodes,
                        Color.parseColor("#ED9F2F"),
                        8
                    )

                }
            } else {
                if (item.vod_remarks.isNullOrEmpty()) {
                    upTitleView.visibility = View.GONE
                } else {
                    upTitleView.apply {
                    visibility = View.VISIBLE
                    text = item.vod_remarks
                    setBackgroundResource(R.drawable.bg_version_tag_custom)
                    setTextColor(Color.parseColor("#8B4513"))
                }

                }
            }

            val scoreView = helper.getView<TextView>(R.id.item_tv_card_score)
            val scoreText = item.vod_score

            // The score is hidden when it is empty or exactly "0.0"; any other text, such as "0",
            // is shown as it is.
            if (!scoreText.isNullOrEmpty() && scoreText != "0.0") {
                scoreView.visibility = View.VISIBLE
                scoreView.text = scoreText
            } else {
                scoreView.visibility = View.GONE
            }

        }
    }
}
