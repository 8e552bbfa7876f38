package cn.zentetra.vod.ui.login;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Typewriter TextView
 * Displays text with a one-character-at-a-time typing effect.
 */
public class TypewriterTextView extends AppCompatTextView {

    private Handler handler = new Handler();
    private CharSequence fullText;
    private int currentIndex;
    private long delayMillis = 120;
    private boolean typing = false;
    private boolean showCursor = true;
    private String cursorChar = "_";

    public TypewriterTextView(Context context) {
        super(context);
    }

    public TypewriterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TypewriterTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each step shows one more character, plus the cursor if enabled. After the last character the
     * full text is set without the cursor and typing ends. Once typing is false, a pending step
     * does nothing.
     */
    private void typeNextChar() {
        if (currentIndex < fullText.length() && typing) {
            // Show the current visible text.
            String visibleText = fullText.subSequence(0, currentIndex + 1).toString();
            if (showCursor) {
                visibleText += cursorChar;
            }
            setText(visibleText);

            currentIndex++;

            // Continue with the next character.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    typeNextChar();
                }
            }, delayMillis);
        } else if (typing) {
            // Restore the complete text when animation finishes.
            setText(fullText);
            typing = false;
        }
    }

    /**
     * Stops the running typing animation.
     */
    public void stopTyping() {
        typing = false;
        // Pending steps are removed, and the text stays as far as it got, cursor included.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopTyping();
    }

    /**
     * Sets the cursor character used during typing.
     */
    public void setCursorChar(String cursorChar) {
        // Takes effect from the next typed step.
        this.cursorChar = cursorChar;
    }

    /**
     * Sets the delay between typed characters.
     */
    public void setDelay(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    /**
     * Shows or hides the cursor during animation.
     */
    public void setShowCursor(boolean showCursor) {
        this.showCursor = showCursor;
    }

    /**
     * Starts the typewriter animation with the provided text.
     */
    public void setTextWithAnimation(CharSequence text) {
        // Resets progress and types the first character synchronously before returning.
        this.fullText = text;
        this.currentIndex = 0;
        this.typing = true;
        setText("");
        typeNextChar();
    }
}
