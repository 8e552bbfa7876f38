package cn.zentetra.vod.ui.user

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import api.VodApi
import app.api.ApiConfig
import app.config.ConfigStore
import app.config.MemberGroupManager
import app.config.ThemeUtils
import app.net.RequestSubscriber
import app.net.callback.ApiCallback
import app.net.callback.LoadingSubscriber
import exception.ApiException
import app.session.ApiGuard
import app.session.GrowthLevelMatcher
import app.session.PlayProgressFormatter
import app.session.PlayScoreMapper
import app.session.RetrofitManager
import app.session.UserInfoConverter
import app.session.UserSession
import cn.zentetra.vod.App
import cn.zentetra.vod.R
import cn.zentetra.vod.bean.LoginBean
import cn.zentetra.vod.bean.LogoutBean
import cn.zentetra.vod.bean.OpenShareEvent
import cn.zentetra.vod.bean.Page
import cn.zentetra.vod.bean.PlayScoreBean
import cn.zentetra.vod.bean.UcPlayProgressItemBean
import cn.zentetra.vod.bean.UcUnreadCountBean
import cn.zentetra.vod.bean.UcUserProfileBean
import cn.zentetra.vod.bean.UserBackgroundBean
import cn.zentetra.vod.bean.UserBackgroundChangedEvent
import cn.zentetra.vod.bean.UserInfoBean
import cn.zentetra.vod.ui.coin.CoinActivity
import cn.zentetra.vod.ui.collection.CollectionActivity
import cn.zentetra.vod.ui.down.AllDownloadActivity
import cn.zentetra.vod.ui.growth.GrowthActivity
import cn.zentetra.vod.ui.invite.InviteWebActivity
import cn.zentetra.vod.ui.login.LoginActivity
import cn.zentetra.vod.ui.member.MembershipActivity
import cn.zentetra.vod.ui.notice.MessageCenterActivity
import cn.zentetra.vod.ui.play.PlayActivity
import cn.zentetra.vod.ui.purchase.PurchaseRecordActivity
import cn.zentetra.vod.ui.qrcode.QrScanActivity
import cn.zentetra.vod.ui.score.PlayScoreActivity
import cn.zentetra.vod.ui.service.ServiceManageActivity
import cn.zentetra.vod.ui.settings.ProfileActivity
import cn.zentetra.vod.ui.settings.SettingsActivity
import cn.zentetra.vod.ui.share.ShareActivity
import cn.zentetra.vod.ui.sign.SignInActivity
import cn.zentetra.vod.ui.task.TaskCenterActivity
import cn.zentetra.vod.watchparty.WatchPartyLobbyActivity
import com.blankj.utilcode.util.ActivityUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.github.StormWyrm.wanandroid.base.fragment.BaseFragment
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import kotlinx.android.synthetic.main.fragment_user.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class UserFragment : BaseFragment() {
    private val preferencesName = "user_preferences"
    private val vipKey = "isVip"

    companion object {
        @JvmField @Volatile var membershipCardShown = false

        @JvmStatic
        fun newInstance(): UserFragment {
            val args = Bundle()
            val fragment = UserFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun A(): Int {
        return R.layout.fragment_user
    }

    override fun E() {
        super.E()
        tvLogin.setOnClickListener(this::onLoginClick)
        iv_user_pic.setOnClickListener(this::openProfile)
        tv_user_name.setOnClickListener(this::openProfileByName)
        iv_notification.setOnClickListener(this::openMessageCenter)
        view?.findViewById<LinearLayout>(R.id.ll_my_points)?.setOnClickListener(this::openSignIn)
        view?.findViewById<LinearLayout>(R.id.ll_gift_card)?.setOnClickListener(this::openTaskCenter)
        view?.findViewById<LinearLayout>(R.id.ll_my_coins)?.setOnClickListener(this::openCoins)
        view?.findViewById<LinearLayout>(R.id.ll_join_now)?.setOnClickListener(this::openMembershipFromJoin)
        val membershipCard = view?.findViewById<CardView>(R.id.membership_card)
        membershipCard?.setOnClickListener(this::openMembershipFromCard)
        membershipCard?.findViewById<RelativeLayout>(R.id.membership_card_content)?.setOnClickListener(this::onMembershipClick)
        tv_user_sign.setOnClickListener(this::onSignClick)
        llCollect.setOnClickListener(this::openCollection)
        view?.findViewById<LinearLayout>(R.id.llPurchaseRecord)?.setOnClickListener(this::openPurchaseRecord)
        llPlayScore.setOnClickListener(this::openPlayScore)
        view?.findViewById<LinearLayout>(R.id.llDownloadRecord)?.setOnClickListener(this::openDownloads)
        view?.findViewById<LinearLayout>(R.id.llWatchParty)?.setOnClickListener(this::openWatchParty)
        view?.findViewById<LinearLayout>(R.id.llServiceManage)?.setOnClickListener(this::openServiceManage)
        llSettings.setOnClickListener(this::openSettings)
        llExpand.setOnClickListener(this::openInvite)
        view?.findViewById<ImageView>(R.id.iv_scan_code)?.setOnClickListener(this::onClick)
    }

    override fun G() {
        super.G()
        val intentFilter = IntentFilter()
        intentFilter.addAction("android.intent.action.AddPlayScore")
        B().registerReceiver(playReceiver, intentFilter)

        val regTip = App.startBean?.document?.register?.tip
        if (!regTip.isNullOrEmpty()) {
            tv_user_tip.text = regTip
        }
        rvPlayScore.layoutManager = LinearLayoutManager(activity).apply {
            orientation = LinearLayoutManager.HORIZONTAL
        }
        rvPlayScore.adapter = playScoreAdapter
        clearUnreadBadge()
        applyEntryVisibility()
    }

    private fun resolveUrl(url: String): String {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url
        }
        return "${ApiConfig.getBaseUrl()}/$url"
    }

    fun openBrowser(url: String) {
        val intent = Intent()
        intent.action = "android.intent.action.VIEW"
        intent.data = Uri.parse(url)
        if (intent.resolveActivity(App.getInstance().packageManager) != null) {
            startActivity(intent)
        }
    }

    class PlayVideoReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.i(PlayVideoReceiver::class.java.name, "onReceive playscore")
        }
    }

    var visibleFlag = true

    override fun K(): Boolean {
        return visibleFlag
    }

    override fun O(flag: Boolean) {
        visibleFlag = flag
    }

    @JvmField
    var self: UserFragment = this

    private fun clearUnreadBadge() {
        view?.findViewById<TextView>(cn.zhuzhumeiju.android.R.id.tv_unread_count)?.visibility = View.GONE
    }

    private fun hideUnreadBadge() {
        view?.findViewById<TextView>(cn.zhuzhumeiju.android.R.id.tv_unread_count)?.visibility = View.GONE
    }

    var loginChecked = false

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 || requestCode == 2) {
            refreshPlayScores()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    @Subscribe
    fun onLoginSucces(loginBean: LoginBean? = null) {
        val service = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isUnavailable(service)) return
        RequestSubscriber.subscribeForFragment(
            this,
            service.getUserProfile(),
            object : ApiCallback<UcUserProfileBean>() {
                override fun onSuccess(data: UcUserProfileBean) {
                    val userInfoBean = UserInfoConverter.toUserInfo(data)
                    mergeBackgroundInfo(userInfoBean)
                    UserSession.userInfo = userInfoBean
                    refreshUserInfo(userInfoBean)
                    refreshPlayScores()
                    loadUnreadCount()
                    EventBus.getDefault().post(data)
                }

                override fun onError(e: ApiException) {}
            }
        )
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onOpenShareEvent(openShareEvent: OpenShareEvent) {
        if (!UserSession.hasSession()) {
            LoginActivity.start()
        } else {
            ActivityUtils.startActivity(ShareActivity::class.java)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogout(logoutBean: LogoutBean? = null) {
        UserSession.userInfo = null
        refreshUserInfo(null)
        tv_unread_count?.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        refreshUserInfo(null)
        refreshPlayScores()
        if (UserSession.hasSession()) {
            onLoginSucces()
            loadUnreadCount()
            loadBackground()
        } else {
            tv_unread_count?.visibility = View.GONE
        }
    }

    override fun onHiddenChanged(z: Boolean) {
        super.onHiddenChanged(z)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            refreshUserInfo(null)
            refreshPlayScores()
            if (UserSession.hasSession()) {
                onLoginSucces()
            }
        }
    }

    private fun loadBackground() {
        if (!UserSession.hasSession()) return

        val cachedUrl = UserSession.userInfo?.backgroundInfo?.bgImg?.trim().orEmpty()
        if (cachedUrl.isNotEmpty()) {
            loadHeaderBackground(cachedUrl, true)
            return
        }

        val service = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isUnavailable(service)) return

        RequestSubscriber.subscribeForFragment(this, service.getUserBackgrounds(), object : ApiCallback<UserBackgroundBean>() {
            override fun onSuccess(data: UserBackgroundBean) {
                val current = data.current ?: return
                val current2 = UserSession.userInfo ?: UserInfoBean()
                val backgroundInfo = current2.backgroundInfo ?: UserInfoBean.BackgroundInfo()
                backgroundInfo.bgId = current.bgId
                backgroundInfo.bgName = current.bgName
                backgroundInfo.bgThumb = current.bgThumb
                backgroundInfo.bgImg = current.bgImg
                current2.backgroundInfo = backgroundInfo
                UserSession.userInfo = current2
                loadHeaderBackground(current.bgImg, true)
            }

            override fun onError(e: ApiException) {
                Log.w("UserFragment", "load user background failed: ${e.errorMessage}")
            }
        })
    }

    private fun loadUnreadCount() {
        if (!UserSession.hasSession()) return

        val service = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isUnavailable(service)) return

        RequestSubscriber.subscribeForFragment(this, service.ucUnreadMessageCount("android"), object : ApiCallback<UcUnreadCountBean>() {
            override fun onSuccess(data: UcUnreadCountBean) {
                val count = (data.totalValue
                    ?: (data.notificationUnreadValue + data.announcementUnreadValue)).toInt()
                updateUnreadCount(count.coerceAtLeast(0))
            }

            override fun onError(e: ApiException) {
                Log.e("UserFragment", "获取未读消息数量失败: ${e.errorMessage}")
            }
        })
    }

    private fun loadHeaderBackground(bgImage: String?, isLogged: Boolean) {
        val headerImg = view?.findViewById<ImageView>(R.id.iv_header_bg) ?: return
        val fragmentContext = context ?: return
        val defaultRes = if (isLogged) {
            R.drawable.bg_user_header_logged_in
        } else {
            R.drawable.bg_user_header_logged_out
        }
        val bgUrl = bgImage?.trim().orEmpty()
        if (isLogged && bgUrl.isNotEmpty()) {
            Glide.with(fragmentContext)
                .load(resolveUrl(bgUrl))
                .placeholder(defaultRes)
                .error(defaultRes)
                .centerCrop()
                .into(headerImg)
        } else {
            Glide.with(fragmentContext).clear(headerImg)
            headerImg.setImageResource(defaultRes)
        }
    }

    private fun saveBackgroundInfo(event: UserBackgroundChangedEvent) {
        val bgImg = event.bgImg?.trim().orEmpty()
        if (bgImg.isEmpty()) return

        val userInfoBean = UserSession.userInfo ?: UserInfoBean()
        val backgroundInfo = userInfoBean.backgroundInfo ?: UserInfoBean.BackgroundInfo()
        backgroundInfo.bgId = event.bgId
        backgroundInfo.bgName = event.bgName
        backgroundInfo.bgThumb = event.bgThumb
        backgroundInfo.bgImg = event.bgImg
        userInfoBean.backgroundInfo = backgroundInfo
        UserSession.userInfo = userInfoBean
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserBackgroundChanged(event: UserBackgroundChangedEvent) {
        saveBackgroundInfo(event)
        loadHeaderBackground(event.bgImg, UserSession.hasSession())
    }

    private fun resolveBackgroundUrl(userInfoBean: UserInfoBean?): String? {
        val newUrl = userInfoBean?.backgroundInfo?.bgImg?.trim().orEmpty()
        if (newUrl.isNotEmpty()) {
            return newUrl
        }
        val cachedUrl = UserSession.userInfo?.backgroundInfo?.bgImg?.trim().orEmpty()
        return cachedUrl.takeIf { it.isNotEmpty() }
    }

    private fun mergeBackgroundInfo(userInfoBean: UserInfoBean) {
        val cachedBackgroundInfo = UserSession.userInfo?.backgroundInfo
        if (cachedBackgroundInfo?.bgImg?.trim().orEmpty().isEmpty()) return
        if (userInfoBean.backgroundInfo?.bgImg?.trim().orEmpty().isEmpty()) {
            userInfoBean.backgroundInfo = cachedBackgroundInfo
        }
    }

    fun loadMineConfig(): JSONObject? {
        return try {
            val raw = ConfigStore.getConfig("mine")
            if (!raw.isNullOrBlank()) JSONObject(raw) else null
        } catch (_: Exception) {
            null
        }
    }

    private fun getConfigFlag(config: JSONObject?, key: String, defaultValue: Boolean): Boolean {
        return if (config != null && config.has(key)) config.optBoolean(key, defaultValue) else defaultValue
    }

    private fun setViewVisibility(viewId: Int, visible: Boolean) {
        view?.findViewById<View>(viewId)?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun applyEntryVisibility() {
        val config = loadMineConfig()
        val showSign = getConfigFlag(config, "showSign", true)
        val showTask = getConfigFlag(config, "showTask", true)
        val showCoins = getConfigFlag(config, "showCoins", true)

        setViewVisibility(cn.zhuzhumeiju.android.R.id.ll_my_points, showSign)
        setViewVisibility(cn.zhuzhumeiju.android.R.id.ll_gift_card, showTask)
        setViewVisibility(cn.zhuzhumeiju.android.R.id.ll_my_coins, showCoins)
        setViewVisibility(R.id.ll_growth_entries, showSign || showTask || showCoins)

        applyEntryIcon(config, "signIconUrl", "signLabel", R.id.iv_my_points, R.id.tv_my_points_label, R.drawable.ic_my_points, R.string.sign)
        applyEntryIcon(config, "taskIconUrl", "taskLabel", R.id.iv_gift_card, R.id.tv_gift_card_label, R.drawable.ic_gift_card, R.string.task_tip)
        applyEntryIcon(config, "coinIconUrl", "coinLabel", R.id.iv_my_coins, R.id.tv_my_coins_label, R.drawable.ic_my_coins, R.string.gold_coin)

        val showHistory = getConfigFlag(config, "showHistory", true)
        setViewVisibility(cn.zhuzhumeiju.android.R.id.llPlayScore, showHistory)
        setViewVisibility(cn.zhuzhumeiju.android.R.id.rvPlayScore, showHistory)
        if (!showHistory) {
            playScoreAdapter.setNewData(ArrayList())
        }

        setViewVisibility(cn.zhuzhumeiju.android.R.id.llCollect, getConfigFlag(config, "showFavorite", true))

        setViewVisibility(R.id.llPurchaseRecord, getConfigFlag(config, "showOrders", true))

        applyMembershipVisibility(config)

        setViewVisibility(R.id.llDownloadRecord, getConfigFlag(config, "showDownloadRecord", getConfigFlag(config, "showDownload", true)))

        setViewVisibility(R.id.llWatchParty, getConfigFlag(config, "showWatchParty", true))

        val showInvite = getConfigFlag(config, "showInvite", true)
        setViewVisibility(cn.zhuzhumeiju.android.R.id.llExpand, showInvite)
        setViewVisibility(R.id.line_expand, showInvite)

        setViewVisibility(R.id.llServiceManage, getConfigFlag(config, "showServiceManage", getConfigFlag(config, "showSettings", true)))
    }

    private fun applyMembershipVisibility(config: JSONObject?) {
        val membershipCard = view?.findViewById<CardView>(R.id.membership_card) ?: return
        val purchaseEnabled = getConfigFlag(config, "showMembershipPurchase", true)
        val visible = purchaseEnabled && membershipCardShown

        alignHeaderToCard(visible)
        membershipCard.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun showMembershipCard() {
        if (membershipCardShown) return
        if (!getConfigFlag(loadMineConfig(), "showMembershipPurchase", true)) return

        val card = view?.findViewById<CardView>(R.id.membership_card) ?: return
        membershipCardShown = true
        alignHeaderToCard(true)
        card.visibility = View.VISIBLE
        card.post { revealMembershipCard(card) }
    }

    private fun revealMembershipCard(card: CardView) {
        if (isAdded && card.visibility == View.VISIBLE) {
            card.startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.slide_up))
        }
    }

    private fun alignHeaderToCard(cardVisible: Boolean) {
        val headerBg = view?.findViewById<ImageView>(R.id.iv_header_bg) ?: return
        val lp = headerBg.layoutParams as? RelativeLayout.LayoutParams ?: return
        val anchorId = if (cardVisible) R.id.membership_card else R.id.header_layout
        lp.removeRule(RelativeLayout.ALIGN_BOTTOM)
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, anchorId)
        headerBg.layoutParams = lp
    }

    private fun applyEntryIcon(
        config: JSONObject?,
        iconKey: String,
        labelKey: String,
        iconViewId: Int,
        labelViewId: Int,
        defaultDrawable: Int,
        defaultLabelRes: Int
    ) {
        val iconView = view?.findViewById<ImageView>(iconViewId) ?: return
        val labelView = view?.findViewById<TextView>(labelViewId) ?: return
        val customLabel = config?.optString(labelKey).orEmpty().trim()
        labelView.text = if (customLabel.isNotEmpty()) customLabel else getString(defaultLabelRes)

        val iconUrl = config?.optString(iconKey).orEmpty().trim()
        if (iconUrl.isEmpty()) {
            Glide.with(this).clear(iconView)
            iconView.setImageResource(defaultDrawable)
        } else {
            Glide.with(this)
                .load(resolveUrl(iconUrl))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(iconView)
        }
    }

    private fun refreshUserInfo(userInfoBean: UserInfoBean?) {
        if (!isAdded || view == null) return

        val userInfo = userInfoBean ?: UserSession.userInfo
        val tvLoginView = view?.findViewById<TextView>(cn.zhuzhumeiju.android.R.id.tvLogin)
        val tvUserNameView = view?.findViewById<TextView>(cn.zhuzhumeiju.android.R.id.tv_user_name)
        val tvMemberExpireView = view?.findViewById<TextView>(R.id.tv_member_expire_time)
        val tvVipTitleView = view?.findViewById<TextView>(R.id.tv_membership_title)
        val tvVipSubtitleView = view?.findViewById<TextView>(R.id.tv_membership_subtitle)
        val llJoinNow = view?.findViewById<LinearLayout>(cn.zhuzhumeiju.android.R.id.ll_join_now)
        val tvLimitedOfferView = view?.findViewById<TextView>(R.id.tv_limited_offer)
        val ivUserLevelView = view?.findViewById<ImageView>(R.id.iv_user_level)
        val ivUserPicView = view?.findViewById<ImageView>(cn.zhuzhumeiju.android.R.id.iv_user_pic)

        if (UserSession.hasSession()) {
            loadHeaderBackground(resolveBackgroundUrl(userInfo), true)
            tvLoginView?.visibility = View.GONE
            tvUserNameView?.visibility = View.VISIBLE
            iv_notification?.visibility = View.VISIBLE
            iv_scan_code?.visibility = View.VISIBLE
        } else {
            loadHeaderBackground(null, false)
            tvLoginView?.visibility = View.VISIBLE
            tvUserNameView?.visibility = View.INVISIBLE
            tvMemberExpireView?.visibility = View.GONE
            iv_notification?.visibility = View.VISIBLE
            iv_scan_code?.visibility = View.VISIBLE
            tvVipTitleView?.text = "新用户会员特惠"
            tvVipSubtitleView?.text = "新用户购买会员限时优惠，解锁更多精彩内容，尽享高清多端体验。"
            (llJoinNow?.getChildAt(1) as? TextView)?.text = "立即加入"
            tvLimitedOfferView?.visibility = View.VISIBLE
        }

        if (userInfo != null) {
            val resolvedGroup = userInfo.memberGroup
            val resolvedGroupId = when {
                userInfo.memberGroupId > 0 -> userInfo.memberGroupId
                resolvedGroup?.id != null && resolvedGroup.id > 0 -> resolvedGroup.id
                else -> 0
            }
            val isLogged = UserSession.isMemberExpired()
            val isSvip = isLogged && MemberGroupManager.isSvipGroup(resolvedGroupId)
            val isVip = isLogged && MemberGroupManager.isVipOnly(resolvedGroupId)

            activity?.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)?.edit()?.putBoolean(vipKey, isLogged)?.apply()

            tvUserNameView?.text = userInfo.userNickName?.takeIf { it.isNotBlank() } ?: (userInfo.nickname ?: "")

            val vipExpireText = if (userInfo.userEndTime > 0L) {
                getString(R.string.vip_expire_time_prefix, formatDate(userInfo.userEndTime))
            } else {
                ""
            }
            if (isLogged && vipExpireText.isNotBlank()) {
                tvMemberExpireView?.text = vipExpireText
                tvMemberExpireView?.visibility = View.VISIBLE
            } else if (!isLogged && userInfo.userEndTime > 0L) {
                tvMemberExpireView?.text = "会员已到期：${formatDate(userInfo.userEndTime)}"
                tvMemberExpireView?.visibility = View.VISIBLE
            } else {
                tvMemberExpireView?.visibility = View.GONE
            }

            if (isSvip) {
                tvUserNameView?.setTextColor(resources.getColor(R.color.app_svip))
            } else if (isVip) {
                tvUserNameView?.setTextColor(resources.getColor(R.color.app_vip))
            } else {
                tvUserNameView?.setTextColor(resources.getColor(R.color.white))
            }

            val btnJoin = llJoinNow?.getChildAt(1) as? TextView
            when {
                isSvip -> {
                    val expireDate = formatDate(userInfo.userEndTime)
                    tvVipTitleView?.text = getString(R.string.vip_noble_svip)
                    tvVipSubtitleView?.text = getString(R.string.vip_svip_subtitle_fmt, expireDate)
                    btnJoin?.text = getString(R.string.vip_renew)
                    tvLimitedOfferView?.visibility = View.GONE
                }
                isVip -> {
                    val expireDate = formatDate(userInfo.userEndTime)
                    tvVipTitleView?.text = getString(R.string.vip_exclusive)
                    tvVipSubtitleView?.text = getString(R.string.vip_subtitle_fmt, expireDate)
                    btnJoin?.text = getString(R.string.vip_upgrade_svip)
                    tvLimitedOfferView?.visibility = View.VISIBLE
                    tvLimitedOfferView?.text = getString(R.string.vip_limited_upgrade)
                }
                else -> {
                    tvVipTitleView?.text = getString(R.string.vip_open_privilege)
                    tvVipSubtitleView?.text = getString(R.string.vip_open_privilege_subtitle)
                    btnJoin?.text = getString(R.string.open_vip_now)
                    tvLimitedOfferView?.visibility = View.VISIBLE
                    tvLimitedOfferView?.text = getString(R.string.limited_discount)
                }
            }

            // 根据用户成长值匹配会员等级图标
            try {
                val growth = (userInfo.userGrowth ?: "0").replace(",", "").toFloatOrNull()?.toInt() ?: 0
                val match = GrowthLevelMatcher.findGrowthMatch(resolvedGroupId, growth)
                if (!isLogged || match.sorted.isEmpty()) {
                    ivUserLevelView?.visibility = View.GONE
                } else {
                    val growthItem = match.current ?: match.next
                    val imageUrl = growthItem?.vipLevelImage?.trim().orEmpty()
                    if (imageUrl.isNotEmpty()) {
                        ivUserLevelView?.visibility = View.VISIBLE
                        context?.let {
                            Glide.with(it)
                                .load(resolveUrl(imageUrl))
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(ivUserLevelView!!)
                        }
                    } else {
                        ivUserLevelView?.visibility = View.GONE
                    }
                }
                ivUserLevelView?.setOnClickListener(this::openGrowth)
            } catch (e: Exception) {
                ivUserLevelView?.visibility = View.GONE
            }

            val portrait = userInfo.userPortrait
            if (portrait.isNullOrEmpty()) {
                ivUserPicView?.let {
                    Glide.with(B())
                        .load(R.drawable.ic_default_avator)
                        .apply(RequestOptions.bitmapTransform(CircleCrop()))
                        .into(it)
                }
            } else {
                ivUserPicView?.let {
                    val options = Glide.with(B())
                    options.load(resolveUrl(portrait))
                        .apply(RequestOptions.bitmapTransform(CircleCrop()))
                        .into(it)
                }
            }
        }
    }

    private fun setUnreadBadgeText(count: Int, view: TextView) {
        if (count > 0) {
            view.visibility = View.VISIBLE
            view.text = if (count > 99) "99+" else count.toString()
        } else {
            view.visibility = View.GONE
        }
    }

    private fun formatDate(timestamp: Long): String {
        val ms = if (timestamp > 9999999999L) timestamp else timestamp * 1000L
        return try {
            SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault()).format(Date(ms))
        } catch (e: Exception) {
            e.printStackTrace()
            timestamp.toString()
        }
    }

    private fun updateUnreadCount(count: Int) {
        val tvUnreadCount = view?.findViewById<TextView>(cn.zhuzhumeiju.android.R.id.tv_unread_count) ?: return
        Handler(Looper.getMainLooper()).post {
            setUnreadBadgeText(count, tvUnreadCount)
        }
    }

    private fun openGrowth(view: View?) {
        if (UserSession.hasSession()) GrowthActivity.start() else LoginActivity.start()
    }

    private fun onLoginClick(view: View?) {
        LoginActivity.start()
    }

    private fun onMembershipClick(view: View?) {
        openMembership()
    }

    private fun onSignClick(view: View?) {
        if (!UserSession.hasSession()) {
            LoginActivity.start()
        } else {
            startSignIn()
        }
    }

    private fun openCollection(view: View?) {
        CollectionActivity.startCollection()
    }

    private fun openPurchaseRecord(view: View?) {
        if (!UserSession.hasSession()) {
            LoginActivity.start()
        } else {
            PurchaseRecordActivity.start(requireContext())
        }
    }

    private fun openPlayScore(view: View?) {
        if (!UserSession.hasSession()) {
            LoginActivity.start()
        } else {
            startActivityForResult(Intent(activity, PlayScoreActivity::class.java), 2)
        }
    }

    private fun openDownloads(view: View?) {
        if (!UserSession.hasSession()) {
            LoginActivity.start()
        } else {
            AllDownloadActivity.start(requireContext())
        }
    }

    private fun openInvite(view: View?) {
        if (!UserSession.hasSession()) {
            LoginActivity.start()
        } else {
            val intent = Intent(activity, InviteWebActivity::class.java)
            ActivityUtils.startActivity(intent, R.anim.slide_in_right, R.anim.no_anim)
        }
    }

    private fun openSettings(view: View?) {
        SettingsActivity.start(requireContext())
    }

    private fun openProfile(view: View?) {
        if (!UserSession.hasSession()) {
            LoginActivity.start()
        } else {
            ActivityUtils.startActivity(ProfileActivity::class.java)
        }
    }

    private fun onClick(view: View?) {
        if (!UserSession.hasSession()) {
            LoginActivity.start()
        } else {
            startActivity(Intent(activity, QrScanActivity::class.java))
        }
    }

    private fun openProfileByName(view: View?) {
        if (!UserSession.hasSession()) {
            LoginActivity.start()
        } else {
            ActivityUtils.startActivity(ProfileActivity::class.java)
        }
    }

    private fun openMessageCenter(view: View?) {
        if (!UserSession.hasSession()) {
            LoginActivity.start()
        } else {
            startActivity(Intent(activity, MessageCenterActivity::class.java))
            hideUnreadBadge()
        }
    }

    private fun openSignIn(view: View?) {
        if (!UserSession.hasSession()) {
            LoginActivity.start()
        } else {
            SignInActivity.startSignInActivity()
        }
    }

    private fun openTaskCenter(view: View?) {
        if (!UserSession.hasSession()) {
            LoginActivity.start()
        } else {
            TaskCenterActivity.start()
        }
    }

    private fun openCoins(view: View?) {
        if (!UserSession.hasSession()) {
            LoginActivity.start()
        } else {
            CoinActivity.startCoinActivity()
        }
    }

    private fun openMembershipFromJoin(view: View?) {
        openMembership()
    }

    private fun openMembership() {
        if (!UserSession.hasSession()) {
            LoginActivity.start()
        } else {
            MembershipActivity.launch()
        }
    }

    private fun openMembershipFromCard(view: View?) {
        openMembership()
    }

    private fun openWatchParty(view: View?) {
        if (!UserSession.hasSession()) {
            LoginActivity.start()
        } else {
            startActivity(Intent(requireContext(), WatchPartyLobbyActivity::class.java))
        }
    }

    private fun openServiceManage(view: View?) {
        if (!UserSession.hasSession()) {
            LoginActivity.start()
        } else {
            ServiceManageActivity.start(requireContext())
        }
    }

    private fun startSignIn() {
        SignInActivity.startSignInActivity()
    }

    fun getPlayReceiver() = playReceiver

    fun setPlayReceiver(playVideoReceiver: PlayVideoReceiver) {
        this.playReceiver = playVideoReceiver
    }

    private var playReceiver = PlayVideoReceiver()

    // Message 1 reloads the play history list
    var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) {
                refreshPlayScores()
            }
        }
    }

    private fun refreshPlayScores() {
        val mineConfig = loadMineConfig()
        val showHistory = getConfigFlag(mineConfig, "showHistory", true)
        if (!showHistory) {
            playScoreAdapter.setNewData(ArrayList())
            rvPlayScore?.visibility = View.GONE
            return
        }

        val list = ArrayList<PlayScoreBean>()
        if (!UserSession.hasSession()) return

        val service = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isUnavailable(service)) {
            return
        }

        if (UserSession.getAccessToken().isNotEmpty()) {
            RequestSubscriber.subscribeForFragment(
                this,
                service.getPlayProgress(1, 12),
                object : LoadingSubscriber<Page<UcPlayProgressItemBean>>(B()) {
                    override fun onSuccess(data: Page<UcPlayProgressItemBean>) {
                        list.clear()
                        data.list?.forEach { list.add(PlayScoreMapper.toPlayScoreBean(it)) }
                        if (list.size > 10) {
                            playScoreAdapter.setNewData(ArrayList(list.subList(0, 10)))
                        } else {
                            playScoreAdapter.setNewData(list)
                        }
                    }

                    override fun onError(e: ApiException) {
                        Log.i("playlog", "goPlayProgressList err")
                    }
                }
            )
        } else {
            list.clear()
            playScoreAdapter.setNewData(list)
        }
    }

    class PlayScoreAdapter : BaseQuickAdapter<PlayScoreBean, BaseViewHolder>(R.layout.item_play_score_horizontal) {
        override fun convert(helper: BaseViewHolder, item: PlayScoreBean?) {
            item ?: return

            helper.setText(R.id.tvName, item.displayTitleForList)

            helper.setText(
                R.id.tvPlayProgress,
                PlayProgressFormatter.format(item.durationSeconds, item.curProgress, item.percentage)
            )

            val textColor = if ((helper.itemView.resources.configuration.uiMode and
                    android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
            ) {
                ContextCompat.getColor(helper.itemView.context, R.color.color_text_primary)
            } else {
                ThemeUtils.getDefaultTextColor(helper.itemView.context)
            }
            helper.setTextColor(R.id.tvPlayProgress, textColor)

            val transformation: Transformation<Bitmap> = MultiTransformation(
                CenterCrop(),
                RoundedCornersTransformation(5, 0, RoundedCornersTransformation.CornerType.ALL)
            )
            Glide.with(helper.itemView.context)
                .load(item.vodImgUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .apply(RequestOptions.bitmapTransform(transformation))
                .into(helper.getView<View>(R.id.ivImg) as ImageView)
        }
    }

    private val playScoreAdapter by lazy {
        PlayScoreAdapter().apply {
            setOnItemClickListener { adapter: BaseQuickAdapter<*, *>, view: View?, position: Int ->
                val item = adapter.getItem(position) as PlayScoreBean
                if (!UserSession.hasSession()) {
                    LoginActivity.start()
                    return@setOnItemClickListener
                }

                App.playScore = item
                PlayActivity.start(this@UserFragment, item.vodId)
            }
        }
    }
}
