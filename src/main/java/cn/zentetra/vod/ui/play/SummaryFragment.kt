/*
 * Fills a video's detail panel from a VodBean passed in the fragment's arguments. newInstance
 * stores the bean in a Bundle, and initData reads it back to fill the title, metadata and summary
 * views. Credited actors that have a positive id become clickable spans that open a profile sheet.
 * The host must be a NewPlayActivity, which also handles the close-intro click.
 */
package cn.zentetra.vod.ui.play

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.widget.ImageView
import android.widget.TextView
import app.config.ThemeUtils
import cn.zentetra.vod.R
import cn.zentetra.vod.R.id as ViewIds
import cn.zentetra.vod.bean.VodBean
import com.github.StormWyrm.wanandroid.base.fragment.BaseFragment

class SummaryFragment:BaseFragment() {

    lateinit var playActivity: NewPlayActivity

    companion object {
        const val KEY_VOD_BEAN = "vodBean"

        /**
         * Keeping the bean in arguments lets it survive fragment recreation, which a constructor
         * parameter would not.
         */
        @JvmStatic
        fun newInstance(vodBean: VodBean): SummaryFragment {
            val fragment = SummaryFragment()
            val bundle = Bundle()
            bundle.putParcelable(KEY_VOD_BEAN,vodBean)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_summary
    }

    @SuppressLint("SetTextI18n")
    override fun initData() {
        super.initData()

        // This cast throws if the fragment is hosted by any other activity.
        playActivity = getHostActivity() as NewPlayActivity
        val  vodBean:VodBean? = arguments?.getParcelable<VodBean>(KEY_VOD_BEAN)
        // With no bean in the arguments, every view keeps its layout text and the close button
        // gets no listener.
        vodBean?.let { bean ->
            requireView().findViewById<TextView>(ViewIds.tvTitle).text= bean.vodName
            requireView().findViewById<TextView>(ViewIds.tvYear).text= "年代：${bean.vodYear}.${bean.type.typeName}.${bean.vodArea}"
            requireView().findViewById<TextView>(ViewIds.tvActor).text= "主演：${bean.vodActor}"
            // A credited name with a person id opens that person's profile; a picked work plays.
            requireView().findViewById<TextView>(ViewIds.tvActor).apply {
                val actors = SpannableString(text)
                // Credits with an id of 0 or below, or a null or empty name, stay plain text.
                bean.actorCredits.orEmpty().filter { it.id > 0 && !it.name.isNullOrEmpty() }.forEach { actor ->
                    val start = actors.indexOf(actor.name, 3)
                    if (start >= 0) actors.setSpan(ColoredClickSpan({
                        ActorProfileSheet(requireContext(), actor.id) { PlayActivity.start(it) }.show()
                    }, ThemeUtils.getThemeColor(requireContext())), start, start + actor.name.length, 0)
                }
                text = actors
                // LinkMovementMethod is what passes taps on the text to the click spans.
                movementMethod = LinkMovementMethod.getInstance()
            }
            requireView().findViewById<TextView>(ViewIds.tvType).text= "类型：${bean.vodClass}"
            requireView().findViewById<TextView>(ViewIds.tvStatus).text= "状态：${bean.vodRemarks}"
            requireView().findViewById<TextView>(ViewIds.tvPlayNumber).text= "播放：${bean.vodHits}次"
            requireView().findViewById<TextView>(ViewIds.tvScore).text= "评分：${bean.vodScore}"
            requireView().findViewById<TextView>(ViewIds.tvSummary).text = bean.vodContent
            // Closing the intro is handled by the hosting play activity
            requireView().findViewById<ImageView>(ViewIds.ivCloseIntro).setOnClickListener {
                playActivity.hideSummary()
            }
        }
    }
}
