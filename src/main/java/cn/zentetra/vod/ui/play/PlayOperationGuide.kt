/*
 * Runs a one-time, step-by-step guide over the play page. A JSON config is parsed into steps and
 * filtered against stored progress and the page's current state. Each step dims the screen except
 * for a padded rectangle around a target view, and places a tip card above it, below it or at the
 * bottom. showGuideOverlay drives the whole flow: it checks that no guide or cast overlay is
 * present, pauses playback, adds the overlay tagged OVERLAY_TAG to rootView, and advances one step
 * per button press, first scrolling the enclosing NestedScrollView for targets inside the anchor
 * view. Progress is kept in SPUtils as a per-version JSON array of finished target keys plus one
 * shown-version string, and together these decide whether the guide appears again.
 */
package cn.zentetra.vod.ui.play

import android.app.Activity
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import cn.zentetra.vod.R
import app.config.StartSettings
import app.config.ThemeUtils
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.SPUtils
import com.google.android.material.tabs.TabLayout
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

object PlayOperationGuide {

    /**
     * Holds the version whose guide is complete; once it equals the config version,
     * shouldShowGuide returns false without looking at per-step progress.
     */
    const val SHOWN_VERSION_KEY = "play_operation_guide_shown_version"
    /**
     * The config version is appended to this prefix, so each version keeps its own finished keys;
     * for version "2" the key is play_operation_guide_done_keys_2.
     */
    const val DONE_KEYS_PREFIX = "play_operation_guide_done_keys_"
    /**
     * Marks the inflated overlay; lookups by this tag stop a second overlay from being added and
     * let dismissOverlay find it.
     */
    const val OVERLAY_TAG = "play_operation_guide_overlay"

    data class GuideStep(
        val targetKey: String,
        val title: String,
        val content: String
    )

    data class GuideConfig(
        val enabled: Boolean,
        val version: String,
        val title: String,
        val buttonText: String,
        val steps: List<GuideStep>
    )

    /**
     * Runtime page state: source and episode steps need more than one choice, download and
     * request-original steps need their flags, and onPauseVideo runs only when an overlay is
     * actually added.
     */
    data class ShowOptions(
        val hasMultipleSources: Boolean,
        val hasMultipleEpisodes: Boolean,
        val showDownload: Boolean = true,
        val showRequestOriginal: Boolean = false,
        val onPauseVideo: (() -> Unit)? = null
    )

    /**
     * Step keys outside this set are dropped while parsing; findTargetRect maps each of them to a
     * view.
     */
    val ALL_TARGET_KEYS = setOf("video", "comment", "danmaku", "download", "collect", "feedback", "share", "requestOriginal", "source", "episode")

    /**
     * Returns true when the guide is enabled, has steps, its version is not marked shown, and at
     * least one step key is not yet done. When every step key is already done, it marks the
     * version shown as a side effect: steps video and comment with done keys [video, comment] save
     * the version and return false.
     */
    fun shouldShowGuide(config: GuideConfig?): Boolean {
        if (config == null || !config.enabled || config.steps.isEmpty()) {
            return false
        }
        val shownVersion = SPUtils.getInstance().getString(SHOWN_VERSION_KEY, "")
        if (shownVersion == config.version) {
            return false
        }
        val configKeys = config.steps.map { it.targetKey }.toSet()
        val doneKeys = loadDoneKeys(config.version)
        if (configKeys.isNotEmpty() && configKeys.all { doneKeys.contains(it) }) {
            saveShownVersion(config.version)
            return false
        }
        return true
    }

    fun showGuideOverlay(
        activity: Activity?,
        rootView: ViewGroup?,
        anchorView: View?,
        rawConfig: JSONObject?,
        options: ShowOptions
    ): Boolean {
        if (activity == null || rootView == null || anchorView == null) {
            return false
        }
        if (activity.isFinishing) {
            return false
        }
        // An overlay already under rootView means a guide is running, so returning here keeps it
        // to one overlay at a time.
        if (rootView.findViewWithTag<View>(OVERLAY_TAG) != null) {
            return false
        }
        // 投屏控制层显示时不展示引导
        val contentView = activity.findViewById<ViewGroup>(android.R.id.content)
        // Checked before parsing, so nothing is paused or inflated while cast controls are present
        // under either the content root or rootView.
        if (contentView?.findViewWithTag<View>("cast_control_overlay") != null) {
            return false
        }
        if (contentView?.findViewWithTag<View>("cast_control_overlay_container") != null) {
            return false
        }
        if (rootView.findViewWithTag<View>("cast_control_overlay") != null) {
            return false
        }
        if (rootView.findViewWithTag<View>("cast_control_overlay_container") != null) {
            return false
        }
        // shouldShowGuide may store the shown version here when every step is already done, even
        // though no overlay appears.
        val config = parseGuideConfig(rawConfig) ?: return false
        if (!shouldShowGuide(config)) {
            return false
        }
        val doneKeys = loadDoneKeys(config.version)
        // A step survives only if its key is not done, the page state enables it, and its target
        // view is visible with a nonzero size. Targets scrolled out of sight still pass, because
        // position is not checked.
        val activeSteps = config.steps.filter { step ->
            step.targetKey !in doneKeys &&
                isTargetEnabled(step.targetKey, options) &&
                findTargetRect(activity, rootView, anchorView, step.targetKey) != null
        }
        if (activeSteps.isEmpty()) {
            return false
        }
        // 暂停视频播放
        options.onPauseVideo?.invoke()
        // Inflated without attaching, then added with MATCH_PARENT params so that it covers the
        // whole rootView.
        val overlay = LayoutInflater.from(activity).inflate(
            R.layout.layout_play_operation_guide_overlay,
            rootView,
            false
        ).apply {
            tag = OVERLAY_TAG
        }
        rootView.addView(overlay, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        val dimView = overlay.findViewById<PlayOperationGuideDimView>(R.id.guide_dim)
        val highlightView = overlay.findViewById<View>(R.id.guide_highlight)
        val tipCardView = overlay.findViewById<View>(R.id.guide_tip_card)
        val titleView = overlay.findViewById<TextView>(R.id.tv_guide_title)
        val contentView2 = overlay.findViewById<TextView>(R.id.tv_guide_content)
        val stepView = overlay.findViewById<TextView>(R.id.tv_guide_step)
        val actionButton = overlay.findViewById<TextView>(R.id.btn_guide_action)

        // The action button and the highlight border share the theme color. The highlight fill is
        // transparent so the hole cut by the dim view stays clear.
        val themeColor = ThemeUtils.getThemeColor(activity)
        actionButton.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = ConvertUtils.dp2px(20f).toFloat()
            setColor(themeColor)
        }
        highlightView.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(Color.TRANSPARENT)
            cornerRadius = ConvertUtils.dp2px(10f).toFloat()
            setStroke(ConvertUtils.dp2px(2f), themeColor)
        }

        // Nearest NestedScrollView ancestor of the anchor; when it is null, targets are measured
        // where they are, without scrolling.
        val scrollContainer = findParentScrollView(anchorView)
        // 使用 IntArray 包装以便在闭包中修改
        val currentIndexRef = intArrayOf(0)
        // Includes every parsed step key, even keys filtered out for this session, so the version
        // counts as shown only once each step has been seen in some session.
        val allConfigKeys = config.steps.map { it.targetKey }

        // Every call passes currentIndexRef[0], so index and the on-screen counter stay equal. An
        // index past the end finishes the guide. A target that vanished during scrolling is
        // skipped by advancing the index and recursing.
        fun showStep(index: Int) {
            if (index !in activeSteps.indices) {
                finishGuide(config, activeSteps, allConfigKeys, activity)
                return
            }
            val step = activeSteps[index]
            // The rect is measured inside the callback, after any scroll, so it matches where the
            // target now sits.
            scrollToTarget(anchorView, scrollContainer, step.targetKey) {
                val rect = findTargetRect(activity, rootView, anchorView, step.targetKey)
                if (rect == null) {
                    currentIndexRef[0]++
                    showStep(currentIndexRef[0])
                    return@scrollToTarget
                }
                layoutHighlight(dimView, highlightView, rect)
                titleView.text = step.title.ifBlank { config.title }
                contentView2.text = step.content
                // For example, the second of three active steps shows 2/3. The last step shows
                // config.buttonText instead of the next-step label.
                stepView.text = "${currentIndexRef[0] + 1}/${activeSteps.size}"
                actionButton.text = if (currentIndexRef[0] >= activeSteps.lastIndex) config.buttonText else "下一步"
                positionTipCardLater(tipCardView, rootView, rect)
            }
        }

        // On the last step the press finishes the guide; otherwise it advances, and showStep
        // finishes on its own if the remaining targets have vanished.
        actionButton.setOnClickListener {
            if (currentIndexRef[0] >= activeSteps.lastIndex) {
                finishGuide(config, activeSteps, allConfigKeys, activity)
            } else {
                currentIndexRef[0]++
                showStep(currentIndexRef[0])
            }
        }

        // The first step runs on a later main-thread pass, after addView has returned, rather than
        // inside this call.
        overlay.post {
            showStep(currentIndexRef[0])
        }
        return true
    }

    /**
     * Guide fields are read from rawConfig.operationGuide, but the show flags come from
     * rawConfig's top level. Defaults: disabled; version "1", also used when the version is blank;
     * button text replaced when blank; title kept even when blank. A step is kept only with a
     * known key and its feature flag on. For example, a download step needs showDownload true and
     * downloads enabled in StartSettings.
     */
    fun parseGuideConfig(rawConfig: JSONObject?): GuideConfig? {
        if (rawConfig == null) return null
        val guide = rawConfig.optJSONObject("operationGuide") ?: return null
        val enabled = guide.optBoolean("enabled", false)
        val version = guide.optString("version", "1").ifBlank { "1" }
        val title = guide.optString("title", "播放页操作说明")
        val buttonText = guide.optString("buttonText", "我知道了").ifBlank { "我知道了" }
        val showDownload = rawConfig.optBoolean("showDownload", true)
        val showRequestOriginal = rawConfig.optBoolean("showRequestOriginal", false)
        val steps = mutableListOf<GuideStep>()
        val stepsArray = guide.optJSONArray("steps")
        if (stepsArray != null) {
            for (i in 0 until stepsArray.length()) {
                // Entries that are not objects are skipped rather than failing the whole parse.
                val item = stepsArray.optJSONObject(i) ?: continue
                val targetKey = item.optString("targetKey", "").trim()
                if (targetKey !in ALL_TARGET_KEYS) continue
                // 下载入口除了需要在配置中允许展示外，还必须开启下载功能
                if (targetKey == "download" && !(showDownload && StartSettings.isDownloadEnabled())) continue
                if (targetKey == "requestOriginal" && !showRequestOriginal) continue
                if (targetKey == "collect" && !rawConfig.optBoolean("showCollect", true)) continue
                if (targetKey == "feedback" && !rawConfig.optBoolean("showFeedback", true)) continue
                if (targetKey == "share" && !rawConfig.optBoolean("showShare", true)) continue
                steps.add(
                    GuideStep(
                        targetKey = targetKey,
                        title = item.optString("title", ""),
                        content = item.optString("content", "")
                    )
                )
            }
        }
        return GuideConfig(enabled, version, title, buttonText, steps)
    }

    /**
     * Checked per session against page state. Download is tested again here because ShowOptions
     * may differ from the config flags used while parsing.
     */
    private fun isTargetEnabled(targetKey: String, options: ShowOptions): Boolean {
        return when (targetKey) {
            "source" -> options.hasMultipleSources
            "episode" -> options.hasMultipleEpisodes
            "download" -> options.showDownload && StartSettings.isDownloadEnabled()
            "requestOriginal" -> options.showRequestOriginal
            else -> true
        }
    }

    /**
     * Every rect is in rootView coordinates and padded by 6dp on each side. Tab and danmaku
     * targets are looked up in the activity and the rest under anchorView. Source and episode each
     * join two views into one rect, and either view alone is enough.
     */
    private fun findTargetRect(activity: Activity, rootView: ViewGroup, anchorView: View, targetKey: String): RectF? {
        val pad = ConvertUtils.dp2px(6f).toFloat()
        return when (targetKey) {
            "video" -> getRectInGroup(findTabView(activity, 0), rootView, pad)
            "comment" -> getRectInGroup(findTabView(activity, 1), rootView, pad)
            "danmaku" -> getRectInGroup(activity.findViewById<View>(R.id.fl_danmaku_compact), rootView, pad)
            "download" -> getRectInGroup(anchorView.findViewById<View>(R.id.download_layout), rootView, pad)
            "collect" -> getRectInGroup(anchorView.findViewById<View>(R.id.collect_layout), rootView, pad)
            "feedback" -> getRectInGroup(anchorView.findViewById<View>(R.id.feedback_layout), rootView, pad)
            "share" -> getRectInGroup(anchorView.findViewById<View>(R.id.share_movie_layout), rootView, pad)
            "requestOriginal" -> getRectInGroup(anchorView.findViewById<View>(R.id.request_original_layout), rootView, pad)
            "source" -> unionRect(
                getRectInGroup(anchorView.findViewById<View>(R.id.play_source_title_container), rootView, pad),
                getRectInGroup(anchorView.findViewById<View>(R.id.play_source_tab_container), rootView, pad)
            )
            "episode" -> unionRect(
                getRectInGroup(anchorView.findViewById<View>(R.id.tvLastest)?.parent as? View, rootView, pad),
                getRectInGroup(anchorView.findViewById<View>(R.id.rvLastest), rootView, pad)
            )
            else -> null
        }
    }

    /**
     * Index 0 and 1 are the first two children of the TabLayout's first child, which holds the tab
     * views. A missing layout or an out-of-range index yields null.
     */
    private fun findTabView(activity: Activity, index: Int): View? {
        val tabLayout = activity.findViewById<TabLayout>(cn.zhuzhumeiju.android.R.id.tabLayout) ?: return null
        val tabStrip = tabLayout.getChildAt(0) as? ViewGroup ?: return null
        return if (index in 0 until tabStrip.childCount) tabStrip.getChildAt(index) else null
    }

    /**
     * Converts window positions to rootView coordinates by subtracting rootView's window position,
     * then grows the rect by pad. With pad 18px, a 200x100 view at window (100,500) and rootView
     * at (0,200) gives left 82, top 282, right 318, bottom 418.
     */
    private fun getRectInGroup(view: View?, rootView: ViewGroup, pad: Float): RectF? {
        if (!isViewShown(view) || view == null) {
            return null
        }
        val location = IntArray(2)
        val rootLocation = IntArray(2)
        view.getLocationInWindow(location)
        rootView.getLocationInWindow(rootLocation)
        val left = (location[0] - rootLocation[0]).toFloat() - pad
        val top = (location[1] - rootLocation[1]).toFloat() - pad
        return RectF(left, top, left + view.width + pad * 2, top + view.height + pad * 2)
    }

    /**
     * A null side returns the other one, so one visible view is enough; two nulls give null.
     */
    private fun unionRect(left: RectF?, right: RectF?): RectF? {
        if (left == null) return right
        if (right == null) return left
        return RectF(
            min(left.left, right.left),
            min(left.top, right.top),
            max(left.right, right.right),
            max(left.bottom, right.bottom)
        )
    }

    /**
     * Tries below the highlight first, then above it, then pins the card 48dp from the bottom. At
     * 3px per dp, with rootView height 2000, highlight bottom 1500 and card height 300: space
     * below is 2000-1500-48=452, which meets 300+72, so the card gets top margin 1500+36=1536.
     */
    private fun positionTipCard(tipCardView: View, rootView: ViewGroup, highlightRect: RectF) {
        val lp = tipCardView.layoutParams as FrameLayout.LayoutParams
        val cardHeight = tipCardView.height
        val spaceBelow = rootView.height - highlightRect.bottom.toInt() - ConvertUtils.dp2px(16f)
        val spaceAbove = highlightRect.top.toInt() - ConvertUtils.dp2px(16f)
        when {
            spaceBelow >= cardHeight + ConvertUtils.dp2px(24f) -> {
                lp.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                lp.topMargin = highlightRect.bottom.toInt() + ConvertUtils.dp2px(12f)
                lp.bottomMargin = 0
            }
            spaceAbove >= cardHeight + ConvertUtils.dp2px(24f) -> {
                lp.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                // Clamped at 0 so the card never gets a negative top margin.
                lp.topMargin = max(highlightRect.top.toInt() - cardHeight - ConvertUtils.dp2px(12f), 0)
                lp.bottomMargin = 0
            }
            else -> {
                lp.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                lp.topMargin = 0
                lp.bottomMargin = ConvertUtils.dp2px(48f)
            }
        }
        tipCardView.layoutParams = lp
    }

    /**
     * The dim view gets the hole, and the bordered highlight view is sized and offset to the same
     * rect. Width and height are at least 1px.
     */
    private fun layoutHighlight(dimView: PlayOperationGuideDimView, highlightView: View, rect: RectF) {
        dimView.setHole(rect)
        val lp = highlightView.layoutParams as FrameLayout.LayoutParams
        lp.width = max(rect.width().toInt(), 1)
        lp.height = max(rect.height().toInt(), 1)
        lp.leftMargin = rect.left.toInt()
        lp.topMargin = rect.top.toInt()
        highlightView.layoutParams = lp
        highlightView.visibility = View.VISIBLE
    }

    /**
     * Posted so that the card's height is read on a later pass, after the new title and content
     * are set, instead of possibly reusing the previous step's size.
     */
    private fun positionTipCardLater(tipCardView: View, rootView: ViewGroup, highlightRect: RectF) {
        tipCardView.post {
            positionTipCard(tipCardView, rootView, highlightRect)
        }
    }

    /**
     * A view counts only if it and all its ancestors are visible and it has a nonzero width and
     * height; where it sits on screen is not checked.
     */
    private fun isViewShown(view: View?): Boolean {
        return view != null && view.visibility == View.VISIBLE && view.isShown && view.width > 0 && view.height > 0
    }

    /**
     * True only when the overlay sits under R.id.container, so it is found only when that view is
     * the rootView it was added to.
     */
    fun isOverlayShowing(activity: Activity?): Boolean {
        val rootView = activity?.findViewById<ViewGroup>(R.id.container) ?: return false
        return rootView.findViewWithTag<View>(OVERLAY_TAG) != null
    }

    /**
     * A missing preference reads as "[]", giving no done keys. Malformed JSON is swallowed, and
     * any keys read before the failure stay in the set. Entries are trimmed and blank ones
     * dropped.
     */
    private fun loadDoneKeys(version: String): MutableSet<String> {
        val set = mutableSetOf<String>()
        val raw = SPUtils.getInstance().getString(DONE_KEYS_PREFIX + version, "[]")
        try {
            val array = JSONArray(raw)
            for (i in 0 until array.length()) {
                val key = array.optString(i, "").trim()
                if (key.isNotEmpty()) {
                    set.add(key)
                }
            }
        } catch (_: Exception) {
        }
        return set
    }

    private fun saveDoneKeys(version: String, keys: Set<String>) {
        val array = JSONArray()
        keys.forEach { array.put(it) }
        // The third argument true writes through commit, synchronously, so progress is stored
        // before this returns.
        SPUtils.getInstance().put(DONE_KEYS_PREFIX + version, array.toString(), true)
    }

    /**
     * Merges the shown keys into stored progress, then marks the version shown only when every
     * non-blank config key is done. For example, with config keys video, source and episode, a
     * session with a single source records video and episode, and the version stays unmarked until
     * a later session shows source.
     */
    private fun recordShownSteps(version: String, shownKeys: Collection<String>, configKeys: Collection<String>) {
        if (shownKeys.isEmpty()) {
            return
        }
        val doneKeys = loadDoneKeys(version)
        doneKeys.addAll(shownKeys.filter { it.isNotBlank() })
        saveDoneKeys(version, doneKeys)
        val configKeySet = configKeys.filter { it.isNotBlank() }.toSet()
        if (configKeySet.isNotEmpty() && configKeySet.all { it in doneKeys }) {
            saveShownVersion(version)
        }
    }

    fun saveShownVersion(version: String) {
        SPUtils.getInstance().put(SHOWN_VERSION_KEY, version, true)
    }

    /**
     * Walks up parents while they are Views and returns the nearest NestedScrollView, or null when
     * the chain ends first.
     */
    private fun findParentScrollView(anchorView: View): NestedScrollView? {
        var parent = anchorView.parent
        while (parent is View) {
            if (parent is NestedScrollView) {
                return parent
            }
            parent = parent.parent
        }
        return null
    }

    /**
     * Only targets under the anchor scroll. Tab and danmaku targets, a missing container and a
     * missing target view all call onScrolled at once.
     */
    private fun scrollToTarget(
        anchorView: View,
        scrollContainer: NestedScrollView?,
        targetKey: String,
        onScrolled: () -> Unit
    ) {
        val needScroll = targetKey in setOf("download", "collect", "feedback", "share", "requestOriginal", "source", "episode")
        if (!needScroll || scrollContainer == null) {
            onScrolled()
            return
        }
        val targetView = when (targetKey) {
            "download" -> anchorView.findViewById<View>(R.id.download_layout)
            "collect" -> anchorView.findViewById<View>(R.id.collect_layout)
            "feedback" -> anchorView.findViewById<View>(R.id.feedback_layout)
            "share" -> anchorView.findViewById<View>(R.id.share_movie_layout)
            "requestOriginal" -> anchorView.findViewById<View>(R.id.request_original_layout)
            "source" -> anchorView.findViewById<View>(R.id.play_source_tab_container)
                ?: anchorView.findViewById<View>(R.id.play_source_title_container)
            "episode" -> anchorView.findViewById<View>(R.id.rvLastest)
                ?: anchorView.findViewById<View>(R.id.tvLastest)?.parent as? View
            else -> null
        }
        if (targetView == null) {
            onScrolled()
            return
        }
        // Summing the top offsets up the parent chain gives the target's offset inside the scroll
        // content. If the container is not an ancestor, the walk runs to the top of the hierarchy.
        var top = 0
        var current: View? = targetView
        while (current != null && current !== scrollContainer) {
            top += current.top
            current = current.parent as? View
        }
        // Scrolls so the target sits 24dp below the top of the container, never past 0, then waits
        // 180ms before measuring.
        scrollContainer.smoothScrollTo(0, max(top - ConvertUtils.dp2px(24f), 0))
        scrollContainer.postDelayed({ onScrolled() }, 180L)
    }

    /**
     * Progress is saved only here, so leaving the page in the middle of the guide stores nothing.
     * The keys of all active steps are recorded before the overlay is removed.
     */
    private fun finishGuide(
        config: GuideConfig,
        activeSteps: List<GuideStep>,
        allConfigKeys: List<String>,
        activity: Activity?
    ) {
        recordShownSteps(config.version, activeSteps.map { it.targetKey }, allConfigKeys)
        dismissOverlay(activity)
    }

    /**
     * Looks the overlay up through R.id.container; if that view or the tagged overlay is missing,
     * nothing happens.
     */
    fun dismissOverlay(activity: Activity?) {
        val rootView = activity?.findViewById<ViewGroup>(R.id.container) ?: return
        val overlay = rootView.findViewWithTag<View>(OVERLAY_TAG) ?: return
        rootView.removeView(overlay)
    }
}
