/*
 * Builds a bottom-sheet rating dialog for one VodBean. onCreate reads the displayed average (score
 * first, then rating), the vote count and the user's saved level from ContentRatingStore, then
 * fills the header, the five distribution rows and the star bar. The rows use real per-star counts
 * when getStarCounts returns a non-zero total; otherwise applyScoreDistribution estimates bar
 * lengths from the average. The rating field is shared state: star-bar changes update it and
 * refresh the title and submit button, and a submit click passes it to the listener, which only
 * fires if one was set. When the dialog is shown, the sheet opens fully expanded and skips the
 * collapsed state.
 */
package cn.zentetra.vod.ui.play

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.config.ThemeUtils
import app.session.ContentRatingStore
import cn.zentetra.vod.R
import cn.zentetra.vod.bean.VodBean
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.hedgehog.ratingbar.RatingBar
import androidx.core.graphics.drawable.DrawableCompat
import java.util.Locale
import kotlin.math.roundToInt

/**
 * 作品详情页用户评分弹窗（BottomSheetDialog）：展示外部评分、用户评分、分布与提交。
 */
class RatingBottomSheetDialog(
    context: Context,
    private val vodBean: VodBean? = null
) : BottomSheetDialog(context, R.style.RatingBottomSheetDialogTheme) {

    /**
     * Star value the user has picked. It starts at 0 and is seeded from ratingLevel in onCreate
     * when a saved rating exists.
     */
    private var rating: Float = 0f
    /**
     * Saved level for this vodId. Submit stays disabled while the picked value rounds to this
     * level.
     */
    private var ratingLevel: Int = 0
    private var listener: OnSubmitListener? = null

    interface OnSubmitListener {
        fun onSubmit(dialog: RatingBottomSheetDialog, rating: Float)
    }

    /**
     * Returns the dialog itself, so this call can be chained after the constructor.
     */
    fun setSubmitListener(listener: OnSubmitListener) = apply {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_rating_bottom_sheet)

        val ivClose = findViewById<ImageView>(R.id.iv_rating_close)
        ivClose?.setOnClickListener { onCloseClick(it) }

        val tvAvgBig = findViewById<TextView>(R.id.tv_rating_avg_big)
        val tvAvgStars = findViewById<TextView>(R.id.tv_rating_avg_stars)
        val tvTotal = findViewById<TextView>(R.id.tv_rating_total_count)
        val tvSectionTitle = findViewById<TextView>(R.id.tv_rating_section_title)
        val tvSubmit = findViewById<TextView>(R.id.tv_rating_submit)
        val ratingBar = findViewById<com.hedgehog.ratingbar.RatingBar>(R.id.ratingbar_user)

        val themeColor = ThemeUtils.getThemeColor(context)
        styleStars(ratingBar, themeColor)

        // A null bean falls back to vodId 0 for the store lookup.
        val vodId = vodBean?.vodId ?: 0
        ratingLevel = ContentRatingStore.getRating(context, vodId)
        // Each value is trimmed and has its "分" suffix removed, so " 8.6分" becomes "8.6". score
        // wins over rating, and if both are empty the header shows a dash.
        val scoreStr = vodBean?.score?.let { it.trim().removeSuffix("分") }
            .orEmpty()
        val backupRating = vodBean?.rating?.let { it.trim().removeSuffix("分") }.orEmpty()
        val displayAvg = scoreStr.ifEmpty { backupRating }
        tvAvgBig?.text = displayAvg.ifEmpty { "—" }

        tvAvgStars?.let { label ->
            label.text = buildStarString(displayAvg)
        }

        val ratingCount = vodBean?.ratingCount ?: 0
        tvTotal?.text = when {
            ratingCount <= 0 -> context.getString(R.string.no_rating_stats)
            // For example, 12345 votes passes "1.2" to the wan format and 1500 passes "1.5" to the
            // qian format. Locale.US keeps the decimal separator a dot.
            ratingCount >= 10000 -> context.getString(
                R.string.rating_count_wan_fmt,
                String.format(Locale.US, "%.1f", ratingCount / 10000f)
            )
            ratingCount >= 1000 -> context.getString(
                R.string.rating_count_qian_fmt,
                String.format(Locale.US, "%.1f", ratingCount / 1000f)
            )
            else -> context.getString(R.string.rating_count_people_fmt, ratingCount)
        }

        // Real counts are used only when they exist and sum above zero; otherwise the bars are
        // estimated from the average.
        val starCounts = getStarCounts()
        when {
            starCounts != null && starCounts.sum() > 0L ->
                bindDistributionCounts(starCounts)
            else ->
                applyScoreDistribution(displayAvg)
        }

        // Only a positive saved level pre-fills the bar. Otherwise rating stays 0 and the title
        // shows the prompt.
        if (ratingLevel > 0) {
            ratingBar?.setStar(ratingLevel.toFloat())
            rating = ratingLevel.toFloat()
        }
        updateScoreText(tvSectionTitle, rating)
        updateSubmitButton(tvSubmit, rating, ratingLevel, themeColor)

        ratingBar?.setOnRatingChangeListener { ratingNow ->
            onRatingChanged(tvSectionTitle, tvSubmit, themeColor, ratingNow)
        }

        tvSubmit?.setOnClickListener { onSubmitClick(tvSubmit, it) }

        setOnShowListener { onShowExpand(it) }
    }

    // 没有真实分布数据时，按平均分估算各星级的比例
    fun applyScoreDistribution(scoreStr: String) {
        // An empty or unparsable average counts as 5. Bar 5 is 40+5v clamped to 22..88, and each
        // lower bar is a fixed fraction of it with its own clamp. For v=8.6 this gives 83, 51, 31,
        // 18 and 9. The count labels become dashes because no real counts exist.
        val v = (scoreStr.toFloatOrNull() ?: 5f)
        val topish = (40 + v * 5).toInt().coerceIn(22, 88)
        val s5 = topish
        val s4 = (s5 * 0.62f).toInt().coerceIn(12, 78)
        val s3 = (s5 * 0.38f).toInt().coerceIn(8, 55)
        val s2 = (s5 * 0.22f).toInt().coerceIn(5, 40)
        val s1 = (s5 * 0.12f).toInt().coerceIn(3, 28)
        findViewById<ProgressBar>(R.id.pb_rating_dist_5)?.progress = s5
        findViewById<ProgressBar>(R.id.pb_rating_dist_4)?.progress = s4
        findViewById<ProgressBar>(R.id.pb_rating_dist_3)?.progress = s3
        findViewById<ProgressBar>(R.id.pb_rating_dist_2)?.progress = s2
        findViewById<ProgressBar>(R.id.pb_rating_dist_1)?.progress = s1
        listOf(
            R.id.tv_rating_dist_cnt_5,
            R.id.tv_rating_dist_cnt_4,
            R.id.tv_rating_dist_cnt_3,
            R.id.tv_rating_dist_cnt_2,
            R.id.tv_rating_dist_cnt_1
        ).forEach { id ->
            findViewById<TextView>(id)?.text = "—"
        }
    }

    // breakDown[0..4] 对应 1..5 星，界面自上而下为 5..1 星
    fun bindDistributionCounts(breakDown: LongArray) {
        // Bars are scaled against the largest count, not the total, so the biggest row reads 100.
        // For [1,2,3,4,10], the 5-star row is 100 and the 4-star row is 100*4/10=40. The
        // denominator is at least 1, which avoids dividing by zero.
        val tot = breakDown.maxOrNull()
        val den = if (tot == null) 1L else tot.coerceAtLeast(1L)
        val pbIds = intArrayOf(
            R.id.pb_rating_dist_5,
            R.id.pb_rating_dist_4,
            R.id.pb_rating_dist_3,
            R.id.pb_rating_dist_2,
            R.id.pb_rating_dist_1
        )
        val cntIds = intArrayOf(
            R.id.tv_rating_dist_cnt_5,
            R.id.tv_rating_dist_cnt_4,
            R.id.tv_rating_dist_cnt_3,
            R.id.tv_rating_dist_cnt_2,
            R.id.tv_rating_dist_cnt_1
        )
        for (i in 0 until 5) {
            // Row i runs top-down from 5 stars, so it reads breakDown[4-i].
            val cnt = breakDown[4 - i]
            val pct = (100L * cnt / den).toInt()
            val pctStable = pct.coerceIn(0, 100)
            findViewById<ProgressBar>(pbIds[i])?.progress = pctStable
            findViewById<TextView>(cntIds[i])?.text = cnt.toString()
        }
    }

    private fun onCloseClick(view: View) {
        dismiss()
    }

    private fun onRatingChanged(tvSectionTitle: TextView?, tvSubmit: TextView?, themeColor: Int, ratingNow: Float) {
        rating = ratingNow
        updateScoreText(tvSectionTitle, rating)
        updateSubmitButton(tvSubmit, rating, ratingLevel, themeColor)
    }

    /**
     * The fill drawable is mutated before tinting, so the theme tint stays off other users of that
     * resource. setStar then re-applies the current rating once the drawables have changed.
     */
    fun styleStars(ratingBar: com.hedgehog.ratingbar.RatingBar?, themeColor: Int) {
        if (ratingBar == null) return
        val fillRaw = ContextCompat.getDrawable(context, R.drawable.ic_evalution_selected)
        val fillMutable = fillRaw?.mutate()
        val fillTinted = fillMutable?.let {
            val wrapped = DrawableCompat.wrap(it)
            DrawableCompat.setTint(wrapped, themeColor)
            wrapped
        }
        val emptyDrawable = ContextCompat.getDrawable(context, R.drawable.ic_evalution_not_selected)?.mutate()
        if (fillTinted != null) {
            ratingBar.setStarFillDrawable(fillTinted)
        }
        if (emptyDrawable != null) {
            ratingBar.setStarEmptyDrawable(emptyDrawable)
        }
        ratingBar.setStar(rating)
    }

    fun updateScoreText(tvSectionTitle: TextView?, rating: Float) {
        tvSectionTitle ?: return
        // The rating is rounded to a whole star in 0..5. At 0 the title shows the prompt. When it
        // equals the saved level, the title shows the score doubled to a 10-point scale (4 stars
        // gives "8.0"); otherwise it shows the star label.
        val rStar = rating.roundToInt().coerceIn(0, 5)
        val label = when {
            rStar <= 0 -> context.getString(R.string.my_rating_action)
            ratingLevel > 0 && rStar == ratingLevel ->
                context.getString(
                    R.string.my_rating_score_fmt,
                    String.format(Locale.US, "%.1f", (rStar * 2).coerceIn(2, 10).toFloat())
                )
            else -> getRatingLabel(rStar)
        }
        tvSectionTitle.text = label
    }

    fun updateSubmitButton(tvSubmit: TextView?, rating: Float, ratingLevel: Int, themeColor: Int) {
        tvSubmit ?: return
        val r = rating.roundToInt().coerceIn(0, 5)
        val inRange = r in 1..5
        // Submit is allowed only for 1..5 stars that differ from the saved level. For example,
        // with a saved 4, picking 4.4 rounds to 4 and stays disabled.
        val canSubmit = inRange && r != ratingLevel

        tvSubmit.isEnabled = canSubmit
        tvSubmit.isClickable = canSubmit
        if (canSubmit) {
            tvSubmit.alpha = 1f
            val bg = GradientDrawable().apply {
                // The 8dp corner radius is converted to pixels through the display density.
                cornerRadius = context.resources.displayMetrics.density * 8f
                setColor(themeColor)
            }
            tvSubmit.background = bg
            tvSubmit.setTextColor(Color.WHITE)
        } else {
            tvSubmit.setBackgroundResource(R.drawable.bg_rating_submit_btn_disabled)
            tvSubmit.setTextColor(ContextCompat.getColor(context, R.color.color_text_tertiary))
            tvSubmit.alpha = 0.85f
        }
    }

    private fun onSubmitClick(tvSubmit: TextView?, view: View) {
        // The click listener stays attached even when the button is disabled, so its enabled state
        // is checked again here.
        if (tvSubmit?.isEnabled != true) return
        listener?.onSubmit(this@RatingBottomSheetDialog, rating)
    }

    private fun onShowExpand(di: DialogInterface) {
        // design_bottom_sheet is the sheet container inside the Material dialog; if it is not
        // found, the expansion is skipped.
        val sheet = findViewById<View>(R.id.design_bottom_sheet) ?: return
        BottomSheetBehavior.from(sheet).apply {
            skipCollapsed = true
            state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    fun getStarCounts(): LongArray? {
        val h = vodBean?.starCounts ?: return null
        // Fewer than five entries returns null, so the caller falls back to the estimate. Null
        // entries become 0, negatives are clamped to 0, and entries past the fifth are ignored.
        if (h.size < 5) return null
        return LongArray(5) { i ->
            if (i < h.size) {
                (h[i] ?: 0).toLong().coerceAtLeast(0L)
            } else {
                0L
            }
        }
    }

    fun buildStarString(scoreStr: String): SpannableString {
        val score = scoreStr.toFloatOrNull() ?: 0f
        // The average is read on a 10-point scale: 8.6 gives 4.3, so 4 filled stars and 1 empty.
        // An unparsable average gives 0 filled stars.
        val fillCount = ((score / 10f) * 5).toInt().coerceIn(0, 5)
        val emptyCount = 5 - fillCount
        val text = "★".repeat(fillCount) + "☆".repeat(emptyCount)
        val ss = SpannableString(text)
        val themeColor = ThemeUtils.getThemeColor(context)
        val gray = ContextCompat.getColor(context, R.color.color_text_tertiary)
        if (fillCount > 0) {
            ss.setSpan(ForegroundColorSpan(themeColor), 0, fillCount, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (emptyCount > 0) {
            ss.setSpan(ForegroundColorSpan(gray), fillCount, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return ss
    }

    /**
     * Only values 1..5 have labels; any other value yields an empty string.
     */
    fun getRatingLabel(rating: Int): String = when (rating) {
        1 -> context.getString(R.string.star_rating_1)
        2 -> context.getString(R.string.star_rating_2)
        3 -> context.getString(R.string.star_rating_3)
        4 -> context.getString(R.string.star_rating_4)
        5 -> context.getString(R.string.star_rating_5)
        else -> ""
    }
}
