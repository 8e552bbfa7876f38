package testing;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Looks for text on the screen as the user would see it. */
public final class Views {

    private Views() {
    }

    /** True when a shown TextView under root holds text (contains it). */
    public static boolean showsText(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) return false;
        if (root instanceof TextView && String.valueOf(((TextView) root).getText()).contains(text)) return true;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (showsText(g.getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
