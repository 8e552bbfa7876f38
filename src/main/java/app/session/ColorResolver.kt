/*
 * resolve normalizes the text, then picks a reader by prefix: parseHex after "#", parseRgb (with
 * channel for each colour part) for text starting "rgb", and Color.parseColor for the rest. Each
 * reader returns null for text it cannot read, and resolve turns that null into the fallback.
 */
package app.session

import android.graphics.Color
import java.util.Locale

/**
 * Turns a CSS-style color text into a color int: "transparent", "#rgb", "#rgba", "#rrggbb",
 * "#rrggbbaa" (alpha last, as in CSS), "rgb(r, g, b)", "rgba(r, g, b, a)" with a from 0 to 1, and
 * the color names Color.parseColor knows. Anything else gives the fallback.
 */
object ColorResolver {

    @JvmStatic
    fun resolve(text: String?, fallback: Int): Int {
        // Null, blank or all-space text becomes "" and gives the fallback; Locale.ROOT keeps
        // "#FFF" and "Red" from depending on the device language.
        val value = text?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (value.isEmpty()) return fallback
        return try {
            when {
                value == "transparent" -> Color.TRANSPARENT
                value.startsWith("#") -> parseHex(value.substring(1)) ?: fallback
                value.startsWith("rgb") -> parseRgb(value) ?: fallback
                else -> Color.parseColor(value)
            }
        } catch (e: IllegalArgumentException) {
            // Color.parseColor throws IllegalArgumentException for an unknown name such as "bleu".
            fallback
        }
    }

    private fun parseHex(hex: String): Int? {
        // Every character must be a hex digit, so the toInt(16) calls below cannot throw.
        if (hex.any { Character.digit(it, 16) < 0 }) return null
        val full = when (hex.length) {
            // Each digit is doubled: "f0a" becomes "ff00aa", "f0a8" becomes "ff00aa88".
            3, 4 -> hex.map { "$it$it" }.joinToString("")
            6, 8 -> hex
            else -> return null
        }
        val r = full.substring(0, 2).toInt(16)
        val g = full.substring(2, 4).toInt(16)
        val b = full.substring(4, 6).toInt(16)
        // Alpha is read from the last pair: "ff000080" gives a=128, r=255, g=0, b=0.
        val a = if (full.length == 8) full.substring(6, 8).toInt(16) else 255
        return Color.argb(a, r, g, b)
    }

    private fun parseRgb(value: String): Int? {
        val open = value.indexOf('(')
        val close = value.lastIndexOf(')')
        if (open < 0 || close <= open) return null
        val parts = value.substring(open + 1, close).split(',').map { it.trim() }
        if (parts.size != 3 && parts.size != 4) return null
        // The return inside the lambda leaves parseRgb itself, so one bad channel fails the whole
        // colour.
        val rgb = parts.take(3).map { channel(it) ?: return null }
        val alpha = if (parts.size == 4) {
            val a = parts[3]
            // "50%" and "0.5" both give 0.5, which becomes (0.5 * 255 + 0.5).toInt() = 128.
            val fraction = if (a.endsWith("%")) a.dropLast(1).toFloatOrNull()?.div(100f) else a.toFloatOrNull()
            ((fraction ?: return null).coerceIn(0f, 1f) * 255f + 0.5f).toInt()
        } else {
            255
        }
        return Color.argb(alpha, rgb[0], rgb[1], rgb[2])
    }

    private fun channel(text: String): Int? {
        if (text.endsWith("%")) {
            val percent = text.dropLast(1).toFloatOrNull() ?: return null
            // "50%" gives (50 * 2.55 + 0.5).toInt() = 128.
            return (percent.coerceIn(0f, 100f) * 2.55f + 0.5f).toInt()
        }
        // Values are clamped and rounded half up: "300" gives 255, "12.6" gives 13.
        return text.toFloatOrNull()?.let { (it.coerceIn(0f, 255f) + 0.5f).toInt() }
    }
}
