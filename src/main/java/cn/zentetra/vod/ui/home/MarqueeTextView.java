/*
 * Cycles a list of strings in one text view, with bracketed parts removed: it fades out, swaps the
 * text after 500 ms, fades in, and waits `interval` ms before the next change. The cycle is a
 * chain of runnables on a main-looper Handler, allowed to run only while `isRunning` is true. It
 * starts when the view is attached with a non-empty list and stops on detach; setTextList and
 * restart only set the first text and never start the cycle themselves.
 */
package cn.zentetra.vod.ui.home;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 自定义跑马灯TextView，支持淡入淡出效果
 */
public class MarqueeTextView extends AppCompatTextView {
    public List<String> textList;
    public int currentIndex = 0;
    public Handler handler;
    public Runnable scrollRunnable;
    public boolean isRunning = false;
    public Animation fadeIn;
    public Animation fadeOut;
    /**
     * Non-greedy, so "[HD]Movie[new]" becomes "Movie" and each bracket pair is removed separately.
     */
    public static final Pattern BRACKET_PATTERN = Pattern.compile("\\[(.*?)\\]");
    /**
     * Milliseconds between the end of one fade-in and the next fade-out.
     */
    public int interval = 3000; // 默认滚动间隔

    public MarqueeTextView(Context context) {
        super(context);
        init();
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public final void init() {
        // Main looper, so the runnables change the text and start animations on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        
        // 初始化动画
        fadeIn = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        fadeOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        // 500 ms matches the delay before the text swap, so the new text appears as the fade-out
        // ends.
        fadeIn.setDuration(500);
        fadeOut.setDuration(500);
        
        // 设置颜色透明度
        setTextColor(0x80FFFFFF); // 50% 透明白色
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the cycle again when the view returns to a window after being detached.
        if (textList != null && !textList.isEmpty()) {
            startMarquee();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopMarquee();
    }
    
    /**
     * 清理文本中的中括号及其内容
     */
    public final String stripBrackets(String text) {
        // Null gives an empty string; text without brackets is returned unchanged.
        if (text == null) return "";
        Matcher matcher = BRACKET_PATTERN.matcher(text);
        return matcher.replaceAll("");
    }

    // 设置滚动间隔
    public void setInterval(int interval) {
        // Used at the next scheduling; a delay already posted keeps its old value.
        this.interval = interval;
    }

    // 设置要滚动显示的文本列表
    public void setTextList(List<String> textList) {
        // Keeps the caller's list itself; a null or empty list leaves the shown text unchanged.
        this.textList = textList;
        if (textList != null && !textList.isEmpty()) {
            currentIndex = 0;
            setText(stripBrackets(textList.get(0)));
        }
    }

    // 重新开始滚动
    public void restart() {
        // Stops and resets to the first entry but does not start again; startMarquee must be
        // called after.
        stopMarquee();
        if (textList != null && !textList.isEmpty()) {
            currentIndex = 0;
            setText(stripBrackets(textList.get(currentIndex)));
        }
    }

    // 开始滚动
    public void startMarquee() {
        // The isRunning check keeps a second chain of runnables from being posted.
        if (textList == null || textList.isEmpty() || isRunning) {
            return;
        }

        isRunning = true;
        scrollRunnable = new Runnable() {
            @Override
            public void run() {
                // Checked again inside both runnables as a guard; stopMarquee also clears every
                // pending runnable on the handler, including the text-swap one.
                if (!isRunning) return;

                // 淡出动画
                startAnimation(fadeOut);

                // 在淡出动画结束后切换内容并淡入
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isRunning) return;
                        if (textList == null || textList.isEmpty()) {
                            isRunning = false;
                            return;
                        }

                        // 切换文本
                        currentIndex = (currentIndex + 1) % textList.size();
                        setText(stripBrackets(textList.get(currentIndex)));

                        // 淡入动画
                        startAnimation(fadeIn);

                        // 安排下一次切换
                        handler.postDelayed(scrollRunnable, interval);
                    }
                }, 500);
            }
        };

        // 安排第一次切换
        handler.postDelayed(scrollRunnable, interval);
    }

    // 停止滚动
    public void stopMarquee() {
        isRunning = false;
        if (handler != null && scrollRunnable != null) {
            // Clears every pending callback on this handler, which belongs only to this view; it
            // runs only once startMarquee has created a runnable.
            handler.removeCallbacksAndMessages(null);
        }
    }
}
