package app.session;

import android.app.Activity;

/**
 * Whether an activity can still be used for UI work (dialogs, starting screens, Glide loads).
 */
public final class ActivityChecks {

    private ActivityChecks() {
    }

    /** True for an activity that exists and is neither finishing nor destroyed. */
    public static boolean isActive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /** Same check as {@link #isActive(Activity)}. */
    public static boolean isActivityUsable(Activity activity) {
        return isActive(activity);
    }
}
