/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku), which is not served: only the classes and
 * members the app calls, written from those calls. It is not the library's code.
 */
package master.flame.danmaku.danmaku.model.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

/** Draws plain text with the paint and Spanned text (for example ImageSpans) through a StaticLayout. */
public class SpannedCacheStuffer extends BaseCacheStuffer {

    private StaticLayout layoutFor(BaseDanmaku danmaku, TextPaint paint) {
        CharSequence text = danmaku.text;
        int width = (int) Math.ceil(Layout.getDesiredWidth(text, paint));
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, width))
                .setIncludePad(false).build();
    }

    @Override
    public void measure(BaseDanmaku danmaku, TextPaint paint) {
        if (danmaku.text == null) {
            danmaku.paintWidth = 0;
            danmaku.paintHeight = 0;
        } else if (danmaku.text instanceof Spanned) {
            StaticLayout layout = layoutFor(danmaku, paint);
            danmaku.paintWidth = layout.getWidth();
            danmaku.paintHeight = layout.getHeight();
        } else {
            Paint.FontMetrics fm = paint.getFontMetrics();
            danmaku.paintWidth = paint.measureText(danmaku.text.toString());
            danmaku.paintHeight = fm.descent - fm.ascent;
        }
    }

    @Override
    public void drawDanmaku(BaseDanmaku danmaku, Canvas canvas, float left, float top, TextPaint paint) {
        if (danmaku.text == null) {
            return;
        }
        if (danmaku.text instanceof Spanned) {
            StaticLayout layout = layoutFor(danmaku, paint);
            canvas.save();
            canvas.translate(left, top);
            layout.draw(canvas);
            canvas.restore();
        } else {
            canvas.drawText(danmaku.text.toString(), left, top - paint.ascent(), paint);
        }
    }
}
