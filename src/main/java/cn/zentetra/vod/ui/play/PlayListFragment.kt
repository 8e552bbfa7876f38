/*
 * Shows the episode list in a RecyclerView and routes taps back to the play activity. create
 * stores a column count in the arguments. initView reads it back, builds a grid whose items each
 * span the full row, and attaches the lazily built adapter. setPlayList replaces the data and the
 * highlighted index. A tap on another row updates selectedPosition, calls selectEpisode and
 * rebinds all rows, so only the selected row shows the theme color and the playing animation. The
 * close button hides the controller and then the panel.
 */
package cn.zentetra.vod.ui.play

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.zentetra.vod.R
import cn.zentetra.vod.bean.UrlBean
import com.blankj.utilcode.util.ColorUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.github.StormWyrm.wanandroid.base.fragment.BaseFragment
import app.config.ThemeUtils

class PlayListFragment : BaseFragment() {

    /**
     * Index that convert highlights, compared against each row's layoutPosition.
     */
    private var selectedPosition = 0

    /**
     * When arguments exist, the stored value replaces this default; getInt returns 0 if the key is
     * absent.
     */
    private var spanCount = 2 // 默认是2列

    private lateinit var playActivity: NewPlayActivity

    override fun getLayoutId(): Int {
        return R.layout.fragment_play_list
    }

    override fun initView() {
        super.initView()
        // The host activity must be a NewPlayActivity; the cast throws otherwise.
        playActivity  = mActivity as NewPlayActivity
        if(arguments != null) {
            spanCount = requireArguments().getInt("SPAN_COUNT")
        }
        val layoutManager = GridLayoutManager(mActivity,spanCount, RecyclerView.VERTICAL,false)
        // Each item spans the whole row, so the list shows one item per row whatever spanCount is.
        layoutManager.spanSizeLookup = SpanCountLookup(layoutManager)
        requireView().findViewById<RecyclerView>(R.id.rvSelectWorks).layoutManager = layoutManager
        // Reading adapter here builds it on first use.
        requireView().findViewById<RecyclerView>(R.id.rvSelectWorks).adapter = adapter
    }

    override fun initListeners() {
        super.initListeners()
        requireView().findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            onCloseClick(it)
        }
    }

    private fun onCloseClick(view: View) {
         playActivity.hideController()
         playActivity.hidePlayListPanel()
    }


    /**
     * 设置播放列表
     */
    fun setPlayList(playList: List<UrlBean>,selectedPosition: Int) {
        // Set before setNewData, so rows bound from the new data already use the new index.
        this.selectedPosition = selectedPosition
        adapter.setNewData(playList)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
    class SpanCountLookup(val manager: GridLayoutManager) :
        GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // Returns the full span count for every position; with spanCount 2 each item takes
            // both columns.
            return manager.spanCount
        }
    }
    private val adapter:PlayListAdapter by lazy {
        PlayListAdapter().apply {
            setOnItemClickListener { adapter, view, position ->
                 if(selectedPosition!=position){
                     selectedPosition = position
                     playActivity.selectEpisode(position)
                     // Rebinds every row so both the old and the new selection redraw.
                     notifyDataSetChanged()
                 }

            }
        }
    }
    inner class PlayListAdapter : BaseQuickAdapter<UrlBean,BaseViewHolder>(R.layout.item_play_list) {
        override fun convert(helper: BaseViewHolder, item: UrlBean) {
            val  itemPosition  = helper.layoutPosition
            // 找到播放动画容器
            val animationContainer = helper.getView<View>(R.id.layout_playing_indicator)
            if(itemPosition == selectedPosition) {
                //高亮显示
                helper.setTextColor(R.id.tv, ThemeUtils.getThemeColor(helper.itemView.context))
                // 显示播放指示器
                animationContainer?.visibility = View.VISIBLE
                // 获取动画 Drawable 并启动
                val imageView = helper.getView<ImageView>(R.id.iv_playing_animation)
                // as? gives null when the drawable is not an AnimationDrawable, which skips
                // starting it.
                val animDrawable = imageView?.drawable as? AnimationDrawable
                // A running animation is left alone, so each rebind does not restart it from its
                // first frame.
                if (animDrawable != null && !animDrawable.isRunning) {
                    animDrawable.start()
                }
            }else {
                    // 恢复默认颜色
                    helper.setTextColor(R.id.tv, ColorUtils.getColor(R.color.gray_999))
                    // 隐藏播放指示器
                    animationContainer?.visibility = View.GONE
            }
            // The name is set in both branches.
            helper.setText(R.id.tv,item.name)
        }

    }

    companion object {

        /**
         * Builds the fragment with spanCount in its arguments, which initView reads back.
         */
        @JvmStatic
        fun create(spanCount: Int): PlayListFragment {
            val fragment = PlayListFragment()
            val args = Bundle()
            args.putInt("SPAN_COUNT", spanCount)
            fragment.arguments = args
            return fragment
        }
    }
}
