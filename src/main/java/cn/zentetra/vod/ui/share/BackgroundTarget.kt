package cn.zentetra.vod.ui.share

import android.graphics.drawable.Drawable

import com.bumptech.glide.request.transition.Transition

import com.bumptech.glide.request.target.CustomTarget

import kotlinx.android.synthetic.main.activity_share.*

class BackgroundTarget(private val activity: ShareActivity) : CustomTarget<Drawable>() {
    // The loaded drawable becomes the root layout's background.
    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        activity.rlRoot.background = resource
    }

    // The background is left as it is when the load is cleared.
    override fun onLoadCleared(placeholder: Drawable?) {
    }
}
