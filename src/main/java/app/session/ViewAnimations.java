/*
 * Runs alpha and scale animations on Android views. fadeIn and fadeOut each build one
 * ObjectAnimator on "alpha". Each runs an optional callback when the animation ends, or
 * immediately when there is nothing to animate. crossFade starts both fades at once, and pulse
 * drives applyScale from a ValueAnimator to grow a view and shrink it back.
 */
package app.session;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

/** Shared fade and scale animation helpers. */
public class ViewAnimations {
    /**
     * Both animations start together, and onComplete is tied only to the fade-out. If fadeOutView
     * is null or not visible, onComplete runs at once while the fade-in continues.
     */
    public static void crossFade(View fadeOutView, View fadeInView, long duration,
                                 Runnable onComplete) {
        fadeIn(fadeInView, duration, null);
        fadeOut(fadeOutView, duration, View.GONE, onComplete);
    }

    public static void fadeIn(View view, long duration, Runnable onComplete) {
        if (view == null) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }
        // Alpha is zeroed before the view is made visible, so it does not show at full opacity
        // before the animator's first frame.
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator(1.2f));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (onComplete != null) {
                    onComplete.run();
                }
            }
        });
        animator.start();
    }

    public static void fadeOut(View view, long duration, int visibilityAfter,
                               Runnable onComplete) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }
        // Starts from the current alpha rather than 1, so a view caught mid-fade-in fades out
        // without a jump.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view,
                "alpha", view.getAlpha(), 0f);
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateInterpolator(1.5f));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // onAnimationEnd also fires after cancel(), so the view still ends with
                // visibilityAfter and the callback still runs if the animation is cancelled.
                view.setVisibility(visibilityAfter);
                if (onComplete != null) {
                    onComplete.run();
                }
            }
        });
        animator.start();
    }

    public static void applyScale(View view, ValueAnimator animator) {
        // The cast requires a float-valued animator such as one from ValueAnimator.ofFloat.
        float scale = (Float) animator.getAnimatedValue();
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    public static void pulse(View view, int repeatCount) {
        if (view == null) return;
        ValueAnimator scaleUp = ValueAnimator.ofFloat(1.0f, 1.1f, 1.0f);
        scaleUp.setDuration(500);
        // The repeat count counts extra runs, so repeatCount 3 gives three 500 ms cycles. Passing
        // 0 gives -1, which equals ValueAnimator.INFINITE.
        scaleUp.setRepeatCount(repeatCount - 1);
        scaleUp.setInterpolator(new DecelerateInterpolator());
        scaleUp.addUpdateListener(animation -> applyScale(view, animation));
        scaleUp.start();
    }
}
