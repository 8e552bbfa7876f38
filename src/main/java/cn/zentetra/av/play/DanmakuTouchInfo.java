/*
 * Holds one danmaku's on-screen rectangle, visibility and interaction metadata so touches can be
 * matched to it. updateBounds stores the rectangle and stamps lastUpdateTime, which needsUpdate
 * compares against a threshold. contains reports hits only while the danmaku is marked visible and
 * accepts a 20 px margin around the rectangle. The time-window check, text and type are read from
 * the wrapped BaseDanmaku, with fallbacks when it is null.
 */
package cn.zentetra.av.play;

import android.graphics.RectF;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

/**
 * 弹幕触摸信息类
 * 用于存储弹幕的触摸区域和状态信息
 */
public class DanmakuTouchInfo {
    private final BaseDanmaku danmaku;
    /**
     * getBounds returns this instance itself, so a caller that changes it also changes hit
     * testing.
     */
    private final RectF bounds = new RectF();
    private long lastUpdateTime;
    private boolean isVisible;
    private final long showTime;
    private float actualWidth;
    private float actualHeight;
    // ===== 互动/归属相关 =====
    private long danmuId = -1L;
    private boolean liked = false;
    private boolean isMine = false;
    private String originalText = ""; // 原始文本


    /**
     * 创建弹幕触摸信息
     *
     * @param danmaku BaseDanmaku对象
     */
    public DanmakuTouchInfo(BaseDanmaku danmaku) {
        this.danmaku = danmaku;
        // A null danmaku gives a show time of 0.
        this.showTime = danmaku != null ? danmaku.getTime() : 0;
        this.isVisible = false;
        this.lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * 更新弹幕的边界信息
     *
     * @param left   左边界
     * @param top    上边界
     * @param right  右边界
     * @param bottom 下边界
     */
    public void updateBounds(float left, float top, float right, float bottom) {
        bounds.set(left, top, right, bottom);
        // Width and height are right minus left and bottom minus top; for example, left 10 and
        // right 110 give a width of 100. Reversed edges give negative sizes.
        this.actualWidth = right - left;
        this.actualHeight = bottom - top;
        this.lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * 设置弹幕的可见性
     *
     * @param visible 是否可见
     */
    public void setVisible(boolean visible) {
        this.isVisible = visible;
    }

    /**
     * 检查触摸点是否在弹幕区域内
     *
     * @param x 触摸点x坐标
     * @param y 触摸点y坐标
     * @return 如果触摸点在弹幕区域内，返回true
     */
    public boolean contains(float x, float y) {
        if (!isVisible) return false;

        if (bounds.contains(x, y)) {
            return true;
        }

        // 如果直接在边界内没有检测到，检查扩展的触摸区域
        final int SLOP = 20; // 扩展触摸区域20px
        // The margin test is inclusive: for bounds running from 100 to 200 on x, a touch at 220
        // hits but one at 221 misses.
        return x >= bounds.left - SLOP && x <= bounds.right + SLOP
            && y >= bounds.top - SLOP && y <= bounds.bottom + SLOP;
    }

    /**
     * 获取弹幕对象
     */
    public BaseDanmaku getDanmaku() {
        return danmaku;
    }

    /**
     * 获取弹幕区域
     */
    public RectF getBounds() {
        return bounds;
    }

    /**
     * 获取弹幕出现时间
     */
    public long getShowTime() {
        return showTime;
    }

    /**
     * 获取最后更新时间
     */
    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * 判断弹幕是否可见
     */
    public boolean isVisible() {
        return isVisible;
    }

    /**
     * 获取弹幕实际宽度
     */
    public float getActualWidth() {
        return actualWidth;
    }

    /**
     * 获取弹幕实际高度
     */
    public float getActualHeight() {
        return actualHeight;
    }

    /**
     * 检查当前时间是否在弹幕的显示时段内
     *
     * @param currentTime 当前时间
     * @param timeWindow  未使用
     * @return 如果当前时间在弹幕显示时段内，返回true
     */
    public boolean isActiveInTimeWindow(long currentTime, long timeWindow) {
        if (danmaku == null) return false;
        long danmuTime = danmaku.getTime();
        // The window is inclusive at both ends and the timeWindow argument is ignored; for
        // example, time 5000 and duration 4000 are active from 5000 through 9000.
        long endTime = danmuTime + danmaku.getDuration();
        return currentTime >= danmuTime && currentTime <= endTime;
    }

    /**
     * 检查弹幕是否需要更新
     *
     * @param threshold 更新阈值(毫秒)
     * @return 如果弹幕需要更新，返回true
     */
    public boolean needsUpdate(long threshold) {
        long currentTime = System.currentTimeMillis();
        // The comparison is strict, so an elapsed time exactly equal to the threshold does not
        // count as needing an update.
        return currentTime - lastUpdateTime > threshold;
    }

    /**
     * 获取弹幕文本
     */
    public String getText() {
        if (danmaku != null && danmaku.text != null) {
            return danmaku.text.toString();
        }
        return "";
    }

    /**
     * 获取弹幕类型
     */
    public int getType() {
        return danmaku != null ? danmaku.getType() : -1;
    }

    /**
     * 设置互动元数据（点赞/我的弹幕）
     */
    public void setMeta(long id, boolean liked, boolean isMine) {
        this.danmuId = id;
        this.liked = liked;
        this.isMine = isMine;
    }

    public void setOriginalText(String text) {
        // Null is stored as an empty string, so getOriginalText never returns null.
        this.originalText = text != null ? text : "";
    }

    public String getOriginalText() {
        return originalText;
    }

    public long getDanmuId() {
        return danmuId;
    }

    public boolean isLiked() {
        return liked;
    }

    public boolean isMine() {
        return isMine;
    }
}
