/*
 * Glide request listener for the image preview screen: it hides the progress bar whether loading
 * succeeds or fails, and shows a short toast when it fails.
 */
package cn.zentetra.vod.ui.customer

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/** 预览图片加载监听：状态更新 + 错误提示 */
internal class PreviewLoadListener(
    private val progressBar: ProgressBar,
    private val activity: CsImagePreviewActivity
) : RequestListener<Drawable> {
    override fun onResourceReady(
        resource: Drawable?,
        model: Any?,
        target: Target<Drawable>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        progressBar.visibility = View.GONE
        return false // 不拦截，让Glide继续处理
    }

    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>?,
        isFirstResource: Boolean
    ): Boolean {
        // Failure must hide the spinner too, or it would keep turning over an empty view.
        progressBar.visibility = View.GONE
        Toast.makeText(activity, "图片加载失败", Toast.LENGTH_SHORT).show()
        // Returning false lets Glide go on with its default failure handling on the target.
        return false
    }
}
