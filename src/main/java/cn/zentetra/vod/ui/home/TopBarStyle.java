package cn.zentetra.vod.ui.home;

import android.graphics.Bitmap;

/**
 * 顶部导航栏样式决策类.
 * <p>
 * 用于控制首页顶部导航栏的背景显示方式，支持两种模式：
 * <ul>
 *   <li>使用 Bitmap 背景图</li>
 *   <li>使用纯色背景</li>
 * </ul>
 */
public class TopBarStyle {

    /** 顶部导航栏背景图 */
    public Bitmap backgroundBitmap;

    /** 纯色背景颜色值 */
    public int backgroundColor;

    /** 标记当前使用纯色模式还是图片模式 */
    public boolean useColorBackground;

    /**
     * 获取当前配置的纯色背景颜色.
     *
     * @return 颜色整数值
     */
    public int getBackgroundColor() {
        // Stays 0 until setBackgroundColor runs. Only meaningful while isColorBackground is true.
        return backgroundColor;
    }

    /**
     * 获取当前配置的背景图。
     * <p>
     * 注意：如果当前处于纯色模式（{@link #isColorBackground()} 返回 true），
     * 此方法可能返回 null。
     *
     * @return 背景图 Bitmap，可能为 null
     */
    public Bitmap getBackgroundBitmap() {
        return backgroundBitmap;
    }

    /**
     * 判断当前是否处于纯色背景模式.
     *
     * @return true - 纯色模式；false - 图片模式
     */
    public boolean isColorBackground() {
        // A new instance reports image mode with a null bitmap until a setter is called.
        return useColorBackground;
    }

    /**
     * 设置使用图片作为顶部导航栏背景。
     * <p>
     * 设置后会自动切换到图片模式（{@link #isColorBackground()} 返回 false）。
     *
     * @param bitmap 背景图 Bitmap
     * @return 当前对象，支持链式调用
     */
    public TopBarStyle setBackgroundBitmap(Bitmap bitmap) {
        backgroundBitmap = bitmap;
        // Switches to image mode. backgroundColor keeps its last value.
        useColorBackground = false;
        return this;
    }

    /**
     * 设置使用纯色作为顶部导航栏背景。
     * <p>
     * 设置后会自动切换到纯色模式（{@link #isColorBackground()} 返回 true）。
     *
     * @param color 颜色整数值
     * @return 当前对象，支持链式调用
     */
    public TopBarStyle setBackgroundColor(int color) {
        backgroundColor = color;
        // Switches to color mode. The bitmap is not cleared, so getBackgroundBitmap can still
        // return the previous one.
        useColorBackground = true;
        return this;
    }
}
