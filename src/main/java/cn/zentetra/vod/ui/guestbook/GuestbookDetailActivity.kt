/*
 * Shows the details of one request record chosen by id. launch puts the id in the intent, and
 * initData reads it back and either fetches the record or closes the screen. The fetch callback
 * hands the matching item to populateViews. initView binds the view fields and the back button.
 * populateViews fills the texts, colors the status, loads the cover and shows or hides the reply
 * card. The id field is the only state carried from the intent into the network callback.
 */
package cn.zentetra.vod.ui.guestbook

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import app.net.RequestSubscriber
import app.net.callback.ApiCallback
import app.session.ApiGuard
import app.session.RetrofitManager
import app.session.ToastUtils2

import api.VodApi

import com.bumptech.glide.request.RequestOptions

import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.GuestbookBean
import cn.zentetra.vod.bean.Page
import cn.zentetra.vod.bean.WantSeeMyItem

import com.bumptech.glide.Glide

import exception.ApiException

class GuestbookDetailActivity : BaseActivity() {

    private lateinit var backButton: ImageView
    private lateinit var titleView: TextView
    private lateinit var contentView: TextView
    private lateinit var statusView: TextView
    private lateinit var pointsView: TextView
    private lateinit var expectDaysView: TextView
    private lateinit var createTimeView: TextView
    private lateinit var adminReplyView: TextView
    private lateinit var replyTimeView: TextView
    private lateinit var adminReplyCard: CardView
    private lateinit var videoCoverView: ImageView

    /**
     * Zero means no usable id; initData treats any value of 0 or below as a parameter error.
     */
    private var guestbookId: Int = 0

    companion object {
        @JvmStatic
        fun launch(context: Context, id: Int) {
            val intent = Intent(context, GuestbookDetailActivity::class.java).apply {
                putExtra("guestbook_id", id)
            }
            context.startActivity(intent)
        }
    }

    override fun getLayoutResID(): Int = R.layout.activity_guestbook_detail

    override fun initData() {
        super.initData()
        // A missing extra yields 0, which fails the check below, so the user sees a toast and the
        // screen closes.
        guestbookId = intent.getIntExtra("guestbook_id", 0)
        if (guestbookId > 0) {
            loadGuestbook()
        } else {
            ToastUtils2.showShort(this, "参数错误")
            finish()
        }
    }

    override fun initView() {
        super.initView()
        backButton = findViewById(cn.zhuzhumeiju.android.R.id.ivBack)
        titleView = findViewById(cn.zhuzhumeiju.android.R.id.tvTitle)
        contentView = findViewById(cn.zhuzhumeiju.android.R.id.tvContent)
        statusView = findViewById(cn.zhuzhumeiju.android.R.id.tvStatus)
        pointsView = findViewById(cn.zhuzhumeiju.android.R.id.tvPoints)
        expectDaysView = findViewById(R.id.tvExpectDays)
        createTimeView = findViewById(R.id.tvCreateTime)
        adminReplyView = findViewById(cn.zhuzhumeiju.android.R.id.tvAdminReply)
        replyTimeView = findViewById(R.id.tvReplyTime)
        adminReplyCard = findViewById(cn.zhuzhumeiju.android.R.id.cardAdminReply)
        videoCoverView = findViewById(cn.zhuzhumeiju.android.R.id.ivVideoCover)
        backButton.setOnClickListener { finish() }
    }

    /**
     * Returns silently when ApiGuard blocks the service, leaving the views unfilled and showing no
     * toast.
     */
    fun loadGuestbook() {
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isBlocked(api)) return

        // The record is found by fetching the user's list once and matching the id locally; an id
        // absent from the returned list is reported as not existing.
        RequestSubscriber.subscribeForActivity(this, api.getMyWantSee(1, 100), object : ApiCallback<Page<WantSeeMyItem>>() {
            override fun onSuccess(data: Page<WantSeeMyItem>) {
                // A null list is handled the same as no match.
                val item = data.list?.firstOrNull { it.id == guestbookId }
                if (item == null) {
                    ToastUtils2.showShort(this@GuestbookDetailActivity, "记录不存在")
                    finish()
                    return
                }
                populateViews(item.toGuestbookBean())
            }

            // A failure only shows a toast and keeps the activity open with its views unfilled.
            override fun onError(e: ApiException) {
                ToastUtils2.showShort(this@GuestbookDetailActivity, "加载失败")
            }
        })
    }

    private fun populateViews(bean: GuestbookBean) {
        titleView.text = bean.vodName
        contentView.text = bean.content
        statusView.text = bean.statusText
        pointsView.text = "支付金币: ${bean.paidPoints}"
        expectDaysView.text = "期望天数: ${bean.expectDays}天"
        createTimeView.text = "创建时间: ${bean.createTimeFormat}"

        // Status codes 1, 2 and 3 each get their own color; every other value falls back to
        // orange.
        when (bean.status) {
            1 -> statusView.setTextColor(ContextCompat.getColor(this, R.color.blue))
            2 -> statusView.setTextColor(ContextCompat.getColor(this, R.color.green))
            3 -> statusView.setTextColor(ContextCompat.getColor(this, R.color.red))
            else -> statusView.setTextColor(ContextCompat.getColor(this, R.color.orange))
        }

        // The yellow background stays under the image, so it is what remains visible when the
        // transparent fallback is set.
        videoCoverView.setBackgroundResource(R.drawable.bg_yellow)
        // Trimming first means a value like "  " becomes empty and takes the no-poster branch.
        val poster = (bean.vodPic?.trim() ?: "")
            .takeIf { it.isNotEmpty() }
        if (poster != null) {
            Glide.with(this).load(poster)
                .apply(
                    RequestOptions()
                        .centerCrop()
                        .placeholder(R.drawable.bg_yellow)
                        .error(R.drawable.bg_yellow)
                )
                .into(videoCoverView)
        } else {
            // Clearing cancels any Glide load still aimed at this view, so a late result cannot
            // replace the transparent image set next.
            Glide.with(this).clear(videoCoverView)
            videoCoverView.setImageResource(android.R.color.transparent)
        }

        // The card is shown only when there is reply text; a missing reply time leaves the time
        // line blank rather than printing the prefix alone.
        if (!bean.adminReply.isNullOrEmpty()) {
            adminReplyView.text = bean.adminReply
            val replyTime = bean.replyTimeFormat
            replyTimeView.text = if (!replyTime.isNullOrEmpty()) "更新时间: $replyTime" else ""
            adminReplyCard.visibility = View.VISIBLE
        } else {
            adminReplyCard.visibility = View.GONE
        }
    }
}
