/*
 * Lets the user browse theme backgrounds, see the one in use, and switch to, buy or upgrade for
 * each one. On start it fetches the list and the current background from VodApi into the shared
 * items list, which the inner adapter renders. Each row's tag is computed from bgIsFree, bgPoints
 * and the comma-separated ids in bgGroup. The row button acts on item status: it calls
 * setBackground directly, opens a purchase dialog that then calls setBackground, or opens an
 * upgrade dialog that launches MembershipActivity. A successful set refreshes the header, local
 * flags, the UserSession cache and an EventBus event, then reloads the list.
 */
package cn.zentetra.vod.ui.user

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.VodApi
import app.api.ApiConfig
import app.config.MemberGroupManager
import app.net.RequestSubscriber
import app.net.callback.ApiCallback
import app.session.ApiGuard
import app.session.DrawableUtil
import app.session.RetrofitManager
import app.session.ToastUtils2
import app.session.UserSession
import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.SetBackgroundBean
import cn.zentetra.vod.bean.UserBackgroundBean
import cn.zentetra.vod.bean.UserBackgroundChangedEvent
import cn.zentetra.vod.bean.UserInfoBean
import cn.zentetra.vod.ui.member.MembershipActivity
import cn.zhuzhumeiju.android.R.id as AndroidIdResources
import com.blankj.utilcode.util.BarUtils
import com.bumptech.glide.Glide
import exception.ApiException
import org.greenrobot.eventbus.EventBus

/**
 * 更换主题背景页面
 */
class BackgroundSettingsActivity : BaseActivity() {

    /**
     * Spacer at the top of the layout whose height is set to the system status bar height in
     * initView.
     */
    private lateinit var statusBar: View
    private lateinit var ivBack: ImageView
    private lateinit var ivCurrentBg: ImageView
    private lateinit var tvCurrentBgName: TextView
    private lateinit var rvBackgrounds: RecyclerView

    /**
     * Built in initView; initListener attaches the select listener to it, so initView must run
     * first.
     */
    private lateinit var adapter: BackgroundAdapter
    /**
     * Null until the first successful load or set returns a background; selectBackground and
     * setBackground create it on demand before copying fields in.
     */
    private var currentBackground: UserBackgroundBean.CurrentBackground? = null
    /**
     * Backing list read directly by the inner adapter; every change to it must be followed by
     * notifyDataSetChanged or the RecyclerView shows stale rows.
     */
    private var items: MutableList<UserBackgroundBean.BackgroundItem> = mutableListOf()

    companion object {
        // Plain launcher with no extras; the page loads everything it shows from the API.
        fun start(context: Context) {
            val intent = Intent(context, BackgroundSettingsActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun getLayoutResID(): Int {
        return R.layout.activity_background_settings
    }

    override fun isUseEventBus(): Boolean {
        return false
    }

    override fun initView() {
        super.initView()
        statusBar = findViewById(R.id.status_bar)
        // Copies the status bar height onto the spacer so the header starts below the system bar.
        val statusHeight = BarUtils.getStatusBarHeight()
        val layoutParams = statusBar.layoutParams
        layoutParams.height = statusHeight
        statusBar.layoutParams = layoutParams

        ivBack = findViewById(AndroidIdResources.iv_back)
        ivCurrentBg = findViewById(R.id.iv_current_bg)
        tvCurrentBgName = findViewById(R.id.tv_current_bg_name)
        rvBackgrounds = findViewById(R.id.rv_backgrounds)

        items = mutableListOf()
        adapter = BackgroundAdapter()
        rvBackgrounds.layoutManager = LinearLayoutManager(this).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        rvBackgrounds.adapter = adapter

        // The first fetch starts as soon as views and adapter exist; there is no cached list to
        // show before it returns.
        loadBackgrounds()
    }

    /**
     * The back arrow closes the page. The adapter's onSelect routes status 1 taps straight to
     * setBackground without a confirmation step.
     */
    override fun initListener() {
        super.initListener()
        ivBack.setOnClickListener { finish() }
        adapter.setListener(object : OnItemActionListener {
            override fun onSelect(item: UserBackgroundBean.BackgroundItem) {
                setBackground(item.bgId)
            }
        })
    }

    /**
     * Replaces the list and header from the server. If ApiGuard reports the service unavailable it
     * returns silently, leaving the current UI untouched and showing no toast.
     */
    private fun loadBackgrounds() {
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isUnavailable(api)) return
        RequestSubscriber.subscribeForActivity(this, api.getUserBackgrounds(), object : ApiCallback<UserBackgroundBean>() {
            override fun onSuccess(data: UserBackgroundBean) {
                // Clear then add keeps the same list instance, which the adapter reads through the
                // outer class.
                items.clear()
                items.addAll(data.list)
                adapter.notifyDataSetChanged()

                // 更新当前背景信息
                currentBackground = data.current
                // When the response has no current background, the header keeps whatever it showed
                // before. It is not cleared.
                currentBackground?.let { bg ->
                    tvCurrentBgName.text = bg.bgName
                    Glide.with(this@BackgroundSettingsActivity)
                        .load(toAbsoluteUrl(bg.bgImg))
                        .placeholder(R.drawable.bg_user_header_logged_in)
                        .error(R.drawable.bg_user_header_logged_in)
                        .into(ivCurrentBg)
                }
            }

            // On failure the existing list stays as it was; only a short toast with the exception
            // message is shown.
            override fun onError(e: ApiException) {
                ToastUtils2.showShort(this@BackgroundSettingsActivity, "获取背景列表失败：${e.message}")
            }
        })
    }

    /**
     * 将相对路径转换为完整URL
     */
    private fun toAbsoluteUrl(url: String): String {
        // Absolute http or https URLs pass through unchanged; anything else is appended to the
        // remote base URL after a slash. For example, upload/bg/a.jpg becomes the base URL, a
        // slash, then upload/bg/a.jpg.
        return if (url.startsWith("http://") || url.startsWith("https://")) {
            url
        } else {
            "${ApiConfig.getRemoteBaseUrl()}/$url"
        }
    }

    /**
     * Sends the chosen id to the server. This call is used both for free switches and after
     * confirming a purchase. On success it always ends by calling loadBackgrounds, even when the
     * response carries no background, so the list is re-synced with the server.
     */
    private fun setBackground(bgId: Int) {
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isUnavailable(api)) return
        RequestSubscriber.subscribeForActivity(this, api.setUserBackground(bgId), object : ApiCallback<SetBackgroundBean>() {
            override fun onSuccess(data: SetBackgroundBean) {
                // The toast shows the server's message text. Header, flags, cache and event are
                // only updated when the response includes a background object.
                ToastUtils2.showShort(this@BackgroundSettingsActivity, data.msg)
                // 更新当前背景
                data.background?.let { bg ->
                    if (currentBackground == null) {
                        currentBackground = UserBackgroundBean.CurrentBackground()
                    }
                    // Fields are copied into the existing object rather than replacing it, so the
                    // header reads the same instance that selectBackground later writes.
                    currentBackground!!.bgId = bg.bgId
                    currentBackground!!.bgName = bg.bgName
                    currentBackground!!.bgThumb = bg.bgThumb
                    currentBackground!!.bgImg = bg.bgImg

                    tvCurrentBgName.text = currentBackground!!.bgName

                    Glide.with(this@BackgroundSettingsActivity)
                        .load(toAbsoluteUrl(currentBackground!!.bgImg))
                        .placeholder(R.drawable.bg_user_header_logged_in)
                        .error(R.drawable.bg_user_header_logged_in)
                        .into(ivCurrentBg)

                    // Marks the matching row as in use locally before the reload arrives. The
                    // cache is then updated, and an event carrying the same four fields goes out
                    // on the default EventBus. Posting works even though this page does not
                    // register for events.
                    selectBackground(bg)

                    // 更新 UserSession 缓存
                    saveUserBackgroundInfo(bg)

                    // 发送 EventBus 背景变更事件
                    EventBus.getDefault().post(
                        UserBackgroundChangedEvent(
                            bgId = bg.bgId,
                            bgName = bg.bgName,
                            bgThumb = bg.bgThumb,
                            bgImg = bg.bgImg
                        )
                    )
                }
                // 刷新背景列表
                loadBackgrounds()
            }

            override fun onError(e: ApiException) {
                ToastUtils2.showShort(this@BackgroundSettingsActivity, "设置背景失败：${e.message}")
            }
        })
    }

    /**
     * 保存用户背景信息到 UserSession 缓存
     */
    private fun saveUserBackgroundInfo(bg: UserBackgroundBean.BackgroundItem) {
        // Builds a fresh UserInfoBean and BackgroundInfo when the session has none, so the write
        // below never hits a null.
        val userInfo = UserSession.userInfo ?: UserInfoBean()
        val bgInfo = userInfo.backgroundInfo ?: UserInfoBean.BackgroundInfo()

        bgInfo.bgId = bg.bgId
        bgInfo.bgName = bg.bgName
        bgInfo.bgThumb = bg.bgThumb
        bgInfo.bgImg = bg.bgImg

        // The bean is assigned back to UserSession.userInfo, which also stores a newly created
        // bean when none existed.
        userInfo.backgroundInfo = bgInfo
        UserSession.userInfo = userInfo
    }

    /**
     * Dialog for rows with status 3. It shows the points price and name, and confirming calls
     * setBackground with the item id.
     */
    private fun showPurchaseDialog(item: UserBackgroundBean.BackgroundItem) {
        val dialogBuilder = AlertDialog.Builder(this, R.style.CustomDialogTheme)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_help_info, null)
        val dialog = dialogBuilder.setView(dialogView).create()

        val tvTitle = dialogView.findViewById<TextView>(R.id.tv_dialog_title)
        val tvContent = dialogView.findViewById<TextView>(R.id.tv_dialog_content)
        val btnConfirm = dialogView.findViewById<android.widget.Button>(R.id.btn_dialog_confirm)
        val ivClose = dialogView.findViewById<ImageView>(R.id.iv_dialog_close)

        tvTitle.text = "购买主题背景"
        tvContent.text = "确定使用 ${item.bgPoints} 金币购买「${item.bgName}」主题背景吗？"
        btnConfirm.text = "确认购买"
        DrawableUtil.applyRoundedBackground(btnConfirm, 5f)

        // Dismiss runs before the request so the dialog is gone while the network call is in
        // flight.
        btnConfirm.setOnClickListener {
            dialog.dismiss()
            setBackground(item.bgId)
        }

        ivClose.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Dialog for rows with status 2. It reuses the same help layout and names the required
     * membership level from bgGroup.
     */
    private fun showUpgradeDialog(item: UserBackgroundBean.BackgroundItem) {
        val dialogBuilder = AlertDialog.Builder(this, R.style.CustomDialogTheme)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_help_info, null)
        val dialog = dialogBuilder.setView(dialogView).create()

        val tvTitle = dialogView.findViewById<TextView>(R.id.tv_dialog_title)
        val tvContent = dialogView.findViewById<TextView>(R.id.tv_dialog_content)
        val btnConfirm = dialogView.findViewById<android.widget.Button>(R.id.btn_dialog_confirm)
        val ivClose = dialogView.findViewById<ImageView>(R.id.iv_dialog_close)

        // For example, bgGroup "3,5", where both ids are SVIP groups, reads "SVIP"; an empty or
        // unparseable bgGroup falls back to the generic member label.
        val requiredGroup = groupLabel(item.bgGroup)
        tvTitle.text = "会员提示"
        tvContent.text = "「${item.bgName}」背景需要${requiredGroup}会员才能使用，是否立即升级会员？"
        btnConfirm.text = "升级会员"
        DrawableUtil.applyRoundedBackground(btnConfirm, 5f)

        btnConfirm.setOnClickListener {
            dialog.dismiss()
            // Closes the dialog and opens the membership page; the background is not set.
            MembershipActivity.launch()
        }

        ivClose.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Exactly one row, the one whose bgId matches, ends with isUsing true, and every other row is
     * cleared. Then the whole list is redrawn.
     */
    private fun selectBackground(item: UserBackgroundBean.BackgroundItem) {
        items.forEach { it.isUsing = (it.bgId == item.bgId) }
        adapter.notifyDataSetChanged()

        if (currentBackground == null) {
            currentBackground = UserBackgroundBean.CurrentBackground()
        }
        currentBackground!!.bgId = item.bgId
        currentBackground!!.bgName = item.bgName
        currentBackground!!.bgThumb = item.bgThumb
        currentBackground!!.bgImg = item.bgImg
    }

    private fun buildTag(item: UserBackgroundBean.BackgroundItem): BackgroundTag {
        // When bgIsFree is 1, the tag is free only if bgGroup has no valid ids; otherwise a
        // membership tag is shown. Any other bgIsFree value shows the points price, for example
        // bgPoints 50 gives "50金币".
        return when (item.bgIsFree) {
            1 -> {
                val groupIds = parseGroupIds(item.bgGroup)
                if (groupIds.isEmpty()) {
                    BackgroundTag("免费", R.drawable.bg_tag_free)
                } else {
                    tagForGroups(groupIds)
                }
            }
            else -> BackgroundTag("${item.bgPoints}金币", R.drawable.bg_tag_paid)
        }
    }

    /**
     * Splits on commas, trims, and drops non-numbers and ids of zero or below, then removes
     * duplicates. For example, " 3, x,0,3,5" gives [3, 5]. Null or blank input gives an empty
     * list.
     */
    private fun parseGroupIds(bgGroup: String?): List<Int> {
        if (bgGroup.isNullOrBlank()) return emptyList()
        return bgGroup.split(',')
            .mapNotNull { it.trim().toIntOrNull()?.takeIf { id -> id > 0 } }
            .distinct()
    }

    /**
     * A single id is delegated to tagForGroup. For several ids, the all-checks run before the
     * any-checks, so SVIP takes priority over VIP. For example, a mix where one id passes
     * isSvipGroup and the others are VIP-only fails both all-checks and then hits the first
     * any-check, giving "SVIP".
     */
    private fun tagForGroups(groupIds: List<Int>): BackgroundTag {
        if (groupIds.size == 1) return tagForGroup(groupIds.first())
        if (groupIds.all { MemberGroupManager.isSvipGroup(it) }) {
            return BackgroundTag("SVIP", R.drawable.bg_tag_svip)
        }
        if (groupIds.all { MemberGroupManager.isVipOnly(it) }) {
            return BackgroundTag("VIP", R.drawable.bg_tag_vip)
        }
        if (groupIds.any { MemberGroupManager.isSvipGroup(it) }) {
            return BackgroundTag("SVIP", R.drawable.bg_tag_svip)
        }
        if (groupIds.any { MemberGroupManager.isVipOnly(it) }) {
            return BackgroundTag("VIP", R.drawable.bg_tag_vip)
        }

        // No id is SVIP or VIP-only here. Known level names are joined with "/", for example
        // "A/B", and ids without a name are skipped. If none have names, the generic member label
        // is used.
        val names = groupIds.mapNotNull { MemberGroupManager.getLevelName(it) }
        val text = if (names.isNotEmpty()) names.joinToString("/") else "会员"
        return BackgroundTag(text, R.drawable.bg_tag_vip)
    }

    /**
     * Same precedence as tagForGroups for one id: SVIP, then VIP-only, then the trimmed level
     * name, falling back to the generic label when that name is null or blank.
     */
    private fun tagForGroup(groupId: Int): BackgroundTag {
        if (MemberGroupManager.isSvipGroup(groupId)) {
            return BackgroundTag("SVIP", R.drawable.bg_tag_svip)
        }
        if (MemberGroupManager.isVipOnly(groupId)) {
            return BackgroundTag("VIP", R.drawable.bg_tag_vip)
        }
        val levelName = MemberGroupManager.getLevelName(groupId)?.trim().orEmpty()
        val text = levelName.ifEmpty { "会员" }
        return BackgroundTag(text, R.drawable.bg_tag_vip)
    }

    /**
     * Text-only variant used in the upgrade dialog. It shares tagForGroups so the dialog wording
     * matches the row tag.
     */
    private fun groupLabel(bgGroup: String?): String {
        val groupIds = parseGroupIds(bgGroup)
        return if (groupIds.isEmpty()) "会员" else tagForGroups(groupIds).text
    }

    /**
     * Callback from the adapter to the activity for status 1 taps.
     */
    interface OnItemActionListener {
        fun onSelect(item: UserBackgroundBean.BackgroundItem)
    }

    /**
     * 背景适配器
     */
    private inner class BackgroundAdapter : RecyclerView.Adapter<BackgroundViewHolder>() {

        /**
         * Set once from initListener; before that, status 1 taps do nothing because of the safe
         * call.
         */
        private var listener: OnItemActionListener? = null

        fun setListener(listener: OnItemActionListener) {
            this.listener = listener
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BackgroundViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_background, parent, false)
            return BackgroundViewHolder(view)
        }

        /**
         * Every bind rewrites text, visibility and listeners, because holders are recycled between
         * rows with different items.
         */
        override fun onBindViewHolder(holder: BackgroundViewHolder, position: Int) {
            val item = items[position]
            val context = holder.itemView.context

            holder.name.text = item.bgName
            Glide.with(context)
                .load(toAbsoluteUrl(item.bgThumb))
                .placeholder(R.drawable.bg_user_header_logged_in)
                .error(R.drawable.bg_user_header_logged_in)
                .into(holder.thumb)

            // The tag is always made visible, even for free items, so a recycled holder never
            // hides it.
            val tag = buildTag(item)
            holder.tag.text = tag.text
            holder.tag.setBackgroundResource(tag.bgRes)
            holder.tag.visibility = View.VISIBLE

            // The corner badge and status text appear only for the row in use and are hidden for
            // all others.
            if (item.isUsing) {
                holder.badge.visibility = View.VISIBLE
                holder.status.visibility = View.VISIBLE
                holder.status.text = "使用中"
            } else {
                holder.badge.visibility = View.GONE
                holder.status.visibility = View.GONE
            }

            // Status 1 enables the button as "启用主题", or disables it with the selected style when
            // the row is in use. Status 2 and status 3 keep the button enabled, labelled "不可用" and
            // "购买", so taps reach the dialogs.
            when (item.status) {
                1 -> {
                    holder.action.isEnabled = true
                    if (item.isUsing) {
                        holder.action.text = "当前选用"
                        holder.action.isEnabled = false
                        holder.action.setBackgroundResource(R.drawable.bg_modern_button_selected)
                    } else {
                        holder.action.text = "启用主题"
                        DrawableUtil.applyRoundedBackground(holder.action, 12f)
                    }
                }
                2 -> {
                    holder.action.isEnabled = true
                    holder.action.text = "不可用"
                    DrawableUtil.applyRoundedBackground(holder.action, 12f)
                }
                3 -> {
                    holder.action.isEnabled = true
                    holder.action.text = "购买"
                    DrawableUtil.applyRoundedBackground(holder.action, 12f)
                }
            }

            // The listener captures this bind's item, so a tap acts on the row currently shown
            // rather than an older one.
            holder.action.setOnClickListener {
                when (item.status) {
                    1 -> {
                        listener?.onSelect(item)
                    }
                    2 -> {
                        showUpgradeDialog(item)
                    }
                    3 -> {
                        showPurchaseDialog(item)
                    }
                }
            }

            // Tapping anywhere on a status 2 row also opens the upgrade dialog; other statuses
            // react only through the button.
            holder.itemView.setOnClickListener {
                if (item.status == 2) {
                    showUpgradeDialog(item)
                }
            }
        }

        /**
         * The count comes from the shared list, so it tracks clear and addAll after
         * notifyDataSetChanged.
         */
        override fun getItemCount(): Int = items.size
    }

    /**
     * 背景 ViewHolder
     */
    private inner class BackgroundViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumb: ImageView = itemView.findViewById(R.id.iv_bg_thumb)
        val name: TextView = itemView.findViewById(R.id.tv_bg_name)
        val tag: TextView = itemView.findViewById(R.id.tv_bg_tag)
        val status: TextView = itemView.findViewById(R.id.tv_bg_status)
        val action: Button = itemView.findViewById(R.id.btn_bg_action)
        val badge: ImageView = itemView.findViewById(R.id.iv_corner_badge)
    }

    /**
     * Tag label plus a drawable resource id for the tag background; built per bind and not stored.
     */
    data class BackgroundTag(
        val text: String,
        @DrawableRes val bgRes: Int
    )
}
