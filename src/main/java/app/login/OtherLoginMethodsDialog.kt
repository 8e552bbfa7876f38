/*
 * Shows a bottom sheet that lists alternative login entries and reports the chosen one to the
 * caller. The dialog inflates its layout in init and wires a RecyclerView to a private adapter. A
 * row click first dismisses the sheet, then passes that row's entry to onSelected. The cancel text
 * only dismisses the sheet and never calls onSelected.
 */
package app.login

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog

import cn.zentetra.vod.R

class OtherLoginMethodsDialog(
    context: Context,
    private val items: List<SocialLoginEntry>,
    private val onSelected: (SocialLoginEntry) -> Unit,
) : BottomSheetDialog(context, R.style.LoginOtherMethodsBottomSheet) {

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_login_other_methods, null)
        setContentView(view)

        view.findViewById<RecyclerView>(R.id.rv_other_login_methods).apply {
            layoutManager = LinearLayoutManager(context)
            // Dismiss runs before onSelected, so the callback always runs with this sheet already
            // closing.
            adapter = OtherLoginAdapter(items) { item ->
                dismiss()
                onSelected(item)
            }
            addItemDecoration(
                DividerItemDecoration(context, LinearLayoutManager.VERTICAL).apply {
                    // The !! means a missing divider drawable throws here, while the dialog is
                    // being constructed.
                    setDrawable(ContextCompat.getDrawable(context, R.drawable.bg_login_other_item_divider)!!)
                },
            )
        }

        view.findViewById<TextView>(R.id.tv_other_login_cancel)
            .setOnClickListener { dismiss() }

        (view.parent as? View)?.setBackgroundColor(context.getColor(android.R.color.transparent))
    }

    private class OtherLoginAdapter(
        private val items: List<SocialLoginEntry>,
        private val onClick: (SocialLoginEntry) -> Unit,
    ) : RecyclerView.Adapter<OtherLoginAdapter.MethodViewHolder>() {

        class MethodViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val icon: ImageView =
                view.findViewById(R.id.iv_other_method_icon)
            val name: TextView =
                view.findViewById(R.id.tv_other_method_name)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MethodViewHolder =
            MethodViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_login_other_method, parent, false),
            )

        override fun onBindViewHolder(holder: MethodViewHolder, position: Int) {
            val item = items[position]
            // OtherItem rows take their label from a fixed string resource and their image from
            // iconRes only. Social rows use their own label and may load a remote icon.
            val isOneClick = (item is SocialLoginEntry.OtherItem)
            holder.name.text = when (item) {
                is SocialLoginEntry.OtherItem -> holder.itemView.context.getString(cn.zentetra.av.R.string.login_other_oneclick)
                is SocialLoginEntry.Social -> item.label
            }
            when {
                // iconRes serves as both placeholder and error image, so a slow or failed load
                // still shows the local icon.
                item is SocialLoginEntry.Social && item.iconUrl != null -> {
                    Glide.with(holder.icon).load(item.iconUrl)
                        .placeholder(item.iconRes).error(item.iconRes).into(holder.icon)
                }
                // Social entries without an iconUrl show the local iconRes directly, with no image
                // loading.
                item is SocialLoginEntry.Social -> holder.icon.setImageResource(item.iconRes)
                isOneClick -> holder.icon.setImageResource(item.iconRes)
            }
            // The listener is replaced on every bind, so a recycled row reports the entry it
            // currently shows, not the one it was created for.
            holder.itemView.setOnClickListener { onClick(item) }
        }

        override fun getItemCount(): Int = items.size
    }
}
