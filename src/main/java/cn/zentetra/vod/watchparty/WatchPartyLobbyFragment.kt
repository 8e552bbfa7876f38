/*
 * Shows a searchable list of joinable watch-party rooms and starts joining a room from a row tap,
 * a join dialog or an invite link read from the clipboard. Room lists and settings come from
 * WatchPartyRepository.service through RxJava: requests run on the io scheduler, results arrive on
 * the main thread, and each subscription sits in one CompositeDisposable. Each result callback
 * checks view == null first, because a response can arrive after the view is gone. Tapping a row,
 * opening a dialog or joining runs a login check, then a member-group check against the cached
 * WatchPartySetting, then a password prompt or a direct join. While the page is visible, a
 * main-looper handler redraws every row once a second so that owner-away countdowns keep falling
 * from the time the list loaded.
 */
package cn.zentetra.vod.watchparty

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.config.PageHeaderNav
import app.session.ToastUtils2
import app.session.UserSession

import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseMainFragment
import cn.zentetra.vod.ui.home.ExploreBackgrounds
import cn.zentetra.vod.ui.login.LoginActivity
import cn.zhuzhumeiju.android.R as AppR

import androidx.core.graphics.drawable.DrawableCompat

import androidx.core.view.ViewCompat

import java.util.ArrayList
import java.util.Locale

/** 一起看大厅页。 */
class WatchPartyLobbyFragment : BaseMainFragment(), PageHeaderNav.WatchPartyJoinHandler {

    /**
     * The lateinit views are assigned in bindViews, which onViewCreated calls before it builds the
     * adapter and the listeners; reading them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var roomList: RecyclerView
    private lateinit var emptyView: View
    private lateinit var progressView: View
    private lateinit var searchInput: EditText
    private lateinit var clearSearch: ImageView

    /**
     * The same list instance is passed to the adapter; loadRooms clears and refills it in place
     * and then notifies the adapter.
     */
    private val rooms = ArrayList<WatchPartyRoomItem>()
    /**
     * clear() rather than dispose() in onDestroyView keeps the container usable, so a recreated
     * view can add new subscriptions to it.
     */
    private val disposables = io.reactivex.disposables.CompositeDisposable()

    /**
     * Set to the wall-clock time of the last successful list load; while it is 0,
     * ownerAwayRemainingSeconds returns the server value without counting down.
     */
    private var roomsLoadedAtMs = 0L
    /**
     * Holds the last submitted search term, not the live input text; pull-to-refresh, the refresh
     * on becoming visible and the refresh after a failed join all reuse it.
     */
    private var currentKeyword = ""
    private lateinit var adapter: WatchPartyRoomAdapter
    /**
     * Set only after a successful list response; onSupportVisible uses it to choose between a
     * silent refresh and the first load.
     */
    private var hasLoadedRooms = false
    /**
     * Cached settings that stay null until a config request succeeds; a failed request keeps the
     * previous value.
     */
    private var watchPartySetting: WatchPartySetting? = null
    private val ownerAwayCountdownHandler = Handler(Looper.getMainLooper())
    /**
     * Each tick rebinds every row so the adapter can read a fresh value from
     * ownerAwayRemainingSeconds; the isInitialized check covers ticks that run before
     * onViewCreated has built the adapter.
     */
    private val ownerAwayCountdownRunnable = object : Runnable {
        override fun run() {
            if (::adapter.isInitialized && rooms.isNotEmpty()) {
                adapter.notifyItemRangeChanged(0, rooms.size)
            }
            // The runnable re-posts itself even when the list is empty, so countdowns start again
            // after the next load without a restart; onSupportInvisible and onDestroyView stop the
            // loop.
            ownerAwayCountdownHandler.postDelayed(this, 1000L)
        }
    }

    override fun getLayoutResID(): Int = R.layout.activity_watch_party_lobby

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setFitsSystemWindows(false)
        // The listener zeroes the padding on every insets dispatch, so system bars never add
        // padding; bindHeader sets the top spacing with fixed dp margins instead.
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            v.setPadding(0, 0, 0, 0)
            insets
        }
        view.setPadding(0, 0, 0, 0)

        // bindViews must run before the adapter and listeners, which use the lateinit views; the
        // refresh listener can start loadRooms, whose callback needs the adapter.
        bindViews(view)
        bindHeader(view)
        // The adapter gets three callbacks: join on row tap, copy the room code, and give the
        // current owner-away seconds for a room.
        adapter = WatchPartyRoomAdapter(
            rooms,
            { room ->
                if (ensureLogin()) {
                    // The settings may be fetched here first; a non-null message from the join
                    // restriction check shows the membership prompt and stops the join.
                    withWatchPartySetting { setting ->
                        val context = context ?: return@withWatchPartySetting
                        WatchPartyCreateSheet.checkMemberGroupRestriction(
                            setting?.joinAllowedMemberGroupIds,
                            "进入"
                        )?.let { cn.zentetra.vod.watchparty.WatchPartyCreateSheet.showMembershipPromptDialog(context, it); return@withWatchPartySetting }
                        // Other room types join with an empty password and token; if the server
                        // still asks for a password, joinRoom's failure path opens the password
                        // dialog.
                        if (room.roomType == "password") {
                            showPasswordJoinDialog(room.roomCode)
                        } else {
                            joinRoom(room.roomCode, "", "")
                        }
                    }
                }
            },
            ::copyRoomCode,
            ::ownerAwayRemainingSeconds,
        )
        roomList.layoutManager = LinearLayoutManager(requireContext())
        roomList.adapter = adapter
        refreshLayout.setColorSchemeResources(R.color.colorPrimary)
        bindListeners(view)
        applyThemeIconColors(view)
    }

    /**
     * Picks white or black as the primary colour and a grey as the muted colour from dark mode,
     * then applies each colour three ways: drawable tint, tint list and colour filter, so the icon
     * shows the colour whichever way it is drawn. mutate() stops the tint from reaching other
     * views that share the drawable state. onViewCreated, onResume and onSupportVisible all call
     * this, so a theme change made while the page was hidden is picked up.
     */
    private fun applyThemeIconColors(view: View) {
        val context = context ?: return
        val isDark = ExploreBackgrounds.isDarkMode(context)
        val primary = if (isDark) Color.WHITE else Color.BLACK
        val primaryTintList = ColorStateList.valueOf(primary)
        val mutedColor = if (isDark) Color.parseColor("#828387") else Color.parseColor("#9E9E9E")
        val mutedTintList = ColorStateList.valueOf(mutedColor)

        view.findViewById<TextView>(R.id.tvWatchPartyTitle)?.setTextColor(primary)
        view.findViewById<ImageView>(R.id.btnWatchPartyCreate)?.let { iconView ->
            iconView.drawable?.mutate()?.let { drawable ->
                DrawableCompat.setTint(drawable, primary)
                iconView.setImageDrawable(drawable)
            }
            ImageViewCompat.setImageTintList(iconView, primaryTintList)
            iconView.setColorFilter(primary, PorterDuff.Mode.SRC_IN)
        }
        view.findViewById<ImageView>(R.id.ivWatchPartyEmptyIcon)?.let { iconView ->
            iconView.drawable?.mutate()?.let { drawable ->
                DrawableCompat.setTint(drawable, mutedColor)
                iconView.setImageDrawable(drawable)
            }
            ImageViewCompat.setImageTintList(iconView, mutedTintList)
            iconView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN)
        }
        view.findViewById<ImageView>(AppR.id.btnWatchPartyBack)?.let { iconView ->
            iconView.drawable?.mutate()?.let { drawable ->
                DrawableCompat.setTint(drawable, primary)
                iconView.setImageDrawable(drawable)
            }
            ImageViewCompat.setImageTintList(iconView, primaryTintList)
            iconView.setColorFilter(primary, PorterDuff.Mode.SRC_IN)
        }
        // Only direct children of the nav header are recoloured: ImageViews are tinted and
        // TextViews get the primary text colour; other view types are left as they are.
        view.findViewById<LinearLayout>(R.id.custom_page_header_nav)?.let { navRoot ->
            for (i in 0 until navRoot.childCount) {
                val child = navRoot.getChildAt(i)
                when (child) {
                    is ImageView -> {
                        child.drawable?.mutate()?.let { drawable ->
                            DrawableCompat.setTint(drawable, primary)
                            child.setImageDrawable(drawable)
                        }
                        ImageViewCompat.setImageTintList(child, primaryTintList)
                        child.setColorFilter(primary, PorterDuff.Mode.SRC_IN)
                    }
                    is TextView -> child.setTextColor(primary)
                }
            }
        }
    }

    private fun bindHeader(view: View) {
        // The back button is hidden on this page, and the header container moves down 32dp only
        // when its parent uses LinearLayout params.
        view.findViewById<View>(AppR.id.btnWatchPartyBack).visibility = View.GONE
        view.findViewById<View>(R.id.custom_page_header_container)?.let { container ->
            val params = container.layoutParams as? LinearLayout.LayoutParams
            if (params != null) {
                params.topMargin = dp(32)
                container.layoutParams = params
            }
        }
        // Passes this fragment as the join handler, whose onWatchPartyJoinRequested opens an empty
        // join dialog. When the result is true, the built-in header bar and divider are hidden and
        // no further header setup runs.
        val hideHeader = PageHeaderNav.applyPageHeader(view, "watchparty", this)
        view.findViewById<View>(AppR.id.rlHeaderBar).visibility =
            if (hideHeader) View.GONE else View.VISIBLE
        view.findViewById<View>(AppR.id.watchPartyHeaderDivider).visibility =
            if (hideHeader) View.GONE else View.VISIBLE
        if (hideHeader) {
            return
        }
        configureMainNavigationHeader(view)

    }

    private fun configureMainNavigationHeader(view: View) {
        // Places the built-in header 45dp from the top at 40dp high. The hard casts to
        // LinearLayout and RelativeLayout params throw ClassCastException if the layout's parent
        // types change.
        val headerBar = view.findViewById<RelativeLayout>(AppR.id.rlHeaderBar)
        headerBar.setPadding(0, 0, 0, 0)
        headerBar.gravity = Gravity.NO_GRAVITY
        val headerParams = headerBar.layoutParams as LinearLayout.LayoutParams
        headerParams.topMargin = dp(45)
        headerParams.height = dp(40)
        headerBar.layoutParams = headerParams
        headerBar.translationY = 0f

        view.findViewById<TextView>(R.id.tvWatchPartyTitle).let { titleView ->
            titleView.text = "一起看"
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
            titleView.setTypeface(null, Typeface.BOLD)
            titleView.gravity = Gravity.START
            titleView.setPadding(0, 0, 0, 0)
            val titleParams = titleView.layoutParams as RelativeLayout.LayoutParams
            // The centering rules are removed first, because RelativeLayout would otherwise
            // combine them with the ALIGN_PARENT rules added below.
            titleParams.removeRule(RelativeLayout.CENTER_IN_PARENT)
            titleParams.removeRule(RelativeLayout.CENTER_VERTICAL)
            // Both start/end and left/right rules and margins are set, so left-to-right and
            // right-to-left layouts place the title at the same 15dp inset.
            titleParams.addRule(RelativeLayout.ALIGN_PARENT_START)
            titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            titleParams.marginStart = dp(15)
            titleParams.leftMargin = dp(15)
            titleParams.topMargin = 0
            titleView.layoutParams = titleParams
            // Translations are reset so that offsets set elsewhere do not shift the new position.
            titleView.translationX = 0f
            titleView.translationY = 0f
        }

        view.findViewById<View>(AppR.id.btnWatchPartyJoin).visibility = View.GONE

        // The create button becomes a 40dp square at the top end with 8dp padding; bindListeners
        // wires its click to showCreateDialog.
        view.findViewById<ImageView>(R.id.btnWatchPartyCreate).let { searchView ->
            searchView.visibility = View.VISIBLE
            searchView.setPadding(dp(8), dp(8), dp(8), dp(8))
            val searchParams = searchView.layoutParams as RelativeLayout.LayoutParams
            searchParams.width = dp(40)
            searchParams.height = dp(40)
            searchParams.removeRule(RelativeLayout.CENTER_VERTICAL)
            searchParams.addRule(RelativeLayout.ALIGN_PARENT_END)
            searchParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            searchParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            searchParams.marginEnd = dp(10)
            searchParams.rightMargin = dp(10)
            searchParams.topMargin = 0
            searchView.layoutParams = searchParams
            searchView.translationX = 0f
            searchView.translationY = 0f
        }
    }

    private fun bindViews(view: View) {
        refreshLayout = view.findViewById(AppR.id.refreshLayoutWatchParty)
        roomList = view.findViewById(AppR.id.rvWatchPartyRooms)
        emptyView = view.findViewById(AppR.id.llWatchPartyEmpty)
        progressView = view.findViewById(AppR.id.progressWatchParty)
        searchInput = view.findViewById(AppR.id.etWatchPartySearch)
        clearSearch = view.findViewById(AppR.id.ivWatchPartySearchClear)
    }

    private fun bindListeners(view: View) {
        // forceRefresh = true keeps progressView hidden, so only the swipe indicator shows during
        // a pull-to-refresh.
        refreshLayout.setOnRefreshListener { loadRooms(currentKeyword, forceRefresh = true) }
        view.findViewById<View>(AppR.id.btnWatchPartySearch).setOnClickListener { performSearch() }
        // The IME search action runs the same path as the search button; returning true consumes
        // only that action.
        searchInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch()
                true
            } else {
                false
            }
        }
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                clearSearch.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
            }

            override fun afterTextChanged(s: Editable?) = Unit
        })
        // Clearing the input also runs a search, so the empty keyword reloads the full list.
        clearSearch.setOnClickListener {
            searchInput.setText("")
            performSearch()
        }
        view.findViewById<View>(R.id.btnWatchPartyCreate).setOnClickListener { showCreateDialog() }
        view.findViewById<View>(AppR.id.btnWatchPartyEmptyCreate).setOnClickListener { showCreateDialog() }
    }

    override fun onWatchPartyJoinRequested() {
        showJoinDialog(null)
    }

    /**
     * Public entry point for the first load, which shows progressView; it does nothing once rooms
     * have loaded or before the view exists.
     */
    fun loadIfNeeded() {
        if (!hasLoadedRooms && view != null) {
            loadRooms("", forceRefresh = false)
        }
    }

    override fun onDestroyView() {
        // Stops the ticker and disposes in-flight requests before the view is torn down, so the
        // countdown and result callbacks no longer run against the destroyed view.
        ownerAwayCountdownHandler.removeCallbacks(ownerAwayCountdownRunnable)
        disposables.clear()
        super.onDestroyView()
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        view?.let { applyThemeIconColors(it) }
        // Removing before posting keeps at most one tick pending, so repeated visibility events do
        // not run two loops at once.
        ownerAwayCountdownHandler.removeCallbacks(ownerAwayCountdownRunnable)
        ownerAwayCountdownHandler.post(ownerAwayCountdownRunnable)
        // A loaded list is refreshed silently each time the page becomes visible; otherwise the
        // first load runs with the progress indicator.
        if (hasLoadedRooms) {
            loadRooms(currentKeyword, forceRefresh = true)
        } else {
            loadIfNeeded()
        }
        checkClipboardInviteIfPresent()
    }

    override fun onResume() {
        super.onResume()
        view?.let { applyThemeIconColors(it) }
    }

    override fun onSupportInvisible() {
        ownerAwayCountdownHandler.removeCallbacks(ownerAwayCountdownRunnable)
        super.onSupportInvisible()
    }

    /**
     * Reads the first clip item as trimmed text and joins the linked room automatically. It skips
     * empty text, text already consumed, text that does not parse as a link, and room codes
     * WatchPartyDeepLink reports as recently self-shared. The text is marked consumed before the
     * join, so the same clip does not trigger again on the next visibility even if the join fails.
     */
    private fun checkClipboardInviteIfPresent() {
        val context = context ?: return
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        if (!clipboard.hasPrimaryClip()) {
            return
        }
        val clip = clipboard.primaryClip ?: return
        if (clip.itemCount == 0) {
            return
        }
        val text = clip.getItemAt(0).coerceToText(context)?.toString()?.trim().orEmpty()
        if (text.isEmpty() || WatchPartyDeepLink.isAlreadyConsumed(text)) {
            return
        }
        val link = WatchPartyDeepLink.parseText(text) ?: return
        if (WatchPartyDeepLink.isRecentSelfSharedRoom(link.roomCode)) {
            return
        }
        WatchPartyDeepLink.markConsumedClipboardText(text)
        joinRoom(link.roomCode, "", link.inviteToken)
    }

    /**
     * Each call also refreshes the settings, then requests page 1 with up to 50 rooms for the
     * keyword; an empty keyword is sent as is.
     */
    private fun loadRooms(keyword: String, forceRefresh: Boolean = false) {
        if (view == null) {
            return
        }
        loadWatchPartyConfig()
        // forceRefresh controls only the progress indicator; both paths make the network request.
        if (!forceRefresh) {
            progressView.visibility = View.VISIBLE
        }
        disposables.add(
            WatchPartyRepository.service.rooms(1, 50, keyword)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    if (view == null) {
                        return@subscribe
                    }
                    progressView.visibility = View.GONE
                    refreshLayout.isRefreshing = false
                    // On failure, the previously shown rooms stay in place and hasLoadedRooms is
                    // left unchanged.
                    if (!result.isSuccess) {
                        ToastUtils2.showShort(requireContext(), result.msg ?: "加载房间失败")
                        return@subscribe
                    }
                    // 只保留未结束、未暂停、未满员的公开或密码房间
                    val list = result.data?.list.orEmpty()
                        .filter { room ->
                            !room.status.equals("ended", ignoreCase = true) &&
                                !room.status.equals("closed", ignoreCase = true) &&
                                !room.playStatus.equals("paused", ignoreCase = true) &&
                                (room.roomType.equals("public", ignoreCase = true) ||
                                    room.roomType.equals("公开", ignoreCase = true) ||
                                    room.roomType.equals("password", ignoreCase = true))
                                && !(room.memberLimit > 0 && room.onlineCount >= room.memberLimit)
                        }
                    rooms.clear()
                    rooms.addAll(list)
                    // Resetting the timestamp whenever the list is replaced makes countdowns
                    // restart from the fresh server values.
                    roomsLoadedAtMs = System.currentTimeMillis()
                    hasLoadedRooms = true
                    adapter.notifyDataSetChanged()
                    // The empty view and the list are toggled as a pair, so exactly one of them
                    // shows after a successful load.
                    emptyView.visibility = if (rooms.isEmpty()) View.VISIBLE else View.GONE
                    roomList.visibility = if (rooms.isEmpty()) View.GONE else View.VISIBLE
                }, { throwable ->
                    if (view == null) {
                        return@subscribe
                    }
                    progressView.visibility = View.GONE
                    refreshLayout.isRefreshing = false
                    ToastUtils2.showShort(requireContext(), throwable.message ?: "加载房间失败")
                })
        )
    }

    /**
     * Writes only the cached setting, so it needs no view check; errors are ignored and leave the
     * cache as it was.
     */
    private fun loadWatchPartyConfig() {
        disposables.add(
            WatchPartyRepository.service.config()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    if (result.isSuccess && result.data != null) {
                        watchPartySetting = result.data
                    }
                }, {})
        )
    }

    private fun performSearch() {
        // The input is trimmed before it is stored, so a search made only of spaces becomes an
        // empty keyword and lists all rooms.
        currentKeyword = searchInput.text.toString().trim()
        loadRooms(currentKeyword)
    }

    // 房主离开倒计时按列表加载后经过的秒数递减，不低于 0
    internal fun ownerAwayRemainingSeconds(room: WatchPartyRoomItem): Long {
        // Example: with a server value of 120 and a load 45.8 s ago, integer division gives
        // elapsed 45 and the method returns 75; after 130 s it returns 0. An online owner or an
        // unloaded list gives the server value clamped at 0.
        if (room.ownerOnline || room.ownerAwayRemainingSeconds <= 0 || roomsLoadedAtMs <= 0L) {
            return room.ownerAwayRemainingSeconds.coerceAtLeast(0)
        }
        val elapsed = ((System.currentTimeMillis() - roomsLoadedAtMs) / 1000L).coerceAtLeast(0L)
        return (room.ownerAwayRemainingSeconds - elapsed).coerceAtLeast(0)
    }

    /**
     * Does not create a room: after the login and create-permission checks, it only shows a dialog
     * that points the user to a video's playback page.
     */
    private fun showCreateDialog() {
        if (!ensureLogin()) {
            return
        }
        withWatchPartySetting { setting ->
            val context = context ?: return@withWatchPartySetting
            WatchPartyCreateSheet.checkMemberGroupRestriction(
                setting?.createAllowedMemberGroupIds,
                "创建"
            )?.let { cn.zentetra.vod.watchparty.WatchPartyCreateSheet.showMembershipPromptDialog(context, it); return@withWatchPartySetting }

            // The try/catch covers only the themed Builder constructor; the chained calls below
            // apply to whichever builder it produced.
            val dialog = try {
                AlertDialog.Builder(context, R.style.CustomDialogTheme)
            } catch (e: Exception) {
                AlertDialog.Builder(context)
            }
                    .setTitle("创建一起看房间")
                    .setMessage("创建一起看房间需要选择共同观看的影片，请在任意影片播放页面点击「一起看」发起创建。")
                    .setPositiveButton("我知道了", null)
                    .create()
            WatchPartyCreateSheet.applyAlertDialogTheme(context, dialog)
            dialog.show()
        }
    }

    /**
     * The code field is prefilled from the link, and the link's invite token is passed through
     * unchanged; the code and password are trimmed, and joinRoom rejects a blank code.
     */
    private fun showJoinDialog(link: WatchPartyJoinLink?) {
        if (!ensureLogin()) {
            return
        }
        withWatchPartySetting { setting ->
            val context = context ?: return@withWatchPartySetting
            WatchPartyCreateSheet.checkMemberGroupRestriction(
                setting?.joinAllowedMemberGroupIds,
                "进入"
            )?.let { cn.zentetra.vod.watchparty.WatchPartyCreateSheet.showMembershipPromptDialog(context, it); return@withWatchPartySetting }

            val content = LayoutInflater.from(context).inflate(R.layout.dialog_watch_party_join, null)
            val codeInput = content.findViewById<EditText>(R.id.etWatchPartyRoomCode)
            val passwordInput = content.findViewById<EditText>(R.id.etWatchPartyPassword)
            codeInput.setText(link?.roomCode.orEmpty())
            val dialog = try {
                AlertDialog.Builder(context, R.style.CustomDialogTheme)
            } catch (e: Exception) {
                AlertDialog.Builder(context)
            }
                    .setTitle("加入一起看房间")
                    .setView(content)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("立即加入") { _, _ ->
                        val roomCode = codeInput.text.toString().trim()
                        val password = passwordInput.text.toString().trim()
                        joinRoom(roomCode, password, link?.inviteToken.orEmpty())
                    }
                    .create()
            WatchPartyCreateSheet.applyAlertDialogTheme(context, dialog)
            dialog.show()
        }
    }

    /**
     * The room code is locked and focus moves to the password field; inviteToken is carried over
     * so an invite-based join keeps its token after the password prompt.
     */
    private fun showPasswordJoinDialog(roomCode: String, inviteToken: String = "") {
        if (!ensureLogin()) {
            return
        }
        withWatchPartySetting { setting ->
            val context = context ?: return@withWatchPartySetting
            WatchPartyCreateSheet.checkMemberGroupRestriction(
                setting?.joinAllowedMemberGroupIds,
                "进入"
            )?.let { cn.zentetra.vod.watchparty.WatchPartyCreateSheet.showMembershipPromptDialog(context, it); return@withWatchPartySetting }

            val content = LayoutInflater.from(context).inflate(R.layout.dialog_watch_party_join, null)
            val codeInput = content.findViewById<EditText>(R.id.etWatchPartyRoomCode)
            val passwordInput = content.findViewById<EditText>(R.id.etWatchPartyPassword)
            codeInput.setText(roomCode)
            codeInput.isEnabled = false
            passwordInput.requestFocus()
            val dialog = try {
                AlertDialog.Builder(context, R.style.CustomDialogTheme)
            } catch (e: Exception) {
                AlertDialog.Builder(context)
            }
                    .setTitle("输入房间密码")
                    .setView(content)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确认加入") { _, _ ->
                        joinRoom(roomCode, passwordInput.text.toString().trim(), inviteToken)
                    }
                    .create()
            WatchPartyCreateSheet.applyAlertDialogTheme(context, dialog)
            dialog.show()
        }
    }

    /**
     * A cached setting calls onReady at once. Otherwise it fetches the settings and calls onReady
     * after both success and error, with the possibly null current value, so the flow always
     * continues unless the view is gone.
     */
    private fun withWatchPartySetting(onReady: (WatchPartySetting?) -> Unit) {
        val cached = watchPartySetting
        if (cached != null) {
            onReady(cached)
            return
        }
        disposables.add(
            WatchPartyRepository.service.config()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    if (view == null) {
                        return@subscribe
                    }
                    if (result.isSuccess && result.data != null) {
                        watchPartySetting = result.data
                    }
                    onReady(watchPartySetting)
                }, {
                    if (view == null) {
                        return@subscribe
                    }
                    onReady(watchPartySetting)
                })
        )
    }

    internal fun joinRoom(roomCode: String, password: String, inviteToken: String) {
        // Example: " AB12cd " becomes "ab12cd"; Locale.ROOT keeps the lowercasing independent of
        // the device language.
        val code = roomCode.trim().lowercase(Locale.ROOT)
        if (code.isBlank()) {
            ToastUtils2.showShort(requireContext(), "请输入房间号")
            return
        }
        // The login check is repeated here because the clipboard path calls joinRoom directly,
        // without passing through a dialog.
        if (!ensureLogin()) {
            return
        }
        // This check reads only the cached setting and never fetches; when no setting has loaded
        // yet, it passes null ids.
        WatchPartyCreateSheet.checkMemberGroupRestriction(
            watchPartySetting?.joinAllowedMemberGroupIds,
            "进入"
        )?.let { cn.zentetra.vod.watchparty.WatchPartyCreateSheet.showMembershipPromptDialog(requireContext(), it); return }
        progressView.visibility = View.VISIBLE
        disposables.add(
            WatchPartyRepository.service.join(code, JoinWatchPartyRoom(password, inviteToken))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    if (view == null) {
                        return@subscribe
                    }
                    progressView.visibility = View.GONE
                    val snapshot = result.data
                    // Success without a room snapshot falls through to the message handling below.
                    if (result.isSuccess && snapshot != null) {
                        WatchPartyRoomLauncher.open(requireContext(), snapshot)
                        return@subscribe
                    }
                    val message = result.msg.orEmpty()
                    // A password prompt appears only when no password was sent: a failure whose
                    // message mentions 密码, 口令 or password with an empty password opens the prompt
                    // with the normalised code and token; a wrong password that was entered gives
                    // a toast instead.
                    if (password.isEmpty() &&
                        (message.contains("密码") || message.contains("口令") ||
                            message.contains("password", ignoreCase = true))
                    ) {
                        showPasswordJoinDialog(code, inviteToken)
                        return@subscribe
                    }
                    if (WatchPartyCreateSheet.isMembershipRestrictionMessage(message)) {
                        WatchPartyCreateSheet.showMembershipPromptDialog(requireContext(), message)
                        return@subscribe
                    }
                    // Any other failure shows a toast and silently reloads the list, because the
                    // room may no longer exist.
                    ToastUtils2.showShort(requireContext(), message.ifBlank { "加入房间失败，房间可能已解散" })
                    loadRooms(currentKeyword, forceRefresh = true)
                }, { throwable ->
                    if (view == null) {
                        return@subscribe
                    }
                    progressView.visibility = View.GONE
                    // The error path checks the throwable's message only for a membership
                    // restriction; it has no password fallback.
                    val message = throwable.message.orEmpty()
                    if (WatchPartyCreateSheet.isMembershipRestrictionMessage(message)) {
                        WatchPartyCreateSheet.showMembershipPromptDialog(requireContext(), message)
                        return@subscribe
                    }
                    ToastUtils2.showShort(requireContext(), message.ifBlank { "加入房间失败，房间可能已解散" })
                    loadRooms(currentKeyword, forceRefresh = true)
                })
        )
    }

    private fun copyRoomCode(roomCode: String) {
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        // The clip is saved as plain text with the label "roomCode", followed by a confirmation
        // toast.
        clipboard?.setPrimaryClip(ClipData.newPlainText("roomCode", roomCode))
        ToastUtils2.showShort(requireContext(), "房间号 $roomCode 已复制")
    }

    /**
     * When there is no session, it opens LoginActivity and returns false so the caller stops; the
     * action that was interrupted is not resumed after login.
     */
    private fun ensureLogin(): Boolean {
        if (UserSession.hasSession()) {
            return true
        }
        LoginActivity.start()
        ToastUtils2.showShort(requireContext(), "请先登录后加入一起看")
        return false
    }

    /**
     * The result is truncated, not rounded: 45dp at density 2.75 gives 123.75, which becomes 123
     * px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        @JvmStatic
        fun newInstance(): WatchPartyLobbyFragment = WatchPartyLobbyFragment()
    }
}
