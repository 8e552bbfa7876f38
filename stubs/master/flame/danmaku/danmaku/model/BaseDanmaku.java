/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku), which is not served: only the classes and
 * members the app calls, written from those calls. It is not the library's code.
 */
package master.flame.danmaku.danmaku.model;

/** One danmaku item: its text, style, time on the timeline, and where it was last laid out. */
public class BaseDanmaku {

    public static final int TYPE_SCROLL_RL = 1;
    public static final int TYPE_FIX_BOTTOM = 4;
    public static final int TYPE_FIX_TOP = 5;

    /** Bits of requestFlags: measure again / lay out again before the next draw. */
    public static final int FLAG_REQUEST_REMEASURE = 1;
    public static final int FLAG_REQUEST_INVALIDATE = 2;

    public CharSequence text;
    public float textSize = -1;
    public int textColor;
    public int textShadowColor;
    public int borderColor;
    public byte priority;
    public boolean isLive;
    public float paintWidth = -1;
    public float paintHeight = -1;
    public int requestFlags;

    private final int type;
    private long time;
    private long duration;
    private float left;
    private float top = -1;
    private boolean shown;

    public BaseDanmaku(int type, long duration) {
        this.type = type;
        this.duration = duration;
    }

    public int getType() {
        return type;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
        this.shown = false;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /** Laid-out top of this item in its view, -1 before it was laid out. */
    public float getTop() {
        return top;
    }

    public float getLeft() {
        return left;
    }

    public void layout(float left, float top) {
        this.left = left;
        this.top = top;
    }

    public boolean isTimeOut(long now) {
        return now - time >= duration;
    }

    public boolean isOutside(long now) {
        return now < time || isTimeOut(now);
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }
}
