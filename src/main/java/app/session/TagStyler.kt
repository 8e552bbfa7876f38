/*
 * Fills a TextView as a small label, either from explicit text with optional background and font
 * color strings or, failing that, from a tag name mapped to one of the preset background
 * resources. Background strings are parsed by buildLinearGradient as a CSS-like linear-gradient;
 * if that fails, the view's current background is copied and tinted a single color instead. Color
 * strings go through parseColor, which delegates to ColorResolver and treats the NO_COLOR sentinel
 * as no color. Background changes work on a copied, mutated drawable, so other views sharing the
 * same drawable resource are not recolored.
 */
package app.session

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import cn.zentetra.vod.R
import java.util.Locale
import kotlin.math.roundToInt

/**
 * 标签样式渲染器，统一处理预置标签和自定义标签的 TextView 样式。
 */
object TagStyler {

    /**
     * Order matters: names not found here are assigned an entry by index from the hash in
     * findPreset.
     */
    @JvmField
    val presets = listOf(
        "原画" to R.drawable.shape_tip_bg_blue,
        "热播" to R.drawable.shape_tip_bg_red,
        "抢先" to R.drawable.shape_tip_bg_purple,
        "VIP" to R.drawable.shape_tip_bg_orange,
        "经典" to R.drawable.shape_tip_bg_green
    )

    // 颜色解析失败时返回的哨兵值
    const val NO_COLOR = 0x13572468

    /**
     * Same as bindTag, but emptyColor becomes the fallback background color, and an empty tag gets
     * the default INVISIBLE visibility.
     */
    @JvmStatic
    fun setTagColored(
        view: TextView,
        hash: Int,
        name: String?,
        text: String?,
        bgcolor: String?,
        fontcolor: String?,
        emptyColor: Int
    ) {
        bindTag(view, hash, name, text, bgcolor, fontcolor, emptyColor)
    }

    @JvmStatic
    @JvmOverloads
    fun setTag(
        view: TextView,
        hash: Int,
        name: String?,
        text: String?,
        bgcolor: String?,
        fontcolor: String?
    ) {
        bindTag(view, hash, name, text, bgcolor, fontcolor)
    }

    /**
     * Explicit text wins over the preset name. With no text and a blank name, the view only gets
     * emptyVisibility, and its text and background stay as they were.
     */
    @JvmStatic
    fun bindTag(
        view: TextView,
        hash: Int,
        name: String?,
        text: String?,
        bgcolor: String?,
        fontcolor: String?,
        fallbackColor: Int = 0xFF409EFF.toInt(),
        emptyVisibility: Int = View.INVISIBLE
    ) {
        val tagText = text?.trim().orEmpty()
        if (tagText.isNotEmpty()) {
            view.visibility = View.VISIBLE
            view.text = tagText
            // A blank bgcolor keeps whatever background the view already has.
            if (!bgcolor.isNullOrBlank()) {
                applyBackground(view, bgcolor, fallbackColor)
            }
            setTagTextColor(view, fontcolor)
            return
        }

        // findPreset returns an empty name only when name is null or blank.
        val (presetName, presetResource) = findPreset(hash, name)
        if (presetName.isEmpty()) {
            view.visibility = emptyVisibility
            return
        }

        view.visibility = View.VISIBLE
        view.text = presetName
        view.setBackgroundResource(presetResource)
        setTagTextColor(view, null)
    }

    /**
     * Example: name "Foo" with hash -7 and five presets gives -7 % 5 = -2, abs 2, so "Foo" gets
     * the third preset's resource. A case-insensitive match keeps the caller's trimmed spelling,
     * not the preset's.
     */
    @JvmStatic
    fun findPreset(hash: Int, name: String?): Pair<String, Int> {
        val tagName = name?.trim().orEmpty()
        if (tagName.isEmpty()) {
            return Pair("", android.R.color.transparent)
        }

        presets.firstOrNull { it.first.equals(tagName, true) }?.let {
            return Pair(tagName, it.second)
        }

        if (presets.isEmpty()) {
            return Pair(tagName, android.R.color.transparent)
        }

        val presetIndex = Math.abs(hash % presets.size)
        return Pair(tagName, presets[presetIndex].second)
    }

    /**
     * Fallback order: a parsed fontcolor, then the fixed color for views whose id entry name
     * contains "version", then white.
     */
    private fun setTagTextColor(view: TextView, fontcolor: String?) {
        val color = parseColor(fontcolor)
        if (color != null) {
            view.setTextColor(color)
            return
        }
        // The id lookup only happens when the view has a background. getResourceEntryName throws
        // for ids with no resource entry, and that failure becomes null here.
        val viewName = runCatching {
            if (view.background == null) null else view.resources.getResourceEntryName(view.id)
        }.getOrNull()
        if (viewName != null && viewName.contains("version", true)) {
            view.setTextColor(Color.parseColor("#8B4513"))
            return
        }
        view.setTextColor(Color.WHITE)
    }

    /**
     * The old background is copied through its constant state before changing it. With no
     * background, or one with no constant state, a solid fallback drawable is used.
     */
    @JvmStatic
    fun applyBackground(view: TextView, bgcolor: String?, fallbackColor: Int) {
        // Setting a background can replace the view's padding with the drawable's, so the old
        // values are saved first.
        val paddingLeft = view.paddingLeft
        val paddingTop = view.paddingTop
        val paddingRight = view.paddingRight
        val paddingBottom = view.paddingBottom
        val originDrawable = view.background?.constantState?.newDrawable()?.mutate()
            ?: createSolidDrawable(fallbackColor)
        view.background = applyBackgroundSpec(originDrawable, bgcolor, fallbackColor)
        // They are restored only if any was non-zero. With all four at zero, the new drawable's
        // padding stays.
        if (paddingLeft != 0 || paddingTop != 0 || paddingRight != 0 || paddingBottom != 0) {
            view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        }
    }

    /**
     * Builds a background drawable without a view, starting from a solid fallback shape.
     */
    @JvmStatic
    fun makeBackground(bgcolor: String?, fallbackColor: Int): Drawable {
        return applyBackgroundSpec(
            createSolidDrawable(fallbackColor),
            bgcolor,
            fallbackColor
        )
    }

    private fun applyBackgroundSpec(
        origin: Drawable,
        bgcolor: String?,
        fallbackColor: Int
    ): Drawable {
        // A parsed gradient replaces the origin and inherits only its corner shape. Otherwise the
        // origin is tinted with the parsed color, or with fallbackColor if parsing fails.
        val gradient = buildLinearGradient(bgcolor, fallbackColor)
        if (gradient != null) {
            copyCorners(origin, gradient)
            return gradient
        }
        return tintDrawable(origin, parseColor(bgcolor) ?: fallbackColor)
    }

    /**
     * GradientDrawable corner radii are in pixels, so 2f is a fixed pixel rounding, not
     * density-scaled.
     */
    private fun createSolidDrawable(color: Int): Drawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 2f
            setColor(color)
        }
    }

    private fun copyCorners(
        origin: Drawable,
        gradient: GradientDrawable
    ) {
        // Corners come from the first GradientDrawable found, depth-first, inside the origin.
        // Per-corner radii take priority over a single radius, and a zero radius is left unset.
        val srcGradient = findGradient(origin)
        if (srcGradient != null) {
            gradient.shape = srcGradient.shape
            val radii = srcGradient.cornerRadii
            if (radii != null) {
                gradient.cornerRadii = radii.copyOf()
            } else {
                val radius = srcGradient.cornerRadius
                if (radius > 0f) {
                    gradient.cornerRadius = radius
                }
            }
        } else {
            // With no gradient to copy from, the same 2f radius as createSolidDrawable is used.
            gradient.cornerRadius = 2f
        }
    }

    private fun findGradient(drawable: Drawable?): GradientDrawable? {
        if (drawable == null) {
            return null
        }
        if (drawable is GradientDrawable) {
            return drawable
        }
        // Layers are searched in order and recursively, and the first match wins.
        if (drawable is LayerDrawable) {
            for (index in 0 until drawable.numberOfLayers) {
                val gradient = findGradient(drawable.getDrawable(index))
                if (gradient != null) {
                    return gradient
                }
            }
        }
        return null
    }

    /**
     * Example: "linear-gradient(to right, #f00 0%, rgba(0,0,0,.5) 100%)" splits into "to right",
     * "#f00 0%" and "rgba(0,0,0,.5) 100%". That gives LEFT_RIGHT and the stop colors "#f00" and
     * "rgba(0,0,0,.5)", if parseColor accepts them. Fewer than two usable colors returns null.
     */
    private fun buildLinearGradient(bgcolor: String?, fallbackColor: Int): GradientDrawable? {
        val sourceText = bgcolor?.trim().orEmpty()
        // Case-insensitive and dot-all. The greedy group runs to the last ')', and one trailing
        // semicolon is allowed.
        val match = Regex("(?is)^linear-gradient\\s*\\((.*)\\)\\s*;?$")
            .matchEntire(sourceText)
            ?: return null
        val body = match.groupValues[1].trim()
        if (body.isEmpty()) {
            return null
        }
        val parts = splitArgs(body)
        if (parts.size < 2) {
            return null
        }

        val firstPart = parts.first()
        val direction = parseDirection(firstPart)
        val colors = ArrayList<Int>()
        // If the first part is not a direction, it is read as a color stop and the orientation
        // defaults to TOP_BOTTOM.
        for (partIndex in (if (direction != null) 1 else 0) until parts.size) {
            val color = findColor(parts[partIndex])
            if (color != null) {
                parseColor(color)?.let { colorValue ->
                    colors.add(colorValue)
                }
            }
        }

        if (colors.size < 2) {
            return null
        }

        return GradientDrawable(
            direction ?: GradientDrawable.Orientation.TOP_BOTTOM,
            colors.toIntArray()
        ).apply {
            gradientType = GradientDrawable.LINEAR_GRADIENT
        }
    }

    /**
     * Keywords follow CSS: "to X" points toward X, so "to top right" runs from bottom-left to
     * top-right (BL_TR).
     */
    private fun parseDirection(direction: String): GradientDrawable.Orientation? {
        return when (val normalized = direction.trim().lowercase(Locale.ROOT)) {
            "to right" -> GradientDrawable.Orientation.LEFT_RIGHT
            "to left" -> GradientDrawable.Orientation.RIGHT_LEFT
            "to top" -> GradientDrawable.Orientation.BOTTOM_TOP
            "to bottom" -> GradientDrawable.Orientation.TOP_BOTTOM
            "to top right", "to right top" -> GradientDrawable.Orientation.BL_TR
            "to top left", "to left top" -> GradientDrawable.Orientation.BR_TL
            "to bottom right", "to right bottom" -> GradientDrawable.Orientation.TL_BR
            "to bottom left", "to left bottom" -> GradientDrawable.Orientation.TR_BL
            else -> parseAngleOrientation(normalized)
        }
    }

    /**
     * CSS angles: 0deg points up and angles grow clockwise. The angle is snapped to the nearest 45
     * degrees.
     */
    private fun parseAngleOrientation(direction: String): GradientDrawable.Orientation? {
        if (!direction.endsWith("deg")) {
            return null
        }
        val angle = direction.removeSuffix("deg").trim().toFloatOrNull()
            ?: return null
        // Example: -30 gives ((-30 % 360) + 360) % 360 = 330, and 330 / 45 = 7.33 rounds to 7,
        // giving 315 and BR_TL. An angle of 350 rounds to 8, giving 360 % 360 = 0 and BOTTOM_TOP.
        val normalizedAngle = ((angle % 360f) + 360f) % 360f
        val baseAngle = (normalizedAngle / 45f).roundToInt() * 45 % 360
        return when (baseAngle) {
            0 -> GradientDrawable.Orientation.BOTTOM_TOP
            45 -> GradientDrawable.Orientation.BL_TR
            90 -> GradientDrawable.Orientation.LEFT_RIGHT
            135 -> GradientDrawable.Orientation.TL_BR
            180 -> GradientDrawable.Orientation.TOP_BOTTOM
            225 -> GradientDrawable.Orientation.TR_BL
            270 -> GradientDrawable.Orientation.RIGHT_LEFT
            315 -> GradientDrawable.Orientation.BR_TL
            else -> GradientDrawable.Orientation.TOP_BOTTOM
        }
    }

    /**
     * Splits only on commas outside parentheses, so "rgba(0,0,0,.5) 50%" stays one argument. Empty
     * items such as the middle of "a,,b" are dropped.
     */
    private fun splitArgs(body: String): List<String> {
        val parts = ArrayList<String>()
        val buffer = StringBuilder()
        var depth = 0

        for (char in body) {
            when {
                char == '(' -> {
                    depth++
                    buffer.append(char)
                }
                char == ')' -> {
                    // A stray ')' is kept as text but never drives depth below zero.
                    if (depth > 0) {
                        depth--
                    }
                    buffer.append(char)
                }
                char == ',' && depth == 0 -> {
                    val item = buffer.toString().trim()
                    if (item.isNotEmpty()) {
                        parts.add(item)
                    }
                    buffer.setLength(0)
                }
                else -> buffer.append(char)
            }
        }

        val last = buffer.toString().trim()
        if (last.isNotEmpty()) {
            parts.add(last)
        }
        return parts
    }

    private fun parseColor(colorText: String?): Int? {
        val text = colorText?.trim().orEmpty()
        if (text.isEmpty()) {
            return null
        }
        // A real color whose value equals NO_COLOR would also come back as null.
        return ColorResolver.resolve(text, NO_COLOR).takeIf { it != NO_COLOR }
    }

    /**
     * Example: "#fff 20%" gives "#fff" at once through extractColor. A stop such as "red 10%" is
     * trimmed to "red", matches neither check, and returns null, so the caller skips it.
     */
    private fun findColor(value: String): String? {
        // 逐步去掉末尾以空格分隔的片段，直到剩余部分可识别为颜色
        var candidate = value.trim()
        while (candidate.isNotEmpty()) {
            val direct = extractColor(candidate)
            if (direct != null) {
                return direct
            }
            // Reached for "rgb(" or "rgba(" text with no closing ')', which extractColor rejects;
            // the unclosed text is returned as it is.
            if (isColor(candidate)) {
                return candidate
            }
            val splitIndex = candidate.lastIndexOf(' ')
            if (splitIndex < 0) {
                return null
            }
            candidate = candidate.substring(0, splitIndex).trim()
        }
        return null
    }

    private fun isColor(value: String): Boolean {
        val text = value.trim()
            .lowercase(Locale.ROOT)
        return text == "transparent" ||
            text.startsWith("#") ||
            text.startsWith("rgb(") ||
            text.startsWith("rgba(")
    }

    /**
     * Returns only the leading color token: hex up to the first space, or rgb/rgba up to the first
     * ')'.
     */
    private fun extractColor(value: String): String? {
        val text = value.trim()
        if (text.equals("transparent", true)) {
            return text
        }
        if (text.startsWith("#")) {
            return text.substringBefore(' ').trim()
        }
        if (text.startsWith("rgb(", true) || text.startsWith("rgba(", true)) {
            val endIndex = text.indexOf(')')
            if (endIndex >= 0) {
                return text.substring(0, endIndex + 1).trim()
            }
        }
        return null
    }

    /**
     * Mutating first means a drawable shared through constant state is not recolored elsewhere.
     * setColor on a GradientDrawable replaces any gradient colors with one solid color.
     */
    private fun tintDrawable(drawable: Drawable, color: Int): Drawable {
        val target = drawable.mutate()
        if (target is GradientDrawable) {
            target.setColor(color)
            return target
        }
        // Each layer is tinted recursively and put back, so nested gradients get a solid color
        // too.
        if (target is LayerDrawable) {
            for (index in 0 until target.numberOfLayers) {
                target.setDrawable(index, tintDrawable(target.getDrawable(index), color))
            }
            return target
        }
        // Other drawable types get a tint list instead, and the wrapped drawable is returned in
        // place of the original.
        val wrapped = DrawableCompat.wrap(target)
        DrawableCompat.setTintList(wrapped, ColorStateList.valueOf(color))
        return wrapped
    }
}
