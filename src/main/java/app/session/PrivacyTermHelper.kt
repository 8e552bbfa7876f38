/*
 * Turns a list of agreement terms into consent sentences, clickable agreement text and tappable
 * rows that open each agreement's page. Titles come from AuthTermPresets.resolveTitle and are
 * wrapped in 《》 by wrapInTitleMarks, so the sentence text and the span search use identical
 * strings. Relative URLs are made absolute against ApiConfig's base URL by resolveUrl.
 * refreshTermRows first fills fixed code-bound rows, then adds rows for the leftover terms to a
 * container. Every tap ends in openTerm or TermClickSpan, which launch AgreementActivity or show a
 * toast when no URL is configured.
 */
package app.session

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.api.ApiConfig
import app.config.ThemeUtils
import cn.zentetra.av.R
import cn.zentetra.vod.bean.AuthTermBean
import cn.zentetra.vod.bean.AuthTermPresets
import cn.zentetra.vod.ui.agreement.AgreementActivity
import java.util.Comparator

/**
 * 隐私协议：标题拼接、可点击协议文本，以及按 code 绑定的协议行。
 */
object PrivacyTermHelper {

    /**
     * These beans carry only a code and a label, with no id or url, so tapping one in clickable
     * text reaches the "no address" toast.
     */
    fun getDefaultTerms(context: Context): List<AuthTermBean> =
        AuthTermPresets.loginDefaultCodes.map { code ->
            AuthTermBean(code = code, name = AuthTermPresets.getLabel(code))
        }

    /**
     * Terms whose titles are blank are dropped; with three titles A, B and C the result is the
     * fixed prefix, then "《A》、《B》", then the and-string, then "《C》".
     */
    fun buildConsentText(context: Context, terms: List<AuthTermBean>): String {
        val list = if (terms.isEmpty()) getDefaultTerms(context) else terms
        val titles = list.map { AuthTermPresets.resolveTitle(it) }.filter { it.isNotEmpty() }
        if (titles.isEmpty()) {
            return context.getString(R.string.login_agreement_required)
        }
        if (titles.size == 1) {
            return "请先阅读并同意" + titles[0].wrapInTitleMarks()
        }
        val join = context.getString(R.string.login_agreement_and)
        val formatted = titles.map { it.wrapInTitleMarks() }
        return "请先阅读并同意" +
            formatted.dropLast(1).joinToString("、") +
            join +
            formatted.last()
    }

    /**
     * 固定协议行：按 code 匹配协议后显示并绑定点击，否则隐藏
     */
    data class PrivacyTermRow(
        val row: View,
        val divider: View?,
        val titleView: TextView,
        val code: String,
        val fallbackTitle: String,
    ) {
        /**
         * Matching by code is left entirely to AuthTermPresets.matchesCode.
         */
        fun matchesTerm(term: AuthTermBean): Boolean = AuthTermPresets.matchesCode(term, code)

        /**
         * The listener captures this term, so calling bind again replaces the earlier click
         * target; an empty resolved title falls back to fallbackTitle.
         */
        fun bind(context: Context, term: AuthTermBean) {
            row.visibility = View.VISIBLE
            divider?.visibility = View.VISIBLE
            val title = AuthTermPresets.resolveTitle(term).ifEmpty { fallbackTitle }
            titleView.text = title
            row.setOnClickListener {
                openTerm(context, term)
            }
        }

        fun hide() {
            row.visibility = View.GONE
            divider?.visibility = View.GONE
        }
    }

    /**
     * The row is inflated with attachToRoot false and added by hand, and a divider follows every
     * row, including the last one in the container.
     */
    fun addTermRow(context: Context, container: LinearLayout, term: AuthTermBean) {
        val row = LayoutInflater.from(context)
            .inflate(cn.zentetra.vod.R.layout.item_privacy_term, container, false) as RelativeLayout
        row.findViewById<TextView>(cn.zentetra.vod.R.id.tv_term_title).text =
            AuthTermPresets.resolveTitle(term).ifEmpty { "协议" }
        row.setOnClickListener { openTerm(context, term) }
        container.addView(row)

        // 分隔线：深灰色，左侧缩进 16dp
        val divider = View(context).apply {
            setBackgroundColor(0xFF222222.toInt())
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                1
            ).apply {
                // With a density of 2.0, 16dp becomes (32 + 0.5) truncated to 32px.
                marginStart = dpToPx(context, 16)
            }
        }
        container.addView(divider)
    }

    /**
     * An empty list falls back to the default terms, and if no titles remain the TextView is
     * cleared.
     */
    fun setClickableTerms(context: Context, textView: TextView, terms: List<AuthTermBean>) {
        val termList = if (terms.isEmpty()) getDefaultTerms(context) else terms
        val prefix = context.getString(R.string.login_agreement_prefix)

        val titles = termList.mapNotNull { term ->
            AuthTermPresets.resolveTitle(term).takeIf { it.isNotEmpty() }?.wrapInTitleMarks()
        }

        if (titles.isEmpty()) {
            textView.text = ""
            return
        }

        val text = buildString {
            append(prefix)
            if (titles.size == 1) {
                append(titles[0])
            } else {
                val join = context.getString(R.string.login_agreement_and)
                append(titles.dropLast(1).joinToString("、"))
                append(join)
                append(titles.last())
            }
        }

        val spannable = SpannableString(text)
        val color = ThemeUtils.getThemeColor(context)

        // Spans are placed by searching the built text for each term's marked title, so every
        // occurrence of that title is colored and clickable; two terms with the same title stack
        // their spans on the same range.
        for (term in termList) {
            val baseTitle = AuthTermPresets.resolveTitle(term)
            if (baseTitle.isEmpty()) continue
            val titleStr = baseTitle.wrapInTitleMarks()
            var start = text.indexOf(titleStr)
            while (start >= 0) {
                val end = start + titleStr.length
                spannable.setSpan(
                    ForegroundColorSpan(color),
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                val url = resolveUrl(term.url)
                spannable.setSpan(
                    TermClickSpan(
                        color = color,
                        url = url,
                        title = baseTitle,
                        context = context
                    ),
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // The search resumes at end, so the loop moves forward and stops when indexOf
                // returns -1.
                start = text.indexOf(titleStr, end)
            }
        }

        textView.text = spannable
        textView.movementMethod = LinkMovementMethod.getInstance()
        // A transparent highlight stops LinkMovementMethod from painting a background over the
        // pressed link.
        textView.highlightColor = Color.TRANSPARENT
    }

    /**
     * Terms are sorted by sort, and each fixed slot takes the first term that is not yet used, has
     * an id and matches the slot's code. The slot is shown only if that term's resolved URL is
     * non-empty; otherwise it is hidden, even if a later matching term has a URL. Terms with a
     * null id never produce a row.
     */
    fun refreshTermRows(
        context: Context,
        terms: List<AuthTermBean>,
        fixedRows: List<PrivacyTermRow>,
        dynamicContainer: LinearLayout,
    ) {
        val sorted = terms.sortedWith(TermOrderComparator())
        val consumed = mutableSetOf<Long>()

        fixedRows.forEach { slot ->
            val term = sorted.firstOrNull { candidate ->
                val id = candidate.id
                id != null && !consumed.contains(id) && slot.matchesTerm(candidate)
            }
            val hasUrl = term != null && resolveUrl(term.url).isNotEmpty()
            if (term != null && hasUrl) {
                // The candidate filter already required a non-null id, so the `!!` here cannot
                // fail.
                consumed.add(term.id!!)
                slot.bind(context, term)
            } else {
                slot.hide()
            }
        }

        // Clearing the container first lets refresh run repeatedly without duplicating dynamic
        // rows.
        dynamicContainer.removeAllViews()
        sorted.forEach { term ->
            val id = term.id
            if (id != null && id !in consumed && resolveUrl(term.url).isNotEmpty()) {
                addTermRow(context, dynamicContainer, term)
            }
        }
    }

    /**
     * Unlike buildConsentText, this does not fall back to the default terms and returns an empty
     * string when no titles remain.
     */
    fun buildTermsSummary(context: Context, terms: List<AuthTermBean>): String {
        val prefix = context.getString(R.string.login_agreement_prefix)
        val titles = terms.mapNotNull { term ->
            AuthTermPresets.resolveTitle(term).takeIf { it.isNotEmpty() }?.wrapInTitleMarks()
        }
        if (titles.isEmpty()) return ""
        if (titles.size == 1) return prefix + titles[0]
        val join = context.getString(R.string.login_agreement_and)
        return prefix + titles.dropLast(1).joinToString("、") + join + titles.last()
    }

    /**
     * A null term and an empty resolved URL each show their own toast instead of launching
     * AgreementActivity.
     */
    fun openTerm(context: Context, term: AuthTermBean?) {
        if (term == null) {
            ToastUtils2.showShort(context, "协议未配置")
            return
        }
        val url = resolveUrl(term.url)
        val title = AuthTermPresets.resolveTitle(term)
        if (url.isEmpty()) {
            ToastUtils2.showShort(context, "协议地址未配置")
            return
        }
        AgreementActivity.launchAgreement(context, title, url)
    }

    /** 标题前后加《》，已带《》不重复添加 */
    fun String.wrapInTitleMarks(): String {
        val t = trim()
        if (t.isEmpty()) return ""
        return if (t.startsWith("《") && t.endsWith("》")) t else "《$t》"
    }

    /** 完整 URL 原样返回，相对路径拼接到接口根地址后 */
    fun resolveUrl(rawUrl: String?): String {
        val url = rawUrl?.trim().orEmpty()
        if (url.isEmpty()) return ""
        if (url.startsWith("http://", ignoreCase = true) ||
            url.startsWith("https://", ignoreCase = true)
        ) {
            return url
        }
        val base = ApiConfig.getBaseUrl().trimEnd('/')
        return if (url.startsWith("/")) "$base$url" else "$base/$url"
    }

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel for positive values.
     */
    fun dpToPx(context: Context, dp: Int): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Returns the first match in list order, without sorting.
     */
    fun findTermByCode(terms: List<AuthTermBean>, code: String): AuthTermBean? =
        terms.firstOrNull { AuthTermPresets.matchesCode(it, code) }

    /**
     * A null sort counts as Int.MAX_VALUE, so those terms go last; sortedWith is stable, so ties
     * keep their input order.
     */
    private class TermOrderComparator : Comparator<AuthTermBean> {
        override fun compare(a: AuthTermBean, b: AuthTermBean): Int {
            val sa = a.sort ?: Int.MAX_VALUE
            val sb = b.sort ?: Int.MAX_VALUE
            return compareValues(sa, sb)
        }
    }

    /**
     * The span keeps the Context given to setClickableTerms and uses it for the launch or the
     * toast.
     */
    private class TermClickSpan(
        private val color: Int,
        private val url: String,
        private val title: String,
        private val context: Context,
    ) : ClickableSpan() {

        override fun onClick(widget: View) {
            if (url.isNotEmpty()) {
                AgreementActivity.launchAgreement(context, title, url)
            } else {
                ToastUtils2.showShort(context, "协议地址未配置")
            }
        }

        /**
         * The link color overrides the paint, and the underline that ClickableSpan draws by
         * default is turned off.
         */
        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
            ds.isUnderlineText = false
        }
    }
}
