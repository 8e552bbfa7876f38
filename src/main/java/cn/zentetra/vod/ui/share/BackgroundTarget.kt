/*
 * Glide target that sets a loaded drawable as the background of the rlRoot view, either on a
 * ShareActivity or in a ShareFragment's view.
 */
package cn.zentetra.vod.ui.share

import android.graphics.drawable.Drawable
import android.widget.RelativeLayout

import com.bumptech.glide.request.transition.Transition

import com.bumptech.glide.request.target.CustomTarget

import cn.zentetra.vod.R

import kotlinx.android.synthetic.main.activity_share.*

class BackgroundTarget private constructor(
    private val activity: ShareActivity?,
    private val fragment: ShareFragment?
) : CustomTarget<Drawable>() {
    constructor(activity: ShareActivity) : this(activity, null)
    constructor(fragment: ShareFragment) : this(null, fragment)

    // The private constructor is reachable only through the two constructors below, so exactly one
    // of activity and fragment is non-null; that is what makes the fragment!! on the fragment path
    // hold.
    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        if (activity != null) {
        activity.rlRoot.background = resource
        return
        }
        // requireView throws if the fragment's view has not been created yet or has been destroyed
        // when the image arrives.
        fragment!!.requireView()
            .findViewById<RelativeLayout>(R.id.rlRoot)
            .background = resource
    }

    override fun onLoadCleared(placeholder: Drawable?) {
    }
}
