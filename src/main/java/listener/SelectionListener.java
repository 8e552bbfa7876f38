package listener;

/**
 * Lets the download list pages tell their host about selection: a long press asks for edit mode,
 * and every selection change reports the selected count and whether all items are selected.
 */
public interface SelectionListener {
    void onNeedEditMode();

    void onSelectionChanged(int count, boolean selected);
}
