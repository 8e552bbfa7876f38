/*
 * A text view that works as a timed resend button. startCountDown disables it and shows the
 * remaining seconds, ticking once a second through a Handler. When the count reaches zero it
 * restores the original text and re-enables the button. A listener hears onStart and onFinish, and
 * stopCountDown or detaching from the window cancels pending ticks.
 */
package cn.zentetra.vod.ui.login;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 倒计时按钮，继承自AppCompatTextView
 */
public class CountDownButton extends AppCompatTextView {

    public interface CountDownListener {
        void onStart();

        void onFinish();
    }

    private long totalSeconds = 60;
    private long remainingSeconds = 0;
    private String originalText = "发送验证码";
    private String countDownFormat = "%ds";
    private boolean counting = false;
    /**
     * Bound to the looper of the thread that builds the view, so ticks run on that thread.
     */
    private Handler handler = new Handler();
    private CountDownListener listener;

    public CountDownButton(Context context) {
        super(context);
        setupButton();
    }

    public CountDownButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupButton();
    }

    public CountDownButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupButton();
    }

    private void onCountDownFinished() {
        counting = false;
        setEnabled(true);
        setClickable(true);
        setText(originalText);
        if (listener != null) {
            listener.onFinish();
        }
    }

    private void setupButton() {
        // 初始设置
        setText(originalText);
        setClickable(true);
        setFocusable(true);
    }

    public boolean isCounting() {
        return counting;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopCountDown();
    }

    // 开始倒计时
    public void startCountDown() {
        // A second start while counting is ignored, so a running count cannot be restarted.
        if (counting) return;

        counting = true;
        // Example: with 60 seconds the button shows "60s" at once, then "59s" one second later,
        // down to "1s". The tick that reaches zero restores the original text, about 60 seconds
        // after start.
        remainingSeconds = totalSeconds;
        setEnabled(false);
        setClickable(false);

        if (listener != null) {
            listener.onStart();
        }

        updateText();
        scheduleTick();
    }

    // 开始倒计时（指定时间）
    public void startCountDownFor(long seconds) {
        // The new duration is kept for later startCountDown calls. If a count is already running,
        // only the stored duration changes and the running count goes on.
        this.totalSeconds = seconds;
        startCountDown();
    }

    // 安排下一次tick
    private void scheduleTick() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                remainingSeconds--;
                if (remainingSeconds > 0) {
                    updateText();
                    scheduleTick();
                } else {
                    onCountDownFinished();
                }
            }
        }, 1000);
    }

    // 停止倒计时
    public void stopCountDown() {
        // Clears every pending tick on the handler. Unlike a natural finish, it does not call
        // onFinish.
        counting = false;
        handler.removeCallbacksAndMessages(null);
        setEnabled(true);
        setClickable(true);
        setText(originalText);
    }

    // 设置倒计时文本格式
    public void setCountDownTextFormat(String format) {
        this.countDownFormat = format;
    }

    // 设置监听器
    public void setOnCountDownListener(CountDownListener listener) {
        this.listener = listener;
    }

    // 设置原始文本
    public void setOriginalText(String text) {
        this.originalText = text;
        if (!counting) {
            setText(text);
        }
    }

    // 更新显示文本
    private void updateText() {
        // The format receives a long value, so it must use an integer conversion such as the
        // default %d.
        setText(String.format(countDownFormat, remainingSeconds));
    }
}
