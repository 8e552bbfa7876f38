// Stand-in for the output of the retired kotlinx.android.synthetic compiler plugin (Kotlin 2 no longer has it):
// the extension properties it would generate for res/layout/activity_share.xml, each a findViewById of the id it is
// named after, typed as the layout has the view; on Activity, Fragment (through its view) and View receivers.
@file:Suppress("unused")

package kotlinx.android.synthetic.main.activity_share

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment
import cn.zentetra.vod.R

val Activity.ivBack: android.widget.ImageView get() = findViewById(R.id.ivBack)
val Fragment.ivBack: android.widget.ImageView get() = requireView().findViewById(R.id.ivBack)
val View.ivBack: android.widget.ImageView get() = findViewById(R.id.ivBack)

val Activity.ivCopyLink: android.widget.ImageView get() = findViewById(R.id.ivCopyLink)
val Fragment.ivCopyLink: android.widget.ImageView get() = requireView().findViewById(R.id.ivCopyLink)
val View.ivCopyLink: android.widget.ImageView get() = findViewById(R.id.ivCopyLink)

val Activity.ivInviteFriend: android.widget.ImageView get() = findViewById(R.id.ivInviteFriend)
val Fragment.ivInviteFriend: android.widget.ImageView get() = requireView().findViewById(R.id.ivInviteFriend)
val View.ivInviteFriend: android.widget.ImageView get() = findViewById(R.id.ivInviteFriend)

val Activity.ivQrcode: android.widget.ImageView get() = findViewById(R.id.ivQrcode)
val Fragment.ivQrcode: android.widget.ImageView get() = requireView().findViewById(R.id.ivQrcode)
val View.ivQrcode: android.widget.ImageView get() = findViewById(R.id.ivQrcode)

val Activity.rlRoot: android.widget.RelativeLayout get() = findViewById(R.id.rlRoot)
val Fragment.rlRoot: android.widget.RelativeLayout get() = requireView().findViewById(R.id.rlRoot)
val View.rlRoot: android.widget.RelativeLayout get() = findViewById(R.id.rlRoot)

val Activity.tvCopy: android.widget.TextView get() = findViewById(R.id.tvCopy)
val Fragment.tvCopy: android.widget.TextView get() = requireView().findViewById(R.id.tvCopy)
val View.tvCopy: android.widget.TextView get() = findViewById(R.id.tvCopy)

val Activity.tvSharecode: android.widget.TextView get() = findViewById(R.id.tvSharecode)
val Fragment.tvSharecode: android.widget.TextView get() = requireView().findViewById(R.id.tvSharecode)
val View.tvSharecode: android.widget.TextView get() = findViewById(R.id.tvSharecode)
