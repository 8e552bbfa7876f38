package testing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Waits for the app's own background work while running the main looper, and taps as a user can. */
public final class Ui {

    private Ui() {
    }

    /** Runs the main looper in 50 ms steps of its clock until the condition holds, for up to 15 s of real time (CI machines may be loaded). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        throw new AssertionError("condition not met within 15 s");
    }

    /** Runs the main looper for a second, as a user looks before the next tap, where nothing on screen tells a screen's repeated start-up loads apart. */
    public static void settle() {
        long end = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > end);
    }

    /** Waits for the next activity the app starts and returns its intent. */
    public static Intent awaitStarted() {
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Whether a shown TextView under root holds the text. */
    public static boolean shows(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return true;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps a view as a user can: once shown at a non-zero size, scrolled into sight first. */
    public static void tap(View view) {
        try {
            await(() -> view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        } catch (AssertionError e) {
            throw new AssertionError("not shown at a non-zero size: " + view);
        }
        try {
            // Scrolled again after each layout pass, as a screen that is still laying out moves the view.
            await(() -> {
                intoSight(view);
                return view.getGlobalVisibleRect(new Rect());
            });
        } catch (AssertionError e) {
            throw new AssertionError("not on screen: " + view);
        }
        view.performClick();
    }

    /** Scrolls the view's scrolling parents (lists, scroll views, the tab bar) as a swipe would, until it is on screen. */
    private static void intoSight(View view) {
        for (ViewParent p = view.getParent(); p instanceof View && !view.getGlobalVisibleRect(new Rect()); p = p.getParent()) {
            View box = (View) p;
            int[] at = new int[2];
            int[] boxAt = new int[2];
            view.getLocationOnScreen(at);
            box.getLocationOnScreen(boxAt);
            int dx = Math.max(0, at[0] + view.getWidth() - boxAt[0] - box.getWidth()) + Math.min(0, at[0] - boxAt[0]);
            int dy = Math.max(0, at[1] + view.getHeight() - boxAt[1] - box.getHeight()) + Math.min(0, at[1] - boxAt[1]);
            if (dx != 0 && box.canScrollHorizontally(dx) || dy != 0 && box.canScrollVertically(dy)) {
                box.scrollBy(box.canScrollHorizontally(dx) ? dx : 0, box.canScrollVertically(dy) ? dy : 0);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /**
     * Taps the shown text under root: the click goes to the text or the nearest clickable view holding it.
     * The text is looked up again once in sight, as lists may have rebound their rows meanwhile.
     */
    public static void tapText(View root, String text) {
        View target = find(root, text);
        assertNotNull("no shown text " + text, target);
        intoSight(target);
        target = find(root, text);
        assertNotNull("no shown text " + text, target);
        while (!target.isClickable() && target.getParent() instanceof View && target != root) {
            target = (View) target.getParent();
        }
        tap(target);
    }

    /** Taps the linked part of a shown TextView's text: its ClickableSpan gets the click, as LinkMovementMethod hands it on. */
    public static void tapSpan(TextView view, String part) {
        assertTrue("not on screen: " + view, view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        int offset = view.getText().toString().indexOf(part) + part.length() / 2;
        ClickableSpan[] links = ((Spanned) view.getText()).getSpans(offset, offset, ClickableSpan.class);
        assertTrue("no link on " + part, view.getMovementMethod() != null && links.length > 0);
        links[0].onClick(view);
    }

    /** The first shown TextView under root whose text is the given one, or null. */
    public static TextView find(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
