package listener;

import android.view.View;

/**
 * Click on a list item: the clicked view, the item bound to it and its position.
 */
public interface OnItemClickListener {
    void onItemClick(View view, Object item, int position);
}
