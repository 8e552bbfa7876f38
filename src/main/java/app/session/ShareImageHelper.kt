package app.session

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.view.View
import java.io.File
import java.io.FileOutputStream

/**
 * Captures a view into a bitmap and writes it as a PNG file, for the share and invite screens
 * (imported in the first commit as util.ShareImages, util.ScreenshotUtils and this name).
 */
object ShareImageHelper {

    /** Draws the view, at its laid-out size, into a new bitmap. */
    @JvmStatic
    fun captureView(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    /** Writes the bitmap as a PNG into the app's pictures folder (cache folder if there is none). */
    @JvmStatic
    fun saveBitmapToSdCard(context: Context, bitmap: Bitmap): File {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.cacheDir
        dir.mkdirs()
        val file = File(dir, "share_${System.currentTimeMillis()}.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
