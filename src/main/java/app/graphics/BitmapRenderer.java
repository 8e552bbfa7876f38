package app.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Simple interface to render a {@link Bitmap} to a {@link Canvas}
 */
public interface BitmapRenderer {

	/**
	 * Draws the bitmap into the current bounds
	 */
	void draw(Canvas canvas, Paint paint, Bitmap bitmap);

	/**
	 * @param bounds area the bitmap is drawn into
	 */
	void setBounds(Rect bounds);

}
