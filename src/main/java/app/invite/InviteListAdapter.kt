/*
 * Renders one invite record per list row for a BaseQuickAdapter, reading every field from a
 * loosely typed map whose values may be missing or of mixed types. convert fills the avatar, name,
 * ID, bind time and total reward days, then hands the row to bindRewardItems and bindExpandToggle.
 * bindRewardItems rebuilds the reward detail views on each bind. The expanded or collapsed state
 * is kept in the item map under "is_expanded", not in the view. That way a recycled row shows the
 * state of the item it is now bound to.
 */
package app.invite

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import app.api.ApiConfig
import app.config.ThemeUtils
import app.session.TimeFormatter

import com.bumptech.glide.request.RequestOptions

import cn.zentetra.vod.R

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import com.bumptech.glide.load.resource.bitmap.CircleCrop

/**
 * 我的邀请列表适配器
 * 支持展开/收缩状态，显示详细奖励信息
 */
class InviteListAdapter : BaseQuickAdapter<MutableMap<String, Any?>, BaseViewHolder>(R.layout.item_my_invite) {

    /**
     * BaseQuickAdapter calls this for each row. A null item only logs an error, so the row's views
     * keep whatever an earlier bind left in them.
     */
    override fun convert(helper: BaseViewHolder, item: MutableMap<String, Any?>?) {
        item?.let {
            Log.d("InviteListAdapter", "正在转换项目: $it")
            
            // 设置头像
            val portrait = it["user_portrait"]?.toString() ?: ""
            // A non-empty portrait is a relative path joined to the remote base URL with "/" and
            // drawn circle-cropped. An empty one sets the default image directly, so a recycled
            // row does not keep the previous user's avatar.
            val ivAvatar = helper.getView<ImageView>(R.id.iv_avatar)
            if (portrait.isNotEmpty()) {
                Glide.with(helper.itemView.context)
                    .load(ApiConfig.getRemoteBaseUrl() + "/" + portrait)
                    .apply(RequestOptions.bitmapTransform(CircleCrop()))
                    .placeholder(R.drawable.ic_default_avator)
                    .error(R.drawable.ic_default_avator)
                    .into(ivAvatar)
            } else {
                ivAvatar.setImageResource(R.drawable.ic_default_avator)
            }
            Log.d("InviteListAdapter", "设置用户头像: $portrait")

            // 设置用户名
            val nickName = it["user_nick_name"]?.toString() ?: it["user_name"]?.toString() ?: ""
            // The name falls back from user_nick_name to user_name, and then to an empty string.
            helper.setText(R.id.tv_name, nickName)
            Log.d("InviteListAdapter", "设置用户名: $nickName")

            // 设置用户ID
            val userId = when (val uid = it["user_id"]) {
                is Double -> "${uid.toInt()}"
                is Number -> uid.toString()
                null -> ""
                else -> uid.toString()
            }
            // A Double ID is cut by toInt, so 12345.0 shows as "ID: 12345". Other values use
            // toString, and a missing ID leaves the label as "ID: ".
            helper.setText(R.id.tv_id, "ID: $userId")
            Log.d("InviteListAdapter", "设置用户ID: $userId")

            // 设置邀请时间
            val bindTime = when (val time = it["bind_time"]) {
                is Number -> time.toLong()
                else -> 0L
            }
            // bind_time is read as seconds and scaled to milliseconds, so 60 becomes 60000. A
            // missing, non-numeric, zero or negative value falls back to bind_time_text, and then
            // to a fixed unknown label.
            if (bindTime > 0) {
                val formattedTime = TimeFormatter.formatTimestampShort(bindTime * 1000)
                helper.setText(R.id.tv_time, "邀请时间: $formattedTime")
                Log.d("InviteListAdapter", "设置邀请时间: $formattedTime")
            } else {
                val timeText = it["bind_time_text"]?.toString() ?: ""
                if (timeText.isNotEmpty()) {
                    helper.setText(R.id.tv_time, "邀请时间: $timeText")
                } else {
                    helper.setText(R.id.tv_time, "邀请时间: 未知")
                }
                Log.d("InviteListAdapter", "使用bind_time_text: $timeText")
            }

            // 设置总天数
            val totalDays = when (val days = it["total_reward_days"]) {
                is Number -> days.toInt()
                else -> 0
            }
            // A non-numeric or missing total shows 0. A fractional one is truncated by toInt, so
            // 7.9 shows 7.
            helper.setText(R.id.tv_total_reward, "$totalDays")
            Log.d("InviteListAdapter", "设置总奖励: $totalDays")

            // 绑定奖励详情
            bindRewardItems(helper, it)

            // 绑定展开/收缩功能
            bindExpandToggle(helper, it)
            
            Log.d("InviteListAdapter", "项目转换完成")
        } ?: run {
            Log.e("InviteListAdapter", "项目为空，无法转换")
        }
    }

    /**
     * 根据奖励类型返回对应的符号
     * @param rewardType 奖励类型
     * @return 奖励类型对应的符号
     */
    fun getRewardSymbol(rewardType: String): String {
        // Every branch, unknown types included, returns the same dot character.
        return when (rewardType) {
            "per_invitee_bonus" -> "●"
            "first_invite_bonus" -> "●"
            "purchase_rebate" -> "●"
            else -> "●"
        }
    }

    /**
     * 绑定展开/收缩功能
     */
    fun bindExpandToggle(holder: BaseViewHolder, item: MutableMap<String, Any?>) {
        // The detail panel's visibility is reset from the item's flag on each bind. Without this,
        // a recycled row would keep the panel state of its previous item.
        val cardView = holder.getView<CardView>(R.id.card_item)
        val llRewardDetails = holder.getView<LinearLayout>(R.id.ll_reward_details)
        
        // 设置初始展开状态
        val isExpanded = item["is_expanded"] as? Boolean ?: false
        llRewardDetails.visibility = if (isExpanded) View.VISIBLE else View.GONE
        
        // 设置点击事件
        cardView.setOnClickListener {
            // The listener captures this row's item and panel. Rebinding the row replaces it, so a
            // click always toggles the currently bound item.
            toggleRewardDetails(item, llRewardDetails, it)
        }
    }
    
    /**
     * 切换奖励详情展开/收缩状态
     */
    private fun toggleRewardDetails(item: MutableMap<String, Any?>, llRewardDetails: LinearLayout, view: View) {
        // A missing or non-Boolean flag counts as collapsed. The flag is flipped in the map first,
        // and the visibility is then set from the old value.
        val isExpanded = item["is_expanded"] as? Boolean ?: false
        item["is_expanded"] = !isExpanded
        
        if (!isExpanded) {
            llRewardDetails.visibility = View.VISIBLE
        } else {
            llRewardDetails.visibility = View.GONE
        }
    }
    
    /**
     * 绑定奖励详情项目
     * 每个项目包含：符号、奖励名称、天数，使用白色字体
     */
    fun bindRewardItems(holder: BaseViewHolder, item: MutableMap<String, Any?>) {
        // All reward views are removed and rebuilt on each bind, so rows never stack entries from
        // earlier binds.
        val llRewardItems = holder.getView<LinearLayout>(R.id.ll_reward_items)
        
        // 清除之前的项目
        llRewardItems.removeAllViews()
        
        // A missing value, or one that is not a List, becomes an empty list, which shows the
        // placeholder text below.
        val rewardDetails = item["reward_details"] as? List<MutableMap<String, Any?>> ?: emptyList<MutableMap<String, Any?>>()
        
        if (rewardDetails.isNotEmpty()) {
            rewardDetails.forEach { detail ->
                val rewardType = detail["reward_type"]?.toString() ?: ""
                val rewardTypeText = detail["reward_type_text"]?.toString() ?: ""
                val rewardDays = when (val days = detail["reward_group_days"]) {
                    is Number -> days.toInt()
                    else -> 0
                }
                
                // 创建奖励项容器
                val rewardItem = LinearLayout(holder.itemView.context)
                rewardItem.orientation = LinearLayout.HORIZONTAL
                // setPadding and setMargins take raw pixels here, not dp.
                rewardItem.setPadding(0, 8, 0, 8)
                
                // 创建符号文本
                val symbolText = TextView(holder.itemView.context)
                symbolText.text = getRewardSymbol(rewardType)
                symbolText.textSize = 16f
                symbolText.setTextColor(ThemeUtils.getTextColor(holder.itemView.context))
                symbolText.setPadding(0, 0, 12, 0)
                
                // 创建奖励文本
                val rewardText = TextView(holder.itemView.context)
                // Each entry reads as "name: N天". N comes from reward_group_days truncated to an
                // Int, and is 0 when that value is missing or non-numeric.
                rewardText.text = "$rewardTypeText: ${rewardDays}天"
                rewardText.setTextColor(holder.itemView.context.resources.getColor(cn.zentetra.av.R.color.white))
                rewardText.textSize = 13f
                // A zero width with weight 1 makes the text take the space left after the symbol.
                rewardText.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                
                // 添加到容器中
                rewardItem.addView(symbolText)
                rewardItem.addView(rewardText)
                llRewardItems.addView(rewardItem)
                
                // 添加分割线（如果不是最后一个项目）
                if (detail != rewardDetails.last()) {
                    // A 1-pixel divider follows each entry that does not equal the list's last
                    // element. Three distinct entries therefore get two dividers.
                    val divider = View(holder.itemView.context)
                    divider.setBackgroundColor(holder.itemView.context.resources.getColor(cn.zentetra.vod.R.color.gray_light))
                    val dividerParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 1
                    )
                    dividerParams.setMargins(0, 8, 0, 8)
                    divider.layoutParams = dividerParams
                    llRewardItems.addView(divider)
                }
            }
        } else {
            // 如果没有奖励详情，显示提示信息
            val emptyText = TextView(holder.itemView.context)
            // Shown when there are no reward details, centered in muted grey.
            emptyText.text = "暂无奖励详情"
            emptyText.setTextColor(holder.itemView.context.resources.getColor(cn.zentetra.vod.R.color.gray_999))
            emptyText.textSize = 12f
            emptyText.setPadding(0, 8, 0, 8)
            emptyText.gravity = android.view.Gravity.CENTER
            llRewardItems.addView(emptyText)
        }
    }
}
