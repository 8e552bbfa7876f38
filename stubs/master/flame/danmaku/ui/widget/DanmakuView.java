/*
 * Stand-in for DanmakuFlameMaster (master.flame.danmaku), which is not served: only the classes and
 * members the app calls, written from those calls. It is not the library's code.
 */
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

/**
 * A view that holds danmaku items and draws the ones due at its timer's time: scrolling items move
 * from the right edge to the left over their duration, fixed ones stay centred at the top or bottom.
 * A frame tick (about 60 per second) advances the timer while the view is started and not paused.
 */
public class DanmakuView extends View {

    private static final long FRAME_MS = 16;

    /**
     * The frame tick and the timer it advances run on the main looper in this stub, unlike the
     * library's DanmakuView, which drives its timer and drawing from a DrawHandler on its own
     * handler thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final DanmakuTimer mTimer = new DanmakuTimer();
    private final IDanmakus mDanmakus = new Danmakus();
    private final Map<BaseDanmaku, Integer> mRows = new IdentityHashMap<>();
    private final TextPaint mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private DanmakuContext mContext = DanmakuContext.create();
    private DrawHandler.Callback mCallback;
    private boolean mPrepared;
    private boolean mStarted;
    private boolean mPaused;
    private boolean mDanmakuVisible = true;
    private boolean mDrawingCache;
    private boolean mHadVisible;
    private long mLastTickUptime;
    /** The context's text scale the items were last measured at. */
    private float mMeasuredScale = 1.0f;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (!mStarted || mPaused) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            mTimer.add(now - mLastTickUptime);
            mLastTickUptime = now;
            if (mCallback != null) {
                mCallback.updateTimer(mTimer);
            }
            invalidate();
            mHandler.postDelayed(this, FRAME_MS);
        }
    };

    public DanmakuView(Context context) {
        super(context);
        init();
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(2f);
    }

    /** With the cache on, drawing goes through a hardware layer. */
    public void enableDanmakuDrawingCache(boolean enable) {
        mDrawingCache = enable;
        // Here the flag only switches the view's layer type; in the library, enabling the drawing
        // cache makes items draw from bitmap caches built ahead of time.
        setLayerType(enable ? LAYER_TYPE_HARDWARE : LAYER_TYPE_NONE, null);
    }

    public void setCallback(DrawHandler.Callback callback) {
        mCallback = callback;
    }

    /** Loads the parser's danmaku with the given settings and reports prepared() on the main thread. */
    public void prepare(BaseDanmakuParser parser, DanmakuContext config) {
        if (config != null) {
            mContext = config;
        }
        mDanmakus.clear();
        mRows.clear();
        if (parser != null) {
            parser.setConfig(mContext);
            IDanmakus parsed = parser.getDanmakus();
            if (parsed != null) {
                for (BaseDanmaku item : parsed.getItems()) {
                    mDanmakus.addItem(item);
                }
            }
        }
        mPrepared = true;
        mHandler.post(() -> {
            if (mPrepared && mCallback != null) {
                mCallback.prepared();
            }
        });
    }

    public boolean isPrepared() {
        return mPrepared;
    }

    /** Starts the timeline from 0. */
    public void start() {
        start(0);
    }

    public void start(long position) {
        if (!mPrepared) {
            return;
        }
        mTimer.update(position);
        resetLayout();
        mStarted = true;
        mPaused = false;
        mLastTickUptime = SystemClock.uptimeMillis();
        mHandler.removeCallbacks(mTick);
        mHandler.post(mTick);
    }

    public void pause() {
        mPaused = true;
        mHandler.removeCallbacks(mTick);
    }

    public boolean isPaused() {
        return mPaused;
    }

    public void resume() {
        if (!mPrepared) {
            return;
        }
        if (!mStarted) {
            start();
            return;
        }
        if (mPaused) {
            mPaused = false;
            mLastTickUptime = SystemClock.uptimeMillis();
            mHandler.removeCallbacks(mTick);
            mHandler.post(mTick);
        }
    }

    public void seekTo(Long ms) {
        if (ms == null) {
            return;
        }
        mTimer.update(ms);
        resetLayout();
        invalidate();
    }

    public long getCurrentTime() {
        return mTimer.currMillisecond;
    }

    public void show() {
        mDanmakuVisible = true;
        invalidate();
    }

    public void hide() {
        mDanmakuVisible = false;
        invalidate();
    }

    public void release() {
        mHandler.removeCallbacksAndMessages(null);
        mStarted = false;
        mPaused = false;
        mPrepared = false;
        mDanmakus.clear();
        mRows.clear();
        invalidate();
    }

    public void addDanmaku(BaseDanmaku item) {
        if (mDanmakus.addItem(item)) {
            postInvalidate();
        }
    }

    public void removeDanmaku(BaseDanmaku item) {
        if (mDanmakus.removeItem(item)) {
            mRows.remove(item);
            postInvalidate();
        }
    }

    /** Marks the item to be measured (and, if asked, laid out) again on the next frame. */
    public void invalidateDanmaku(BaseDanmaku item, boolean remeasure) {
        if (item == null) {
            return;
        }
        item.requestFlags |= remeasure
                ? BaseDanmaku.FLAG_REQUEST_REMEASURE | BaseDanmaku.FLAG_REQUEST_INVALIDATE
                : BaseDanmaku.FLAG_REQUEST_INVALIDATE;
        postInvalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mHandler.removeCallbacks(mTick);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mStarted && !mPaused) {
            mLastTickUptime = SystemClock.uptimeMillis();
            mHandler.removeCallbacks(mTick);
            mHandler.post(mTick);
        }
    }

    private void resetLayout() {
        mRows.clear();
        for (BaseDanmaku item : mDanmakus.getItems()) {
            item.setShown(false);
            item.layout(0, -1);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mPrepared || !mDanmakuVisible) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        long now = mTimer.currMillisecond;
        int limit = mContext.maximumVisibleSizeInScreen;
        int drawn = 0;
        Set<String> texts = new HashSet<>();
        List<BaseDanmaku> visible = new ArrayList<>();
        if (mMeasuredScale != mContext.scaleTextSize) {
            mMeasuredScale = mContext.scaleTextSize;
            for (BaseDanmaku item : mDanmakus.getItems()) {
                item.requestFlags |= BaseDanmaku.FLAG_REQUEST_REMEASURE | BaseDanmaku.FLAG_REQUEST_INVALIDATE;
            }
        }
        for (BaseDanmaku item : mDanmakus.getItems()) {
            if (item.isOutside(now)) {
                mRows.remove(item);
                continue;
            }
            if (limit > 0 && drawn >= limit) {
                break;
            }
            if (mContext.duplicateMergingEnabled && item.text != null && !texts.add(item.text.toString())) {
                continue;
            }
            applyPaint(item);
            if (item.paintWidth < 0 || (item.requestFlags & BaseDanmaku.FLAG_REQUEST_REMEASURE) != 0) {
                mContext.cacheStuffer.measure(item, mPaint);
            }
            if ((item.requestFlags & BaseDanmaku.FLAG_REQUEST_INVALIDATE) != 0) {
                mRows.remove(item);
            }
            item.requestFlags = 0;
            layout(item, visible, now, width, height);
            drawItem(canvas, item);
            visible.add(item);
            drawn++;
            if (!item.isShown()) {
                item.setShown(true);
                if (mCallback != null) {
                    mCallback.danmakuShown(item);
                }
            }
        }
        if (visible.isEmpty() && mHadVisible && mCallback != null) {
            mCallback.drawingFinished();
        }
        mHadVisible = !visible.isEmpty();
    }

    private float scrollLeft(BaseDanmaku item, long now, int width) {
        float progress = (now - item.getTime()) / (float) Math.max(1, item.getDuration());
        return width - progress * (width + item.paintWidth);
    }

    private void layout(BaseDanmaku item, List<BaseDanmaku> visible, long now, int width, int height) {
        float lineHeight = item.paintHeight + mContext.danmakuMargin;
        int rows = Math.max(1, (int) (height / Math.max(1f, lineHeight)));
        Map<Integer, Integer> maxLines = mContext.maximumLines;
        if (maxLines != null && maxLines.get(item.getType()) != null && maxLines.get(item.getType()) > 0) {
            rows = Math.min(rows, maxLines.get(item.getType()));
        }
        Integer row = mRows.get(item);
        if (row == null) {
            row = pickRow(item, visible, now, width, rows);
            mRows.put(item, row);
        }
        float left;
        float top;
        switch (item.getType()) {
            case BaseDanmaku.TYPE_FIX_BOTTOM:
                left = (width - item.paintWidth) / 2f;
                top = height - (row + 1) * lineHeight;
                break;
            case BaseDanmaku.TYPE_FIX_TOP:
                left = (width - item.paintWidth) / 2f;
                top = row * lineHeight;
                break;
            default:
                left = scrollLeft(item, now, width);
                top = row * lineHeight;
                break;
        }
        item.layout(left, top);
    }

    /** First row with no item of the same type still blocking it; the least recent row otherwise. */
    private int pickRow(BaseDanmaku item, List<BaseDanmaku> visible, long now, int width, int rows) {
        for (int r = 0; r < rows; r++) {
            boolean free = true;
            for (BaseDanmaku other : visible) {
                Integer otherRow = mRows.get(other);
                if (other.getType() != item.getType() || otherRow == null || otherRow != r) {
                    continue;
                }
                if (item.getType() != BaseDanmaku.TYPE_SCROLL_RL
                        || scrollLeft(other, now, width) + other.paintWidth + mContext.danmakuMargin > width) {
                    free = false;
                    break;
                }
            }
            if (free) {
                return r;
            }
        }
        return (int) ((item.getTime() / 100) % rows);
    }

    private void applyPaint(BaseDanmaku item) {
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setTextSize((item.textSize > 0 ? item.textSize : 25f * getResources().getDisplayMetrics().density) * mContext.scaleTextSize);
        mPaint.setColor(item.textColor);
        mPaint.clearShadowLayer();
        float[] values = mContext.danmakuStyleValues;
        float v0 = values.length > 0 ? values[0] : 0f;
        switch (mContext.danmakuStyle) {
            case DanmakuContext.DANMAKU_STYLE_SHADOW:
            case DanmakuContext.DANMAKU_STYLE_DEFAULT:
                mPaint.setShadowLayer(Math.max(0.1f, v0), 0, 0, item.textShadowColor);
                break;
            case DanmakuContext.DANMAKU_STYLE_PROJECTION:
                mPaint.setShadowLayer(0.1f, v0, values.length > 1 ? values[1] : v0, item.textShadowColor);
                break;
            default:
                break;
        }
    }

    private void drawItem(Canvas canvas, BaseDanmaku item) {
        float left = item.getLeft();
        float top = item.getTop();
        if (mContext.danmakuStyle == DanmakuContext.DANMAKU_STYLE_STROKEN && item.textShadowColor != 0) {
            int color = mPaint.getColor();
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(mContext.danmakuStyleValues.length > 0 ? mContext.danmakuStyleValues[0] : 3f);
            mPaint.setColor(item.textShadowColor);
            mContext.cacheStuffer.drawDanmaku(item, canvas, left, top, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(color);
        }
        // Items are drawn straight through the stuffer on each frame, and its Proxy is never told;
        // in the library, prepareDrawing is called on the proxy when an item's drawing cache is
        // built.
        mContext.cacheStuffer.drawDanmaku(item, canvas, left, top, mPaint);
        if (item.borderColor != Color.TRANSPARENT) {
            mBorderPaint.setColor(item.borderColor);
            canvas.drawRect(left - 4, top - 2, left + item.paintWidth + 4, top + item.paintHeight + 2, mBorderPaint);
        }
    }
}
