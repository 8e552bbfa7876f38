/*
 * Builds the video tab of the play screen from the VodBean in its arguments. The tab holds an info
 * row, a collapsible description, rating, favourite, feedback, share, series and related
 * recommendations, and a download sheet. initData wires the views and starts four loads:
 * recommendations of the same type ordered by hits with paging, a series search by a keyword cut
 * from the title, the favourite status, and a coroutine for the download status of the current
 * line's first URL. Many view updates go through companion functions and helper action classes
 * that take the fragment as an argument. These share definitionText, sheetView, episodeAdapter,
 * seriesList and seriesDialog. Download coroutines are kept in statusJob and taskJobs and
 * cancelled when the view or the sheet goes.
 */
package cn.zentetra.vod.ui.play

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.VodApi
import cn.zentetra.vod.App
import app.config.StartSettings
import app.config.ThemeUtils
import app.core.AppContainer
import app.net.RequestSubscriber
import app.net.callback.ApiCallback
import app.session.ApiGuard
import app.session.CastNetworkHelper
import app.session.ContentRatingStore
import app.session.RetrofitManager
import app.session.UserSession
import app.vod.rights.VodRightsUtils
import cn.zentetra.vod.R
import cn.zentetra.vod.bean.GetScoreBean
import cn.zentetra.vod.bean.PlayFromBean
import cn.zentetra.vod.bean.UrlBean
import cn.zentetra.vod.bean.VodBean
import cn.zentetra.vod.download.MovieDownloadManager
import cn.zentetra.vod.download.model.DownloadState
import cn.zentetra.vod.download.model.DownloadTask
import cn.zentetra.vod.netservice.dto.MovieFavoriteStatusData
import cn.zentetra.vod.ui.login.LoginActivity
import cn.zentetra.vod.ui.member.MembershipActivity
import cn.zentetra.vod.ui.feedback.FeedbackActivity
import cn.zentetra.vod.ui.share.ShareActivity
import app.ui.RequestMovieDialog
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.github.StormWyrm.wanandroid.base.fragment.BaseFragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import download.presentation.viewmodel.DownloadViewModel
import exception.ApiException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import me.drakeet.multitype.MultiTypeAdapter
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/**
 * 播放页「视频」tab：影片信息、简介、评分、收藏、系列、相关推荐与下载面板。
 */
class VideoDetailFragment : BaseFragment() {

    /**
     * Set only in initData from the arguments. Every other method reads it, so each one depends on
     * initData having found a bean.
     */
    lateinit var mVodBean: VodBean

    /**
     * Holds the related recommendations shown in the three-column grid. RecommendMoviesDialog is
     * also given this list.
     */
    private val adapter: ItemAdapter = HeaderEmptyProvider()
    /**
     * Created on first use. Each request path first asks ApiGuard whether this service is blocked.
     */
    private val vodApi: VodApi by lazy { RetrofitManager.createJsonService(VodApi::class.java) }
    /**
     * Flags (isCompleted, isDownloading) filled by ObserveDownloadStatus and read when the
     * download sheet opens.
     */
    private val downloadFlags = DownloadFlags()
    /**
     * Resolved once by downloadViewModel() from the application's ViewModel store, so its task
     * list outlives this fragment.
     */
    private var downloadViewModel: DownloadViewModel? = null
    /**
     * The status watcher started by observeDownloadStatus. It is cancelled in onDestroyView.
     */
    private var statusJob: Job? = null

    /**
     * Recommendation page number. It is 1 on the first load and on refresh, and one higher on each
     * load-more.
     */
    private var page = 1
    /**
     * Last known favourite state. toggleFavorite picks add or delete from it.
     */
    private var favorite = false
    /**
     * Whether the description is shown in full. The toggle text and the info row flip it.
     */
    private var descExpanded = false
    /**
     * Results of the series search. The show-all dialog is built from this list.
     */
    private var seriesList: List<VodBean> = emptyList()
    /**
     * The open series dialog, if any. It is wrapped in a Ref so that companion helpers and
     * runnables can dismiss and replace it.
     */
    private val seriesDialog = Ref.ObjectRef<SeriesMoviesDialog?>()

    /** 下载面板当前选择的清晰度与面板视图 */
    private var definitionText = DEFAULT_QUALITIES.first()
    /**
     * Root of the download sheet while it is open. Dismissing the sheet clears it, after which
     * setDefinitionText only updates the field.
     */
    private var sheetView: View? = null
    /**
     * Adapter of the open sheet's episode rows. updateTaskView and resetSelection reach the rows
     * through it.
     */
    private var episodeAdapter: EpisodeAdapter? = null
    /**
     * One collector job per episode row of the open sheet. They are cancelled when the sheet is
     * reopened or dismissed and in onDestroyView.
     */
    private val taskJobs = mutableListOf<Job>()

    override fun getLayoutId(): Int = R.layout.fragment_video_detail

    override fun initData() {
        super.initData()
        // Without a bean argument nothing is wired or loaded.
        val bean: VodBean = arguments?.getParcelable(KEY_VOD_BEAN) ?: return
        mVodBean = bean
        val root = requireView()

        val infoList = root.findViewById<RecyclerView>(R.id.rv_video_detail_info)
        infoList.layoutManager = LinearLayoutManager(requireContext())
        val infoAdapter = MultiTypeAdapter()
        // Tapping the info row toggles the description, the same as the toggle text does.
        infoAdapter.register(VodBean::class.java, PlayInfoBinder().setPlayerInfoClickListener { showDescription(!descExpanded) })
        infoAdapter.items = listOf(bean)
        infoList.adapter = infoAdapter
        infoList.isNestedScrollingEnabled = false

        // Starts collapsed. The full text is laid out first and then capped at DESC_LINES once it
        // has been measured.
        showDescription(false)
        root.findViewById<View>(R.id.tv_detail_score).setOnClickListener { showRatingSheet() }
        root.findViewById<View>(R.id.tv_detail_collect).setOnClickListener { toggleFavorite() }
        root.findViewById<View>(R.id.tv_detail_download).setOnClickListener { showDownloadSheet() }
        root.findViewById<View>(R.id.feedback_layout).setOnClickListener {
            val play = activity as? NewPlayActivity
            // The line name comes from the activity's current source, or else from the display
            // name of the play-from entry. The play URL is known only when the host is
            // NewPlayActivity.
            startActivity(FeedbackActivity.createIntent(requireContext(), bean.vodId, bean.vodName.orEmpty(),
                play?.currentSource()?.name ?: currentPlayFrom()?.sourceInfo?.displayName, play?.currentPlayUrl))
        }
        root.findViewById<View>(R.id.share_movie_layout).setOnClickListener { ShareActivity.open() }
        root.findViewById<View>(R.id.request_original_layout).setOnClickListener {
            RequestMovieDialog(requireContext(), bean, RequestMovieDialog.SOURCE_ORIGINAL_DISC).show()
        }
        root.findViewById<View>(R.id.tv_detail_recommend_more).setOnClickListener {
            // The dialog gets the adapter's data, which holds only the pages loaded so far.
            RecommendMoviesDialog.show2(requireContext(), "相关推荐", adapter.data, mVodBean) { _, vod -> playVod(this, vod) }
        }
        // A locally stored rating above zero shows the "my rating" row, without the thank-you
        // toast.
        val myRating = ContentRatingStore.getRating(requireContext(), bean.vodId)
        if (myRating > 0) updateRatingState(this, myRating.toFloat(), false)

        val recommendList = root.findViewById<RecyclerView>(R.id.rv_detail_recommend)
        recommendList.layoutManager = GridLayoutManager(requireContext(), 3)
        recommendList.isNestedScrollingEnabled = false
        recommendList.adapter = adapter
        // The empty layout is set only when the adapter's headerAndEmpty flag is on.
        if (adapter.isHeaderAndEmpty()) adapter.setEmptyView(R.layout.layout_video_detail_empty, recommendList)
        adapter.setOnItemClickListener { _, _, position -> adapter.getItem(position)?.let { playVod(this, it) } }

        val refreshLayout = root.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        refreshLayout.setOnRefreshListener { loadRecommend(true, false) }
        refreshLayout.setOnLoadMoreListener {
            // The spinner is told to stop after LOAD_MORE_SPIN_MS (1000 ms), before the next page
            // is requested.
            it.finishLoadMore(LOAD_MORE_SPIN_MS)
            loadRecommend(false, true)
        }

        // First load: page 1, neither a refresh nor an append.
        loadRecommend(false, false)
        loadSeries()
        loadFavorite()
        observeDownloadStatus()
    }

    override fun onDestroyView() {
        // Cancels the status watcher and the sheet's row collectors before the view is torn down.
        statusJob?.cancel()
        taskJobs.forEach { it.cancel() }
        super.onDestroyView()
    }

    // ------------------------------------------------------------------ 简介

    private fun showDescription(expanded: Boolean) {
        // The view can be gone when a late click arrives. Nothing happens then.
        val root = view ?: return
        descExpanded = expanded
        val tvDesc = root.findViewById<TextView>(R.id.tv_detail_desc)
        val tvToggle = root.findViewById<TextView>(R.id.tv_detail_desc_toggle)
        // flag and done are shared with PreDrawAction and refreshPreDraw. refreshPreDraw acts only
        // while flag is true and done is false, and then sets done, so each call of
        // showDescription applies one measurement.
        val flag = Ref.BooleanRef()
        val done = Ref.BooleanRef()
        val listener = Ref.ObjectRef<ViewTreeObserver.OnPreDrawListener?>()
        val action = PreDrawAction(flag, expanded, listener, tvDesc, mVodBean.vodContent, tvToggle, done, this, DESC_LINES, "展开")
        // The text is set in full with no line cap, so the lineCount after layout covers the whole
        // description. Example: 5 lines against DESC_LINES 3 shows the toggle and, when collapsed,
        // caps the text at 3 lines.
        tvDesc.maxLines = Int.MAX_VALUE
        tvDesc.text = mVodBean.vodContent
        // Returning true lets drawing go on. The listener is stored in the Ref so that
        // refreshPreDraw can remove it.
        listener.element = ViewTreeObserver.OnPreDrawListener {
            if (!flag.element) action()
            true
        }
        tvDesc.viewTreeObserver.addOnPreDrawListener(listener.element)
        tvToggle.setOnClickListener { showDescription(!descExpanded) }
        // Invalidating forces a pre-draw pass, so the listener fires.
        tvDesc.invalidate()
    }

    // ------------------------------------------------------------------ 相关推荐

    private fun loadRecommend(isRefresh: Boolean, append: Boolean) {
        if (ApiGuard.isBlocked(vodApi)) return
        // Appending raises the page and any other call resets it to 1. Example: two load-mores
        // after the first load ask for page 3, each page PAGE_SIZE (9) titles of this type ordered
        // by hits.
        page = if (append) page + 1 else 1
        vodApi.listMoviesFiltered(mVodBean.typeId, page, PAGE_SIZE, null, null, null, null, null, "hits")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ListObserver(isRefresh, this, append))
    }

    // ------------------------------------------------------------------ 系列

    private fun loadSeries() {
        if (ApiGuard.isBlocked(vodApi)) return
        // The keyword is the title with its season or part suffix, trailing digits, or text after
        // a colon or whitespace removed, as seriesKeyword does it.
        val keyword = seriesKeyword(mVodBean.vodName.orEmpty())
        val root = requireView()
        val tvTitle = root.findViewById<TextView>(R.id.tv_detail_series_title)
        val tvMore = root.findViewById<TextView>(R.id.tv_detail_series_more)
        val posted = Ref.BooleanRef()
        val visible = Ref.BooleanRef()
        // Posted first with isLoading true, so the title and a loading label show before the
        // search returns.
        root.post(VideoDetailRunnable(posted, true, tvTitle, "系列作品", this, "查看全部", 0, seriesDialog, tvMore, visible))
        RequestSubscriber.subscribeForFragment(
            this,
            vodApi.searchMoviesByKeyword(mVodBean.typeId, keyword, 1, PAGE_SIZE),
            object : ApiCallback<cn.zentetra.vod.bean.Page<VodBean>>() {
                override fun onSuccess(data: cn.zentetra.vod.bean.Page<VodBean>) {
                    seriesList = data.list.orEmpty()
                    // The section shows only when the search finds more than one title. A single
                    // hit or none hides it.
                    visible.element = seriesList.size > 1
                    // A fresh posted Ref is used for each post, because updateDetailViews ignores
                    // a Ref it has already handled.
                    view?.post(VideoDetailRunnable(Ref.BooleanRef(), false, tvTitle, "系列作品", this@VideoDetailFragment, "查看全部", seriesList.size, seriesDialog, tvMore, visible))
                }

                override fun onError(e: ApiException) {
                    visible.element = false
                    // A failed search hides the series section.
                    view?.post(VideoDetailRunnable(Ref.BooleanRef(), false, tvTitle, "系列作品", this@VideoDetailFragment, "查看全部", 0, seriesDialog, tvMore, visible))
                }
            }
        )
    }

    // ------------------------------------------------------------------ 收藏

    private fun loadFavorite() {
        // Runs only with an access token. Without one the button keeps its unfavourited text.
        if (!UserSession.hasAccessToken() || ApiGuard.isBlocked(vodApi)) return
        RequestSubscriber.subscribeForFragment(this, vodApi.getMovieFavoriteStatus(mVodBean.vodId),
            object : ApiCallback<MovieFavoriteStatusData>() {
                override fun onSuccess(data: MovieFavoriteStatusData) = showFavorite(data.isFavorite)
                override fun onError(e: ApiException) = Unit
            })
    }

    private fun toggleFavorite() {
        if (!UserSession.hasAccessToken()) {
            Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show()
            LoginActivity.start()
            return
        }
        if (ApiGuard.isBlocked(vodApi)) return
        // The direction is fixed from the state before the call. The label flips only on success,
        // so a failed call leaves it unchanged.
        val adding = !favorite
        val call = if (adding) vodApi.goAddFavorite(mVodBean.vodId) else vodApi.deleteMovieFavorite(mVodBean.vodId)
        RequestSubscriber.subscribeForFragment(this, call, object : ApiCallback<Any?>() {
            override fun onSuccess(data: Any?) {
                showFavorite(adding)
                Toast.makeText(activity, if (adding) "已收藏" else "已取消收藏", Toast.LENGTH_SHORT).show()
            }

            override fun onError(e: ApiException) {
                Toast.makeText(activity, e.message ?: "操作失败", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun showFavorite(isFavorite: Boolean) {
        favorite = isFavorite
        // favorite is stored even when the view is gone, so the next toggle still starts from the
        // server's answer.
        val tv = view?.findViewById<TextView>(R.id.tv_detail_collect) ?: return
        tv.text = if (isFavorite) "已收藏" else "收藏"
        tv.isSelected = isFavorite
    }

    // ------------------------------------------------------------------ 评分

    private fun showRatingSheet() {
        if (!UserSession.hasAccessToken()) {
            Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show()
            LoginActivity.start()
            return
        }
        RatingBottomSheetDialog(requireContext(), mVodBean).setSubmitListener(object : RatingBottomSheetDialog.OnSubmitListener {
            override fun onSubmit(dialog: RatingBottomSheetDialog, rating: Float) {
                // While the API is blocked the dialog stays open and nothing is sent.
                if (ApiGuard.isBlocked(vodApi)) return
                dialog.dismiss()
                // The 1–5 star rating is sent as a 1–10 score: rating times 2, rounded, then
                // clamped. Examples: 3.5 stars becomes 7, and 0 stars becomes 1.
                RequestSubscriber.subscribeForFragment(
                    this@VideoDetailFragment,
                    vodApi.rateMovie(mVodBean.vodId.toString(), (rating * 2f).roundToInt().coerceIn(1, 10).toString()),
                    ScoreCallback(this@VideoDetailFragment, rating)
                )
            }
        }).show()
    }

    // ------------------------------------------------------------------ 下载面板

    private fun observeDownloadStatus() {
        // Watches only when the current line has a first URL. Otherwise the download flags are
        // never filled.
        val url = currentUrl() ?: return
        val viewModel = downloadViewModel()
        statusJob = viewLifecycleOwner.lifecycleScope.launch { ObserveDownloadStatus(viewModel, downloadFlags, url, mVodBean.vodId).run() }
    }

    /**
     * Taken from the application's store, so the same DownloadViewModel and task list are reused
     * across fragment instances.
     */
    private fun downloadViewModel(): DownloadViewModel =
        downloadViewModel ?: ViewModelProvider(App.getInstance(), AppContainer.getInstance().getViewModelFactory())
            .get(DownloadViewModel::class.java).also { downloadViewModel = it }

    /** The line the play screen is playing (playSources and playFromList list the lines in one order). */
    private fun currentPlayFrom(): PlayFromBean? {
        val play = activity as? NewPlayActivity
        // With no playSources the activity's playFromIndex is used, otherwise its sourceIndex. A
        // missing index becomes 0, and an index out of range falls back to the first line.
        val index = if (mVodBean.playSources.isNullOrEmpty()) play?.playFromIndex else play?.sourceIndex
        return mVodBean.playFromList?.let { it.getOrNull(index ?: 0) ?: it.firstOrNull() }
    }

    /**
     * Only the first episode's URL is used, and this is the URL the status watcher follows.
     */
    private fun currentUrl(): String? =
        currentPlayFrom()?.urls?.firstOrNull()?.url

    private fun showDownloadSheet() {
        // The gates run in order: login, then the start config's download permission, then this
        // film's rights together with its purchase state.
        if (!UserSession.hasAccessToken()) {
            Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show()
            LoginActivity.start()
            return
        }
        if (!StartSettings.isDownloadAllowed()) {
            Toast.makeText(activity, "开通会员后可下载", Toast.LENGTH_SHORT).show()
            MembershipActivity.start()
            return
        }
        val rights = VodRightsUtils.rightsFromBean(mVodBean)
        // The logged-in flag is passed as true because the check above already required a token.
        val reason = VodRightsUtils.getDenyReason(rights, UserSession.getMemberGroupId(), true,
            (activity as? NewPlayActivity)?.isPurchased() == true)
        if (reason != VodRightsUtils.DenyReason.NONE) {
            Toast.makeText(activity, VodRightsUtils.getDenyMessage(rights, reason), Toast.LENGTH_SHORT).show()
            return
        }
        val playFrom = currentPlayFrom()
        val urls = playFrom?.urls.orEmpty()
        if (playFrom == null || urls.isEmpty()) {
            Toast.makeText(activity, "暂无可下载的资源", Toast.LENGTH_SHORT).show()
            return
        }
        when {
            // These toasts only inform. The sheet still opens afterwards.
            downloadFlags.isCompleted -> Toast.makeText(activity, "当前视频已缓存", Toast.LENGTH_SHORT).show()
            downloadFlags.isDownloading -> Toast.makeText(activity, "当前视频正在缓存", Toast.LENGTH_SHORT).show()
        }
        val dialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialogStyle)
        val sheet = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_video_detail_download, null)
        dialog.setContentView(sheet)
        sheetView = sheet
        sheet.findViewById<TextView>(R.id.tv_download_sheet_title).text = mVodBean.vodName
        val tvQuality = sheet.findViewById<TextView>(R.id.tv_download_quality)
        tvQuality.text = definitionText
        val confirm = sheet.findViewById<TextView>(R.id.tv_download_confirm)
        // The confirm button stays hidden for a series. showDefinitionSheet shows it for a film.
        confirm.visibility = View.GONE

        // A single URL is treated as a film: quality taps go to FilmQualityAction and the confirm
        // button starts the download. For a series, quality taps go to DefinitionSelectAction and
        // episodes are downloaded by tapping their rows.
        val isFilm = urls.size == 1
        val options = mutableListOf<View>()
        // Shared with FilmQualityAction. The confirm button downloads in selected.element, which
        // starts as definitionText.
        val selected = Ref.ObjectRef<String>().apply { element = definitionText }
        val container = sheet.findViewById<LinearLayout>(R.id.ll_download_quality)
        // The qualities are the variants of the first episode's master playlist.
        MovieDownloadManager.getInstance(requireContext()).getAvailableQualities(urls.first().url.orEmpty(),
            listener = object : MovieDownloadManager.QualityListListener {
                override fun onSuccess(qualities: List<String>) {
                    // The quality list may arrive off the main thread, so the options are built on
                    // the UI thread. The option equal to definitionText starts selected at full
                    // opacity.
                    activity?.runOnUiThread {
                        for (quality in qualities) {
                            val option = LayoutInflater.from(requireContext()).inflate(R.layout.item_quality, container, false)
                            option.findViewById<TextView>(R.id.tv_quality).text = quality
                            option.isSelected = quality == definitionText
                            option.alpha = if (option.isSelected) 1f else UNSELECTED_ALPHA
                            container.addView(option)
                            options.add(option)
                            option.setOnClickListener {
                                if (isFilm) FilmQualityAction(selected, quality, this@VideoDetailFragment, option, options, dialog)()
                                else DefinitionSelectAction(tvQuality, quality, this@VideoDetailFragment, option, options, null)()
                            }
                        }
                    }
                }

                // With no quality list no options are added, and the quality text keeps showing
                // definitionText.
                override fun onError(errorMsg: String) = Unit
            })

        val list = sheet.findViewById<RecyclerView>(R.id.rv_download_episodes)
        list.layoutManager = GridLayoutManager(requireContext(), 4)
        val episodes = EpisodeAdapter(urls)
        episodeAdapter = episodes
        list.adapter = episodes
        // A row tap passes through whenDownloadAllowed and then downloads that episode at the
        // current definitionText.
        episodes.setOnItemClickListener { _, _, position -> CastNetworkHelper.whenDownloadAllowed(requireContext()) { downloadEpisode(playFrom, position, urls[position]) } }
        if (isFilm) {
            list.visibility = View.GONE
            // For a film the episode grid is hidden, and confirming downloads selected.element
            // through applyDefinition.
            showDefinitionSheet(this, sheet, definitionText) { applyDefinition(this, selected.element, dialog) }
        }
        // Collectors left from an earlier sheet are cancelled first, so each row has exactly one.
        taskJobs.forEach { it.cancel() }
        taskJobs.clear()
        val viewModel = downloadViewModel()
        val vodId = mVodBean.vodId
        // One collector per episode: the first task that matches the episode goes to
        // DownloadTaskCollector with the row index, which keeps the row states current while the
        // sheet is open.
        urls.forEachIndexed { index, urlBean ->
            taskJobs += viewLifecycleOwner.lifecycleScope.launch {
                viewModel.allTasks
                    .map { tasks -> tasks.firstOrNull { matches(it, vodId, index, urlBean) } }
                    .collect(DownloadTaskCollector(this@VideoDetailFragment, index, list))
            }
        }
        // Dismissing cancels the collectors and drops the sheet references, so later updates find
        // nothing to change.
        dialog.setOnDismissListener {
            taskJobs.forEach { it.cancel() }
            taskJobs.clear()
            sheetView = null
            episodeAdapter = null
        }
        dialog.show()
    }

    /**
     * Either test is enough. Example: a task with another vodId but the same URL still matches.
     */
    private fun matches(task: DownloadTask, vodId: Int, index: Int, urlBean: UrlBean): Boolean =
        (task.resolverVodId == vodId && task.resolverUrlIndex == index) || task.url == urlBean.url

    /** One download per episode (its folder is named by title): an episode with a task in any quality is refused with a toast. */
    private fun refuseIfQueued(index: Int, urlBean: UrlBean): Boolean =
        downloadViewModel().allTasks.value.any { matches(it, mVodBean.vodId, index, urlBean) }
            .also { if (it) Toast.makeText(activity, "当前视频已缓存", Toast.LENGTH_SHORT).show() }

    private fun downloadEpisode(playFrom: PlayFromBean, position: Int, urlBean: UrlBean) {
        if (refuseIfQueued(position, urlBean)) return
        // indexOf gives -1 when the line is not in the list, and coerceAtLeast turns that into 0.
        // A missing list also gives 0.
        val sourceIndex = mVodBean.playFromList?.indexOf(playFrom)?.coerceAtLeast(0) ?: 0
        MovieDownloadManager.getInstance(requireContext()).downloadEpisode(
            mVodBean, playFrom, sourceIndex, position, urlBean.name.orEmpty(), definitionText, DownloadProgressListener()
        )
    }

    /** 长按选集：直接按播放地址加入下载队列，立即开始或暂停待下 */
    private fun queueEpisode(urlBean: UrlBean) {
        // An episode with no URL opens no dialog.
        val url = urlBean.url ?: return
        // trim removes the trailing space when the episode name is empty.
        val title = "${mVodBean.vodName} ${urlBean.name.orEmpty()}".trim()
        val cover = mVodBean.vodPic.orEmpty()
        val viewModel = downloadViewModel()
        // Choice 0 downloads at once after whenDownloadAllowed. Choice 1 adds a paused task from a
        // coroutine in the view's lifecycle scope.
        AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setItems(arrayOf("立即下载", "加入队列（暂停）")) { _, which ->
                if (which == 0) CastNetworkHelper.whenDownloadAllowed(requireContext()) { startDownloadTask(viewModel, url, title, cover) }
                else viewLifecycleOwner.lifecycleScope.launch { AddPausedDownloadTask(viewModel, url, title, cover, this@VideoDetailFragment).run() }
            }
            .show()
    }

    private fun downloadFilm(quality: String) {
        val playFrom = currentPlayFrom() ?: return
        // A film is always episode index 0. With no line or no first URL nothing happens.
        if (refuseIfQueued(0, playFrom.urls?.firstOrNull() ?: return)) return
        val sourceIndex = mVodBean.playFromList?.indexOf(playFrom)?.coerceAtLeast(0) ?: 0
        MovieDownloadManager.getInstance(requireContext()).downloadMovie(
            mVodBean, playFrom, sourceIndex, 0, quality, DownloadProgressListener()
        )
    }

    /** Reports the manager's progress on the main thread while the fragment is attached. */
    private inner class DownloadProgressListener : MovieDownloadManager.DownloadListener {
        /**
         * Progress is not shown here. Row states come from the task flow instead.
         */
        override fun onProgress(progress: Int, message: String) = Unit

        override fun onSuccess(task: DownloadTask) {
            // showMessage posts the toast to the view and shows it only if the fragment is still
            // added.
            activity?.runOnUiThread { showMessage(this@VideoDetailFragment, "已添加到下载队列", 0L) }
        }

        override fun onError(errorMsg: String) {
            activity?.runOnUiThread { showMessage(this@VideoDetailFragment, "下载失败: $errorMsg", 0L) }
        }
    }

    /** 下载面板的选集行，状态由 DownloadTaskCollector 刷新 */
    private inner class EpisodeAdapter(urls: List<UrlBean>) :
        BaseQuickAdapter<UrlBean, BaseViewHolder>(R.layout.item_video_detail_download_episode, urls.toMutableList()) {
        /**
         * Maps row position to its latest task. updateTaskView writes it, so a rebound row keeps
         * its state text.
         */
        val tasks = HashMap<Int, DownloadTask>()

        override fun convert(helper: BaseViewHolder, item: UrlBean?) {
            helper.setText(R.id.tv_episode_name, item?.name.orEmpty())
            // The map is indexed by adapterPosition. A row with no task shows an empty state.
            helper.setText(R.id.tv_episode_state, stateText(tasks[helper.adapterPosition]))
            // A long press bypasses the sheet's quality choice and queues the episode by its play
            // URL.
            helper.itemView.setOnLongClickListener { item?.let { queueEpisode(it) }; true }
        }
    }

    // ------------------------------------------------------------------ 推荐列表适配器

    class ItemAdapter : BaseQuickAdapter<VodBean, BaseViewHolder>(R.layout.item_video_detail_recommend) {
        /** 为 true 时，空列表显示空布局，与上方的影片信息一同展示 */
        private var headerAndEmpty = false

        fun isHeaderAndEmpty(): Boolean = headerAndEmpty

        fun setHeaderAndEmpty(headerAndEmpty: Boolean) {
            this.headerAndEmpty = headerAndEmpty
        }

        /**
         * A null item binds nothing. The cover is loaded with Glide into the image view.
         */
        override fun convert(helper: BaseViewHolder, item: VodBean?) {
            item ?: return
            helper.setText(R.id.tv_recommend_name, item.vodName)
            helper.setText(R.id.tv_recommend_remarks, item.vodRemarks.orEmpty())
            val cover = helper.getView<ImageView>(R.id.iv_recommend_cover)
            Glide.with(cover.context).load(item.vodPic).into(cover)
        }
    }

    companion object {
        const val KEY_VOD_BEAN = "vodBean"
        /**
         * Used both for the recommendation page size and for the series search.
         */
        private const val PAGE_SIZE = 9
        private const val DESC_LINES = 3
        private const val LOAD_MORE_SPIN_MS = 1000
        private const val UNSELECTED_ALPHA = 0.5f
        /**
         * The first entry, 1080P, is the starting download quality.
         */
        private val DEFAULT_QUALITIES = listOf("1080P", "720P", "480P", "360P")

        @JvmStatic
        fun newInstance(vodBean: VodBean): VideoDetailFragment {
            val fragment = VideoDetailFragment()
            val bundle = Bundle()
            bundle.putParcelable(KEY_VOD_BEAN, vodBean)
            fragment.arguments = bundle
            return fragment
        }

        /** 选中的选项高亮，其余选项取消选中 */
        fun updateSelection(fragment: VideoDetailFragment, selected: View, others: List<View>) {
            // The picked option gets full opacity and every other one gets UNSELECTED_ALPHA.
            selected.isSelected = true
            selected.alpha = 1f
            others.forEach {
                it.isSelected = false
                it.alpha = UNSELECTED_ALPHA
            }
        }

        fun setDefinitionText(fragment: VideoDetailFragment, quality: String) {
            // Kept in the fragment, so the next sheet and each episode download use this quality.
            fragment.definitionText = quality
            fragment.sheetView?.findViewById<TextView>(R.id.tv_download_quality)?.text = quality
        }

        /** 清晰度变更后，选集行按新的清晰度重新绑定 */
        fun resetSelection(fragment: VideoDetailFragment) {
            // Rebinds every row. The state text comes from tasks, not from the quality.
            fragment.episodeAdapter?.notifyDataSetChanged()
        }

        fun getAdapter(fragment: VideoDetailFragment): ItemAdapter = fragment.adapter

        fun getSheetView(fragment: VideoDetailFragment): View? = fragment.sheetView

        /** 电影（单集）：显示确认按钮，确认后按所选清晰度下载 */
        fun showDefinitionSheet(fragment: VideoDetailFragment, sheet: View?, quality: String, onConfirm: () -> Unit) {
            sheet ?: return
            sheet.findViewById<TextView>(R.id.tv_download_quality).text = quality
            val confirm = sheet.findViewById<TextView>(R.id.tv_download_confirm)
            confirm.text = "下载（$quality）"
            confirm.visibility = View.VISIBLE
            confirm.setOnClickListener { onConfirm() }
        }

        fun applyDefinition(fragment: VideoDetailFragment, quality: String, dialog: BottomSheetDialog) {
            // The sheet closes first. The quality is stored, and the film is downloaded only after
            // whenDownloadAllowed lets it through.
            dialog.dismiss()
            fragment.definitionText = quality
            CastNetworkHelper.whenDownloadAllowed(fragment.requireContext()) { fragment.downloadFilm(quality) }
        }

        fun updateTaskView(fragment: VideoDetailFragment, position: Int, task: DownloadTask, list: RecyclerView) {
            // The task is stored first, so a row that is off screen shows it when it binds. A
            // visible row is patched directly, without a full rebind.
            fragment.episodeAdapter?.tasks?.put(position, task)
            val row = list.findViewHolderForAdapterPosition(position)?.itemView ?: return
            row.findViewById<TextView>(R.id.tv_episode_state)?.text = stateText(task)
        }

        /**
         * Example: Downloading with progress 0.456 shows 46%. Any state not listed here gets the
         * storage-full text.
         */
        private fun stateText(task: DownloadTask?): String = when (val s = task?.state) {
            null, DownloadState.Idle -> ""
            DownloadState.Queued, DownloadState.Preparing -> "等待中"
            is DownloadState.Downloading -> "${(s.progress * 100).roundToInt()}%"
            DownloadState.Paused -> "已暂停"
            is DownloadState.Completed -> "已缓存"
            is DownloadState.Error -> "失败"
            else -> "空间不足"
        }

        fun updateRatingState(fragment: VideoDetailFragment, rating: Float, firstRating: Boolean) {
            val tv = fragment.view?.findViewById<TextView>(R.id.tv_detail_my_rating) ?: return
            tv.visibility = View.VISIBLE
            // The star count is the rounded rating clamped to 1–5. Examples: 3.6 gives 4 stars,
            // and 0 gives 1 star.
            tv.text = "我的评分 ${"★".repeat(rating.roundToInt().coerceIn(1, 5))}"
            tv.setTextColor(ThemeUtils.getThemeColor(tv.context))
            if (firstRating) showMessage(fragment, "感谢评分", 0L)
        }

        fun showScoreDetail(fragment: VideoDetailFragment, data: GetScoreBean, rating: Float) {
            val score = data.score
            // The old score text stays when the server returns none.
            if (!score.isNullOrEmpty()) {
                fragment.view?.findViewById<TextView>(R.id.tv_detail_score)?.text = "${score}分"
            }
            showMessage(fragment, "评分成功：${rating.roundToInt()}星", 0L)
        }

        fun showMessage(fragment: VideoDetailFragment, message: String, delayMs: Long) {
            val root = fragment.view ?: return
            // The toast waits delayMs on the view and is dropped if the fragment was detached in
            // the meantime.
            root.postDelayed({
                if (fragment.isAdded) Toast.makeText(fragment.activity, message, Toast.LENGTH_SHORT).show()
            }, delayMs)
        }

        fun playVod(fragment: VideoDetailFragment, bean: VodBean) {
            // Any open series dialog is closed before the picked title's player starts.
            fragment.seriesDialog.element?.dismiss()
            PlayActivity.start(bean)
        }

        /** 简介折叠：布局完成后按行数决定是否显示「展开/收起」 */
        fun refreshPreDraw(
            expanded: Boolean,
            listener: Ref.ObjectRef<ViewTreeObserver.OnPreDrawListener?>,
            textView: TextView,
            text: String?,
            toggleView: TextView,
            done: Ref.BooleanRef,
            flag: Ref.BooleanRef,
            fragment: VideoDetailFragment,
            maxLines: Int,
            expandLabel: String
        ) {
            // The listener removes itself first, so it runs for a single pre-draw.
            listener.element?.let { textView.viewTreeObserver.removeOnPreDrawListener(it) }
            listener.element = null
            // done makes the measurement apply once. While flag is false the method only removes
            // the listener.
            if (done.element || !flag.element) return
            done.element = true
            // lineCount comes from the uncapped layout, and the toggle appears only when the text
            // runs past maxLines.
            val overflow = textView.lineCount > maxLines
            toggleView.visibility = if (overflow) View.VISIBLE else View.GONE
            if (expanded) {
                textView.maxLines = Int.MAX_VALUE
                toggleView.text = "收起"
            } else {
                textView.maxLines = maxLines
                toggleView.text = expandLabel
            }
            textView.text = text.orEmpty()
            toggleView.setTextColor(ThemeUtils.getThemeColor(fragment.requireContext()))
        }

        /** 系列区块：标题、数量与「查看全部」入口 */
        fun updateDetailViews(
            posted: Ref.BooleanRef,
            isLoading: Boolean,
            titleView: TextView,
            title: String,
            fragment: VideoDetailFragment,
            moreLabel: String,
            count: Int,
            dialogRef: Ref.ObjectRef<*>,
            moreView: TextView,
            visible: Ref.BooleanRef
        ) {
            // Each posted Ref is handled once. A second run with the same Ref does nothing.
            if (posted.element) return
            posted.element = true
            // The section is the title's parent view, or the title itself when it has none.
            val section = titleView.parent as? View ?: titleView
            if (isLoading) {
                titleView.text = title
                moreView.text = "加载中..."
                return
            }
            // When visible is false the whole section is hidden and nothing else is set.
            section.visibility = if (visible.element) View.VISIBLE else View.GONE
            if (!visible.element) return
            titleView.text = title
            moreView.text = "$moreLabel($count)"
            // Show-all replaces any open series dialog with a new one over seriesList and keeps it
            // in seriesDialog so it can be dismissed later.
            moreView.setOnClickListener {
                (dialogRef.element as? SeriesMoviesDialog)?.dismiss()
                fragment.seriesDialog.element = SeriesMoviesDialog.show3(
                    fragment.requireContext(), title, fragment.seriesList, fragment.mVodBean, SeriesClickAction(fragment)
                )
            }
        }

        /** 去掉季数、集数等后缀，作为系列检索关键字 */
        private fun seriesKeyword(name: String): String =
            name.replace(Regex("(第[一二三四五六七八九十0-9]+[季部]|[0-9]+|：.*|:.*|\\s.*)$"), "").ifEmpty { name }
    }
}
