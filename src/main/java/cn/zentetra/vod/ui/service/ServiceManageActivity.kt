/*
 * A menu screen that wires a back button and four rows to other screens, and tints the four row
 * icons with one color taken from DrawableUtil.getTintColor. initView sets the back handler, tints
 * the icons, then attaches the row listeners. The companion start launches the screen from any
 * Context.
 */
package cn.zentetra.vod.ui.service

import android.content.Context
import android.content.Intent
import android.widget.LinearLayout
import app.session.DrawableUtil
import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.ui.customer.CustomerServiceActivity
import cn.zentetra.vod.ui.feedback.FeedbackManageActivity
import cn.zentetra.vod.ui.guestbook.GuestbookManageActivity

class ServiceManageActivity : BaseActivity() {

    override fun getLayoutResID(): Int = R.layout.activity_service_manage

    override fun initData() {
        super.initData()
    }

    override fun initView() {
        super.initView()
        findViewById<android.widget.ImageView>(R.id.ivBack).setOnClickListener { finish() }
        tintIcons()
        findViewById<LinearLayout>(R.id.llCustomerService).setOnClickListener { CustomerServiceActivity.start(this) }
        findViewById<LinearLayout>(R.id.llFeedbackManage).setOnClickListener {
            startActivity(android.content.Intent(this, FeedbackManageActivity::class.java))
        }
        findViewById<LinearLayout>(R.id.llGuestbookManage).setOnClickListener { GuestbookManageActivity.open(this) }
        findViewById<LinearLayout>(R.id.llCommunityGroup).setOnClickListener { CommunityGroupActivity.start(this) }
    }

    /**
     * Each listed ImageView id must exist in the layout from getLayoutResID, because every found
     * view gets setColorFilter called with the same tint value.
     */
    fun tintIcons() {
        val tint = DrawableUtil.getTintColor(this)
        listOf(R.id.ivCustomerService, R.id.ivFeedbackManage, R.id.ivGuestbookManage, R.id.ivCommunityGroup).forEach {
            (findViewById<android.widget.ImageView>(it)).setColorFilter(tint)
        }
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, ServiceManageActivity::class.java)
            // A non-Activity context, such as the application context, has no task to join, so
            // NEW_TASK is added; from an Activity the screen opens in the caller's task.
            if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
