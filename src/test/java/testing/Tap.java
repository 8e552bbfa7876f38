package testing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Taps views the way a user can: scrolled into sight first, and only when shown at a non-zero size. */
public final class Tap {

    private Tap() {
    }

    public static void on(View view) {
        intoSight(view);
        assertTrue("not on screen: " + view, view.isShown() && view.getWidth() > 0 && view.getHeight() > 0
                && view.getGlobalVisibleRect(new Rect()));
        view.performClick();
    }

    private static void intoSight(View view) {
        if (view.isShown() && !view.getGlobalVisibleRect(new Rect())) {
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Taps the shown text under root: the click goes to the text or the nearest clickable view holding it.
     * The text is looked up again once in sight, as lists may have rebound their rows meanwhile.
     */
    public static void text(View root, String text) {
        View target = find(root, text);
        assertNotNull("no shown text " + text, target);
        intoSight(target);
        target = find(root, text);
        assertNotNull("no shown text " + text, target);
        while (!target.isClickable() && target.getParent() instanceof View && target != root) {
            target = (View) target.getParent();
        }
        on(target);
    }

    /** Taps the linked part of a shown TextView's text: its ClickableSpan gets the click, as LinkMovementMethod hands it on. */
    public static void span(TextView view, String part) {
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
