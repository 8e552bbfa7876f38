package cn.zentetra.vod.ui.play

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.content.IntentFilter
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import api.DanmakuApi
import api.VodApi
import app.net.RequestSubscriber
import app.net.callback.ApiCallback
import app.config.ConfigStore
import app.session.CastNetworkHelper
import app.session.RetrofitManager
import app.session.ToastUtils2
import app.session.UserSession
import cn.zentetra.av.CheckVodTrySeeBean
import cn.zentetra.av.play.AvVideoController
import cn.zentetra.av.play.AvVideoView
import cn.zentetra.av.play.DanmakuDetailDialog
import cn.zentetra.av.play.DanmakuInputDialogFragment
import cn.zentetra.vod.App
import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.CommentReportTypeDto
import cn.zentetra.vod.bean.DanmuListGoWrapper
import cn.zentetra.vod.bean.DanmuReportJsonBody
import cn.zentetra.vod.bean.DanmuSendJsonBody
import cn.zentetra.vod.bean.UgcDanmakuDto
import cn.zentetra.vod.bean.PlayFromBean
import cn.zentetra.vod.bean.UrlBean
import cn.zentetra.vod.bean.VodBean
import cn.zentetra.vod.ui.login.LoginActivity
import cn.zentetra.vod.ui.member.MembershipActivity
import cn.zentetra.vod.ui.settings.PlayerSettingsActivity
import cn.zentetra.vod.ui.widget.FloatingVideoWindow
import cn.zentetra.vod.watchparty.WatchPartyCreateSheet
import cn.zentetra.vod.watchparty.WatchPartyMessage
import cn.zentetra.vod.watchparty.WatchPartyPlayCommand
import cn.zentetra.vod.watchparty.WatchPartyRepository
import cn.zentetra.vod.watchparty.WatchPartyRoom
import cn.zentetra.vod.watchparty.WatchPartySession
import cn.zentetra.vod.watchparty.WatchPartySnapshot
import cn.zentetra.vod.watchparty.WatchPartyWsEvent
import com.google.gson.Gson
import io.reactivex.schedulers.Schedulers
import xyz.doikki.videoplayer.player.BaseVideoView
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.SPUtils
import com.google.android.material.tabs.TabLayout
import exception.ApiException
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject
import kotlin.jvm.internal.Ref

/**
 * 播放页：加载影片详情，选择线路/分集/清晰度/倍速，试看与会员/付费门槛，弹幕，进度上报。
 *
 * Extras: "KEY_VOD" (VodBean, at least its id), or "vodId"; optional "deep_link_sid"/"deep_link_nid"
 * (source id and episode number to start at), "playUrl" (a URL to play at once, from the floating
 * window), "watch_party_room_id"/"watch_party_room_code"/"watch_party_position_ms" (the room entered and
 * its position then).
 */
open class NewPlayActivity : BaseActivity() {

    val TAG = "NewPlayActivity"

    lateinit var mVodBean: VodBean

    /** The title shown on the player. */
    var mTitle: String? = null

    /** Index of the playing episode in the current source (read by MoreSettingsDialog). */
    var urlIndex = 0

    /** Index of the current source in mVodBean.playSources. */
    var sourceIndex = 0

    /** Index of the current line of the older model (mVodBean.playFromList). */
    var playFromIndex = 0

    /** Raised for each external-danmaku load; answers of older loads are dropped. */
    var danmakuRequestId = 0

    /** True while the play-list panel slides in or out. */
    var isPanelAnimating = false

    /** The episode list is shown newest first when true. */
    var isEpisodeOrderReversed = false

    private var speedIndex = 3
    private var speed = 1.0f
    private var resolutionIndex = 0
    internal var currentPlayUrl: String? = null
    /** The movie, source and episode of currentPlayUrl, under which its position is saved. */
    private var playingVodId = 0
    private var playingSource: VodBean.GoMoviePlaySource? = null
    private var playingEpisode: VodBean.GoMovieEpisode? = null
    private var trySeeLimitMs = 0L
    private var detailLoaded = false
    private var resumeAtMs = 0L
    /** The movie the backend reports bought by the member (its try-see check, or a purchase here). */
    private var purchasedVodId = 0
    private val rightsFilter = PlayRightsFilter(this)

    lateinit var videoView: AvVideoView
    var controller: AvVideoController? = null
    private var playListFragment: PlayListFragment? = null
    private var summaryFragment: SummaryFragment? = null

    private val vodApi: VodApi by lazy { RetrofitManager.createJsonService(VodApi::class.java) }
    private val danmakuApi: DanmakuApi by lazy { RetrofitManager.createJsonService(DanmakuApi::class.java) }
    private val danmakuReceiver = DanmakuBroadcastReceiver { content, size, position, color -> sendDanmaku(content, size, position, color) }
    private val cast = PlayCastControl(this)

    /**
     * The live channel of the watch-party room this screen was opened for; its last play status, whether
     * the room's state is still to be taken on entering, and own chat ids.
     */
    private var watchParty: WatchPartySession? = null
    private var watchPartyStatus = ""
    private var watchPartyJoining = false
    private var watchPartyRoomId = 0L
    private val watchPartySent = HashSet<String>()

    /** The player kernel this screen plays with: "exo" here, "ijk" in IjkNewPlayActivity. */
    open fun getPlayerType(): String = PlayerSettingsActivity.MODE_EXO

    override fun onCreate(savedInstanceState: Bundle?) {
        // The kernel is chosen before the player view is built from the layout.
        PlayerSettingsActivity.applyPlayerConfig(getPlayerType())
        super.onCreate(savedInstanceState)
    }

    override fun getLayoutResID(): Int = R.layout.activity_new_play

    override fun initView() {
        videoView = findViewById(R.id.videoView)
        controller = AvVideoController(videoView, this).apply {
            setUserPermissionChecker(PlayPermissionChecker(this@NewPlayActivity))
            setControllerClickListener(PlayControllerListener(this@NewPlayActivity))
        }
        videoView.setVideoController(controller!!)
        videoView.setDanmakuTouchListener(PlayDanmakuTouchListener(this))
        videoView.addOnStateChangeListener(object : BaseVideoView.SimpleOnStateChangeListener() {
            override fun onPlayStateChanged(playState: Int) {
                // A new player starts at 1.0 and ignores the speed while it prepares: once prepared it takes the chosen one.
                if (playState == BaseVideoView.STATE_PREPARED && videoView.speed != speed) videoView.setVideoSpeed(speed)
                // Entering a room, the screen takes the room's play state instead of sending its own.
                if (playState == BaseVideoView.STATE_PLAYING && watchPartyJoining) {
                    watchPartyJoining = false
                    syncWatchParty()
                    return
                }
                sendWatchPartyPlay(playState)
            }
        })
        cast.register()
    }

    override fun setTitle(title: CharSequence?) {
        super.setTitle(title)
        controller?.setTitle(title?.toString() ?: "")
    }

    override fun initListener() {
        findViewById<View>(R.id.tvPlaySource).setOnClickListener {
            // The older play-line model has its own picker.
            if (mVodBean.playSources.isNullOrEmpty()) showPlayListDialog() else showPlaySourceDialog()
        }
        findViewById<View>(R.id.tvPlayEpisodes).setOnClickListener { showPlayListPanel() }
        findViewById<View>(R.id.tvPlaySpeed).setOnClickListener { showSpeedDialog() }
        findViewById<View>(R.id.tvPlayResolution).setOnClickListener { showResolutionDialog() }
        findViewById<View>(R.id.tvPlaySummary).setOnClickListener { showSummary() }
        findViewById<View>(R.id.tvPlayFloating).setOnClickListener { showFloatingWindow() }
        findViewById<View>(R.id.tvPlayCast).setOnClickListener { cast.open() }
        findViewById<View>(R.id.tvPlayWatchParty).setOnClickListener {
            WatchPartyCreateSheet(this, mVodBean.vodId.toLong(), mVodBean.vodName.orEmpty(),
                currentEpisodes().getOrNull(urlIndex)?.nid ?: 0).show()
        }
    }

    override fun initData() {
        mVodBean = intent.getParcelableExtra("KEY_VOD") ?: VodBean().apply { setVodId(intent.getIntExtra("vodId", 0)) }
        LocalReturnActivity.setInstance(null)
        val url = intent.getStringExtra("playUrl")
        if (!url.isNullOrEmpty()) {
            // Back from the floating window: its URL names the episode to go on with.
            if (mVodBean.vodName.isNullOrEmpty()) ApplyPlayUrlAction(this, url).invoke()
            else ClearTitleAction(mVodBean.vodName, this).invoke()
        }
        loadDetail(null)
        startWatchParty()
    }

    /** In a watch-party room ("watch_party_room_id"): joins its live channel for play sync and chat. */
    private fun startWatchParty() {
        watchParty?.close()
        val roomId = intent.getLongExtra("watch_party_room_id", 0L)
        // Going on to another movie or room leaves the room on the backend too.
        if (roomId != watchPartyRoomId) leaveWatchParty()
        watchPartyRoomId = roomId
        // The play starts where the room was when joined; once playing, the room's current state is applied.
        watchPartyJoining = roomId > 0
        if (roomId > 0) resumeAtMs = intent.getLongExtra("watch_party_position_ms", 0L)
        watchParty = if (roomId <= 0) null else WatchPartySession(roomId, object : WatchPartySession.Listener {
            override fun onConnected() = Unit
            override fun onDisconnected() = Unit
            override fun onTransportError(message: String) = Unit
            override fun onEvent(event: WatchPartyWsEvent) {
                if (event.type == "play.sync") applyWatchPartySync(Gson().fromJson(event.data, WatchPartyRoom::class.java))
                // A command the room refused (e.g. a member's in an owner-controlled room): back to the room's state.
                if (event.type == "error") syncWatchParty()
                if (event.type == "message.new") Gson().fromJson(event.data, WatchPartyMessage::class.java).let {
                    if (!watchPartySent.contains(it.clientMessageId)) videoView.addDanmaku(it.content, true)
                }
            }
        }).also { it.connect() }
    }

    /** The room's play state, applied here; the state changes it causes are not sent back. */
    private fun applyWatchPartySync(room: WatchPartyRoom) {
        watchPartyStatus = room.playStatus
        // Another episode is played first; once it plays, the room's state is taken again.
        val episode = currentEpisodes().indexOfFirst { it.nid == room.episodeId }
        if (episode >= 0 && episode != urlIndex) {
            urlIndex = episode
            watchPartyJoining = true
            playCurrent()
            return
        }
        videoView.seekTo(room.positionMs)
        if (room.playStatus == "playing") videoView.start() else videoView.pause()
    }

    /** Fetches the room's current play state and applies it. */
    private fun syncWatchParty() {
        RequestSubscriber.subscribeForActivity(this, WatchPartyRepository.service.snapshot(watchPartyRoomId),
            object : ApiCallback<WatchPartySnapshot>(false) {
                override fun onSuccess(data: WatchPartySnapshot) = applyWatchPartySync(data.room)

                override fun onError(e: ApiException) {
                    Log.w(TAG, "room snapshot: " + e.errorMessage)
                }
            })
    }

    private fun leaveWatchParty() {
        if (watchPartyRoomId <= 0) return
        WatchPartyRepository.service.leave(watchPartyRoomId).subscribeOn(Schedulers.io())
            .subscribe({}, { Log.w(TAG, "leave room: " + it.message) })
    }

    private fun sendWatchPartyPlay(playState: Int) {
        val status = when (playState) {
            BaseVideoView.STATE_PLAYING -> "playing"
            BaseVideoView.STATE_PAUSED -> "paused"
            else -> return
        }
        if (status == watchPartyStatus) return
        watchPartyStatus = status
        watchParty?.sendPlay(WatchPartyPlayCommand(if (status == "playing") "play" else "pause", 0, videoView.currentPosition))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Another movie (e.g. a watch-party room) opened on this screen: start over with it.
        setIntent(intent)
        mVodBean = intent.getParcelableExtra("KEY_VOD") ?: VodBean().apply { setVodId(intent.getIntExtra("vodId", 0)) }
        detailLoaded = false
        sourceIndex = 0
        urlIndex = 0
        playFromIndex = 0
        RefreshAction(this).invoke()
        startWatchParty()
    }

    fun dp2px(dp: Int): Int = ConvertUtils.dp2px(dp.toFloat())

    // ---------------------------------------------------------------- detail

    /** Loads the detail again, bypassing caches. */
    fun refresh() {
        loadDetail(System.currentTimeMillis())
    }

    private fun loadDetail(refreshAt: Long?) {
        if (mVodBean.vodId <= 0) {
            ToastUtils2.showShort(this, "影片ID无效")
            finish()
            return
        }
        RequestSubscriber.subscribeForActivity(this, vodApi.getVideoDetail(mVodBean.vodId, "app", refreshAt),
            object : ApiCallback<VodBean>() {
                override fun onSuccess(data: VodBean) {
                    onDetailLoaded(data)
                }

                override fun onError(e: ApiException) {
                    ToastUtils2.showShort(this@NewPlayActivity, "加载影片失败：" + e.errorMessage)
                }
            })
    }

    private fun onDetailLoaded(data: VodBean) {
        val first = !detailLoaded
        detailLoaded = true
        mVodBean = data
        mVodBean.observeEpisodes(EpisodesChangedAction(this))
        if (first) {
            val sources = data.playSources.orEmpty()
            val sid = intent.getIntExtra("deep_link_sid", 0)
            val nid = intent.getIntExtra("deep_link_nid", 0)
            if (sid > 0) sourceIndex = sources.indexOfFirst { it.id == sid }.coerceAtLeast(0)
            val startEpisodes = currentEpisodes()
            if (nid > 0) urlIndex = startEpisodes.indexOfFirst { it.nid == nid }.coerceAtLeast(0)
            // Opened from the watch history or "continue watching": resume where that record ends (a
            // watch-party room gives its own position).
            val score = App.playScore
            if (sid <= 0 && nid <= 0 && watchPartyRoomId <= 0 && score != null && score.vodId == data.vodId) {
                sourceIndex = score.playSourceIndex.coerceIn(0, (sources.size - 1).coerceAtLeast(0))
                urlIndex = score.urlIndex.coerceAtLeast(0)
                resumeAtMs = if (score.isProgressInSeconds) score.curProgress * 1000 else score.curProgress
            }
            val url = intent.getStringExtra("playUrl")
            if (!url.isNullOrEmpty()) {
                sources.forEachIndexed { si, source ->
                    val ei = data.episodesOf(source.id).indexOfFirst { e -> e.qualities.orEmpty().any { it.url == url } }
                    if (ei >= 0) {
                        sourceIndex = si
                        urlIndex = ei
                    }
                }
            }
            setupPages()
            startMoviePlay()
            playCurrent()
        }
        refreshPlayList()
    }

    /**
     * The two pages under the player. VideoDetailFragment and CommentFragment are built with
     * newInstance(vodBean), like SummaryFragment; they reach this screen through their activity.
     */
    private fun setupPages() {
        val pager = findViewById<ViewPager>(R.id.viewPager)
        // Pages of a movie played before on this screen go, so the pager builds fresh ones.
        val old = supportFragmentManager.fragments.filter { it is VideoDetailFragment || it is CommentFragment }
        if (old.isNotEmpty()) supportFragmentManager.beginTransaction().apply { old.forEach { remove(it) } }.commitNowAllowingStateLoss()
        val fragments = listOf<Fragment>(VideoDetailFragment.newInstance(mVodBean), CommentFragment.newInstance(mVodBean))
        pager.adapter = VideoDetailPagerAdapter(this, supportFragmentManager, fragments, mVodBean)
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(pager)
        pager.postDelayed({ showOperationGuide() }, 500)
    }

    /**
     * The first-visit guide over the play screen, as the "player" config's operationGuide says;
     * its targets are the tabs and the detail page's buttons.
     */
    private fun showOperationGuide() {
        if (isFinishing) return
        val raw = ConfigStore.getString("player")
        val config = try {
            if (raw.isNullOrEmpty()) null else JSONObject(raw)
        } catch (e: JSONException) {
            null
        } ?: return
        val anchor = supportFragmentManager.fragments.firstOrNull { it is VideoDetailFragment }?.view ?: return
        PlayOperationGuide.showGuideOverlay(this, findViewById(R.id.container), anchor, config,
            PlayOperationGuide.ShowOptions(
                hasMultipleSources = mVodBean.playSources.orEmpty().size > 1,
                hasMultipleEpisodes = shownCount() > 1,
                showDownload = config.optBoolean("showDownload", true),
                showRequestOriginal = config.optBoolean("showRequestOriginal", false),
                onPauseVideo = { videoView.pause() }
            ))
    }

    /** Plays another movie (a related or series one) on this screen. */
    fun playVod(vodBean: VodBean) {
        reportProgress()
        onNewIntent(Intent(this, javaClass).putExtra("KEY_VOD", vodBean))
    }

    // ---------------------------------------------------------------- sources and episodes

    fun currentSource(): VodBean.GoMoviePlaySource? = mVodBean.playSources?.getOrNull(sourceIndex)

    fun currentEpisodes(): List<VodBean.GoMovieEpisode> {
        val source = currentSource() ?: return mVodBean.episodes.orEmpty()
        return mVodBean.episodesOf(source.id)
    }

    /** The episodes of the current source as the play lists show them. */
    fun currentUrlBeans(): List<UrlBean> {
        val older = mVodBean.playFromList?.getOrNull(playFromIndex)?.urls
        val list = if (currentEpisodes().isEmpty() && older != null) older else currentEpisodes().map { episode ->
            UrlBean().apply {
                name = episode.name
                nid = episode.nid
                url = episode.qualities?.firstOrNull()?.url
                from = currentSource()?.name
            }
        }
        return if (FlagProvider(this).invoke()) list.reversed() else list
    }

    private fun shownCount(): Int = currentEpisodes().size.takeIf { it > 0 }
        ?: mVodBean.playFromList?.getOrNull(playFromIndex)?.urls.orEmpty().size

    /** Whether the lists show episodes in reverse order. */
    fun checkFlag(): Boolean = isEpisodeOrderReversed

    /** A position in a shown list -> index in the source's episode list. */
    fun mapPosition(displayPosition: Int): Int =
        if (checkFlag()) shownCount() - 1 - displayPosition else displayPosition

    /** An index in the source's episode list -> position in a shown list. */
    fun mapIndex(rawIndex: Int): Int =
        if (checkFlag()) shownCount() - 1 - rawIndex else rawIndex

    /** Plays the episode at a position of the shown list. */
    fun selectEpisode(position: Int) {
        urlIndex = PositionMapper(this).invoke(position)
        playCurrent()
        watchParty?.sendPlay(WatchPartyPlayCommand("episode", currentEpisodes().getOrNull(urlIndex)?.nid ?: 0, 0))
    }

    /** Switches to the source at index, loading its episodes first if the detail had none. */
    fun switchPlaySource(index: Int) {
        val sources = mVodBean.playSources.orEmpty()
        if (index !in sources.indices) return
        sourceIndex = index
        val source = sources[index]
        if (mVodBean.episodesOf(source.id).isEmpty()) {
            RequestSubscriber.subscribeForActivity(this,
                vodApi.getVideoDetailForSource(mVodBean.vodId, "app", source.id, null),
                EpisodeLoadCallback(EpisodeLoadResult(this), this, source.id))
        } else {
            urlIndex = urlIndex.coerceAtMost(currentEpisodes().size - 1).coerceAtLeast(0)
            playCurrent()
        }
    }

    /** Marks the source at index as chosen in the lists. */
    fun updateSourceSelection(index: Int) {
        sourceIndex = index
        refreshPlayList()
    }

    /** A line of the older vod_play_list model was picked in PlayListDialog. */
    fun selectPlayFrom(item: PlayFromBean, position: Int) {
        if (mVodBean.playSources.isNullOrEmpty()) {
            playFromIndex = position
            if (urlIndex >= item.urls.orEmpty().size) urlIndex = 0
            playCurrent()
        } else {
            switchPlaySource(position)
        }
    }

    internal fun onEpisodesLoaded(ok: Boolean) {
        if (!ok) {
            ToastUtils2.showShort(this, "该线路暂无可播放分集")
            return
        }
        urlIndex = urlIndex.coerceAtMost(currentEpisodes().size - 1).coerceAtLeast(0)
        playCurrent()
    }

    internal fun refreshPlayList() {
        playListFragment?.let { if (it.isAdded) it.setPlayList(currentUrlBeans(), IndexMapper(this).invoke(urlIndex)) }
    }

    // ---------------------------------------------------------------- play and gates

    private fun playCurrent() {
        val episode = currentEpisodes().getOrNull(urlIndex)
        if (episode == null) {
            // A movie without episodes in the new model may still carry the older play list.
            val bean = mVodBean.playFromList?.getOrNull(playFromIndex)?.urls?.getOrNull(urlIndex) ?: return
            ClearTitleAction(mVodBean.vodName.orEmpty() + " " + bean.name.orEmpty(), this).invoke()
            withRights(mVodBean.isNeedVip, bean.nid) {
                playUrl(bean.url)
                refreshPlayList()
            }
            return
        }
        val title = if (currentEpisodes().size > 1) mVodBean.vodName.orEmpty() + " " + episode.name.orEmpty() else mVodBean.vodName
        ClearTitleAction(title ?: "", this).invoke()
        val needVip = mVodBean.isNeedVip || currentSource()?.needVip == 1 || episode.needVip == 1
        withRights(needVip) {
            // On mobile data without 允许移动网络播放 the episode waits for 使用流量 on an overlay the size of the
            // laid-out video, and the episode that played until now stops streaming meanwhile.
            if (CastNetworkHelper.isWifiConnected(this)) startEpisode(episode)
            else {
                videoView.release()
                videoView.post { if (CastNetworkHelper.ensurePlaybackPermission(this, findViewById(R.id.container)) { startEpisode(episode) }) startEpisode(episode) }
            }
        }
    }

    /**
     * Runs play once the viewer may watch. A VIP title for a non-member, or a title sold on its
     * own, is first checked with the backend: status 0 (or a bought movie) plays in full, a
     * positive trysee gives that many minutes of preview, anything else shows the gate.
     */
    private fun withRights(needVip: Boolean, nid: Int = currentEpisodes().getOrNull(urlIndex)?.nid ?: 0, play: () -> Unit) {
        val needPay = mVodBean.isRequiredPurchase
        if (!(needVip && !UserSession.isVip()) && !needPay) {
            trySeeLimitMs = 0
            controller?.setTrySeeMaxPositionMs(0)
            play()
            return
        }
        val type = if (needPay) "pay" else "vip"
        RequestSubscriber.subscribeForActivity(this,
            vodApi.checkVodTrySee(mVodBean.vodId.toString(), type, nid.toString(),
                currentSource()?.id?.toString(), UserSession.getDeviceToken()),
            object : ApiCallback<CheckVodTrySeeBean>() {
                override fun onSuccess(data: CheckVodTrySeeBean) {
                    when {
                        data.status == 0 || data.user_video == 1 -> {
                            if (data.user_video == 1) purchasedVodId = mVodBean.vodId
                            trySeeLimitMs = 0
                            controller?.setTrySeeMaxPositionMs(0)
                            play()
                        }
                        data.trysee > 0 -> {
                            trySeeLimitMs = data.trysee * 60_000L
                            controller?.setTrySeeMaxPositionMs(trySeeLimitMs)
                            videoView.prepareTrySeePlaybackFromStart()
                            play()
                            ToastUtils2.showShort(this@NewPlayActivity, "可试看${data.trysee}分钟")
                        }
                        else -> showGate(type, data.msg)
                    }
                }

                override fun onError(e: ApiException) {
                    showGate(type, e.errorMessage)
                }
            })
    }

    internal fun showGate(type: String, msg: String?) {
        videoView.pause()
        ToastUtils2.showShort(this, msg ?: if (type == "pay") "该影片需购买后观看" else "该影片需开通会员观看")
        if (!UserSession.hasSession()) LoginActivity.start()
        else if (type == "vip") MembershipActivity.start()
        else offerPurchase(mVodBean.price) { playCurrent() }
    }

    internal fun isPurchased(): Boolean = purchasedVodId == mVodBean.vodId

    /** Offers to buy the movie with coins; once bought, then runs. */
    private fun offerPurchase(coins: Int, then: () -> Unit) {
        AlertDialog.Builder(this).setTitle("购买影片").setMessage("本片需支付 $coins 金币购买后观看")
            .setNegativeButton("取消", null)
            .setPositiveButton("购买") { _, _ ->
                RequestSubscriber.subscribeForActivity(this, vodApi.buyMoviePpvGo(mVodBean.vodId.toString(),
                    currentSource()?.id?.toString(), currentEpisodes().getOrNull(urlIndex)?.nid?.toString(), UserSession.getDeviceToken()),
                    object : ApiCallback<Any?>() {
                        override fun onSuccess(data: Any?) {
                            purchasedVodId = mVodBean.vodId
                            ToastUtils2.showShort(this@NewPlayActivity, "购买成功")
                            then()
                        }

                        override fun onError(e: ApiException) {
                            ToastUtils2.showShort(this@NewPlayActivity, e.errorMessage)
                        }
                    })
            }.show()
    }

    private fun startEpisode(episode: VodBean.GoMovieEpisode) {
        val qualities = episode.qualities.orEmpty().filter { !it.url.isNullOrEmpty() }
        if (qualities.isEmpty()) {
            ToastUtils2.showShort(this, "暂无播放地址")
            return
        }
        val hds = LinkedHashMap<String, String>()
        qualities.forEach { hds[it.name ?: ""] = it.url }
        val sp = SPUtils.getInstance()
        val saved = qualities.indexOfFirst { it.name == sp.getString("KEY_PREFERRED_RESOLUTION") }
        val start = when {
            // The player panel's 自动清晰度 (a quality picked there turns it off) starts at the best quality.
            sp.getBoolean("KEY_AUTO_RESOLUTION", false) -> 0
            // 记住清晰度选择: the saved quality, when the episode has it and the member may watch it.
            sp.getBoolean("KEY_AUTO_APPLY_RESOLUTION", true) && saved >= 0
                    && rightsFilter.isResolutionAllowed(qualities[saved].name ?: "") -> saved
            // The bar's 自动清晰度 starts at the best quality too; without it the one picked in the bar holds.
            sp.getBoolean("KEY_AUTO_SELECT_RESOLUTION", true) -> 0
            else -> resolutionIndex.coerceIn(0, qualities.size - 1)
        }
        // A quality the member may not watch is passed over for the next one down the list.
        val quality = qualities.drop(start).firstOrNull { rightsFilter.isResolutionAllowed(it.name ?: "") } ?: qualities[start]
        // The player's quality lists mark the one that plays.
        videoView.setHds(hds, quality.name ?: "")
        videoView.setEpisodeCount(currentEpisodes().size)
        controller?.setVideoId(mVodBean.vodId.toLong())
        controller?.setEpisodeIndex(urlIndex)
        playUrl(quality.url)
        loadDanmaku()
        loadExternalDanmaku(episode)
        refreshPlayList()
    }

    private fun playUrl(url: String?) {
        if (url.isNullOrEmpty()) return
        reportProgress()
        currentPlayUrl = url
        playingVodId = mVodBean.vodId
        playingSource = currentSource()
        playingEpisode = currentEpisodes().getOrNull(urlIndex)
        videoView.release()
        videoView.setUrl(url, HashMap<String, String>())
        if (resumeAtMs > 0) {
            videoView.skipPositionWhenPlay(resumeAtMs.toInt())
            resumeAtMs = 0
        }
        // Entering a watch-party room, the room gives the position, not the one this device saved for the URL.
        if (watchPartyJoining) videoView.setDisableProgressRestoreOnce(true)
        videoView.start()
    }

    // ---------------------------------------------------------------- dialogs and panels

    fun showPlaySourceDialog() {
        val sources = mVodBean.playSources.orEmpty().map { s -> UrlBean().apply { name = s.name; nid = s.id } }
        PlaySourceDialog(this, sourceIndex, sources).show()
    }

    fun showPlayListDialog() {
        PlayListDialog(this, playFromIndex, mVodBean.playFromList.orEmpty()).show()
    }

    fun showSpeedDialog() {
        PlaybackSpeedDialog(this, SpeedSelectListener { text ->
            speed = text.removeSuffix("X").toFloatOrNull() ?: 1.0f
            speedIndex = listOf("2.0X", "1.5X", "1.25X", "1.0X", "0.75X").indexOf(text).let { if (it < 0) 5 else it }
            videoView.setVideoSpeed(speed)
        }, speedIndex, speed).show()
    }

    fun showResolutionDialog() {
        // The episode's qualities, best first, the playing one marked.
        val names = videoView.hdData?.keys?.toList().orEmpty()
        ResolutionDialog(this, names, ResolutionSelectListener {
            resolutionIndex = names.indexOf(it)
            videoView.switchHd(it)
        }, names.indexOf(videoView.currentHd)).show()
    }

    fun showPlayListPanel() {
        val panel = findViewById<View>(R.id.flPlayList)
        if (isPanelAnimating || panel.visibility == View.VISIBLE) return
        if (playListFragment == null) {
            playListFragment = PlayListFragment.create(1)
            supportFragmentManager.beginTransaction().replace(R.id.flPlayList, playListFragment!!).commitNow()
        }
        refreshPlayList()
        animatePanel(panel, true)
    }

    fun hidePlayListPanel() {
        val panel = findViewById<View>(R.id.flPlayList)
        if (isPanelAnimating || panel.visibility != View.VISIBLE) return
        animatePanel(panel, false)
    }

    private fun animatePanel(panel: View, visible: Boolean) {
        isPanelAnimating = true
        val width = Ref.IntRef()
        width.element = if (panel.layoutParams.width > 0) panel.layoutParams.width else dp2px(300)
        if (visible) {
            panel.visibility = View.VISIBLE
            panel.alpha = 0f
            panel.translationX = dp2px(12).toFloat()
        }
        ObjectAnimator.ofFloat(panel, View.ALPHA, if (visible) 1f else 0f).apply {
            duration = 200
            addListener(PanelAnimatorListener(visible, panel, this@NewPlayActivity, width))
            start()
        }
    }

    /**
     * Goes on playing in a floating window over the page below this one, which becomes the page
     * to return to; a tap on the window opens this screen again.
     */
    fun showFloatingWindow() {
        val url = currentPlayUrl ?: return
        val below = ActivityUtils.getActivityList().firstOrNull { it !== this && !it.isFinishing }
        if (below == null) {
            ToastUtils2.showShort(this, "无法开启小窗播放")
            return
        }
        val window = FloatingVideoWindow(below)
        window.show(mVodBean, url, controller!!)
        // Without the overlay permission the window asks for it and shows nothing: stay here.
        if (!window.isShowing) return
        reportProgress()
        LocalReturnActivity.setInstance(below)
        finish()
    }

    fun hideController() {
        controller?.hide()
    }

    fun showSummary() {
        val frame = findViewById<ViewGroup>(R.id.flSummary)
        summaryFragment = SummaryFragment.newInstance(mVodBean)
        supportFragmentManager.beginTransaction().replace(R.id.flSummary, summaryFragment!!).commitNow()
        frame.visibility = View.VISIBLE
    }

    fun hideSummary() {
        findViewById<View>(R.id.flSummary).visibility = View.GONE
        summaryFragment?.let { supportFragmentManager.beginTransaction().remove(it).commitNow() }
        summaryFragment = null
    }

    // ---------------------------------------------------------------- danmaku

    /** The viewers' danmaku of this movie. */
    private fun loadDanmaku() {
        RequestSubscriber.subscribeForActivity(this, danmakuApi.getDanmakuList(mVodBean.vodId, 1000),
            object : ApiCallback<DanmuListGoWrapper>(false) {
                override fun onSuccess(data: DanmuListGoWrapper) {
                    val me = UserSession.userInfo?.m()?.toLong() ?: 0L
                    data.list.orEmpty().forEach { d ->
                        videoView.addDanmakuAtTimeWithMeta(d.content, false, "default", d.danmakuType ?: "roll",
                            d.displayColor ?: "white", d.appearAtMillis, d.isLiked, d.id, d.isOwnedBy(me))
                    }
                }

                override fun onError(e: ApiException) {
                    Log.w(TAG, "danmaku: " + e.errorMessage)
                }
            })
    }

    /** Sends what DanmakuInputDialogFragment broadcast, at the current position. */
    private fun sendDanmaku(content: String, size: String, position: String, color: String) {
        if (!UserSession.hasSession()) {
            LoginActivity.start()
            return
        }
        val at = videoView.currentPosition.coerceAtLeast(0L)
        // In a watch-party room a danmaku is also the room's chat message.
        watchParty?.sendMessage("$at-${System.nanoTime()}".also { watchPartySent.add(it) }, content)
        RequestSubscriber.subscribeForActivity(this,
            danmakuApi.sendDanmaku(DanmuSendJsonBody(mVodBean.vodId, at / 1000.0, content, position, color)),
            object : ApiCallback<UgcDanmakuDto>() {
                override fun onSuccess(data: UgcDanmakuDto) {
                    videoView.addDanmakuAtTimeWithMeta(content, false, size, position, color, at, false, data.id, true)
                    LocalBroadcastManager.getInstance(this@NewPlayActivity)
                        .sendBroadcast(Intent(DanmakuInputDialogFragment.ACTION_DANMAKU_SEND_SUCCESS))
                }

                override fun onError(e: ApiException) {
                    ToastUtils2.showShort(this@NewPlayActivity, "发送失败：" + e.errorMessage)
                }
            })
    }

    /** A touched danmaku: its detail dialog offers like, withdraw (own ones) and report. */
    internal fun showDanmakuDetail(text: String, danmuId: Long, isLiked: Boolean, isMine: Boolean) {
        val dialog = DanmakuDetailDialog(this)
        dialog.setDanmakuContent(text)
        dialog.setDanmakuMeta(danmuId, isLiked, isMine)
        dialog.setOnDanmakuActionListener(PlayDanmakuActionListener(this, dialog))
        dialog.show()
    }

    internal fun loadReportTypes(dialog: DanmakuDetailDialog) {
        RequestSubscriber.subscribeForActivity(this, danmakuApi.getReportTypes("danmaku"),
            object : ApiCallback<List<CommentReportTypeDto>>() {
                override fun onSuccess(data: List<CommentReportTypeDto>) {
                    dialog.setReportTypes(data.associateTo(LinkedHashMap()) { it.code to it.name })
                }

                override fun onError(e: ApiException) {
                    ToastUtils2.showShort(this@NewPlayActivity, e.errorMessage)
                }
            })
    }

    private fun loadExternalDanmaku(episode: VodBean.GoMovieEpisode) {
        danmakuRequestId++
        RequestSubscriber.subscribeForActivity(this,
            danmakuApi.getExternalDanmaku(mVodBean.vodId, episode.id.toInt()),
            ExternalDanmakuCallback(danmakuRequestId, this))
    }

    fun likeDanmaku(danmakuId: Long, liked: Boolean) {
        RequestSubscriber.subscribeForActivity(this, danmakuApi.likeDanmaku(danmakuId), LikeDanmakuCallback(this, danmakuId, liked))
    }

    fun undoDanmaku(danmakuId: Long) {
        RequestSubscriber.subscribeForActivity(this, danmakuApi.withdrawDanmaku(danmakuId), UndoDanmakuCallback(this, danmakuId))
    }

    fun reportDanmaku(danmakuId: Long, body: DanmuReportJsonBody) {
        RequestSubscriber.subscribeForActivity(this, danmakuApi.reportDanmaku(danmakuId, body), ReportDanmakuCallback(this))
    }

    // ---------------------------------------------------------------- history

    private fun startMoviePlay() {
        if (!UserSession.hasSession()) return
        val body = HashMap<String, Any?>()
        body["episodeId"] = currentEpisodes().getOrNull(urlIndex)?.id
        body["sid"] = currentSource()?.id
        body["nid"] = currentEpisodes().getOrNull(urlIndex)?.nid
        body["platform"] = "app"
        RequestSubscriber.subscribeForActivity(this, vodApi.startMoviePlay(mVodBean.vodId.toLong(), body),
            object : ApiCallback<cn.zentetra.vod.bean.MoviePlayStartData>(false) {
                override fun onSuccess(data: cn.zentetra.vod.bean.MoviePlayStartData) {}
                override fun onError(e: ApiException) {
                    Log.w(TAG, "play start: " + e.errorMessage)
                }
            })
    }

    /** Saves the position of what is playing to the watch history. */
    private fun reportProgress() {
        if (!detailLoaded || currentPlayUrl == null || !UserSession.hasSession()) return
        val position = videoView.currentPosition
        if (position <= 0) return
        val episode = playingEpisode
        val body = HashMap<String, Any?>()
        body["episodeId"] = episode?.id
        body["sid"] = playingSource?.id
        body["nid"] = episode?.nid
        body["episodeDisplay"] = episode?.name
        body["progressSeconds"] = position / 1000
        body["durationSeconds"] = videoView.duration / 1000
        body["platform"] = "app"
        RequestSubscriber.subscribeForActivity(this, vodApi.reportMoviePlayProgress(playingVodId.toLong(), body),
            object : ApiCallback<Any?>(false) {
                override fun onSuccess(data: Any?) {}
                override fun onError(e: ApiException) {
                    Log.w(TAG, "progress: " + e.errorMessage)
                }
            })
    }

    override fun onPause() {
        super.onPause()
        // Only the screen in front sends what the danmaku input broadcasts.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(danmakuReceiver)
        reportProgress()
        videoView.pause()
    }

    override fun onResume() {
        super.onResume()
        LocalBroadcastManager.getInstance(this).registerReceiver(danmakuReceiver,
            IntentFilter(DanmakuBroadcastReceiver.ACTION_DANMAKU_SEND))
        // The player's rights hooks are global: the play screen in front hands in its own.
        val permissions = PlayPermissionChecker(this)
        AvVideoView.setGlobalResolutionFilter(rightsFilter)
        AvVideoView.setLoginPrompt { _, _ -> permissions.showLoginDialog("该清晰度需登录后观看") }
        AvVideoView.setPremiumPrompt { _, _ -> permissions.showVipDialog("该清晰度仅会员可用") }
        AvVideoView.setPpvPrompt { _, hd, coins -> offerPurchase(coins) { videoView.switchHd(hd) } }
        // While casting the phone stays paused.
        if (!cast.isCasting) videoView.resume()
    }

    override fun onDestroy() {
        cast.unregister()
        mVodBean.removeEpisodeObservers()
        watchParty?.close()
        if (isFinishing) leaveWatchParty()
        videoView.release()
        super.onDestroy()
    }

    override fun onBackPressed() {
        if (PlayOperationGuide.isOverlayShowing(this)) {
            PlayOperationGuide.dismissOverlay(this)
            return
        }
        if (controller?.onBackPressed() == true) return
        super.onBackPressed()
    }

    /**
     * The page to go back to when the player was left for the floating window.
     */
    object LocalReturnActivity {
        private var ref: WeakReference<Activity>? = null

        @JvmStatic
        fun setInstance(activity: Activity?) {
            ref = activity?.let { WeakReference(it) }
        }

        @JvmStatic
        fun getInstance(): Activity? = ref?.get()
    }
}

/** Re-shows the lists when a source's episodes arrive. */
internal class EpisodesChangedAction(private val activity: NewPlayActivity) : () -> Unit {
    override fun invoke() {
        activity.refreshPlayList()
    }
}

/** Continues a source switch once its episodes have loaded (or failed). */
internal class EpisodeLoadResult(private val activity: NewPlayActivity) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        activity.onEpisodesLoaded(ok)
    }
}
