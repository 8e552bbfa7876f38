/*
 * Shows one inbox message. The id, and optionally the title and body, come from the launching
 * Intent. When the title and body are both blank, the message is found by paging through the inbox
 * service. Either path ends in showContent, which puts the title in a TextView and the body into a
 * WebView wrapped in a styled HTML page, and then sends a mark-as-read request for that id. The
 * WebView runs with scripts off and a client that cancels every navigation, and it is torn down in
 * onDestroy.
 */
package cn.zentetra.vod.ui.notice

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import api.VodApi
import app.net.RequestSubscriber
import app.net.callback.LoadingSubscriber
import exception.ApiException
import app.session.ApiGuard
import app.session.RetrofitManager
import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.MarkMessagesReadBody
import cn.zentetra.vod.bean.UcInboxItemBean
import cn.zentetra.vod.bean.UcInboxPageBean
import kotlin.ranges.coerceAtLeast

/**
 * 消息详情页。
 */
class MessageDetailActivity : BaseActivity(), View.OnClickListener {

    private lateinit var ivBack: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvDesc: TextView
    private lateinit var webContent: WebView
    /**
     * Message id taken from the Intent; if it is null or blank, initData closes the screen before
     * anything is shown.
     */
    private var itemId: String? = null

    override fun getLayoutResID(): Int = R.layout.activity_message_detail

    override fun initData() {
        super.initData()
        // The item_id extra wins; the plain "id" key is read only when item_id is absent.
        itemId = intent.getStringExtra(EXTRA_ITEM_ID) ?: intent.getStringExtra("id")
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val body = intent.getStringExtra(EXTRA_BODY).orEmpty()
        val id = itemId
        if (id.isNullOrBlank()) {
            finish()
            return
        }
        // Passed text is shown with no inbox request. Only when both title and body are blank is
        // the inbox searched, and that path marks the message read itself once it is found.
        if (body.isBlank() && title.isBlank()) {
            loadMessage(id)
        } else {
            showContent(title, body)
            markMessagesRead(listOf(id))
        }
    }

    override fun initView() {
        super.initView()
        // All four views are lateinit, so showContent and the error branches in loadMessage need
        // this method to have run first.
        ivBack = findViewById(cn.zhuzhumeiju.android.R.id.ivBack)
        tvTitle = findViewById(R.id.tv_title)
        tvDesc = findViewById(R.id.tv_desc)
        webContent = findViewById(R.id.web_content)
        ivBack.setOnClickListener(this)
        setupWebView()
    }

    override fun onClick(view: View?) {
        if (view === ivBack) finish()
    }

    override fun onDestroy() {
        // Loading about:blank before destroy clears the page. Any exception from the teardown is
        // swallowed, so super.onDestroy still runs.
        try {
            webContent.stopLoading()
            webContent.loadUrl("about:blank")
            webContent.destroy()
        } catch (e: Exception) {
        }
        super.onDestroy()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webContent.setBackgroundColor(Color.TRANSPARENT)
        webContent.isVerticalScrollBarEnabled = false
        webContent.isHorizontalScrollBarEnabled = false
        val settings = webContent.settings
        // Scripts and DOM storage stay off because the page is static HTML built by buildHtml.
        settings.javaScriptEnabled = false
        settings.loadsImagesAutomatically = true
        settings.blockNetworkImage = false
        settings.domStorageEnabled = false
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        // Wide viewport plus overview mode, together with the viewport meta tag in buildHtml, fit
        // the page to the view width.
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.defaultTextEncodingName = "utf-8"
        webContent.webViewClient = NoNavigationWebViewClient()
    }

    private fun buildHtml(raw: String): String {
        // The theme text color is an ARGB int masked to its RGB bits, so 0xFF333333 becomes
        // "#333333", a six-digit CSS color.
        val fg = String.format("#%06X", ContextCompat.getColor(this, R.color.color_text_primary) and 0xFFFFFF)
        // Text with no tag is escaped and its newlines become breaks, e.g. "a<b\nc" becomes
        // "a&lt;b<br/>c".
        val normalized = if (isHtml(raw)) raw else TextUtils.htmlEncode(raw).replace("\n", "<br/>")
        // A body that looks like HTML goes in unchanged, so its own markup and images render; the
        // template only adds padding, text color, link color and image width.
        return """
            <!DOCTYPE html>
            <html>
            <head>
              <meta charset="UTF-8"/>
              <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0"/>
              <style>
                html, body {
                  margin: 0;
                  padding: 8px 8px 24px 8px;
                  background: transparent;
                  color: $fg;
                  font-size: 16px;
                  line-height: 1.7;
                  word-wrap: break-word;
                }
                img { max-width: 100% !important; height: auto !important; display: block; margin: 10px 0; }
                a { color: #4DA3FF; }
                p { margin: 0 0 12px 0; }
                h1,h2,h3,h4,h5,h6 { color: $fg; }
              </style>
            </head>
            <body>$normalized</body>
            </html>
        """.trimIndent()
    }

    /**
     * Title and body are trimmed first. An empty title hides the title view, and an empty body
     * hides the WebView and shows a placeholder in tvDesc instead.
     */
    private fun showContent(title: String, body: String) {
        val t = title.trim()
        if (t.isNotEmpty()) {
            tvTitle.visibility = View.VISIBLE
            tvTitle.text = t
        } else {
            tvTitle.visibility = View.GONE
        }
        val b = body.trim()
        if (b.isEmpty()) {
            webContent.visibility = View.GONE
            tvDesc.visibility = View.VISIBLE
            tvDesc.text = "（无正文）"
        } else {
            tvDesc.visibility = View.GONE
            webContent.visibility = View.VISIBLE
            // With a null base URL, relative links and image paths in the body have no base to
            // resolve against.
            webContent.loadDataWithBaseURL(null, buildHtml(b), "text/html", "UTF-8", null)
        }
    }

    /**
     * A less-than sign followed by a letter and later a closing bracket counts as HTML. So "<p>hi"
     * matches, while "a < b" does not, because a space follows the sign.
     */
    private fun isHtml(text: String): Boolean =
        Regex("<[a-zA-Z][^>]*>").containsMatchIn(text)

    /**
     * Both handlers below do nothing, so the screen looks the same whether or not the read request
     * succeeds.
     */
    private fun markMessagesRead(ids: List<String>) {
        if (ids.isEmpty()) return
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isBlocked(api)) return
        val activity = mActivity
        RequestSubscriber.subscribeForActivity(
            activity,
            api.markMessagesRead(MarkMessagesReadBody(itemIds = ids)),
            object : LoadingSubscriber<Any?>(activity, R.string.loading_msg, false) {
                override fun onSuccess(data: Any?) = Unit
                override fun onError(e: ApiException) = Unit
            },
        )
    }

    private fun loadMessage(id: String) {
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        // When ApiGuard blocks the service, no message and no error text is shown.
        if (ApiGuard.isBlocked(api)) return

        // 逐页在收件箱中查找该消息，最多查到第 30 页
        fun requestPage(page: Int) {
            RequestSubscriber.subscribeForActivity(
                mActivity,
                api.ucMessagesInbox(category = "all", platform = "android", page = page, pageSize = PAGE_SIZE),
                object : LoadingSubscriber<UcInboxPageBean>(mActivity) {
                    override fun onSuccess(data: UcInboxPageBean) {
                        val list: List<UcInboxItemBean> = data.list ?: emptyList()
                        // Matching is by exact itemId. The body prefers trimmed content and falls
                        // back to the trimmed summary when content is blank.
                        val item = list.firstOrNull { it.itemId == id }
                        if (item != null) {
                            showContent(item.title.orEmpty(), item.content?.trim().orEmpty().ifEmpty {
                                item.summary?.trim().orEmpty()
                            })
                            markMessagesRead(listOf(id))
                            return
                        }
                        // Total is raised to at least the size of this page, so a reported total
                        // of 0 with 100 items gives 100. Then 1*100 < 100 is false and the search
                        // ends.
                        val total = data.total.toInt().coerceAtLeast(list.size)
                        // Paging stops once the pages seen cover the total, a short page arrives,
                        // or page 30 is reached. With total 250, pages 1 and 2 continue and page 3
                        // ends with "not found".
                        if (page * PAGE_SIZE < total && list.size >= PAGE_SIZE && page < 30) {
                            requestPage(page + 1)
                        } else {
                            webContent.visibility = View.GONE
                            tvDesc.visibility = View.VISIBLE
                            tvDesc.text = "未找到该消息或已过期"
                        }
                    }

                    // Any API error ends the search at that page, with no retry.
                    override fun onError(e: ApiException) {
                        webContent.visibility = View.GONE
                        tvDesc.visibility = View.VISIBLE
                        tvDesc.text = "加载失败"
                    }
                },
            )
        }

        requestPage(1)
    }

    companion object {
        const val EXTRA_ITEM_ID = "item_id"
        const val EXTRA_TITLE = "title"
        const val EXTRA_BODY = "body"
        /**
         * Inbox page size, and also the full-page threshold for deciding whether another page may
         * exist.
         */
        private const val PAGE_SIZE = 100

        @JvmStatic
        fun start(activity: Activity, itemId: String, title: String?, body: String?) {
            activity.startActivity(
                Intent(activity, MessageDetailActivity::class.java).apply {
                    putExtra(EXTRA_ITEM_ID, itemId)
                    putExtra(EXTRA_TITLE, title.orEmpty())
                    putExtra(EXTRA_BODY, body.orEmpty())
                },
            )
        }
    }
}
