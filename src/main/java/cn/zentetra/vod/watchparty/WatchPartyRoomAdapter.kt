/*
 * Binds a list of watch-party rooms into RecyclerView cards showing cover, play status, room type,
 * film, control mode, occupancy and owner presence. The adapter reacts to no click itself: the
 * whole card and its enter button pass the room item to onItemClick, and the room-code row passes
 * only the code to onCopyCode. The owner-away countdown comes from a caller-supplied function on
 * each bind. The adapter keeps no timer, so the countdown text is recomputed only when a row is
 * rebound.
 */
package cn.zentetra.vod.watchparty

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.session.ImageLoader

import cn.zentetra.vod.R

import java.util.Locale

class WatchPartyRoomAdapter(
    private val rooms: List<WatchPartyRoomItem>,
    private val onItemClick: (WatchPartyRoomItem) -> Unit,
    private val onCopyCode: (String) -> Unit,
    private val ownerAwayRemainingSeconds: (WatchPartyRoomItem) -> Long
) : RecyclerView.Adapter<WatchPartyRoomAdapter.RoomViewHolder>() {

    /**
     * Resolves every child view once per inflated card, so binding does no further view lookups.
     */
    class RoomViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivCover: ImageView = view.findViewById(R.id.ivCover)
        val tvPlayStatusBadge: TextView = view.findViewById(R.id.tvPlayStatusBadge)
        val tvTitle: TextView = view.findViewById(cn.zhuzhumeiju.android.R.id.tvTitle)
        val tvTypeBadge: TextView = view.findViewById(R.id.tvTypeBadge)
        val tvMovieTitle: TextView = view.findViewById(R.id.tvMovieTitle)
        val tvControlMode: TextView = view.findViewById(R.id.tvControlMode)
        val tvMemberLimit: TextView = view.findViewById(R.id.tvMemberLimit)
        val tvOwnerPresence: TextView = view.findViewById(R.id.tvOwnerPresence)
        val llRoomCode: View = view.findViewById(R.id.llRoomCode)
        val tvRoomCode: TextView = view.findViewById(R.id.tvRoomCode)
        val btnEnter: TextView = view.findViewById(R.id.btnEnter)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_watch_party_room_card, parent, false)
        return RoomViewHolder(view)
    }

    /**
     * Every visible field is written on each bind, in both branches of each condition, because
     * holders are recycled and would otherwise keep the previous room's text, colours or
     * visibility. The title falls back from title to contentTitle to "房间 #" plus the room code.
     */
    override fun onBindViewHolder(holder: RoomViewHolder, position: Int) {
        val item = rooms[position]
        val context = holder.itemView.context

        // 封面图
        if (item.contentCover.isNotBlank()) {
            // 加载真实封面图
            ImageLoader.load(context, holder.ivCover, item.contentCover, R.drawable.shape_default_image)
        } else {
            // 无封面时显示默认占位图
            holder.ivCover.setImageResource(R.drawable.shape_default_image)
        }

        // 播放状态 badge
        when (item.playStatus) {
            "playing" -> {
                // Every play-status branch sets VISIBLE explicitly, so the badge always shows; any
                // status other than playing or paused is shown as waiting.
                holder.tvPlayStatusBadge.visibility = View.VISIBLE
                holder.tvPlayStatusBadge.text = "放映中"
            }

            "paused" -> {
                holder.tvPlayStatusBadge.visibility = View.VISIBLE
                holder.tvPlayStatusBadge.text = "已暂停"
            }

            else -> {
                holder.tvPlayStatusBadge.visibility = View.VISIBLE
                holder.tvPlayStatusBadge.text = "等待中"
            }
        }

        // 标题
        holder.tvTitle.text = item.title.ifBlank { item.contentTitle.ifBlank { "房间 #${item.roomCode}" } }

        // 房间类型 badge
        when (item.roomType) {
            "password" -> {
                holder.tvTypeBadge.visibility = View.VISIBLE
                holder.tvTypeBadge.text = "密码房"
                holder.tvTypeBadge.setBackgroundResource(R.drawable.bg_watch_party_tag_pwd)
                // setTextColor takes a packed ARGB Int, so opaque colours appear as negative
                // literals. The same value is reused below for the owner-away text, and the public
                // colour is reused for owner-online.
                holder.tvTypeBadge.setTextColor(-680437)
            }

            "private" -> {
                holder.tvTypeBadge.visibility = View.VISIBLE
                holder.tvTypeBadge.text = "私密房"
                holder.tvTypeBadge.setBackgroundResource(R.drawable.bg_watch_party_tag_pill)
                holder.tvTypeBadge.setTextColor(-6381922)
            }

            else -> {
                holder.tvTypeBadge.visibility = View.VISIBLE
                holder.tvTypeBadge.text = "公开"
                holder.tvTypeBadge.setBackgroundResource(R.drawable.bg_watch_party_tag_public)
                holder.tvTypeBadge.setTextColor(-15681151)
            }
        }

        // 影片信息
        if (item.contentTitle.isNotBlank()) {
            // The episode suffix is added only for a positive episodeId; for example, 3 gives " ·
            // 第 3 集", while 0 leaves just the film title.
            val episode = if (item.episodeId > 0) " · 第 ${item.episodeId} 集" else ""
            holder.tvMovieTitle.text = "🎬 ${item.contentTitle}$episode"
            holder.tvMovieTitle.visibility = View.VISIBLE
        } else {
            // GONE rather than INVISIBLE, so a card with no film collapses that row instead of
            // leaving a gap.
            holder.tvMovieTitle.visibility = View.GONE
        }

        // 控制模式
        val controlText = when (item.controlMode) {
            "owner" -> "房主控制"
            "free" -> "自由控制"
            "all" -> "全员控制"
            else -> item.controlMode
        }
        // An unrecognised controlMode is shown as its raw string rather than blank.
        holder.tvControlMode.text = controlText

        // 在线人数
        val onlineCount = item.onlineCount
        val memberLimit = item.memberLimit
        // A memberLimit of zero or less is shown without a cap; for example, 3 online with limit 8
        // gives "在线 3 / 8 人", and with limit 0 gives "在线 3 人".
        holder.tvMemberLimit.text = if (memberLimit > 0) {
            "在线 $onlineCount / $memberLimit 人"
        } else {
            "在线 $onlineCount 人"
        }

        val remainingSeconds = ownerAwayRemainingSeconds(item)
        // Checked in order: owner online wins, then a positive countdown, then a close time with
        // no time left, and otherwise plain "away".
        holder.tvOwnerPresence.text = when {
            item.ownerOnline -> "房主在线"
            remainingSeconds > 0L -> "房主暂离 · ${formatOwnerAwayCountdown(remainingSeconds)}后关闭"
            item.ownerAwayCloseAt != null -> "房主暂离 · 即将关闭"
            else -> "房主暂离"
        }
        holder.tvOwnerPresence.setTextColor(
            if (item.ownerOnline) -15681151 else -680437
        )

        // 复制房间号
        holder.tvRoomCode.text = "房间号: ${item.roomCode}"
        // Listeners are replaced on every bind so the lambdas capture this position's item, not
        // one from the holder's earlier use.
        holder.llRoomCode.setOnClickListener { onCopyCode(item.roomCode) }

        // 进入按钮 + 整卡点击
        holder.btnEnter.setOnClickListener { onItemClick(item) }
        holder.itemView.setOnClickListener { onItemClick(item) }
    }

    /**
     * Splits seconds into minutes and seconds with no hour part: 125 gives "02:05", and 3700 gives
     * "61:40", since minutes are not capped at 59.
     */
    private fun formatOwnerAwayCountdown(totalSeconds: Long): String {
        val minutes = totalSeconds / 60L
        val seconds = totalSeconds % 60L
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)
    }

    /**
     * Counts the list reference passed to the constructor; the adapter has no method to swap or
     * reload it.
     */
    override fun getItemCount(): Int = rooms.size
}
