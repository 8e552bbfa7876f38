package app.session

import android.content.Context

/**
 * Screen size and dp conversion from the context's display metrics.
 */
object ScreenUtils {

    /** Width of the app's display area in pixels. */
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    /** dp to whole pixels, rounded. */
    fun dp2px(context: Context, dp: Float): Int =
        (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    /** Same as [dp2px]. */
    fun dpToPx(context: Context, dp: Float): Int = dp2px(context, dp)
}
