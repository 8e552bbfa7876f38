/*
 * Shows one customer-service image full screen. Callers open it through start, which passes the
 * URL as an intent extra; initView reads it back, resolves it through ImageUrlResolver and loads
 * it with Glide, while PreviewLoadListener hides the spinner once loading ends. Tapping the image
 * or the close button finishes the screen.
 */
package cn.zentetra.vod.ui.customer

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import com.bumptech.glide.Glide
import image.ImageUrlResolver

class CsImagePreviewActivity : BaseActivity() {

    companion object {
        const val EXTRA_IMAGE_URL = "extra_image_url"

        fun start(context: android.content.Context, imageUrl: String) {
            // A blank URL never launches the screen.
            if (imageUrl.isBlank()) return
            val intent = android.content.Intent(context, CsImagePreviewActivity::class.java)
            intent.putExtra(EXTRA_IMAGE_URL, imageUrl)
            context.startActivity(intent)
        }
    }

    override fun getLayoutResID(): Int = R.layout.activity_cs_image_preview

    override fun initView() {
        super.initView()

        val imageUrl = intent.getStringExtra(EXTRA_IMAGE_URL).orEmpty()
        // A missing extra becomes an empty string, so a missing or blank URL closes the screen at
        // once.
        if (imageUrl.isBlank()) {
            finish()
            return
        }

        val ivPreview = findViewById<ImageView>(R.id.iv_preview)
        val progress = findViewById<ProgressBar>(R.id.progress_preview)
        val ivClose = findViewById<ImageView>(R.id.iv_close)

        val listener = View.OnClickListener { finish() }
        ivClose.setOnClickListener(listener)

        ivPreview.setOnClickListener(listener)

        progress.visibility = View.VISIBLE
        Glide.with(this)
            .load(ImageUrlResolver.resolve(imageUrl))
            .listener(cn.zentetra.vod.ui.customer.PreviewLoadListener(progress,this))
            .into(ivPreview)
    }
}
