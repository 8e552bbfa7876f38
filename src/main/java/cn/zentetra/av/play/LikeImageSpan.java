/*
 * Draws an ImageSpan's drawable centered vertically between the line's top and bottom, while its
 * width on the line still comes from ImageSpan's own measuring.
 */
package cn.zentetra.av.play;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

/**
 * 点赞图标的自定义ImageSpan
 * 在行内垂直居中绘制
 */
public class LikeImageSpan extends ImageSpan {
    
    public LikeImageSpan(Drawable drawable) {
        // The alignment passed here is not used by the overridden draw below.
        super(drawable, DynamicDrawableSpan.ALIGN_BOTTOM);
    }
    
    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        
        // 计算垂直居中位置
        int transY = top + (bottom - top - drawable.getBounds().height()) / 2;
        
        // The bounds' height is centered in the line box: top 0, bottom 40 and a 24px-tall
        // drawable give an 8px shift. The drawable needs its bounds set beforehand, as
        // getLikeDrawable does.
        canvas.save();
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }
    
    /**
     * The parent takes the width from the drawable's bounds.
     */
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                       Paint.FontMetricsInt fm) {
        // 沿用父类的尺寸计算
        return super.getSize(paint, text, start, end, fm);
    }
}
