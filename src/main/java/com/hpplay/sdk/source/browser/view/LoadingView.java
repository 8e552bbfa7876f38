/*
 * Draws a loading indicator: a white dash that runs around a rounded-rectangle track in the lower
 * half of the content area, and three filled blocks that rise one after another and then fall back
 * with a bounce. onSizeChanged derives all geometry from the content size and then calls start,
 * which does nothing until the track has length. One endless dash animator drives
 * DashUpdateListener and replays a pair of block animators on every lap. Those animators advance
 * blockState, which picks the block drawBlocks repositions, and redraws come only from the dash
 * listener's invalidate.
 */
package com.hpplay.sdk.source.browser.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;

import java.math.BigDecimal;

public class LoadingView extends View {

    private Paint strokePaint;
    private Paint fillPaint;
    private RectF trackRect;
    /**
     * Replaced in onSizeChanged by contentWidth / 18, so 6 only applies to the paint before the
     * first size change.
     */
    private float strokeWidth = 6.0f;
    private int cornerRadius = 10;
    private Path trackPath;
    private float trackLength;
    /**
     * One sixth of trackLength; the visible dash spans dashOffset to dashOffset + dashLength along
     * the track.
     */
    private float dashLength;
    private float dashOffset;
    private PathMeasure trackMeasure;
    private ValueAnimator dashAnimator;
    private Path dashPath;
    private Path dashWrapPath;
    private RectF firstBlockRect;
    private RectF secondBlockRect;
    private RectF thirdBlockRect;
    private float blockSize;
    private float blockGap;
    private float blockTopY;
    /**
     * Current y of whichever block blockState selects; written by both block animators and read in
     * drawBlocks.
     */
    private float blockY;
    private float blockStartY;
    private float blockTravel;
    private ValueAnimator downAnimator;
    private ValueAnimator upAnimator;
    private Path firstBlockPath;
    private Path secondBlockPath;
    private Path thirdBlockPath;
    /**
     * Runs 1 to 6 over one block cycle: 1 to 3 while downAnimator lifts the first, second and
     * third block, 4 to 6 while upAnimator drops them back in the same order.
     */
    private int blockState = 1;
    private int contentWidth;
    private int contentHeight;
    /**
     * Length of one dash lap in ms; each block animator run lasts duration / 6 = 264 ms, so three
     * down runs plus three up runs also add up to 1584 ms.
     */
    private int duration = 1584;
    private boolean running = false;
    /**
     * Set on detach when the view was running, so onAttachedToWindow knows to call start again.
     */
    private boolean restartOnAttach = false;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initObjects();
    }

    void setDashOffset(float dashOffset) {
        this.dashOffset = dashOffset;
    }

    /**
     * Read by DashUpdateListener to wrap the offset.
     */
    float getTrackLength() {
        return trackLength;
    }

    public void start() {
        // trackLength is zero until onSizeChanged has built the track; the dash range and the
        // modulo in DashUpdateListener both depend on it.
        if (trackLength <= 0) {
            return;
        }
        if (running) {
            return;
        }
        // Puts all three blocks back on their resting row, since a previous cycle may have left
        // some of them at blockStartY.
        updateBlockPaths();
        stop();
        running = true;
        // The dash animator is built only once, so its range and starting offset keep the
        // trackLength seen on the first start.
        if (dashAnimator == null) {
            dashAnimator = ValueAnimator.ofFloat(0, trackLength);
            dashAnimator.setDuration(duration);
            dashAnimator.setRepeatCount(ValueAnimator.INFINITE);
            dashAnimator.setInterpolator(new LinearInterpolator());
            // Starting offset example: trackLength 600, dashLength 100, cornerRadius 10 gives 480,
            // so the first frame draws 480 to 580.
            dashAnimator.addUpdateListener(new DashUpdateListener(this, trackLength - dashLength - cornerRadius * 2));
            dashAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationRepeat(Animator animation) {
                    super.onAnimationRepeat(animation);
                    // Each lap replays the block sequence, keeping the blocks in step with the
                    // dash.
                    startBlockAnimators();
                }
            });
        }
        dashAnimator.start();
        startBlockAnimators();
    }

    private void updateBlockPaths() {
        // With gap g and stroke s, the lefts are s+2g, s+6g and s+10g and the third block ends at
        // s+13g, leaving about two gaps before the track's right edge.
        firstBlockRect.set(strokeWidth + blockGap * 2, blockTopY, strokeWidth + blockGap * 2 + blockSize, blockTopY + blockSize);
        secondBlockRect.set(firstBlockRect.left + blockSize + blockGap, blockTopY, firstBlockRect.left + blockSize + blockGap + blockSize, blockTopY + blockSize);
        thirdBlockRect.set(secondBlockRect.left + blockSize + blockGap, blockTopY, secondBlockRect.left + blockSize + blockGap + blockSize, blockTopY + blockSize);
        firstBlockPath.reset();
        secondBlockPath.reset();
        thirdBlockPath.reset();
        firstBlockPath.addRect(firstBlockRect, Path.Direction.CW);
        secondBlockPath.addRect(secondBlockRect, Path.Direction.CW);
        thirdBlockPath.addRect(thirdBlockRect, Path.Direction.CW);
    }

    private void initObjects() {
        trackPath = new Path();
        strokePaint = new Paint();
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setAntiAlias(true);
        fillPaint = new Paint();
        fillPaint.setColor(Color.WHITE);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        firstBlockRect = new RectF();
        secondBlockRect = new RectF();
        thirdBlockRect = new RectF();
        firstBlockPath = new Path();
        secondBlockPath = new Path();
        thirdBlockPath = new Path();
        dashPath = new Path();
        dashWrapPath = new Path();
    }

    private void drawBlocks(Canvas canvas) {
        // Same left edge as updateBlockPaths, so the moving block only changes its y.
        float left = strokeWidth + blockGap * 2;
        // blockState selects which block is currently moving
        switch (blockState) {
            case 1:
            case 4:
                firstBlockRect.set(left, blockY, left + blockSize, blockY + blockSize);
                firstBlockPath.reset();
                firstBlockPath.addRect(firstBlockRect, Path.Direction.CW);
                break;
            case 2:
            case 5:
                secondBlockRect.set(left + blockSize + blockGap, blockY, left + blockSize + blockGap + blockSize, blockY + blockSize);
                secondBlockPath.reset();
                secondBlockPath.addRect(secondBlockRect, Path.Direction.CW);
                break;
            case 3:
            case 6:
            default:
                // The second block's left is fixed horizontally, so the third block is placed from
                // it.
                thirdBlockRect.set(secondBlockRect.left + blockSize + blockGap, blockY, secondBlockRect.left + blockSize + blockGap + blockSize, blockY + blockSize);
                thirdBlockPath.reset();
                thirdBlockPath.addRect(thirdBlockRect, Path.Direction.CW);
                break;
        }
        // All three paths are drawn every frame; unselected ones keep their last rect, so a lifted
        // block stays up until upAnimator brings it back.
        canvas.drawPath(firstBlockPath, fillPaint);
        canvas.drawPath(secondBlockPath, fillPaint);
        canvas.drawPath(thirdBlockPath, fillPaint);
    }

    private float divideFloats(float a, float b) {
        // Divides via decimal strings and rounds half-up to two places, e.g. 500 / 18 = 27.777...
        // becomes 27.78.
        return new BigDecimal(Float.toString(a))
                .divide(new BigDecimal(Float.toString(b)), 2, BigDecimal.ROUND_HALF_UP)
                .floatValue();
    }

    private void startBlockAnimators() {
        if (downAnimator == null) {
            // Goes from the resting y to blockStartY, which is negative and so above the track;
            // three runs of 264 ms, one per block.
            downAnimator = ValueAnimator.ofFloat(blockTopY, blockStartY);
            downAnimator.setDuration(duration / 6);
            downAnimator.setRepeatCount(2);
            downAnimator.setInterpolator(new LinearInterpolator());
            downAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Only stores the value; the frame is drawn when the dash listener
                    // invalidates.
                    blockY = (Float) animation.getAnimatedValue();
                }
            });
            downAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // Reset to 1 at the start of each cycle so the counter never carries over from
                    // the previous lap.
                    blockState = 1;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    super.onAnimationRepeat(animation);
                    blockState++;
                }
            });
        }
        if (upAnimator == null) {
            upAnimator = ValueAnimator.ofFloat(blockStartY, blockTopY);
            upAnimator.setDuration(duration / 6);
            upAnimator.setRepeatCount(2);
            // Bounce interpolation makes each block land on its resting row with a bounce.
            upAnimator.setInterpolator(new BounceInterpolator());
            upAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    blockY = (Float) animation.getAnimatedValue();
                }
            });
            upAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // The start of the up phase moves the state from 3 to 4, back to the first
                    // block.
                    blockState++;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    super.onAnimationRepeat(animation);
                    blockState++;
                }
            });
        }
        AnimatorSet set = new AnimatorSet();
        // Playing down before up gives the state order 1, 2, 3 and then 4, 5, 6.
        set.play(downAnimator).before(upAnimator);
        set.start();
    }

    public void stop() {
        // Clearing the flag lets the next start pass its guard.
        running = false;
        if (dashAnimator != null) {
            dashAnimator.cancel();
        }
        if (downAnimator != null) {
            downAnimator.cancel();
        }
        if (upAnimator != null) {
            upAnimator.cancel();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (restartOnAttach) {
            restartOnAttach = false;
            start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Recorded before stop clears running.
        restartOnAttach = running;
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The origin moves to the vertical middle of the content, so the track and resting blocks
        // sit in the lower half and negative y reaches into the upper half.
        canvas.translate(getPaddingLeft(), getPaddingTop() + contentHeight / 2);
        dashPath.reset();
        // getSegment stops at the track's end, so a dash crossing it is drawn in two parts.
        trackMeasure.getSegment(dashOffset, dashOffset + dashLength, dashPath, true);
        canvas.drawPath(dashPath, strokePaint);
        if (dashOffset + dashLength > trackLength) {
            dashWrapPath.reset();
            // E.g. trackLength 600, dashLength 100, dashOffset 550: the first part covers 550 to
            // 600, and remain 50 draws 0 to 50.
            float remain = dashOffset + dashLength - trackLength;
            trackMeasure.getSegment(0, remain, dashWrapPath, true);
            canvas.drawPath(dashWrapPath, strokePaint);
        }
        drawBlocks(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        contentWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        contentHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        strokeWidth = divideFloats(contentWidth, 18);
        trackPath.reset();
        strokePaint.setColor(Color.WHITE);
        // Inset by half a stroke on each side so the stroke stays within the content width; its
        // height is half the content minus half a stroke.
        trackRect = new RectF(strokeWidth / 2, 0, contentWidth - strokeWidth / 2, contentHeight / 2 - strokeWidth / 2);
        trackPath.addRoundRect(trackRect, cornerRadius, cornerRadius, Path.Direction.CW);
        trackMeasure = new PathMeasure(trackPath, false);
        trackLength = trackMeasure.getLength();
        dashLength = trackLength / 6.0f;
        // Fifteen gaps fit across the inner width: three blocks of three gaps, two gaps between
        // blocks and two at each side.
        blockGap = divideFloats(contentWidth - strokeWidth * 2, 15);
        blockSize = blockGap * 3;
        // blockTravel is half the height left after one block and 1.5 strokes; the resting top is
        // strokeWidth + blockTravel, and blockStartY is the negative of the track height minus
        // blockTravel.
        blockTravel = divideFloats(trackRect.height() - blockSize - strokeWidth * 1.5f, 2);
        blockTopY = strokeWidth + blockTravel;
        blockStartY = -(trackRect.height() - blockTravel);
        // Starts animating once geometry exists; a call while already running returns early.
        start();
    }
}
