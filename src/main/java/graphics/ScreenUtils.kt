package graphics

import androidx.core.graphics.ColorUtils

/**
 * Colour helpers for highlight backgrounds.
 */
object ScreenUtils {

    /** [color] with its alpha replaced by [alpha] (0..255, clamped), e.g. 45 for about 18%. */
    fun blend(color: Int, alpha: Int): Int = ColorUtils.setAlphaComponent(color, alpha.coerceIn(0, 255))
}
