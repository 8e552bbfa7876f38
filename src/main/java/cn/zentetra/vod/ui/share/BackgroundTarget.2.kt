package cn.zentetra.vod.ui.share

import android.graphics.drawable.Drawable
import android.widget.RelativeLayout

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import cn.zentetra.vod.R

/**
 * Glide target that sets the loaded logo as the background of the fragment's rlRoot.
 */
class BackgroundTarget(private val fragment: ShareFragment) : CustomTarget<Drawable?>() {
    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable?>?) {
        fragment.requireView()
            .findViewById<RelativeLayout>(R.id.rlRoot)
            .background = resource
    }

    /**
     * Nothing is held, so clearing leaves the current background in place.
     */
    override fun onLoadCleared(placeholder: Drawable?) {
    }
}
