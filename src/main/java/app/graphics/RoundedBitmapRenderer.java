package app.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.FloatRange;

/**
 * Simple {@link BitmapRenderer} that draws the bitmap with
 * rounded corners when the radius is non-zero
 */
public class RoundedBitmapRenderer implements BitmapRenderer {

	public final RectF bounds = new RectF();
	public float radius;
	public Shader shader;

	/**
	 * @param radius radius of the rounded corners
	 */
	public RoundedBitmapRenderer(
			@FloatRange(from = 0) float radius
	) {
		setRadius(radius);
	}

	@Override
	public void setBounds(Rect bounds) {
		this.bounds.set(bounds);
		// The cached shader has the old bounds in its matrix, so it is rebuilt on the next draw.
		this.shader = null;
	}

	@Override
	public void draw(Canvas canvas, Paint paint, Bitmap bitmap) {
		if (radius == 0) {
			// A null source rectangle stretches the whole bitmap over the bounds.
			canvas.drawBitmap(bitmap, null, bounds, paint);
		}
		else {
			// The shader stays tied to the first bitmap drawn after a reset, until the bounds or
			// radius change.
			if (shader == null) {
				shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				final Matrix matrix = new Matrix();
				matrix.setTranslate(bounds.left, bounds.top);
				// Scale is applied before translate. For example, a 100x50 bitmap in 200x100
				// bounds at (10,20) scales by 2 and then shifts by 10,20.
				matrix.preScale(bounds.width() / bitmap.getWidth(), bounds.height() / bitmap.getHeight());
				shader.setLocalMatrix(matrix);
			}
			// The caller's paint keeps this shader after the call.
			paint.setShader(shader);
			canvas.drawRoundRect(bounds, radius, radius, paint);
		}
	}

	/**
	 * @return the radius of the rounded corners
	 */
	@FloatRange(from = 0)
	public float getRadius() {
		return radius;
	}
	
	/**
	 * @param radius the radius of the rounded corners
	 */
	public void setRadius(@FloatRange(from = 0) float radius) {
		// Negative radii clamp to 0, which selects the plain drawBitmap path.
		radius = Math.max(0, radius);
		if (radius == this.radius) { return; }
		this.radius = radius;
		shader = null;
	}

}
