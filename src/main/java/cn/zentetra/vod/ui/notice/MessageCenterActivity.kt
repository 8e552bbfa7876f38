package cn.zentetra.vod.ui.notice

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import api.VodApi
import app.net.RequestSubscriber
import app.net.callback.ApiCallback
import app.session.ApiGuard
import app.session.ServiceLocator
import app.session.ToastUtils2
import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.MarkMessagesReadBody
import cn.zentetra.vod.bean.UcInboxPageBean
import cn.zentetra.vod.bean.UcUnreadCountBean
import cn.zentetra.vod.ui.message.MessageSettingsActivity
import cn.zentetra.vod.ui.notice.fragment.MessageListFragment
import exception.ApiException

/**
 * 消息中心：点赞、回复、系统公告、系统消息四个标签，每个标签一个 [MessageListFragment]。
 *
 * Tab codes are the ones MessageListFragment takes (1 like, 2 reply, 3 announcement, 4 system).
 * The "selected_tab" extra picks a tab directly (JPushHelper); without it, a "message_type" extra
 * is read as the API's push type and mapped the way JPushHelper.openMessageCenterByType maps it
 * (NotificationHelper sends 5 for announcements). A new intent for a running screen
 * (SINGLE_TOP) switches the tab in place.
 */
class MessageCenterActivity : BaseActivity() {

    companion object {
        const val EXTRA_SELECTED_TAB = "selected_tab"
        const val EXTRA_MESSAGE_TYPE = "message_type"
        const val ACTION_OPEN_NOTICE_TAB = "cn.zentetra.vod.ACTION_OPEN_NOTICE_TAB"

        const val TAB_LIKE = 1
        const val TAB_REPLY = 2
        const val TAB_ANNOUNCEMENT = 3
        const val TAB_SYSTEM = 4

        private val TAB_CODES = intArrayOf(TAB_LIKE, TAB_REPLY, TAB_ANNOUNCEMENT, TAB_SYSTEM)
        private val CATEGORY_KEYS = arrayOf("like", "reply", "announcement", "system")

        @JvmStatic
        fun start(context: Context) {
            start(context, TAB_LIKE)
        }

        @JvmStatic
        fun start(context: Context, tab: Int) {
            val intent = Intent(context, MessageCenterActivity::class.java)
            intent.putExtra(EXTRA_SELECTED_TAB, tab)
            if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /** API push type -> tab code, as JPushHelper.openMessageCenterByType maps it. */
        @JvmStatic
        fun tabForApiType(apiType: Int): Int = when (apiType) {
            1 -> TAB_SYSTEM
            2 -> TAB_LIKE
            4 -> TAB_REPLY
            3, 5 -> TAB_ANNOUNCEMENT
            else -> TAB_LIKE
        }

        /** The tab an intent asks for: selected_tab, else message_type mapped, else the like tab. */
        @JvmStatic
        fun tabFromIntent(intent: Intent?): Int {
            if (intent == null) return TAB_LIKE
            val tab = intent.getIntExtra(EXTRA_SELECTED_TAB, 0)
            if (tab in TAB_LIKE..TAB_SYSTEM) return tab
            if (intent.hasExtra(EXTRA_MESSAGE_TYPE)) return tabForApiType(intent.getIntExtra(EXTRA_MESSAGE_TYPE, 0))
            return TAB_LIKE
        }
    }

    private lateinit var viewPager: ViewPager2
    private lateinit var tabViews: Array<TextView>
    private var currentTab = TAB_LIKE
    private var filterMode = 0 // 0 全部, 1 未读
    private val fragments = HashMap<Int, MessageListFragment>()
    private var markingRead = false

    override fun getLayoutResID(): Int = R.layout.activity_message_center

    override fun initView() {
        super.initView()
        val statusBar = findViewById<View>(R.id.status_bar)
        val resId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resId > 0) {
            statusBar.layoutParams = statusBar.layoutParams.apply { height = resources.getDimensionPixelSize(resId) }
        }
        tabViews = arrayOf(
            findViewById(R.id.tab_like),
            findViewById(R.id.tab_reply),
            findViewById(R.id.tab_announcement),
            findViewById(R.id.tab_system),
        )
        viewPager = findViewById(R.id.vp_message)
        viewPager.offscreenPageLimit = TAB_CODES.size
        viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = TAB_CODES.size
            override fun createFragment(position: Int): Fragment {
                val fragment = MessageListFragment.newInstance(TAB_CODES[position], filterMode)
                fragments[TAB_CODES[position]] = fragment
                return fragment
            }
        }
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                currentTab = TAB_CODES[position]
                updateTabStyles()
            }
        })
    }

    override fun initListener() {
        super.initListener()
        findViewById<RelativeLayout>(R.id.rlBack).setOnClickListener { finish() }
        tabViews.forEachIndexed { index, tv -> tv.setOnClickListener { selectTab(TAB_CODES[index]) } }
        findViewById<View>(R.id.iv_message_settings).setOnClickListener {
            startActivity(Intent(this, MessageSettingsActivity::class.java))
        }
        findViewById<TextView>(R.id.tv_mark_all_read).setOnClickListener { markCurrentTabRead() }
        findViewById<TextView>(R.id.tv_filter_all).setOnClickListener { setFilter(0) }
        findViewById<TextView>(R.id.tv_filter_unread).setOnClickListener { setFilter(1) }
    }

    override fun initData() {
        super.initData()
        updateFilterStyles()
        selectTab(tabFromIntent(intent), smooth = false)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        selectTab(tabFromIntent(intent), smooth = false)
        findFragment(currentTab)?.requestLoad()
    }

    override fun onResume() {
        super.onResume()
        refreshBadgesSafely()
    }

    fun selectTab(tab: Int, smooth: Boolean = true) {
        val position = TAB_CODES.indexOf(tab).coerceAtLeast(0)
        currentTab = TAB_CODES[position]
        if (viewPager.currentItem != position) viewPager.setCurrentItem(position, smooth)
        updateTabStyles()
    }

    fun getCurrentTab(): Int = currentTab

    private fun findFragment(tab: Int): MessageListFragment? {
        fragments[tab]?.takeIf { it.isAdded }?.let { return it }
        // FragmentStateAdapter tags its pages "f" + item id (the position here).
        val tagged = supportFragmentManager.findFragmentByTag("f" + TAB_CODES.indexOf(tab)) as? MessageListFragment
        if (tagged != null) fragments[tab] = tagged
        return tagged
    }

    private fun setFilter(mode: Int) {
        if (filterMode == mode) return
        filterMode = mode
        updateFilterStyles()
        for (tab in TAB_CODES) findFragment(tab)?.setFilterMode(mode)
    }

    /**
     * Marks the current tab's unread messages read on the server (one inbox page of up to 100),
     * then in the list, then refreshes the badges.
     */
    private fun markCurrentTabRead() {
        if (markingRead) return
        val api = ServiceLocator.INSTANCE.createJsonService(VodApi::class.java)
        if (ApiGuard.isUnavailable(api)) return
        markingRead = true
        val tab = currentTab
        val category = CATEGORY_KEYS[TAB_CODES.indexOf(tab)]
        RequestSubscriber.subscribeForActivity(this, api.ucMessagesInbox(category, "android", 1, 100),
            object : ApiCallback<UcInboxPageBean>() {
                override fun onSuccess(data: UcInboxPageBean) {
                    val ids = data.list.orEmpty().filter { !it.read && it.itemId.isNotBlank() }.map { it.itemId }
                    if (ids.isEmpty()) {
                        markingRead = false
                        findFragment(tab)?.markAllAsRead()
                        ToastUtils2.showShort(this@MessageCenterActivity, getString(R.string.message_center_all_read))
                        return
                    }
                    RequestSubscriber.subscribeForActivity(this@MessageCenterActivity,
                        api.markMessagesRead(MarkMessagesReadBody(itemIds = ids)),
                        object : ApiCallback<Any?>() {
                            override fun onSuccess(data: Any?) {
                                markingRead = false
                                findFragment(tab)?.markAllAsRead()
                                refreshBadgesSafely()
                                ToastUtils2.showShort(this@MessageCenterActivity, getString(R.string.message_center_marked_read))
                            }

                            override fun onError(e: ApiException) {
                                markingRead = false
                                ToastUtils2.showShort(this@MessageCenterActivity, e.message ?: getString(R.string.message_center_mark_failed))
                            }
                        })
                }

                override fun onError(e: ApiException) {
                    markingRead = false
                    ToastUtils2.showShort(this@MessageCenterActivity, e.message ?: getString(R.string.message_center_mark_failed))
                }
            })
    }

    /**
     * Reloads the unread counts: the announcement tab shows its own count, the header the total.
     * Never throws (the list calls it from its click handler); a failed request leaves the badges.
     */
    fun refreshBadgesSafely() {
        try {
            val api = ServiceLocator.INSTANCE.createJsonService(VodApi::class.java)
            if (ApiGuard.isUnavailable(api)) return
            RequestSubscriber.subscribeForActivity(this, api.ucUnreadMessageCount("android"),
                object : ApiCallback<UcUnreadCountBean>() {
                    override fun onSuccess(data: UcUnreadCountBean) {
                        val total = data.totalValue ?: (data.notificationUnreadValue + data.announcementUnreadValue)
                        setBadge(findViewById(R.id.tv_unread_total), total)
                        setBadge(findViewById(R.id.tv_badge_announcement), data.announcementUnreadValue)
                    }

                    override fun onError(e: ApiException) = Unit
                })
        } catch (_: Exception) {
        }
    }

    private fun setBadge(view: TextView?, count: Long) {
        if (view == null) return
        if (count <= 0) {
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
            view.text = if (count > 99) "99+" else count.toString()
        }
    }

    private fun updateTabStyles() {
        TAB_CODES.forEachIndexed { index, code ->
            val tv = tabViews[index]
            val selected = code == currentTab
            tv.setTextColor(resources.getColor(if (selected) R.color.app_bt else R.color.app_fbt))
            tv.textSize = if (selected) 17f else 15f
            tv.typeface = if (selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
    }

    private fun updateFilterStyles() {
        val all = findViewById<TextView>(R.id.tv_filter_all)
        val unread = findViewById<TextView>(R.id.tv_filter_unread)
        all.setTextColor(resources.getColor(if (filterMode == 0) R.color.app_bt else R.color.app_fbt))
        unread.setTextColor(resources.getColor(if (filterMode == 1) R.color.app_bt else R.color.app_fbt))
        all.typeface = if (filterMode == 0) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        unread.typeface = if (filterMode == 1) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }
}
