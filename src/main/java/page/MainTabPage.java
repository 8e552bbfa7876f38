package page;

/** A page hosted as a tab of the main screen; tapping its tab again refreshes what it shows. */
public interface MainTabPage {
    void refreshCurrentChildFragment();
}
