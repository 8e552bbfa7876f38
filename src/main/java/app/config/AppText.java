package app.config;

/** Fixed texts of the app that have no resource of their own. */
public final class AppText {

    private AppText() {
    }

    /** Spoken description of the home header's "all tags" button, which opens every category tab. */
    public static String allTabsDescription() {
        return "全部分类";
    }
}
