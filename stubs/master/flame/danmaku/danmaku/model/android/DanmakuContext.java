/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku), which is not served: only the classes and
 * members the app calls, written from those calls. It is not the library's code.
 */
package master.flame.danmaku.danmaku.model.android;

import java.util.Map;

import master.flame.danmaku.danmaku.parser.DanmakuFactory;

/** Display settings a DanmakuView applies when it lays out and draws its items. */
public class DanmakuContext {

    public static final int DANMAKU_STYLE_DEFAULT = -1;
    public static final int DANMAKU_STYLE_NONE = 0;
    public static final int DANMAKU_STYLE_SHADOW = 1;
    public static final int DANMAKU_STYLE_STROKEN = 2;
    public static final int DANMAKU_STYLE_PROJECTION = 3;

    public final DanmakuFactory mDanmakuFactory = new DanmakuFactory(this);

    public int danmakuStyle = DANMAKU_STYLE_SHADOW;
    public float[] danmakuStyleValues = {3f};
    public BaseCacheStuffer cacheStuffer = new SpannedCacheStuffer();
    public boolean duplicateMergingEnabled;
    /** At most this many items on screen at once; -1 or 0 means no limit. */
    public int maximumVisibleSizeInScreen = -1;
    /** Scroll durations are multiplied by this: above 1 scrolls slower, below 1 faster. */
    public float scrollSpeedFactor = 1.0f;
    /** Danmaku type to its line count; null or a missing type means as many lines as fit. */
    public Map<Integer, Integer> maximumLines;
    /** Gap in pixels between lines. */
    public int danmakuMargin = 4;
    /** Every item's text size is multiplied by this when drawn. */
    public float scaleTextSize = 1.0f;

    public static DanmakuContext create() {
        return new DanmakuContext();
    }

    public DanmakuContext setDanmakuStyle(int style, float... values) {
        danmakuStyle = style;
        danmakuStyleValues = values != null ? values : new float[0];
        return this;
    }

    public DanmakuContext setCacheStuffer(BaseCacheStuffer stuffer, BaseCacheStuffer.Proxy proxy) {
        if (stuffer != null) {
            cacheStuffer = stuffer;
            cacheStuffer.setProxy(proxy);
        }
        return this;
    }

    public DanmakuContext setDuplicateMergingEnabled(boolean enabled) {
        duplicateMergingEnabled = enabled;
        return this;
    }

    public DanmakuContext setMaximumVisibleSizeInScreen(int maxSize) {
        maximumVisibleSizeInScreen = maxSize;
        return this;
    }

    public DanmakuContext setScrollSpeedFactor(float factor) {
        if (factor > 0) {
            scrollSpeedFactor = factor;
        }
        return this;
    }

    public DanmakuContext setMaximumLines(Map<Integer, Integer> maxLinesPair) {
        maximumLines = maxLinesPair;
        return this;
    }

    public DanmakuContext setScaleTextSize(float p) {
        if (p > 0) {
            scaleTextSize = p;
        }
        return this;
    }

    public DanmakuContext setDanmakuMargin(int margin) {
        danmakuMargin = margin;
        return this;
    }
}
