/*
 * Displays a bottom sheet that lists the movies of a series. Each row shows a poster, name, type,
 * blurb, version tag, score and VIP mark, plus a playing indicator on the row for currentMovie.
 * show3 builds the dialog, registers the click callback and shows it. onCreate inflates the layout
 * and binds the list through setupViews; after the first layout pass it resizes the sheet to 77%
 * of the screen height. Tapping the movie already playing only shows a toast. Any other tap passes
 * its position and VodBean to the callback and dismisses the sheet.
 */
package cn.zentetra.vod.ui.play

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.session.TagStyler
import cn.zentetra.vod.R
import cn.zentetra.vod.bean.VodBean
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * 连续剧分集列表对话框
 */
class SeriesMoviesDialog(
    context: Context,
    private val seriesTitle: String,
    private val moviesList: List<VodBean>,
    private val currentMovie: VodBean? = null // 当前播放的影片
) : BottomSheetDialog(context, R.style.BottomSheetDialogStyle) {

    private lateinit var rootView: View
    /**
     * Read at click time, so the listener can be set before or after show. If it is still null, a
     * tap dismisses the sheet without playing anything.
     */
    private var itemClickListener: ((Int, VodBean) -> Unit)? = null

    fun setOnMovieClickListener(listener: (Int, VodBean) -> Unit) {
        itemClickListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 1. 加载布局
        val inflater = LayoutInflater.from(context)
        // Inflated without a parent. BottomSheetDialog wraps it in its own sheet container, which
        // adjustBottomSheetHeight later reaches as rootView.parent.
        rootView = inflater.inflate(R.layout.dialog_series_movies, null)
        setContentView(rootView)

        // 2. 获取屏幕高度
        val screenHeight = context.resources.displayMetrics?.heightPixels ?: 0

        // 调整BottomSheet高度
        rootView.post {
            // Posted so the sheet container is attached before its behavior and height are
            // changed. If there are no display metrics, 0 is passed on and the computed height is
            // 0.
            adjustBottomSheetHeight(this@SeriesMoviesDialog, screenHeight)
        }

        // 3. 初始化视图
        setupViews()
    }

    private fun setupViews() {
        // 设置标题
        rootView.findViewById<TextView>(R.id.tv_series_title).text = seriesTitle

        // 关闭按钮点击事件
        rootView.findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            dismiss()
        }

        val recyclerView = rootView.findViewById<RecyclerView>(R.id.rv_series_movies)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // Data is set once from moviesList, and currentMovie is fixed at construction, so the
        // playing row cannot change while the dialog is open.
        val adapter = SeriesMovieAdapter()
        recyclerView.adapter = adapter

        // 设置数据
        adapter.setNewData(moviesList)

        // 设置item点击事件，只在item被实际点击时处理，而不是在view被绑定时
        adapter.setOnItemClickListener { _, _, position ->
            val selectedMovie = adapter.getItem(position)
            // Movies are matched by vod_id, so a different VodBean object for the same movie still
            // counts as the one playing.
            selectedMovie?.let {
                // 检查是否是当前播放的影片
                if (currentMovie != null && it.vod_id == currentMovie.vod_id) {
                    Toast.makeText(context, "当前影片正在播放中", Toast.LENGTH_SHORT).show()
                } else {
                    // 直接播放选中的影片，不弹窗确认
                    itemClickListener?.invoke(position, it)
                    // The callback runs before dismiss, so it runs while the sheet is still
                    // showing.
                    dismiss()
                }
            }
        }
    }
    /**
     * 适配器
     */
    private inner class SeriesMovieAdapter :
        BaseQuickAdapter<VodBean, BaseViewHolder>(R.layout.item_series_movie) {

        override fun convert(holder: BaseViewHolder, item: VodBean) {
            // 设置标题
            holder.setText(R.id.tv_title, item.vod_name)

            // 设置类型信息
            val infoText = if (!item.vod_class.isNullOrEmpty()) {
                // A null or empty class falls back to a fixed unknown-type label. The blurb below
                // does the same with a no-summary label.
                item.vod_class
            } else {
                "未知类型"
            }
            holder.setText(R.id.tv_info, infoText)

            // 设置内容简介
            val detailText = if (!item.vod_blurb.isNullOrEmpty()) {
                item.vod_blurb
            } else {
                "暂无简介"
            }
            holder.setText(R.id.tv_detail, detailText)

            // 设置版本标签
            val tvVersion = holder.getView<TextView>(R.id.tv_version)
            val mtext = item.custom_tag
            // A custom tag takes priority over vod_version. It is styled by TagStyler with the row
            // position, item id, tag text, the item's background and text colours, #ED9F2F and 8.
            if (!mtext.isNullOrEmpty()) {
                tvVersion.setBackgroundResource(R.drawable.bg_version_tag_custom)
                // 应用自定义动态颜色
                TagStyler.bindTag(
                    tvVersion,
                    holder.bindingAdapterPosition,
                    item.id,
                    mtext,
                    item.custom_tag_bg,
                    item.custom_tag_color,
                    Color.parseColor("#ED9F2F"),
                    8
                )
            } else {
                // With no custom tag, the version text is shown in dark brown on the same tag
                // background. If there is no version either, the tag is hidden.
                if (!item.vod_version.isNullOrEmpty()) {
                    tvVersion.visibility = View.VISIBLE
                    tvVersion.text = item.vod_version
                    // 背景使用 bg_version_tag_custom，并且用深色字
                    tvVersion.setBackgroundResource(R.drawable.bg_version_tag_custom)
                    tvVersion.setTextColor(android.graphics.Color.parseColor("#8B4513"))
                } else {
                    tvVersion.visibility = View.GONE
                }
            }

            val tvScore = holder.getView<TextView>(R.id.tv_score)
            // The score is hidden when it is null, empty or exactly the string 0.0, using a plain
            // string comparison. A score such as 8.5 is shown as it is.
            if (item.vod_score != null && item.vod_score!!.length > 0 && item.vod_score != "0.0") {
                tvScore.visibility = View.VISIBLE
                tvScore.text = item.vod_score
            } else {
                tvScore.visibility = View.GONE
            }

            // VIP visibility is set on every bind from item.isVip.
            holder.setVisible(R.id.tv_vip_mark, item.isVip)

            // 检查当前播放状态
            val playingIndicator = holder.getView<View>(R.id.playing_indicator)
            // Only the row whose vod_id equals currentMovie's shows the indicator. That row starts
            // its frame animation if the image holds an AnimationDrawable.
            if (playingIndicator != null) {
                if (currentMovie != null && item.vod_id == currentMovie.vod_id) {
                    playingIndicator.visibility = View.VISIBLE
                    // 启动动画
                    val animationView = holder.getView<android.widget.ImageView>(R.id.iv_playing_animation)
                    val drawable = animationView.drawable
                    if (drawable is android.graphics.drawable.AnimationDrawable) {
                        drawable.start()
                    }
                } else {
                    playingIndicator.visibility = View.GONE
                }
            }

            // 使用Glide加载图片
            val ivPoster = holder.getView<ImageView>(R.id.iv_poster)
            // Reset before loading so a recycled row does not show the previous item's poster
            // while the new one loads.
            ivPoster.setBackgroundResource(R.drawable.bg_yellow)
            ivPoster.setImageResource(android.R.color.transparent)
            
            val cover = item.vod_pic
            if (cover.isNullOrEmpty()) {
                // With no cover URL, any pending Glide request for this view is cancelled, so a
                // late result cannot fill the empty poster. Returning here ends the bind, since
                // loading is the last step.
                Glide.with(holder.itemView.context).clear(ivPoster)
                ivPoster.setImageResource(android.R.color.transparent)
                return
            }
            
            // Requests a thumbnail at 10% of the size first, caches both the source image and the
            // resized image on disk, and shows the yellow background while loading or on failure.
            Glide.with(holder.itemView.context)
                .load(item.vod_pic)
                .thumbnail(0.1f)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.bg_yellow)
                .error(R.drawable.bg_yellow) // 错误时显示相同占位背景
                .into(ivPoster)
        }
    }

    private fun adjustBottomSheetHeight(dialog: SeriesMoviesDialog, screenHeight: Int) {
        // On a 2000px screen this gives 1540px.
        val halfHeight = (screenHeight * 0.77).toInt()
        // BottomSheetBehavior.from throws if the view has no such behavior, so this needs the
        // container that BottomSheetDialog wraps the content in.
        val behavior = BottomSheetBehavior.from(dialog.rootView.parent as View)

        behavior.peekHeight = halfHeight
        // The peek height and the container height below use the same value, so expanding opens
        // the sheet straight to 77% of the screen.
        behavior.state = BottomSheetBehavior.STATE_EXPANDED

        // 底部面板背景透明
        dialog.window?.findViewById<View>(cn.zentetra.vod.R.id.design_bottom_sheet)?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            // 设置面板高度
            val layoutParams = layoutParams as ViewGroup.LayoutParams
            layoutParams.height = halfHeight
            this.layoutParams = layoutParams


        }
    }

    companion object {
        /**
         * 显示连续剧分集对话框
         */
        fun show3(
            context: Context,
            seriesTitle: String,
            moviesList: List<VodBean>,
            currentMovie: VodBean? = null, // 当前播放的影片
            onMovieClick: (Int, VodBean) -> Unit
        ): SeriesMoviesDialog {
            // The listener is attached before show, so it is in place before any row can be
            // tapped.
            val dialog = SeriesMoviesDialog(context, seriesTitle, moviesList, currentMovie)
            dialog.setOnMovieClickListener(onMovieClick)
            dialog.show()
            return dialog
        }
    }
}
