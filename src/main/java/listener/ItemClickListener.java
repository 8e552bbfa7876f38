package listener;

import android.view.View;

/**
 * Click on a list item: the clicked view and the item (or tag) bound to it.
 */
public interface ItemClickListener {
    void onItemClick(View view, Object item);
}
