package app.session

import android.content.Context

/**
 * Screen width and dp conversion for layout sizing (Java callers use `ScreenSizeUtils.INSTANCE`).
 */
object ScreenSizeUtils {

    /** Width of the app's display area in pixels. */
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    /** dp to whole pixels, rounded. */
    fun dpToPx(context: Context, dp: Float): Int =
        (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
