// Stand-in for the output of the retired kotlinx.android.synthetic compiler plugin (Kotlin 2 no longer has it):
// the extension properties it would generate for res/layout/activity_guestbook_manage.xml, each a findViewById of the id it is
// named after, typed as the layout has the view; on Activity, Fragment (through its view) and View receivers.
@file:Suppress("unused")

package kotlinx.android.synthetic.main.activity_guestbook_manage

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment
import cn.zentetra.vod.R

val Activity.ivBack: android.widget.ImageView get() = findViewById(R.id.ivBack)
val Fragment.ivBack: android.widget.ImageView get() = requireView().findViewById(R.id.ivBack)
val View.ivBack: android.widget.ImageView get() = findViewById(R.id.ivBack)

val Activity.layoutEmptyState: android.view.View get() = findViewById(R.id.layoutEmptyState)
val Fragment.layoutEmptyState: android.view.View get() = requireView().findViewById(R.id.layoutEmptyState)
val View.layoutEmptyState: android.view.View get() = findViewById(R.id.layoutEmptyState)

val Activity.refreshLayout: androidx.swiperefreshlayout.widget.SwipeRefreshLayout get() = findViewById(R.id.refreshLayout)
val Fragment.refreshLayout: androidx.swiperefreshlayout.widget.SwipeRefreshLayout get() = requireView().findViewById(R.id.refreshLayout)
val View.refreshLayout: androidx.swiperefreshlayout.widget.SwipeRefreshLayout get() = findViewById(R.id.refreshLayout)

val Activity.rvMyGuestbook: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.rvMyGuestbook)
val Fragment.rvMyGuestbook: androidx.recyclerview.widget.RecyclerView get() = requireView().findViewById(R.id.rvMyGuestbook)
val View.rvMyGuestbook: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.rvMyGuestbook)

val Activity.tvEmptyText: android.widget.TextView get() = findViewById(R.id.tvEmptyText)
val Fragment.tvEmptyText: android.widget.TextView get() = requireView().findViewById(R.id.tvEmptyText)
val View.tvEmptyText: android.widget.TextView get() = findViewById(R.id.tvEmptyText)
