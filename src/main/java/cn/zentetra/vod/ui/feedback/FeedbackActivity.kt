/*
 * Collects a user's report about a video: it reads launch extras, shows the title, loads issue
 * types from the server into a two-column radio grid, and posts the chosen type with the typed
 * text. initView binds views and parses extras, initData requests the types, and when they arrive
 * selectDefaultIssueType picks one unless the user has already chosen. The activity and its inner
 * adapter share selectedIssueIndex: the adapter reads it while binding and writes it on click.
 * After loading, issueTypes and the adapter's items are the same list, so one index points into
 * both. Submitting needs non-blank text, a session and a selected type; without a session the
 * login screen opens instead.
 */
package cn.zentetra.vod.ui.feedback

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.VodApi
import app.net.callback.ApiCallback
import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.NewFeedback
import cn.zentetra.vod.ui.login.LoginActivity
import com.blankj.utilcode.util.ActivityUtils
import app.config.ThemeUtils
import exception.ApiException
import app.net.RequestSubscriber
import app.session.ApiGuard
import app.session.RetrofitManager
import app.session.ToastUtils2
import app.session.UserSession

class FeedbackActivity : BaseActivity() {

    private lateinit var tvSubmit: TextView
    private lateinit var etComment: EditText
    private var spinner: Spinner? = null
    private lateinit var rvIssueTypes: RecyclerView
    private lateinit var rlBack: View
    private lateinit var tvVodName: TextView

    /**
     * Theme color read once in initView, used for the submit background and for the checked tint
     * of every issue chip.
     */
    private var submitColor: Int = 0
    private var vodId: Int = 0
    private var vodName: String = ""
    private var playSource: String? = null
    private var playUrl: String? = null

    private var preferredIssueType: String = ""
    private var prefillContent: String = ""
    private var issueTypes: List<NewFeedback.FeedbackType> = emptyList()
    /**
     * Minus one means nothing is chosen; getOrNull(-1) then yields null, so submitting shows the
     * type-empty toast.
     */
    private var selectedIssueIndex: Int = -1

    override fun getLayoutResID(): Int = R.layout.activity_feedback

    override fun initView() {
        super.initView()
        tvSubmit = findViewById(R.id.tvSubmit)
        etComment = findViewById(R.id.etComment)
        rlBack = findViewById(cn.zhuzhumeiju.android.R.id.rlBack)
        rvIssueTypes = findViewById(R.id.rvIssueTypes)
        tvVodName = findViewById(R.id.tvVodName)
        submitColor = ThemeUtils.getThemeColor(this)
        // Must run after submitColor is read; before that the field is still 0 and the button
        // would be painted with that value.
        applySubmitBackground()

        // 处理传递的参数
        intent?.let {
            vodId = it.getIntExtra(EXTRA_VOD_ID, 0)
            vodName = it.getStringExtra(EXTRA_VOD_NAME) ?: ""
            playSource = it.getStringExtra(EXTRA_PLAY_SOURCE)
            playUrl = it.getStringExtra(EXTRA_PLAY_URL)
            // Trimming then orEmpty turns an absent or whitespace-only extra into "", which
            // selectDefaultIssueType then filters out.
            preferredIssueType = it.getStringExtra(EXTRA_PREFERRED_ISSUE_TYPE)?.trim().orEmpty()
            prefillContent = it.getStringExtra(EXTRA_PREFILL_CONTENT)?.trim().orEmpty()
        }

        // With a name the formatted string is shown, otherwise only the prefix string.
        tvVodName.text = if (vodName.isNotEmpty()) {
            getString(R.string.feedback_movie_fmt, vodName)
        } else {
            getString(R.string.feedback_movie_prefix)
        }

        // 预填反馈内容
        if (prefillContent.isNotBlank()) {
            etComment.setText(prefillContent)
            // Places the cursor after the prefilled text so typing continues at the end.
            etComment.setSelection(etComment.text.length)
        }

        spinner = null
        rvIssueTypes.layoutManager = GridLayoutManager(this, 2)
        rvIssueTypes.adapter = IssueTypeAdapter()
        tvSubmit.setOnClickListener { onSubmitClick(it) }
    }

    override fun initData() {
        super.initData()

        // 加载问题类型列表
        loadIssueTypes()
    }

    override fun initListener() {
        super.initListener()
        rlBack.setOnClickListener { onBackClick(it) }
    }

    private fun onBackClick(view: View) {
        finish()
    }

    private fun onSubmitClick(view: View) {
        // Surrounding whitespace is dropped, so input of "   " becomes "" and is rejected by the
        // empty check below.
        val feedbackContent = etComment.text.toString().trim()
        if (feedbackContent.isEmpty()) {
            ToastUtils2.showShort(this, getString(R.string.feedback_content_empty))
            return
        }

        if (UserSession.hasSession()) {
            // A missing selection, or an index past the list, gives an empty type and stops the
            // submit.
            val feedbackType = issueTypes.getOrNull(selectedIssueIndex)?.code.orEmpty()
            if (feedbackType.isEmpty()) {
                ToastUtils2.showShort(this, getString(R.string.feedback_type_empty))
                return
            }
            submitFeedback(feedbackType, feedbackContent)
        } else {
            // The activity stays open, so the typed text is still there when the user returns.
            ActivityUtils.startActivity(LoginActivity::class.java)
        }
    }

    private fun submitFeedback(feedbackType: String, content: String) {
        val vodApi = RetrofitManager.createJsonService(VodApi::class.java)
        // Returns silently when the service is unavailable; the user gets no toast here.
        if (ApiGuard.isUnavailable(vodApi)) return

        // Non-positive ids are sent as 0, so an extra of -5 posts filmId 0.
        val safeVodId = if (vodId > 0) vodId else 0
        val safeVodName = if (vodName.isNotEmpty()) vodName else ""

        val body = mutableMapOf<String, Any>(
            "filmId" to safeVodId,
            "filmName" to safeVodName,
            "feedbackType" to feedbackType,
            "content" to content,
            "platform" to "app"
        )
        // playSource is added only when it is non-blank; otherwise the key is left out of the
        // body.
        playSource?.takeIf { !it.isBlank() }?.let {
            body["playSource"] = it
        }

        RequestSubscriber.subscribeForActivity(
            this,
            vodApi.postFeedback(body),
            object : ApiCallback<Map<String, Any?>>() {
                // On success the text is cleared and the screen closes.
                override fun onSuccess(data: Map<String, Any?>) {
                    ToastUtils2.showShort(this@FeedbackActivity, "反馈成功")
                    etComment.setText("")
                    finish()
                }

                override fun onError(e: ApiException) {
                    // Falls back to a fixed message when the server gives none.
                    ToastUtils2.showShort(this@FeedbackActivity, e.errorMessage ?: "反馈失败")
                }
            }
        )
    }

    private fun loadIssueTypes() {
        val vodApi = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isUnavailable(vodApi)) return
        RequestSubscriber.subscribeForActivity(
            this,
            vodApi.getFeedbackTypes(),
            object : ApiCallback<List<NewFeedback.FeedbackType>>() {
                override fun onSuccess(data: List<NewFeedback.FeedbackType>) {
                    // Stored before the default selection runs, because that method indexes
                    // issueTypes.
                    issueTypes = data
                    (rvIssueTypes.adapter as? IssueTypeAdapter)?.setItems(data)
                    selectDefaultIssueType()
                }

                override fun onError(e: ApiException) {
                }
            }
        )
    }

    private fun selectDefaultIssueType() {
        // Keeps a choice the user already made and does nothing while no types are loaded.
        if (selectedIssueIndex >= 0 || issueTypes.isEmpty()) return

        // The requested type is tried first; after it, the earliest type in server order that matches
        // any of these codes wins, so the order of this list does not rank the other matches. Blank
        // entries, such as an absent preferred type,
        // are dropped so they cannot match a blank code.
        val preferredCodes = listOf(
            preferredIssueType,
            "play_fail",
            "parse_fail",
            "playback",
            "player",
            "other",
            "lag",
            "picture"
        ).filter { !it.isBlank() }

        // 按编码匹配不到时，再按名称关键字匹配
        val preferredIndex = issueTypes.indexOfFirst { type ->
            preferredIssueType.isNotBlank() && type.code.equals(preferredIssueType, true)
        }.takeIf { it >= 0 } ?: issueTypes.indexOfFirst { type ->
            preferredCodes.any { code -> type.code.equals(code, true) }
        }.takeIf { it >= 0 } ?: issueTypes.indexOfFirst { type ->
            type.name.contains("其他") || type.name.contains("播放") ||
                type.name.contains("解析") || type.name.contains("卡顿")
        }

        if (preferredIndex >= 0) {
            selectedIssueIndex = preferredIndex
            // A full refresh is used because no chip was checked before, so there is no single old
            // row to update.
            rvIssueTypes.adapter?.notifyDataSetChanged()
        }
    }

    private fun applySubmitBackground() {
        tvSubmit.background = GradientDrawable().apply {
            setColor(submitColor)
            // 24 density-independent pixels converted to pixels, for example 72 px at density 3.
            cornerRadius = 24f * resources.displayMetrics.density
        }
    }

    /**
     * Reads and writes the outer activity's selectedIssueIndex, so the checked chip survives item
     * rebinding.
     */
    inner class IssueTypeAdapter :
        RecyclerView.Adapter<IssueTypeAdapter.IssueTypeViewHolder>() {

        private var items: List<NewFeedback.FeedbackType> = emptyList()

        /**
         * Replaces the rows and redraws them all; the selection index is left unchanged.
         */
        fun setItems(data: List<NewFeedback.FeedbackType>) {
            items = data
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IssueTypeViewHolder {
            val view = layoutInflater.inflate(R.layout.item_issue_type_chip, parent, false)
            return IssueTypeViewHolder(view)
        }

        override fun onBindViewHolder(holder: IssueTypeViewHolder, position: Int) {
            val item = items[position]
            holder.radioButton.text = item.name
            holder.radioButton.isChecked = position == selectedIssueIndex
            val uncheckedColor = androidx.core.content.ContextCompat.getColor(
                this@FeedbackActivity,
                R.color.color_text_tertiary
            )
            // State lists are matched in order: the checked state gets the theme color, and the
            // empty state array matches every other case, giving the tertiary color.
            holder.radioButton.buttonTintList = android.content.res.ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_checked),
                    intArrayOf()
                ),
                intArrayOf(submitColor, uncheckedColor)
            )
            // The position is captured at bind time. Redrawing the old row and the new row leaves
            // exactly one chip checked.
            holder.radioButton.setOnClickListener {
                val oldIndex = selectedIssueIndex
                selectedIssueIndex = position
                if (oldIndex >= 0) {
                    notifyItemChanged(oldIndex)
                }
                notifyItemChanged(position)
            }
            // A tap anywhere on the chip is forwarded to the radio button, so it runs the same
            // selection logic.
            holder.itemView.setOnClickListener {
                holder.radioButton.performClick()
            }
        }

        override fun getItemCount(): Int = items.size

        inner class IssueTypeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val radioButton: RadioButton = itemView.findViewById(R.id.rb_type)
        }
    }

    companion object {
        const val EXTRA_VOD_ID = "vod_id"
        const val EXTRA_VOD_NAME = "vod_name"
        const val EXTRA_PLAY_SOURCE = "play_source"
        const val EXTRA_PLAY_URL = "play_url"
        const val EXTRA_PREFERRED_ISSUE_TYPE = "feedback_preferred_issue_type"
        const val EXTRA_PREFILL_CONTENT = "feedback_prefill_content"

        @JvmStatic
        fun createIntent(
            context: Context,
            vodId: Int = 0,
            vodName: String = "",
            playSource: String? = null,
            playUrl: String? = null,
            preferredIssueType: String? = null,
            prefillContent: String? = null
        ): Intent {
            // Null strings are stored as null extras and read back as null, which initView turns
            // into empty values where it uses orEmpty.
            return Intent(context, FeedbackActivity::class.java).apply {
                putExtra(EXTRA_VOD_ID, vodId)
                putExtra(EXTRA_VOD_NAME, vodName)
                putExtra(EXTRA_PLAY_SOURCE, playSource)
                putExtra(EXTRA_PLAY_URL, playUrl)
                putExtra(EXTRA_PREFERRED_ISSUE_TYPE, preferredIssueType)
                putExtra(EXTRA_PREFILL_CONTENT, prefillContent)
                // Starting an activity from a non-Activity context such as an application context
                // requires FLAG_ACTIVITY_NEW_TASK.
                if (context !is Activity) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
        }
    }
}
