/*
 * Shows a single feedback record chosen by the integer id passed through launch. initData first
 * requests the feedback type list and, once that request succeeds or fails, fetches the user's
 * feedback and binds the entry whose id matches. Because the fetch is chained this way, the type
 * cache is already filled when bindFeedback runs. translateType reads that cache first and falls
 * back to the fixed companion map.
 */
package cn.zentetra.vod.ui.feedback

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import api.VodApi
import app.net.RequestSubscriber
import app.net.callback.ApiCallback
import app.session.ApiGuard
import app.session.RetrofitManager
import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.NewFeedback
import cn.zentetra.vod.bean.Page
import com.bumptech.glide.Glide
import exception.ApiException
import com.bumptech.glide.request.RequestOptions

class FeedbackDetailActivity : BaseActivity() {

    // 动态类型名称缓存：code → name
    private var typeNames: Map<String, String> = emptyMap()

    companion object {
        private val typeLabels = mapOf(
            "mismatch" to "音画不同步",
            "av_sync"  to "音视频不同步",
            "subtitle" to "字幕问题",
            "lag"      to "卡顿",
            "picture"  to "画质问题",
            "other"    to "其他",
        )

        @JvmStatic
        fun launch(ctx: Context, id: Int) {
            // The id travels as the "id" int extra, which initData reads back under the same key.
            ctx.startActivity(Intent(ctx, FeedbackDetailActivity::class.java).apply {
                putExtra("id", id)
                // Starting an activity from a non-Activity context such as an application or
                // service context needs FLAG_ACTIVITY_NEW_TASK, so the flag is added only in that
                // case.
                if (ctx !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        }
    }

    override fun getLayoutResID() = R.layout.activity_feedback_detail

    override fun initData() {
        super.initData()
        // A missing extra yields 0, and the id > 0 checks in loadFeedbackTypes then skip the
        // feedback fetch, leaving the layout unbound.
        val id = intent.getIntExtra("id", 0)
        loadFeedbackTypes(id)
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
    }

    private fun bindFeedback(feedback: NewFeedback.Item) {
        // A blank film name shows a placeholder label, and a null or blank play source below falls
        // back the same way.
        findViewById<TextView>(R.id.tvTitle).text = feedback.filmName.ifBlank { "未关联影片" }
        findViewById<TextView>(R.id.tvType).text = translateType(feedback.feedbackType)
        findViewById<TextView>(R.id.tvStatus).text = feedback.statusLabel
        findViewById<TextView>(R.id.tvContent).text = feedback.content
        findViewById<TextView>(R.id.tvTime).text = feedback.createdAt
        findViewById<TextView>(R.id.tvPlaySource).text = feedback.playSource?.takeIf { it.isNotBlank() } ?: "未知"

        val ivVideoCover = findViewById<ImageView>(R.id.ivVideoCover)
        // The yellow background stays visible behind the image, so it shows through while loading,
        // on error, and when there is no cover.
        ivVideoCover.setBackgroundResource(R.drawable.bg_yellow)
        val cover = feedback.filmCoverOrNull
        if (cover != null && !cover.isBlank()) {
            Glide.with(this)
                .load(cover)
                .apply(
                    RequestOptions()
                        .centerCrop()
                        .placeholder(R.drawable.bg_yellow)
                        .error(R.drawable.bg_yellow)
                )
                .into(ivVideoCover)
        } else {
            // With no cover, any pending Glide load into this view is cancelled and a transparent
            // image is set, leaving only the background.
            Glide.with(this).clear(ivVideoCover)
            ivVideoCover.setImageResource(android.R.color.transparent)
        }

        val adminReply = feedback.adminReplyOrNull
        // The reply card is shown only for a non-null, non-blank reply and is gone otherwise.
        if (!adminReply.isNullOrBlank()) {
            findViewById<CardView>(R.id.cardAdminReply).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvAdminReply).text = adminReply
        } else {
            findViewById<CardView>(R.id.cardAdminReply).visibility = View.GONE
        }
    }

    private fun loadFeedback(id: Int) {
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isUnavailable(api)) return
        // Only page 1 with 100 entries is requested, so a record outside those first 100 is never
        // found.
        RequestSubscriber.subscribeForActivity(this, api.getMyFeedback(1, 100), object : ApiCallback<Page<NewFeedback.Item>>() {
            override fun onSuccess(data: Page<NewFeedback.Item>) {
                val list = data.list
                // When no entry matches the id, nothing is bound.
                val feedback = list.firstOrNull { it.id == id } ?: return
                bindFeedback(feedback)
            }

            override fun onError(e: ApiException) {
            }
        })
    }

    private fun loadFeedbackTypes(id: Int) {
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isUnavailable(api)) return
        RequestSubscriber.subscribeForActivity(this, api.getFeedbackTypes(), object : ApiCallback<List<NewFeedback.FeedbackType>>() {
            override fun onSuccess(data: List<NewFeedback.FeedbackType>) {
                // associate keeps the last name when a code appears more than once.
                typeNames = data.associate { it.code to it.name }
                if (id > 0) loadFeedback(id)
            }

            override fun onError(e: ApiException) {
                // The feedback is still loaded without remote names; translateType then uses the
                // local labels or the raw code.
                if (id > 0) loadFeedback(id)
            }
        })
    }

    /**
     * Lookup order is remote name, then local label, then the code itself; for example "lag"
     * missing remotely gives its local label, and an unknown "xyz" is shown as "xyz".
     */
    private fun translateType(code: String) = typeNames[code] ?: typeLabels[code] ?: code
}
