/*
 * Runs a customer-service chat screen with a FAQ panel and a message list fed by the chat-history
 * endpoint, plus text and image sending and a five-second poll for new messages. The first history
 * page fills the shared messages list. Scrolling near the top prepends older pages, and the poll
 * appends entries whose ids are not yet present; all three write the same list that
 * ChatMessageAdapter renders. A send adds a local message at once, then patches it in place with
 * the server id or marks it failed, and schedules an extra poll one second later. The loading and
 * historyPending flags order these calls: polling waits until the first history load has finished,
 * and a poll tick is skipped while a history load is running.
 */
package cn.zentetra.vod.ui.customer

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import api.VodApi

import com.bumptech.glide.request.RequestOptions

import app.net.callback.ApiCallback
import app.net.callback.LoadingSubscriber

import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.CustomerServiceBean.ChatHistoryBean
import cn.zentetra.vod.bean.CustomerServiceBean.ChatMessageBean
import cn.zentetra.vod.bean.CustomerServiceBean.FaqBean
import cn.zentetra.vod.bean.CustomerServiceBean.FaqListBean
import cn.zentetra.vod.bean.CustomerServiceBean.SendMessageResultBean
import cn.zentetra.vod.bean.CustomerServiceBean.ServiceInfoBean
import cn.zentetra.vod.bean.UcUserProfileBean
import cn.zentetra.vod.bean.VodBean
import cn.zentetra.vod.ui.play.PlayActivity

import com.blankj.utilcode.util.BarUtils
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.android.flexbox.FlexboxLayout
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType

import app.session.ApiGuard
import app.session.DrawableUtil
import app.session.RetrofitManager
import app.session.TagStyler
import app.session.UserInfoConverter
import app.session.UserLevelHelper
import app.session.UserSession

import androidx.annotation.DrawableRes

import app.ui.RequestMovieDialog

import exception.ApiException

import com.bumptech.glide.load.engine.DiskCacheStrategy

import image.ImageUrlResolver

import app.net.RequestSubscriber

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CircleCrop

/**
 * Hosts the chat UI; BaseActivity drives the lifecycle through getLayoutResID, initView and
 * initData.
 */
class CustomerServiceActivity : BaseActivity() {

    companion object {
        /**
         * Request code for the gallery picker; onActivityResult only handles results that carry
         * this same value.
         */
        private const val REQUEST_PICK_IMAGE = 188

        @JvmStatic
        fun start(context: Context) {
            // Launches the screen with a plain Intent that carries no extras, so all state is
            // loaded from the network in initData.
            context.startActivity(Intent(context, CustomerServiceActivity::class.java))
        }
    }

    private lateinit var rvChatMessages: RecyclerView
    private lateinit var rvFaqs: RecyclerView
    private lateinit var etSearch: EditText
    private lateinit var tvSearch: TextView
    private lateinit var etMessage: EditText
    private lateinit var tvSend: TextView
    private lateinit var ivPickImage: ImageView
    private lateinit var layoutFaq: LinearLayout
    private lateinit var layoutFaqBubbles: LinearLayout
    private lateinit var flexboxFaqBubbles: FlexboxLayout
    private lateinit var layoutEmpty: LinearLayout
    private lateinit var layoutInput: View
    /**
     * Container shown or hidden by expandHeader and collapseHeader; it starts collapsed, which
     * matches headerCollapsed = true.
     */
    private lateinit var headerCollapsibleContainer: LinearLayout
    private lateinit var ivToggleHeader: ImageView

    private lateinit var ivHeaderCsAvatar: ImageView
    private lateinit var tvHeaderCsName: TextView

    /**
     * Last service info received from any endpoint; ChatMessageAdapter falls back to its avatar
     * when a message carries no per-message service info.
     */
    private var serviceInfo: ServiceInfoBean? = null
    /**
     * Kept in step with headerCollapsibleContainer visibility; both toggle methods return early
     * when the flag already matches, so repeated calls are harmless.
     */
    private var headerCollapsed = true
    /**
     * Set whenever the header is collapsed by the toggle button or by a scroll gesture; the shown
     * code only writes it.
     */
    private var userToggled = false

    private val messageAdapter by lazy {
        ChatMessageAdapter().apply {
            setOnItemClickListener { adapter, view, position -> }
        }
    }

    /**
     * Full FAQ list panel; tapping an entry sends its question text as a chat message through
     * sendText, which also checks that a session exists.
     */
    private val faqAdapter by lazy {
        FaqAdapter().apply {
            setOnItemClickListener { _, _, position ->
                val item = getItem(position) as FaqBean
                sendText(item.questionText)
            }
        }
    }

    private val faqBubbleAdapter by lazy {
        FaqBubbleAdapter().apply {
            setOnItemClickListener { _, _, position ->
                val item = getItem(position) as FaqBean
                sendText(item.questionText)
            }
        }
    }

    /**
     * True while the FAQ panel is shown; showFaqPanel sets it, showChatPanel clears it, and
     * collapseHeader and pollNewMessages read it.
     */
    private var faqVisible = true
    /**
     * Page number the server reported for the most recently loaded history page; loadMoreHistory
     * requests the page after it.
     */
    private var historyPage = 1
    /**
     * False once a page returns fewer items than its page size, which stops both the scroll
     * trigger and loadMoreHistory.
     */
    private var hasMoreHistory = true
    /**
     * Single source of truth for the chat list, kept in ascending createTimeMillis order: older
     * pages go at index 0 and new messages at the end.
     */
    private val messages = mutableListOf<ChatMessageBean>()
    /**
     * Blocks pollNewMessages until loadChatHistory has completed, whether it succeeded or failed,
     * so the poll cannot fill the list before the first page replaces it.
     */
    private var historyPending = true
    private val faqs = mutableListOf<FaqBean>()
    /**
     * Main-thread handler that owns pollTask; callbacks posted here run on the UI thread, so the
     * shared lists need no locking.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Polls for new messages every 5 seconds while the screen is visible
    private val pollTask = object : Runnable {
        override fun run() {
            // A tick is skipped while a history load is running, but the task still reschedules
            // itself, so polling continues at the same rate afterwards.
            if (!loading) {
                pollNewMessages()
            }
            // Re-posting from inside run keeps the loop alive until onPause or onDestroy removes
            // the callback.
            handler.postDelayed(this, 5000)
        }
    }
    /**
     * Set by loadChatHistory and loadMoreHistory for the length of their request and cleared on
     * every exit path, including the null-service early returns.
     */
    private var loading = false

    override fun getLayoutResID(): Int {
        return R.layout.activity_customer_service
    }

    /**
     * Binds views and wires listeners; no network calls happen here, because initData starts the
     * loads afterwards.
     */
    override fun initView() {
        super.initView()
        // Applied before any view lookup so the status bar colour is already set when the first
        // frame is drawn.
        applyStatusBarStyle()
        rvChatMessages = findViewById(R.id.rv_chat_messages)
        rvFaqs = findViewById(R.id.rv_faqs)
        etSearch = findViewById(R.id.et_search)
        tvSearch = findViewById(R.id.tv_search)
        etMessage = findViewById(R.id.et_message)
        tvSend = findViewById(R.id.tv_send)
        ivPickImage = findViewById(R.id.iv_pick_image)
        layoutFaq = findViewById(R.id.layout_faq)
        layoutFaqBubbles = findViewById(R.id.layout_faq_bubbles)
        flexboxFaqBubbles = findViewById(R.id.flexbox_faq_bubbles)
        layoutEmpty = findViewById(R.id.layout_empty)
        layoutInput = findViewById(R.id.layout_input)
        // The back button id comes from a different package's R class than the other views.
        val ivBack = findViewById<View>(cn.zhuzhumeiju.android.R.id.iv_back)
        headerCollapsibleContainer = findViewById(R.id.header_collapsible_container)
        ivToggleHeader = findViewById(R.id.iv_toggle_header)
        ivHeaderCsAvatar = findViewById(R.id.iv_header_cs_avatar)
        tvHeaderCsName = findViewById(R.id.tv_header_cs_name)
        tvSearch.setTextColor(DrawableUtil.getThemeColor(this))
        DrawableUtil.setRoundBackground(tvSend, 18f)
        ivBack.setOnClickListener {
            finish()
        }
        val linearLayoutManager = LinearLayoutManager(this)
        // stackFromEnd keeps a short conversation pinned to the bottom above the input bar, as
        // chat lists usually are, while new items still append downward.
        linearLayoutManager.stackFromEnd = true
        linearLayoutManager.reverseLayout = false
        rvChatMessages.layoutManager = linearLayoutManager
        rvChatMessages.adapter = messageAdapter
        rvChatMessages.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(rv, dx, dy)
                val lm = rv.layoutManager as LinearLayoutManager
                val firstVisible = lm.findFirstVisibleItemPosition()
                // Fires when the first or second item becomes visible. The loading and
                // hasMoreHistory checks stop repeated scroll events from starting parallel page
                // requests.
                if (firstVisible <= 1 && !loading && hasMoreHistory) {
                    loadMoreHistory()
                }
                // A positive dy above 10 pixels means the content moved up, that is the user is
                // reading toward newer messages, so an expanded header is folded away to give the
                // list more room.
                if (dy > 10 && !headerCollapsed) {
                    collapseHeader()
                    userToggled = true
                }
            }
        })
        ivToggleHeader.setOnClickListener {
            if (headerCollapsed) {
                expandHeader()
            } else {
                collapseHeader()
                userToggled = true
            }
        }
        rvFaqs.layoutManager = LinearLayoutManager(this)
        rvFaqs.adapter = faqAdapter
        // Initial icon for the collapsed state; expandHeader switches it to the close icon and
        // collapseHeader switches it back.
        ivToggleHeader.setImageResource(R.drawable.ic_expand_plus)
        tvSearch.setOnClickListener {
            performSearch()
        }
        // Only the keyboard's search action is consumed; returning false for other actions leaves
        // them to the default handling.
        etSearch.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch()
                true
            } else {
                false
            }
        }
        tvSend.setOnClickListener {
            // Trimmed text is sent, so input made only of whitespace is ignored. The field is
            // cleared right away rather than after the server confirms the send.
            val text = etMessage.text.toString().trim()
            if (text.isNotEmpty()) {
                sendText(text)
                etMessage.setText("")
            }
        }
        ivPickImage.setOnClickListener {
            // The session is checked here before the picker opens; sendImage checks it again in
            // case the session is gone when the result arrives.
            if (UserSession.hasSession()) {
                openImagePicker()
            } else {
                Toast.makeText(this, "请先登录后再进行咨询", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * FAQs load for everyone; history, profile and the read marker only load with a session.
     */
    override fun initData() {
        super.initData()
        loadFaqs()
        if (UserSession.hasSession()) {
            loadUserProfile()
            loadChatHistory()
            loadServiceInfo()
        } else {
            // Guest users see the chat panel with its empty state, but the input bar is hidden so
            // they cannot type.
            showChatPanel()
            // Runs after showChatPanel, because that method always makes the input visible.
            layoutInput.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        applyStatusBarStyle()
        // The read marker is only sent when messages are already loaded; the initial one comes
        // from initData.
        if (messages.isNotEmpty()) {
            loadServiceInfo()
        }
        // Posted without delay, so the first poll runs at once. The historyPending check in
        // pollNewMessages stops it from fetching before the first history page has arrived.
        handler.post(pollTask)
    }

    override fun onPause() {
        super.onPause()
        // Stops polling while the screen is not in the foreground; onResume starts it again.
        handler.removeCallbacks(pollTask)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removed again in case onPause did not run first, so the handler never calls back into a
        // destroyed activity.
        handler.removeCallbacks(pollTask)
    }

    /**
     * Loads page 1 with 20 items and replaces the list with it. This is the only path that clears
     * historyPending, which unblocks polling.
     */
    private fun loadChatHistory() {
        if (!UserSession.hasSession()) return

        loading = true
        val vodApi = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isNull(vodApi)) {
            loading = false
            return
        }
        RequestSubscriber.subscribeForActivity(this, vodApi.getCustomerServiceChatHistory(page = 1, limit = 20),
            object : LoadingSubscriber<ChatHistoryBean>(this@CustomerServiceActivity) {
                override fun onSuccess(data: ChatHistoryBean) {
                    // Service info is applied before the list is built, so the rows bound below
                    // already see the new header name and avatar.
                    applyServiceInfo(data.service)
                    loading = false
                    historyPage = data.currentPage
                    // For example, 20 items with a page size of 20 leaves paging on, while 13
                    // items marks this as the last page.
                    hasMoreHistory = data.listItems.size >= data.pageSize
                    if (data.listItems.isNotEmpty()) {
                        // The list is cleared only when the response has items; an empty response
                        // keeps whatever is already shown.
                        messages.clear()
                        val seen = HashSet<String>()
                        val uniqueMessages = ArrayList<ChatMessageBean>()
                        for (item in data.listItems) {
                            // seen.add returns false for a key already met on this page, so only
                            // the first message with each key is kept.
                            if (seen.add(messageDedupKey(item))) {
                                uniqueMessages.add(item)
                            }
                        }
                        // Ascending time order puts the oldest message at the top and the newest
                        // next to the input bar.
                        messages.addAll(uniqueMessages.sortedBy { it.createTimeMillis })
                        messageAdapter.setNewData(messages)
                        showChatPanel()
                        scrollToBottom()
                    } else {
                        showChatPanel()
                        layoutEmpty.visibility = View.VISIBLE
                    }
                    // Cleared on both success and error; after this the poll may merge new
                    // messages.
                    historyPending = false
                }

                override fun onError(e: ApiException) {
                    loading = false
                    historyPending = false
                    Toast.makeText(this@CustomerServiceActivity, "获取聊天记录失败: ${e.errorMessage}", Toast.LENGTH_SHORT).show()
                    showChatPanel()
                    layoutEmpty.visibility = View.VISIBLE
                }
            })
    }

    /**
     * Fetches the page after historyPage and prepends it. It is guarded by the same flags as the
     * scroll trigger, so a second call made while a page is pending returns at once.
     */
    private fun loadMoreHistory() {
        if (!UserSession.hasSession() || loading || !hasMoreHistory) return
        loading = true
        val nextPage = historyPage + 1
        val vodApi = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isNull(vodApi)) {
            loading = false
            return
        }
        RequestSubscriber.subscribeForActivity(this, vodApi.getCustomerServiceChatHistory(page = nextPage, limit = 20),
            object : ApiCallback<ChatHistoryBean>() {
                override fun onSuccess(data: ChatHistoryBean) {
                    loading = false
                    historyPage = data.currentPage
                    hasMoreHistory = data.listItems.size >= data.pageSize
                    if (data.listItems.isNotEmpty()) {
                        // Unused; the insert range is given by sortedMessages.size instead.
                        val oldCount = messages.size
                        // Deduplication here only covers items within the fetched page.
                        val seen = HashSet<String>()
                        val uniqueMessages = ArrayList<ChatMessageBean>()
                        for (item in data.listItems) {
                            if (seen.add(messageDedupKey(item))) {
                                uniqueMessages.add(item)
                            }
                        }
                        val sortedMessages = uniqueMessages.sortedBy { it.createTimeMillis }
                        // Older messages go in front of the existing ones. The range notify at
                        // index 0 lets the RecyclerView keep the current items in place rather
                        // than rebinding everything.
                        messages.addAll(0, sortedMessages)
                        messageAdapter.notifyItemRangeInserted(0, sortedMessages.size)
                    }
                }

                override fun onError(e: ApiException) {
                    loading = false
                    Toast.makeText(this@CustomerServiceActivity, "加载更多聊天记录失败", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Fetches page 1 and appends only messages whose id is not already in the list. It runs from
     * pollTask and one second after each successful send.
     */
    private fun pollNewMessages() {
        // Returns before historyPending clears, so the first history load decides the initial list
        // contents.
        if (!UserSession.hasSession() || historyPending) return
        val vodApi = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isNull(vodApi)) {
            return
        }
        RequestSubscriber.subscribeForActivity(this, vodApi.getCustomerServiceChatHistory(page = 1, limit = 20),
            object : ApiCallback<ChatHistoryBean>() {
                override fun onSuccess(data: ChatHistoryBean) {
                    applyServiceInfo(data.service)
                    if (data.listItems.isNotEmpty()) {
                        // Filters by server id. A sent message gets its server id copied in by
                        // sendText or sendImage, so the poll does not add it a second time.
                        val existingIds = messages.map { it.id }.toSet()
                        val newMessages = ArrayList<ChatMessageBean>()
                        for (item in data.listItems) {
                            if (!existingIds.contains(item.id)) {
                                newMessages.add(item)
                            }
                        }
                        if (newMessages.isNotEmpty()) {
                            val seen = HashSet<String>()
                            val uniqueNew = ArrayList<ChatMessageBean>()
                            for (item in newMessages) {
                                if (seen.add(messageDedupKey(item))) {
                                    uniqueNew.add(item)
                                }
                            }
                            val sortedNew = uniqueNew.sortedBy { it.createTimeMillis }
                            // Checked before addAll, because afterwards the list is never empty.
                            val wasEmpty = messages.isEmpty()
                            messages.addAll(sortedNew)
                            if (wasEmpty) {
                                // When messages was empty before, the adapter is bound to the list here.
                                messageAdapter.setNewData(messages)
                                // Only switches to the chat panel when the FAQ panel is hidden;
                                // when FAQs are showing, the new messages stay behind that panel.
                                if (!faqVisible) {
                                    showChatPanel()
                                }
                            } else {
                                // Start of the appended block: with 10 existing and 3 new
                                // messages, the list grows to 13 and the insert begins at index
                                // 10.
                                messageAdapter.notifyItemRangeInserted(messages.size - sortedNew.size, sortedNew.size)
                            }
                            // New messages arrived while the screen is open, so the read marker is
                            // sent again.
                            loadServiceInfo()
                            // Only replies from the other side (source 2) scroll the list down;
                            // the user's own messages already scrolled when appendMessage added
                            // them.
                            val hasNewServiceMsg = sortedNew.any { it.source == 2 }
                            if (hasNewServiceMsg) {
                                scrollToBottom()
                            }
                        }
                    }
                }

                // Poll failures are silent, because a toast every five seconds would flood the
                // screen; the next tick simply tries again.
                override fun onError(e: ApiException) {}
            })
    }

    /**
     * Loads all FAQs into the list panel and the first five into the bubble row. performSearch
     * also calls it to reset after an empty keyword.
     */
    private fun loadFaqs() {
        val vodApi = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isNull(vodApi)) {
            return
        }
        RequestSubscriber.subscribeForActivity(this, vodApi.getCustomerServiceFaqs(),
            object : ApiCallback<FaqListBean>() {
                override fun onSuccess(data: FaqListBean) {
                    // The FAQ response can also carry service info, which updates the header even
                    // for guests.
                    applyServiceInfo(data.service)
                    faqs.clear()
                    faqs.addAll(data.items)
                    faqAdapter.setNewData(data.items)
                    val hotFaqs = data.items.take(5)
                    renderFaqBubbles(hotFaqs)
                }

                override fun onError(e: ApiException) {
                    Toast.makeText(this@CustomerServiceActivity, "获取常见问题失败: ${e.errorMessage}", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Despite the name, this sends the mark-as-read request and ignores both the result and any
     * error.
     */
    private fun loadServiceInfo() {
        if (!UserSession.hasSession()) return
        val vodApi = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isNull(vodApi)) {
            return
        }
        RequestSubscriber.subscribeForActivity(this, vodApi.markCustomerServiceRead(),
            object : ApiCallback<Any?>() {
                override fun onSuccess(data: Any?) {}

                override fun onError(e: ApiException) {}
            })
    }

    /**
     * Fetches the profile only when the session has no usable nickname or user name yet, which
     * avoids a request on every open.
     */
    private fun loadUserProfile() {
        if (!UserSession.hasSession()) return
        val userName = getUserName()
        if (userName != null && !userName.isBlank()) return

        val vodApi = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isNull(vodApi)) {
            return
        }
        RequestSubscriber.subscribeForActivity(this, vodApi.getUserProfile(),
            object : ApiCallback<UcUserProfileBean>() {
                override fun onSuccess(data: UcUserProfileBean) {
                    // Stores the converted profile in UserSession, then rebinds all rows so user
                    // bubbles pick up the new user info.
                    UserSession.userInfo = UserInfoConverter.toUserInfo(data)
                    messageAdapter.notifyDataSetChanged()
                }

                override fun onError(e: ApiException) {}
            })
    }

    /**
     * Adds the message locally first and then posts it. The local copy shows right away, and the
     * status icon for unconfirmed messages is visible until the server replies.
     */
    private fun sendText(text: String) {
        if (!UserSession.hasSession()) {
            Toast.makeText(this, "请先登录后再进行咨询", Toast.LENGTH_SHORT).show()
            return
        }
        val vodApi = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isNull(vodApi)) {
            return
        }
        val localMsg = ChatMessageBean(
            type = "text",
            content = text,
            source = 1,
            createTimeMillis = System.currentTimeMillis() / 1000,
            timeText = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()),
            isLocal = true
        )
        appendMessage(localMsg)
        RequestSubscriber.subscribeForActivity(this, vodApi.sendCustomerServiceMessage(text),
            object : ApiCallback<SendMessageResultBean>() {
                override fun onSuccess(data: SendMessageResultBean) {
                    // The local message is found again by equality, so this still works after
                    // older pages have been prepended and shifted its index.
                    val index = messages.indexOf(localMsg)
                    if (index >= 0) {
                        // Copying in the server id and status 1 marks the message as confirmed;
                        // the id then lets pollNewMessages skip the server's own copy of it.
                        messages[index] = messages[index].copy(id = data.messageIdValue, status = 1)
                        messageAdapter.notifyItemChanged(index)
                    }
                    // A one-off poll a second later picks up a reply the server may already have
                    // produced, without waiting for the next five-second tick.
                    Handler(Looper.getMainLooper()).postDelayed({ pollNewMessages() }, 1000)
                }

                override fun onError(e: ApiException) {
                    Toast.makeText(this@CustomerServiceActivity, "发送失败: ${e.errorMessage}", Toast.LENGTH_SHORT).show()
                    markMessageFailed(localMsg)
                }
            })
    }

    /**
     * An empty keyword reloads the full FAQ list. Otherwise the search results replace the FAQ
     * list and up to five of them become bubbles.
     */
    private fun performSearch() {
        val keyword = etSearch.text.toString().trim()
        if (keyword.isEmpty()) {
            loadFaqs()
            return
        }
        val vodApi = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isNull(vodApi)) {
            return
        }
        RequestSubscriber.subscribeForActivity(this, vodApi.searchCustomerServiceFaqs(keyword),
            object : LoadingSubscriber<FaqListBean>(this@CustomerServiceActivity) {
                override fun onSuccess(data: FaqListBean) {
                    if (data.items.isNotEmpty()) {
                        showFaqPanel()
                        faqAdapter.setNewData(data.items)
                        // Both branches pass at most five items to renderFaqBubbles: 3 results
                        // pass all 3, and 12 results pass the first 5.
                        if (data.items.size <= 5) {
                            renderFaqBubbles(data.items)
                        } else {
                            val limitedItems = data.items.take(5)
                            renderFaqBubbles(limitedItems)
                        }
                    } else {
                        // With no results, the current panel and lists are left untouched and only
                        // a toast appears.
                        Toast.makeText(this@CustomerServiceActivity, "没有找到相关问题", Toast.LENGTH_SHORT).show()
                    }
                    // The keyboard is hidden after every successful response, including one with
                    // no results.
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(etSearch.windowToken, 0)
                }

                override fun onError(e: ApiException) {
                    Toast.makeText(this@CustomerServiceActivity, "搜索失败: ${e.errorMessage}", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Opens the gallery for one compressed image, with the camera allowed and cropping off. The
     * result returns through onActivityResult under REQUEST_PICK_IMAGE.
     */
    private fun openImagePicker() {
        PictureSelector.create(this)
            .openGallery(PictureMimeType.ofImage())
            .theme(R.style.picture_dark_style)
            .maxSelectNum(1)
            .minSelectNum(1)
            .selectionMode(PictureConfig.SINGLE)
            .previewImage(true)
            .isCamera(true)
            .isZoomAnim(true)
            .enableCrop(false)
            .compress(true)
            .synOrAsy(true)
            .hideBottomControls(false)
            .isGif(false)
            .openClickSound(false)
            .minimumCompressSize(100)
            .forResult(REQUEST_PICK_IMAGE)
    }

    /**
     * Same optimistic flow as sendText, but the file is uploaded as multipart, and the server may
     * rewrite the message type and content, for example with a hosted URL.
     */
    private fun sendImage(imagePath: String) {
        if (!UserSession.hasSession()) {
            Toast.makeText(this, "请先登录后再进行咨询", Toast.LENGTH_SHORT).show()
            return
        }
        val vodApi = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isNull(vodApi)) {
            return
        }
        val localMsg = ChatMessageBean(
            type = "image",
            content = imagePath,
            source = 1,
            createTimeMillis = System.currentTimeMillis() / 1000,
            timeText = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()),
            isLocal = true
        )
        // The bubble is added before the file check, so a missing file still leaves a visible
        // message marked as failed, not a silent no-op.
        appendMessage(localMsg)
        val file = File(imagePath)
        if (!file.exists()) {
            Toast.makeText(this, "图片文件不存在", Toast.LENGTH_SHORT).show()
            markMessageFailed(localMsg)
            return
        }
        val requestBody: RequestBody = RequestBody.create("image/*".toMediaTypeOrNull(), file)
        // Sent as a single multipart form field named file, using the file's own name.
        val part = MultipartBody.Part.createFormData("file", file.name, requestBody)

        RequestSubscriber.subscribeForActivity(this, vodApi.sendCustomerServiceImage(part),
            object : LoadingSubscriber<SendMessageResultBean>(this@CustomerServiceActivity) {
                override fun onSuccess(data: SendMessageResultBean) {
                    val index = messages.indexOf(localMsg)
                    if (index >= 0) {
                        val msg = messages[index]
                        // Empty server fields fall back to the local values, so the bubble keeps
                        // showing the local file when the server returns no content.
                        val serverType = data.messageTypeText.ifEmpty { "image" }
                        val serverContent = data.contentText.ifEmpty { imagePath }
                        messages[index] = msg.copy(id = data.messageIdValue, type = serverType, content = serverContent, status = 1)
                        messageAdapter.notifyItemChanged(index)
                    }
                    Handler(Looper.getMainLooper()).postDelayed({ pollNewMessages() }, 1000)
                }

                override fun onError(e: ApiException) {
                    Toast.makeText(this@CustomerServiceActivity, "图片发送失败: ${e.errorMessage}", Toast.LENGTH_SHORT).show()
                    markMessageFailed(localMsg)
                }
            })
    }

    /**
     * Opens the movie request dialog with only a title filled in. A blank keyword falls back to a
     * fixed generic query, and the other text fields are blanked so the dialog shows nothing
     * stale.
     */
    private fun openAiSearch(keyword: String?) {
        val query = if (keyword.isNullOrBlank()) "想看影片" else keyword
        val vodBean = VodBean()
        vodBean.setVod_name(query)
        vodBean.setVod_sub("")
        vodBean.setVod_en("")
        vodBean.setVod_blurb("")
        vodBean.setVod_content("")
        RequestMovieDialog(this, vodBean, "ai_search").show()
    }

    /**
     * Sets status -1 on the matching message so its row can show the failed state. If the message
     * is no longer in the list, for example because loadChatHistory replaced it, nothing happens.
     */
    private fun markMessageFailed(msg: ChatMessageBean) {
        val index = messages.indexOf(msg)
        if (index >= 0) {
            messages[index] = messages[index].copy(status = -1)
            messageAdapter.notifyItemChanged(index)
        }
    }

    // Server messages are deduplicated by id; local ones by type, content and time
    private fun messageDedupKey(item: ChatMessageBean): String {
        // For example, id 42 gives "id_42", while an unsent message of type text with content hi
        // at time 1000 gives "text_hi_1000".
        if (item.id > 0) {
            return "id_" + item.id
        }
        return item.type + "_" + item.content + "_" + item.createTimeMillis
    }

    private fun scrollToBottom() {
        // Posting delays the scroll until the RecyclerView has laid out the items just inserted;
        // scrolling at once could stop short of the newest row.
        rvChatMessages.post {
            scrollToLatest()
        }
    }

    private fun scrollToLatest() {
        rvChatMessages.smoothScrollToPosition(messages.size - 1)
    }

    /**
     * A null argument is ignored, because not every response carries service info. Name and avatar
     * change only for non-blank values, so a partial update keeps the old ones.
     */
    private fun applyServiceInfo(info: ServiceInfoBean?) {
        info ?: return
        serviceInfo = info
        val nameText = info.nameText
        if (nameText != null && !nameText.isBlank()) {
            tvHeaderCsName.text = nameText
        }
        val avatarUrl = info.avatarUrl
        if (avatarUrl != null && !avatarUrl.isBlank()) {
            loadAvatar(ivHeaderCsAvatar, avatarUrl, R.drawable.ic_customer_service)
        }
        // Rebinds every row so service bubbles that fall back to serviceInfo's avatar show the new
        // one.
        messageAdapter.notifyDataSetChanged()
    }

    private fun loadAvatar(imageView: ImageView, url: String?, @DrawableRes placeholder: Int) {
        // The placeholder is set before the URL check, so a recycled view never keeps a previous
        // row's avatar when the new URL is empty.
        imageView.setImageResource(placeholder)
        // Glide only loads the URL after UserLevelHelper has normalised it and the result is
        // non-blank.
        val normalizedUrl = UserLevelHelper.normalizeUrl(url)
        if (normalizedUrl == null || normalizedUrl.isBlank()) return
        Glide.with(imageView)
            .load(normalizedUrl)
            .apply(RequestOptions().placeholder(placeholder).error(placeholder))
            .transform(CircleCrop())
            .into(imageView)
    }

    /**
     * Appends a local message and switches to the chat view. The first message goes through
     * setNewData; later ones use a single insert notification at the end of the list.
     */
    private fun appendMessage(msg: ChatMessageBean) {
        messages.add(msg)
        if (messages.size == 1) {
            messageAdapter.setNewData(messages)
        } else {
            messageAdapter.notifyItemInserted(messages.size - 1)
        }
        // Set directly as well as by showChatPanel, so the empty state and list visibility are
        // right even before the panel switch.
        layoutEmpty.visibility = View.GONE
        rvChatMessages.visibility = View.VISIBLE
        scrollToBottom()
        showChatPanel()
    }

    /**
     * Hides the header and, when the FAQ panel was open, also switches to the chat panel.
     */
    private fun collapseHeader() {
        if (headerCollapsed) return
        headerCollapsibleContainer.visibility = View.GONE
        ivToggleHeader.setImageResource(R.drawable.ic_expand_plus)
        headerCollapsed = true
        if (!faqVisible) return
        showChatPanel()
    }

    private fun expandHeader() {
        if (!headerCollapsed) return
        headerCollapsibleContainer.visibility = View.VISIBLE
        ivToggleHeader.setImageResource(R.drawable.ic_title_close)
        headerCollapsed = false
    }

    /**
     * Shows the chat view. The empty placeholder and the message list are chosen from whether
     * messages is empty, so exactly one of the two is visible.
     */
    private fun showChatPanel() {
        faqVisible = false
        layoutFaq.visibility = View.GONE
        layoutEmpty.visibility = if (messages.isEmpty()) View.VISIBLE else View.GONE
        layoutInput.visibility = View.VISIBLE
        rvChatMessages.visibility = if (messages.isEmpty()) View.GONE else View.VISIBLE
        layoutFaqBubbles.visibility = View.VISIBLE
        // The bottom container is looked up on each call instead of being kept in a field.
        findViewById<View>(R.id.bottom_container).visibility = View.VISIBLE
    }

    /**
     * Shows the FAQ list and hides the chat list and input bar; the bubble row stays visible in
     * both panels.
     */
    private fun showFaqPanel() {
        faqVisible = true
        layoutFaq.visibility = View.VISIBLE
        layoutEmpty.visibility = View.GONE
        layoutInput.visibility = View.GONE
        rvChatMessages.visibility = View.GONE
        layoutFaqBubbles.visibility = View.VISIBLE
    }

    /**
     * Rebuilds the bubble row from scratch. Removing the old views first stops a second search
     * from adding chips to the first one's.
     */
    private fun renderFaqBubbles(list: List<FaqBean>) {
        flexboxFaqBubbles.removeAllViews()
        for (faq in list) {
            val itemView = LayoutInflater.from(this).inflate(R.layout.item_faq_bubble, flexboxFaqBubbles, false)
            itemView.findViewById<TextView>(R.id.tv_question).text = faq.questionText
            itemView.setOnClickListener { sendText(faq.questionText) }
            flexboxFaqBubbles.addView(itemView)
        }
    }

    /**
     * Prefers the nickname, then the user name; returns null when both are missing or blank, which
     * loadUserProfile treats as the cue to fetch the profile.
     */
    private fun getUserName(): String? {
        val userInfo = UserSession.userInfo
        val name = userInfo?.nickname
        if (name != null && !name.isBlank()) return name
        val username = userInfo?.userName
        return if (username != null && !username.isBlank()) username else null
    }


    private fun isImageMessage(item: ChatMessageBean): Boolean {
        return item.type == "image"
    }


    // Decides whether a service message shows the "request movie" card, and with which title
    private fun buildBubbleContent(item: ChatMessageBean, index: Int): Pair<Boolean, String> {
        val cardTitle = item.recognizedTitle.orEmpty().trim()
        // A server flag takes priority over everything, including user messages; the title may be
        // empty, and bindRequestCard then shows a generic prompt.
        if (item.notInCatalogFlag == true) {
            return Pair(true, cardTitle)
        }

        if (item.source == 1) {
            return Pair(false, "")
        }

        val content = item.content
        return if (isRequestMessage(content)) {
            // Takes the first title between Chinese book-title marks, at most 40 characters long;
            // for example, content containing 《X》 gives the title X.
            val bookMatch = Regex("《([^》]{1,40})》").find(content)
            val extractedTitle = if (bookMatch != null) bookMatch.groupValues[1].trim() else ""
            // Falls back in order: title marks in the content, then the server's recognizedTitle,
            // then the user's previous message.
            val finalTitle = if (extractedTitle.isNotEmpty()) {
                extractedTitle
            } else if (cardTitle.isNotEmpty()) {
                cardTitle
            } else {
                inferTitleFromPreviousAi(index)
            }
            Pair(true, finalTitle)
        } else {
            Pair(false, "")
        }
    }

    /**
     * True if the content contains any of the listed phrases; the check is a plain substring
     * match, with no word boundaries.
     */
    private fun isRequestMessage(content: String): Boolean {
        return content.contains("暂未收录") ||
                content.contains("暂未查询到") ||
                content.contains("登记求片") ||
                content.contains("求片意向") ||
                content.contains("已帮您登记") ||
                content.contains("提交求片") ||
                content.contains("求片申请") ||
                content.contains("未收录")
    }

    /**
     * Uses the message just before index, and only when it came from the user (source 1).
     * Out-of-range indexes, including 0, give an empty title.
     */
    private fun inferTitleFromPreviousAi(index: Int): String {
        val all = messages
        if (index <= 0 || index >= all.size) return ""
        val prev = all[index - 1]
        if (prev.source != 1) return ""
        return extractMovieTitle(prev.content)
    }

    /**
     * Returns the first title in book-title marks. Otherwise it strips one leading request word
     * and one trailing filler word and keeps the rest if it is 1 to 40 characters long; for
     * example, 想看ABC有吗 becomes ABC.
     */
    private fun extractMovieTitle(text: String): String {
        val bookMarkRegex = Regex("《([^》]{1,40})》")
        val bookMatch = bookMarkRegex.find(text, 0)
        if (bookMatch != null) {
            val fromBookMark = bookMatch.groupValues[1].trim()
            if (fromBookMark.isNotEmpty()) return fromBookMark
        }

        var title = text.trim()
        // Only the first matching prefix is removed; the two-character forms come before the bare
        // 看, so 想看 is not cut down to a leftover 想.
        val helper = listOf("求片", "想看", "找片", "搜索", "看", "查", "发我", "有没有", "有无")
        for (prefix in helper) {
            if (title.startsWith(prefix)) {
                title = title.substring(prefix.length).trim()
                break
            }
        }
        for (suffix in listOf("有吗", "全集", "资源", "在线播放", "播放", "吗")) {
            if (title.endsWith(suffix)) {
                title = title.substring(0, title.length - suffix.length).trim()
                break
            }
        }
        // An empty remainder, or one over 40 characters, is treated as no usable title.
        return if (title.length in 1..40) title else ""
    }

    /**
     * Chooses a film's corner tag. A custom tag is styled by TagStyler with a fallback colour;
     * otherwise vod_version, then defaultTag, is shown as plain text, and the tag is hidden when
     * both are empty.
     */
    private fun bindVersionTag(tvVersion: TextView?, vPoster: View?, index: Int, film: VodBean?) {
        tvVersion ?: return
        film ?: return
        val customDesc = film.customTag
        if (!customDesc.isNullOrEmpty()) {
            tvVersion.setBackgroundResource(R.drawable.bg_version_tag_custom)
            TagStyler.bindTag(tvVersion, index, film.tagType, customDesc, film.tagColor, film.tagTextColor, Color.parseColor("#ED9F2F"), 8)
        } else {
            val versionTag = film.vod_version
            val tag = if (!versionTag.isNullOrEmpty()) versionTag else film.defaultTag
            if (!tag.isNullOrEmpty()) {
                tvVersion.visibility = View.VISIBLE
                tvVersion.setBackgroundResource(R.drawable.bg_version_tag)
                tvVersion.text = tag
                // The poster shadow is hidden in both plain-tag branches; only the custom-tag path
                // leaves it to TagStyler.
                vPoster?.visibility = View.GONE
            } else {
                tvVersion.visibility = View.GONE
                vPoster?.visibility = View.GONE
            }
        }
    }

    private inner class FaqAdapter : BaseQuickAdapter<FaqBean, BaseViewHolder>(R.layout.item_faq) {
        override fun convert(helper: BaseViewHolder, item: FaqBean) {
            helper.setText(R.id.tv_question, item.questionText)
            helper.setText(R.id.tv_answer, item.answerText)
        }
    }

    private inner class FaqBubbleAdapter : BaseQuickAdapter<FaqBean, BaseViewHolder>(R.layout.item_faq_bubble) {
        override fun convert(helper: BaseViewHolder, item: FaqBean) {
            helper.setText(R.id.tv_question, item.questionText)
        }
    }

    /**
     * Picks the user or service row layout per message source; the layout passed to the
     * constructor is replaced by the one chosen in onCreateViewHolder.
     */
    private inner class ChatMessageAdapter : BaseQuickAdapter<ChatMessageBean, BaseViewHolder>(R.layout.item_chat_message_user) {
        private val VIEW_TYPE_USER = 1
        private val VIEW_TYPE_SERVICE = 2

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            val layoutResId = when (viewType) {
                VIEW_TYPE_USER -> R.layout.item_chat_message_user
                VIEW_TYPE_SERVICE -> R.layout.item_chat_message_service
                else -> R.layout.item_chat_message_user
            }
            return createBaseViewHolder(LayoutInflater.from(parent.context).inflate(layoutResId, parent, false))
        }

        override fun convert(helper: BaseViewHolder, item: ChatMessageBean) {
            val isUser = item.source == 1
            bindMessage(helper, item, isUser)
            // The time label depends on the neighbouring message, so it uses the holder's adapter
            // position to index into messages.
            val showTime = shouldShowTime(helper.adapterPosition)
            helper.setVisible(R.id.tv_time, showTime)
            if (showTime) {
                helper.setText(R.id.tv_time, item.timeText)
            }
            if (isUser) {
                val avatarView = helper.getView<ImageView>(R.id.iv_avatar)
                loadAvatar(avatarView, getUserName(), R.drawable.ic_default_avator)
                // The status icon shows while the message has no server id yet, meaning it is
                // still local or has failed.
                helper.setVisible(R.id.iv_status, item.id == 0)
            } else {
                // A per-message service avatar wins over the screen-wide one from
                // applyServiceInfo.
                val avatarUrl = item.serviceInfo?.avatarUrl ?: serviceInfo?.avatarUrl
                val avatarView = helper.getView<ImageView>(R.id.iv_avatar)
                loadAvatar(avatarView, avatarUrl, R.drawable.ic_customer_service)
                val bubbleContent = buildBubbleContent(item, helper.adapterPosition)
                bindRequestCard(helper, bubbleContent.first, bubbleContent.second)
                bindFilms(helper, item.films, bubbleContent.first)
                val serviceBubble = helper.getView<View>(R.id.layout_service_bubble)
                if (serviceBubble != null) {
                    // Cards and film lists need the full width; plain text wraps
                    val fillWidth = bubbleContent.first || (!item.films.isNullOrEmpty() && !bubbleContent.first)
                    val targetWidth = if (fillWidth) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
                    val layoutParams = serviceBubble.layoutParams
                    // layoutParams are reassigned only when the width actually changes, which
                    // avoids an extra layout pass on every bind.
                    if (layoutParams != null && layoutParams.width != targetWidth) {
                        layoutParams.width = targetWidth
                        serviceBubble.layoutParams = layoutParams
                    }
                }
            }
        }

        override fun getItemViewType(position: Int): Int {
            // source 1 is the user; any other value is drawn as a service message.
            return if (data[position].source == 1) VIEW_TYPE_USER else VIEW_TYPE_SERVICE
        }
    }

    // Shows the time label when more than 3 minutes passed since the previous message
    private fun shouldShowTime(position: Int): Boolean {
        // The first message always shows its time.
        if (position == 0) return true
        val current = messages[position]
        val previous = messages[position - 1]
        // For example, with times 1000 and 1200 the difference is 200, which is over 180, so the
        // label is shown; with 1000 and 1100 it is hidden.
        val timeDiff = current.createTimeMillis - previous.createTimeMillis
        return timeDiff > 180L
    }

    /**
     * Takes 46% of the screen width, clamped to between 104dp and 168dp in pixels. On a 1080-pixel
     * screen at density 3 that is 496, inside 312..504, so 496; on a 480-pixel screen at density 3
     * it is 220, raised to 312.
     */
    private fun getImageMaxWidth(context: Context): Int {
        val maxWidth = (context.resources.displayMetrics.widthPixels * 0.46f).toInt()
        val density = context.resources.displayMetrics.density
        val minPx = (density * 104f).toInt()
        val maxPx = (168f * density).toInt()
        return maxWidth.coerceIn(minPx, maxPx)
    }

    private fun getImageMaxHeight(context: Context): Int {
        // 200dp converted to pixels, for example 600 at density 3.
        return ((200f * context.resources.displayMetrics.density).toInt())
    }

    /**
     * Switches a row between image mode and text mode. Both branches reset what the other one set,
     * because RecyclerView reuses holders across message types.
     */
    private fun bindMessage(helper: BaseViewHolder, item: ChatMessageBean, isUser: Boolean) {
        val tvMessage = helper.getView<TextView>(R.id.tv_message)
        val ivMessageImage = helper.getView<ImageView>(R.id.iv_message_image)
        val serviceBubble = helper.getView<View>(R.id.layout_service_bubble)

        val isImage = isImageMessage(item)
        if (isImage) {
            tvMessage?.visibility = View.GONE
            serviceBubble?.visibility = View.GONE
            ivMessageImage.visibility = View.VISIBLE
            val imageMaxWidth = getImageMaxWidth(helper.itemView.context)
            val imageMaxHeight = getImageMaxHeight(helper.itemView.context)
            // The view's width is fixed to the maximum and its height wraps, so the row keeps a
            // stable size while Glide is still loading.
            sizeImageView(ivMessageImage, imageMaxWidth, imageMaxHeight)
            if (isUser) {
                ivMessageImage.background = DrawableUtil.createRoundDrawable(helper.itemView.context, 16f)
            } else {
                ivMessageImage.setBackgroundResource(R.drawable.bg_chat_message_service)
            }
            Glide.with(helper.itemView.context)
                .load(ImageUrlResolver.resolve(item.content))
                .apply(
                    RequestOptions()
                        .placeholder(R.drawable.ic_placeholder)
                        .error(R.drawable.ic_placeholder)
                        .override(imageMaxWidth, imageMaxHeight)
                        .fitCenter()
                        .transform(RoundedCorners(16))
                )
                .into(ivMessageImage)
            ivMessageImage.setOnClickListener {
                openImagePreview(item.content)
            }
        } else {
            // Undoes sizeImageView and clears the click listener, so a holder reused from an image
            // row neither stays sized nor opens a preview.
            resetImageSize(ivMessageImage)
            ivMessageImage.visibility = View.GONE
            ivMessageImage.setOnClickListener(null)
            serviceBubble?.visibility = View.VISIBLE
            // Blank text hides the text view entirely, leaving room for a card or film list in the
            // same bubble.
            val hasText = !item.content.isBlank()
            tvMessage?.visibility = if (hasText) View.VISIBLE else View.GONE
            if (hasText) {
                helper.setText(R.id.tv_message, item.content)
            }
            if (isUser && tvMessage != null) {
                tvMessage.background = DrawableUtil.createRoundDrawable(helper.itemView.context, 16f)
            }
        }
    }

    /**
     * Fills the film list inside a service bubble. Old rows are always removed first, because the
     * holder may be reused from a message with different films.
     */
    private fun bindFilms(helper: BaseViewHolder, films: List<VodBean>?, isUser: Boolean) {
        val llFilms = helper.getView<LinearLayout>(R.id.ll_service_films) ?: return
        val llFilmsList = helper.getView<LinearLayout>(R.id.ll_service_films_list) ?: return
        if (isUser || films.isNullOrEmpty()) {
            llFilms.visibility = View.GONE
            llFilmsList.removeAllViews()
        } else {
            llFilms.visibility = View.VISIBLE
            llFilmsList.removeAllViews()
            val inflater = LayoutInflater.from(helper.itemView.context)
            films.forEachIndexed { index, item ->
                val itemView = inflater.inflate(R.layout.item_ai_recommend_movie, llFilmsList, false)
                val ivPoster = itemView.findViewById<ImageView>(R.id.iv_movie_poster)
                val vPosterShadow = itemView.findViewById<View>(R.id.v_movie_poster_shadow)
                val tvVersion = itemView.findViewById<TextView>(R.id.tv_movie_version)
                val tvTitle = itemView.findViewById<TextView>(R.id.tv_movie_title)
                val tvMeta = itemView.findViewById<TextView>(R.id.tv_movie_meta)
                val tvActor = itemView.findViewById<TextView>(R.id.tv_movie_actor)
                val tvScore = itemView.findViewById<TextView>(R.id.tv_movie_score)
                val tvRemarks = itemView.findViewById<TextView>(R.id.tv_movie_remarks)

                bindVersionTag(tvVersion, vPosterShadow, index, item)
                tvTitle.text = item.vod_name ?: ""
                val metaParts = ArrayList<String>()
                if (!item.vod_year.isNullOrEmpty()) metaParts.add(item.vod_year)
                if (!item.vod_area.isNullOrEmpty()) metaParts.add(item.vod_area)
                if (!item.vod_class.isNullOrEmpty()) metaParts.add(item.vod_class)
                // For example, year 2020 and area X join as "2020 · X"; when all three parts are
                // empty, a fixed label is shown instead.
                tvMeta.text = if (metaParts.isEmpty()) "精选影片" else metaParts.joinToString(" · ")

                val actor = item.vod_actor
                if (actor.isNullOrEmpty()) {
                    tvActor.visibility = View.GONE
                } else {
                    tvActor.visibility = View.VISIBLE
                    // Both ASCII and full-width commas become " / ".
                    val normalized = actor.replace(",", " / ").replace("，", " / ")
                    tvActor.text = "主演：$normalized"
                }

                val score = item.vod_score
                // Empty scores and the literal zero strings "0" and "0.0" hide the score; any
                // other string is shown as it comes.
                if (score.isNullOrEmpty() || score == "0" || score == "0.0") {
                    tvScore.visibility = View.GONE
                } else {
                    tvScore.visibility = View.VISIBLE
                    tvScore.text = score
                }

                val remarks = item.vod_remarks
                if (remarks.isNullOrEmpty()) {
                    tvRemarks.visibility = View.GONE
                } else {
                    tvRemarks.visibility = View.VISIBLE
                    tvRemarks.text = remarks
                }

                if (ivPoster != null) {
                    Glide.with(helper.itemView.context)
                        .load(item.vod_pic)
                        .thumbnail(0.15f)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.bg_yellow)
                        .error(R.drawable.bg_yellow)
                        .into(ivPoster)
                }
                itemView.setOnClickListener {
                    PlayActivity.start(item)
                }
                llFilmsList.addView(itemView)
            }
        }
    }

    /**
     * Shows or hides the request card. Its listeners are set on show and cleared on hide, so a
     * reused holder never opens a dialog for another message's title.
     */
    private fun bindRequestCard(helper: BaseViewHolder, shouldShow: Boolean, recognizedTitle: String) {
        val requestCard = helper.getView<LinearLayout>(R.id.ll_service_not_catalog_card) ?: return
        if (shouldShow) {
            requestCard.visibility = View.VISIBLE
            val requestTitle = recognizedTitle.trim()
            helper.getView<TextView>(R.id.tv_service_not_catalog_title)?.let { titleView ->
                if (requestTitle.isNotEmpty()) {
                    titleView.text = "想看《$requestTitle》？"
                } else {
                    titleView.text = "想看这部影片？"
                }
            }
            helper.getView<TextView>(R.id.tv_service_not_catalog_hint)?.text = "提交求片，小编尽快安排上架"
            // One listener serves both the card and its button, so either tap opens the request
            // dialog with the same title.
            val requestClickListener = View.OnClickListener {
                openAiSearch(requestTitle)
            }
            requestCard.setOnClickListener(requestClickListener)
            helper.getView<TextView>(R.id.btn_service_request_movie)?.setOnClickListener(requestClickListener)
        } else {
            requestCard.visibility = View.GONE
            requestCard.setOnClickListener(null)
            helper.getView<TextView>(R.id.btn_service_request_movie)?.setOnClickListener(null)
        }
    }

    private fun openImagePreview(url: String) {
        // Blank content has nothing to preview, so the tap does nothing.
        if (url.isBlank()) return
        CsImagePreviewActivity.Companion.start(this, url)
    }

    private fun sizeImageView(imageView: ImageView, maxWidth: Int, maxHeight: Int) {
        val layoutParams = imageView.layoutParams
        layoutParams.width = maxWidth
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        imageView.layoutParams = layoutParams
        imageView.maxWidth = maxWidth
        imageView.maxHeight = maxHeight
        // adjustViewBounds together with maxWidth and maxHeight lets the wrapped height follow the
        // image's aspect ratio inside the limits.
        imageView.adjustViewBounds = true
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
    }

    private fun resetImageSize(imageView: ImageView) {
        val layoutParams = imageView.layoutParams
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        imageView.layoutParams = layoutParams
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == REQUEST_PICK_IMAGE) {
            val result = PictureSelector.obtainMultipleResult(data)
            if (result.isNotEmpty()) {
                val item = result[0]
                // Prefers the compressed file, then a crop result, then the original path; for
                // example, a compressed item with a non-empty compressPath sends that path, and
                // anything else falls through.
                val path = if (item.isCompressed && !item.compressPath.isNullOrEmpty()) {
                    item.compressPath
                } else if (item.isCut) {
                    if (!item.cutPath.isNullOrEmpty()) item.cutPath else item.path
                } else {
                    item.path
                }
                // Nothing is sent when the chosen path is null or empty.
                if (!path.isNullOrEmpty()) {
                    sendImage(path)
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reapplied because a day/night switch changes the uiMode that decides whether the status
        // bar icons are light or dark.
        applyStatusBarStyle()
    }

    private fun applyStatusBarStyle() {
        // Dark mode is read from the current configuration, so this stays right after
        // onConfigurationChanged.
        val isDarkMode = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        BarUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.color_ai_header_bg))
        BarUtils.setStatusBarLightMode(this, !isDarkMode)
        val decorView = window.decorView
        // The light-status-bar flag is also set or cleared on the decor view directly, next to the
        // BarUtils call, so the icon colour follows isDarkMode in both cases.
        var flags = decorView.systemUiVisibility
        if (!isDarkMode) {
            flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            flags = flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
        decorView.systemUiVisibility = flags
        window.statusBarColor = ContextCompat.getColor(this, R.color.color_ai_header_bg)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.color_system_bar)
    }
}
