/*
 * Serves a fixed list of fragments to a ViewPager, with two styled tab titles built once at
 * construction. The page count comes from the titles array, so fragments needs at least two
 * entries. Item ids combine vodId with position. Returning POSITION_NONE makes every page be
 * re-created whenever the data set is reported changed.
 */
package cn.zentetra.vod.ui.play

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import app.config.ThemeUtils
import cn.zentetra.vod.R
import cn.zentetra.vod.bean.VodBean

/**
 * 视频播放页 ViewPager 适配器：「视频」与「评论」两个 tab。
 */
class VideoDetailPagerAdapter(
    private val context: Context,
    fm: FragmentManager,
    private val fragments: List<Fragment>,
    private val vodBean: VodBean
) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Built during init from context and vodBean. A later change to commentCount does not update
     * these titles.
     */
    private val titles: Array<SpannableString> = buildTitles()

    fun buildTitles(): Array<SpannableString> {
        val size = vodBean.commentCount
        // The count suffix, such as " (12) ", is added only when the count is positive.
        val s = if (size > 0) " ($size) " else ""
        val color = ThemeUtils.getThemeColor(context)
        val colorPrimary = ContextCompat.getColor(context, R.color.app_wz)

        // 第一个tab：视频
        val ss2 = SpannableString(context.getString(R.string.tab_video))
        ss2.setSpan(StyleSpan(Typeface.BOLD), 0, ss2.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val bigTabSize = 16
        ss2.setSpan(AbsoluteSizeSpan(bigTabSize, true), 0, ss2.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ss2.setSpan(ForegroundColorSpan(colorPrimary), 0, ss2.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // 第二个tab：评论
        val main = context.getString(R.string.comment)
        val ss1 = SpannableString(main + s)
        ss1.setSpan(StyleSpan(Typeface.BOLD), 0, ss1.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The comment word gets the large size and primary color, while the count suffix gets 12dp
        // and the theme color. AbsoluteSizeSpan with true means dp units.
        ss1.setSpan(AbsoluteSizeSpan(bigTabSize, true), 0, main.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ss1.setSpan(ForegroundColorSpan(colorPrimary), 0, main.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (size > 0) {
            val smallSize = 12
            ss1.setSpan(AbsoluteSizeSpan(smallSize, true), main.length, ss1.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            ss1.setSpan(ForegroundColorSpan(color), main.length, ss1.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        return arrayOf(ss2, ss1)
    }

    override fun getCount(): Int = titles.size

    override fun getItem(position: Int): Fragment = fragments[position]

    /**
     * vodId*10+position gives each video distinct ids for its two tabs; vodId 37 yields 370 and
     * 371.
     */
    override fun getItemId(position: Int): Long = vodBean.vodId.toLong() * 10 + position

    /**
     * Marks every page as changed, so the ViewPager rebuilds pages on notifyDataSetChanged.
     */
    override fun getItemPosition(`object`: Any): Int = POSITION_NONE

    override fun getPageTitle(position: Int): CharSequence = titles[position]

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val obj = super.instantiateItem(container, position)
        return obj
    }
}
