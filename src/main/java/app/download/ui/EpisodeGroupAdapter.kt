/*
 * Binds a list of download groups into RecyclerView rows, each showing a poster, title, combined
 * status, progress and speed, and, for an expanded group that is not a single movie, a sorted list
 * of episode rows. The adapter keeps three pieces of UI state: one expanded group key, a
 * selection-mode flag and a set of selected group keys. Each public mutator changes that state and
 * then calls notifyDataSetChanged, so onBindViewHolder rebuilds the whole row from the state. Taps
 * and long presses go through small private helpers to a DownloadActionListener; the only action
 * the adapter handles itself is expanding or collapsing a group.
 */
package app.download.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import cn.zentetra.vod.R
import cn.zentetra.vod.download.model.DownloadEpisodeGroup
import cn.zentetra.vod.download.model.DownloadState
import cn.zentetra.vod.download.model.DownloadTask
import com.bumptech.glide.Glide
import androidx.core.graphics.drawable.DrawableCompat
import java.util.Locale
import app.config.ThemeUtils

/**
 * 剧集分组适配器
 *
 * 非单片分组点击展开/收起，分集支持播放、暂停/继续、删除。
 */
class EpisodeGroupAdapter(
    private val listener: DownloadActionListener
) : RecyclerView.Adapter<EpisodeGroupAdapter.GroupViewHolder>() {

    /**
     * Callbacks raised by the adapter. Apart from local expand and collapse, every action,
     * including selection changes from onGroupToggle, is left to the implementer.
     */
    interface DownloadActionListener {
        fun onGroupToggle(group: DownloadEpisodeGroup)
        fun onGroupDelete(group: DownloadEpisodeGroup)
        fun onGroupLongPress(group: DownloadEpisodeGroup)
        fun onGroupResume(group: DownloadEpisodeGroup)
        fun onGroupPause(group: DownloadEpisodeGroup)
        fun onTaskClick(task: DownloadTask)
        fun onEpisodePause(task: DownloadTask)
        fun onEpisodeResume(task: DownloadTask)
        fun onEpisodeDelete(task: DownloadTask)
        fun onTaskLongPress(task: DownloadTask)
    }

    /**
     * Backing list, replaced as a whole by setGroups; getData hands out this same list.
     */
    private val groups = mutableListOf<DownloadEpisodeGroup>()
    /**
     * Key of the single expanded group, or null when every group is collapsed, so at most one
     * group is open at a time.
     */
    private var selectedGroupKey: String? = null
    private var selectionMode = false
    /**
     * Group keys ticked in selection mode; emptied when selection mode is turned off.
     */
    private val selectedKeys: MutableSet<String> = mutableSetOf()

    /**
     * Returns early when the mode is unchanged, so it does not rebind needlessly. Entering the
     * mode collapses the open group because episode lists are hidden in selection mode, and
     * leaving it drops the selection.
     */
    fun setSelectionMode(enabled: Boolean) {
        if (selectionMode == enabled) return
        selectionMode = enabled
        if (!enabled) selectedKeys.clear()
        if (enabled) {
            selectedGroupKey = null
        }
        notifyDataSetChanged()
    }

    fun setGroupSelected(groupKey: String, selected: Boolean) {
        // add and remove report whether the set changed, so selecting a key that is already
        // selected causes no rebind.
        val changed = if (selected) selectedKeys.add(groupKey) else selectedKeys.remove(groupKey)
        if (changed) notifyDataSetChanged()
    }

    /**
     * Replaces the selection outright; keys that match no current group stay until the next
     * setGroups prunes them.
     */
    fun setSelectedKeys(groupKeys: Set<String>) {
        selectedKeys.clear()
        selectedKeys.addAll(groupKeys)
        notifyDataSetChanged()
    }

    /**
     * With false this just clears the selection; with true it selects the key of every group
     * currently held.
     */
    fun selectAll(selected: Boolean) {
        selectedKeys.clear()
        if (selected) {
            selectedKeys.addAll(groups.map { it.groupKey })
        }
        notifyDataSetChanged()
    }

    fun setGroups(newGroups: List<DownloadEpisodeGroup>) {
        groups.clear()
        groups.addAll(newGroups)
        // Drops selected keys whose groups are no longer in the new data.
        selectedKeys.retainAll(newGroups.map { it.groupKey }.toSet())
        // Collapses when the expanded group is gone or has become a single movie, since single
        // movies cannot expand.
        if (selectedGroupKey != null && newGroups.none { it.groupKey == selectedGroupKey && !it.isSingleMovie }) {
            selectedGroupKey = null
        }
        notifyDataSetChanged()
    }

    /**
     * Returns the internal mutable list typed as read-only, so a later setGroups changes what an
     * earlier caller holds.
     */
    fun getData(): List<DownloadEpisodeGroup> = groups

    fun collapseAll() {
        selectedGroupKey = null
        notifyDataSetChanged()
    }

    /**
     * Tapping the open group closes it, and tapping another one moves the expansion there, so
     * expanding B also collapses A.
     */
    fun toggleExpanded(key: String) {
        selectedGroupKey = if (selectedGroupKey == key) null else key
        notifyDataSetChanged()
    }

    fun refresh() = notifyDataSetChanged()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_download_episode_group, parent, false)
        return GroupViewHolder(view)
    }

    /**
     * Every view property and listener is set on each bind because holders are recycled: a holder
     * last bound as an expanded or selected row may be reused for a plain one.
     */
    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        val group = groups[position]
        val ctx = holder.itemView.context
        val primaryColor = ThemeUtils.primaryColor(ctx)
        val isSingleMovie = group.isSingleMovie
        // A single movie never counts as expanded, even if its key matches selectedGroupKey.
        val isExpanded = !isSingleMovie && selectedGroupKey == group.groupKey
        val firstTask = group.episodes.firstOrNull()
        // A key in selectedKeys shows as ticked only while selection mode is on.
        val isSelected = selectionMode && selectedKeys.contains(group.groupKey)

        holder.tvTitle.text = group.showTitle
        holder.tvSubtitle.text = group.displaySubtitle()
        holder.tvSubtitle.visibility = View.VISIBLE
        holder.ivSelect.visibility = if (selectionMode) View.VISIBLE else View.GONE
        holder.ivSelect.setImageDrawable(createSelectionIndicator(ctx, isSelected, primaryColor))

        holder.ivPoster.setBackgroundResource(R.drawable.bg_yellow)
        val posterUrl = group.posterUrl
        if (!posterUrl.isNullOrBlank()) {
            Glide.with(holder.itemView.context)
                .load(group.posterUrl)
                .placeholder(R.drawable.bg_yellow)
                .error(R.drawable.bg_yellow)
                .into(holder.ivPoster)
        } else {
            // Clearing cancels any pending Glide load into this recycled ImageView, so a poster
            // from a previous row cannot arrive later.
            Glide.with(holder.itemView.context).clear(holder.ivPoster)
            holder.ivPoster.setImageResource(android.R.color.transparent)
        }

        holder.ivExpand.visibility = if (isSingleMovie || selectionMode) View.GONE else View.VISIBLE
        holder.expandArea.visibility = if (isSingleMovie || selectionMode) View.GONE else View.VISIBLE
        holder.ivExpand.rotation = if (isExpanded) 180f else 0f
        holder.episodeContainer.visibility = if (!isSingleMovie && isExpanded && !selectionMode) View.VISIBLE else View.GONE
        // Transforms are reset to their defaults so values left on a recycled view do not carry
        // over; selection mode then shrinks the card to 98%.
        holder.groupContent.translationX = 0f
        holder.groupContent.translationY = 0f
        holder.groupContent.alpha = 1f
        holder.groupContent.scaleX = if (selectionMode) 0.98f else 1f
        holder.groupContent.scaleY = if (selectionMode) 0.98f else 1f
        holder.progressBar.progressTintList = ColorStateList.valueOf(primaryColor)
        // Progress is scaled by 100 and clamped to 0..100, for example 0.456 becomes 45.
        holder.progressBar.progress = (group.progress * 100).toInt().coerceIn(0, 100)

        // A single movie takes its status text from its first task, or shows an empty string when
        // it has no tasks.
        val singleState = if (isSingleMovie) firstTask?.state else null
        holder.tvProgress.text = if (isSingleMovie) {
            singleState?.stateText ?: ""
        } else {
            val completed = group.completedCount
            val total = group.totalCount
            val downloading = group.downloadingCount
            val paused = group.pausedCount
            val error = group.errorCount
            // Checks run in order of precedence. For total 5, completed 3, downloading 0, paused 1
            // and error 1, the row shows 已暂停 because paused is checked before error. With total 0
            // the first case fails and the row falls through to 等待中.
            when {
                completed == total && total > 0 -> "已完成"
                downloading > 0 -> "下载中"
                paused > 0 -> "已暂停"
                error > 0 -> "下载失败"
                else -> "等待中"
            }
        }
        holder.tvSize.text = formatGroupProgress(group)
        // Speed always comes from the first episode's state, even for a multi-episode group.
        holder.tvSpeed.text = formatStateSpeed(firstTask?.state)
        holder.tvProgress.setTextColor(primaryColor)
        holder.tvSpeed.setTextColor(primaryColor)
        holder.tvProgress.visibility = View.VISIBLE
        holder.tvSpeed.visibility = View.VISIBLE

        // The branches below set different subsets of listeners, so all of them are cleared first;
        // otherwise a recycled holder could keep an expand listener while in selection mode.
        holder.clearClickListeners()
        if (selectionMode) {
            val selectAction = View.OnClickListener { onGroupClick(group) }
            holder.itemView.setOnClickListener(selectAction)
            holder.groupContent.setOnClickListener(selectAction)
            holder.ivPoster.setOnClickListener(selectAction)
            holder.ivSelect.setOnClickListener(selectAction)
        } else if (isSingleMovie) {
            val singleAction = View.OnClickListener { onSingleMovieClick(firstTask) }
            holder.itemView.setOnClickListener(singleAction)
            holder.groupContent.setOnClickListener(singleAction)
            holder.ivPoster.setOnClickListener(singleAction)
        } else {
            val expandAction = View.OnClickListener { toggleExpanded(group.groupKey) }
            holder.expandArea.setOnClickListener(expandAction)
            holder.ivExpand.setOnClickListener(expandAction)
            holder.groupContent.setOnClickListener(expandAction)
            holder.ivPoster.setOnClickListener(expandAction)
        }
        // Outside selection mode the status text pauses or resumes the whole group, and its
        // delete label removes it.
        holder.tvDelete.visibility = if (selectionMode) View.GONE else View.VISIBLE
        // In selection mode the status text and delete label keep the null listeners set by
        // clearClickListeners.
        if (!selectionMode) {
            holder.tvProgress.setOnClickListener { onGroupStatusClick(group) }
            holder.tvDelete.setOnClickListener { listener.onGroupDelete(group) }
        }
        // Long press acts the same in every mode, and returning true consumes the event so no
        // click follows it.
        val longClickAction = View.OnLongClickListener { onGroupLongPress(group); true }
        holder.ivPoster.setOnLongClickListener(longClickAction)
        holder.groupContent.setOnLongClickListener(longClickAction)
        holder.itemView.setOnLongClickListener(longClickAction)
        holder.expandArea.setOnLongClickListener(longClickAction)

        // Episode rows are thrown away and inflated again on each bind of an expanded group.
        holder.episodeContainer.removeAllViews()
        if (!isSingleMovie && isExpanded) {
            val inflater = LayoutInflater.from(holder.itemView.context)
            // Sorts by parsed episode number in numeric order, then by createTime; titles without
            // a number sort last through Int.MAX_VALUE. For example, 第10集, 花絮 and 第2集 come out as
            // 2, 10, 花絮.
            group.episodes
                .sortedWith(
                    compareBy<DownloadTask> { episodeNumberOf(it.title) ?: Int.MAX_VALUE }
                        .thenBy { it.createTime }
                )
                .forEachIndexed { _, task ->
                val episodeView = inflater.inflate(
                    R.layout.item_download_episode_child,
                    holder.episodeContainer,
                    false
                )

                val tvTitle = episodeView.findViewById<TextView>(R.id.tv_episode_title)
                val progressBar = episodeView.findViewById<ProgressBar>(R.id.episode_progress)
                val tvPauseResume = episodeView.findViewById<TextView>(R.id.tv_episode_pause_resume)
                val tvAction = episodeView.findViewById<TextView>(R.id.tv_episode_action)

                tvTitle.text = stripEpisodeNumberPrefix(task.title)
                progressBar.progressTintList = ColorStateList.valueOf(primaryColor)
                progressBar.progress = (task.progress() * 100).toInt().coerceIn(0, 100)

                // The label names what a tap will do: active states offer pause, paused or failed
                // ones offer resume, and any other state shows no label. onEpisodePauseResumeClick
                // uses the same state groups, so the two must be changed together.
                tvPauseResume.text = when (task.state) {
                    is DownloadState.Downloading,
                    is DownloadState.Preparing,
                    is DownloadState.Queued -> "暂停"
                    is DownloadState.Paused,
                    is DownloadState.Error -> "继续"
                    else -> ""
                }
                tvPauseResume.setTextColor(
                    ContextCompat.getColor(
                        episodeView.context,
                        when (task.state) {
                            is DownloadState.Downloading,
                            is DownloadState.Preparing,
                            is DownloadState.Queued -> android.R.color.holo_orange_light
                            is DownloadState.Paused,
                            is DownloadState.Error -> android.R.color.holo_green_light
                            else -> R.color.gray_666
                        }
                    )
                )

                tvAction.text = "删除"
                tvAction.setTextColor(ThemeUtils.primaryColor(episodeView.context))

                episodeView.setOnClickListener { onEpisodeClick(task) }
                tvPauseResume.setOnClickListener { onEpisodePauseResumeClick(task) }
                tvAction.setOnClickListener { onEpisodeDeleteClick(task) }
                episodeView.setOnLongClickListener { onEpisodeLongClick(task); true }

                holder.episodeContainer.addView(episodeView)
            }
        }
    }

    private fun onGroupClick(group: DownloadEpisodeGroup) {
        listener.onGroupToggle(group)
    }

    private fun onGroupLongPress(group: DownloadEpisodeGroup) {
        listener.onGroupLongPress(group)
    }

    /**
     * Pausing wins when any episode is downloading, preparing or queued, even if others are
     * paused. Resume is sent only when none is active, and nothing happens when, for example,
     * every episode is in another state such as completed.
     */
    private fun onGroupStatusClick(group: DownloadEpisodeGroup) {
        val states = group.episodes.map { it.state }
        when {
            states.any { it is DownloadState.Downloading || it is DownloadState.Preparing || it is DownloadState.Queued } ->
                listener.onGroupPause(group)
            states.any { it is DownloadState.Paused || it is DownloadState.Error } -> listener.onGroupResume(group)
        }
    }

    /**
     * The task is null when the group has no episodes, and then the tap is ignored.
     */
    private fun onSingleMovieClick(task: DownloadTask?) {
        task?.let { listener.onTaskClick(it) }
    }

    private fun onEpisodeClick(task: DownloadTask) {
        listener.onTaskClick(task)
    }

    /**
     * Integer division truncates to whole megabytes, so 1572864 bytes shows as 1MB. A percentage
     * is shown instead when totalBytes is zero or less.
     */
    private fun formatGroupProgress(group: DownloadEpisodeGroup): String {
        return if (group.totalBytes > 0) {
            "${group.downloadedBytes / 1024 / 1024}MB / ${group.totalBytes / 1024 / 1024}MB"
        } else {
            "${(group.progress * 100).toInt().coerceIn(0, 100)}%"
        }
    }

    private fun formatStateSpeed(state: DownloadState?): String {
        return when (state) {
            is DownloadState.Downloading -> formatBytesPerSecond(state.speed)
            else -> "--"
        }
    }

    /**
     * Uses binary 1024 steps with one decimal: 1572864 becomes 1.5MB/s and 512 becomes 512.0B/s.
     * The default locale may print a comma as the decimal mark.
     */
    private fun formatBytesPerSecond(bytesPerSecond: Long): String {
        if (bytesPerSecond <= 0L) return "--"
        val value: Double
        val suffix: String
        when {
            bytesPerSecond >= 1024L * 1024L -> {
                value = bytesPerSecond / 1024.0 / 1024.0
                suffix = "MB/s"
            }
            bytesPerSecond >= 1024L -> {
                value = bytesPerSecond / 1024.0
                suffix = "KB/s"
            }
            else -> {
                value = bytesPerSecond.toDouble()
                suffix = "B/s"
            }
        }
        return String.format(Locale.getDefault(), "%.1f%s", value, suffix)
    }

    private fun onEpisodePauseResumeClick(task: DownloadTask) {
        when (task.state) {
            is DownloadState.Downloading,
            is DownloadState.Preparing,
            is DownloadState.Queued -> listener.onEpisodePause(task)
            is DownloadState.Paused,
            is DownloadState.Error -> listener.onEpisodeResume(task)
            else -> {}
        }
    }

    private fun onEpisodeDeleteClick(task: DownloadTask) {
        listener.onEpisodeDelete(task)
    }

    private fun onEpisodeLongClick(task: DownloadTask) {
        listener.onTaskLongPress(task)
    }

    /**
     * Tries the Chinese 第 N 集/话/季 form first, then EP or Episode in any case, so "Ep 03" gives 3.
     * Returns null when neither matches or the digits overflow an Int.
     */
    private fun episodeNumberOf(title: String): Int? {
        return Regex("第\\s*(\\d+)\\s*[集话季]").find(title)?.groupValues?.getOrNull(1)?.toIntOrNull()
            ?: Regex("(?:EP|Episode)\\s*(\\d+)", RegexOption.IGNORE_CASE).find(title)?.groupValues?.getOrNull(1)?.toIntOrNull()
    }

    /**
     * Removes only a leading 第N集-style prefix; a title made only of that prefix, such as 第3集,
     * would strip to blank, so the original is kept.
     */
    private fun stripEpisodeNumberPrefix(title: String): String {
        val stripped = title.replace(Regex("^\\s*第\\s*\\d+\\s*[集话季]\\s*"), "")
        return stripped.ifBlank { title }
    }

    /**
     * Builds a 22dp circle in the theme color: an empty ring when unselected, or a filled disc
     * with a white check inset 4dp when selected. Stroke widths are clamped to at least one pixel.
     */
    private fun createSelectionIndicator(context: Context, selected: Boolean, color: Int): Drawable {
        val density = context.resources.displayMetrics.density
        val size = (22f * density).toInt()
        val circle = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setSize(size, size)
            if (selected) {
                setColor(color)
                setStroke((2f * density).toInt().coerceAtLeast(1), color)
            } else {
                setColor(Color.TRANSPARENT)
                setStroke((1.8f * density).toInt().coerceAtLeast(1), color)
            }
        }
        if (!selected) return circle

        // mutate lets the tint change this copy without touching other drawables loaded from the
        // same resource.
        val checkIcon = ContextCompat.getDrawable(context, R.drawable.ic_check_white)!!.mutate()
        val wrapped = DrawableCompat.wrap(checkIcon)
        DrawableCompat.setTint(wrapped, Color.WHITE)
        return LayerDrawable(arrayOf(circle, wrapped)).apply {
            val inset = (4f * density).toInt()
            // Layer 1 is the check icon; the circle at layer 0 keeps full size.
            setLayerInset(1, inset, inset, inset, inset)
        }
    }

    override fun getItemCount(): Int = groups.size

    /**
     * Clears every listener that onBindViewHolder may set, including the status and delete text,
     * so each bind starts from none.
     */
    private fun GroupViewHolder.clearClickListeners() {
        itemView.setOnClickListener(null)
        itemView.setOnLongClickListener(null)
        groupContent.setOnClickListener(null)
        groupContent.setOnLongClickListener(null)
        ivPoster.setOnClickListener(null)
        ivPoster.setOnLongClickListener(null)
        expandArea.setOnClickListener(null)
        expandArea.setOnLongClickListener(null)
        ivExpand.setOnClickListener(null)
        ivExpand.setOnLongClickListener(null)
        tvProgress.setOnClickListener(null)
        tvDelete.setOnClickListener(null)
        ivSelect.setOnClickListener(null)
        ivSelect.setOnLongClickListener(null)
    }

    /**
     * Looks up each child view once when a row is inflated, so binds do not repeat the
     * findViewById calls.
     */
    class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val groupContent: View = itemView.findViewById(R.id.group_card_content)
        val ivPoster: ImageView = itemView.findViewById(R.id.iv_group_poster)
        val tvTitle: TextView = itemView.findViewById(R.id.tv_group_title)
        val tvSubtitle: TextView = itemView.findViewById(R.id.tv_group_subtitle)
        val ivSelect: ImageView = itemView.findViewById(R.id.iv_group_select)
        val progressBar: ProgressBar = itemView.findViewById(R.id.group_progress)
        val tvProgress: TextView = itemView.findViewById(R.id.tv_group_status_text)
        val tvSize: TextView = itemView.findViewById(R.id.tv_group_progress_text)
        val tvSpeed: TextView = itemView.findViewById(R.id.tv_group_speed_text)
        val expandArea: View = itemView.findViewById(R.id.group_expand_area)
        val ivExpand: ImageView = itemView.findViewById(R.id.iv_group_expand)
        val episodeContainer: ViewGroup = itemView.findViewById(R.id.episode_container)
        val tvDelete: TextView = itemView.findViewById(R.id.tv_group_delete)
    }
}
