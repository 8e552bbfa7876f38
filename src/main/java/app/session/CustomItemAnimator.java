package app.session;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Item animator for the poster grids and feeds: short add, remove and move animations and no
 * change (cross-fade) animation, so rebinding an item in place does not flicker.
 */
public class CustomItemAnimator extends DefaultItemAnimator {

    public CustomItemAnimator() {
        setSupportsChangeAnimations(false);
        setAddDuration(120L);
        setRemoveDuration(120L);
        setMoveDuration(160L);
        setChangeDuration(0L);
    }

    @Override
    public boolean canReuseUpdatedViewHolder(@NonNull RecyclerView.ViewHolder viewHolder,
                                             @NonNull List<Object> payloads) {
        // Reusing the same holder for a change keeps the item's view in place.
        return true;
    }
}
