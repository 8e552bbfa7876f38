/*
 * Renders a VodGroup as a nested three-column grid of VodBean cards inside a MultiType list. Each
 * view holder builds its grid layout, divider, child adapter and VodCardBinder once, and the
 * holder is then reused across binds. onBindViewHolder puts the group's vods into that child
 * adapter and passes the outer listener down to the child binder. A listener set after a row was
 * bound only reaches that row on its next bind. Scroll-state changes in any grid are posted as
 * sticky UpdateEvents.
 */
package app.vod.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.UpdateEvent;
import cn.zentetra.vod.bean.VodBean;
import cn.zentetra.vod.ui.home.DividerItemDecoration2;

import androidx.annotation.NonNull;

import java.util.List;

import listener.ItemClickListener;

import me.drakeet.multitype.ItemViewBinder;
import me.drakeet.multitype.MultiTypeAdapter;

import org.greenrobot.eventbus.EventBus;

public class FilterGroupBinder extends ItemViewBinder<VodGroup, FilterGroupBinder.FilterGroupViewHolder> {
    /**
     * Copied into each holder's child binder on every bind. While it is null,
     * VodCardBinder.onClick drops taps.
     */
    public ItemClickListener itemClickListener;

    public static class FilterGroupViewHolder extends RecyclerView.ViewHolder {
        public MultiTypeAdapter adapter;
        public VodCardBinder childBinder;
        public RecyclerView recyclerView;

        public FilterGroupViewHolder(View view) {
            super(view);
            // The inflated root is cast directly, so item_filtrate's root view must be a
            // RecyclerView or a ClassCastException follows.
            RecyclerView recyclerView = (RecyclerView) view;
            this.recyclerView = recyclerView;
            // Three columns, so a group of 7 vods lays out as rows of 3, 3 and 1.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(view.getContext(), 3);
            DividerItemDecoration2 dividerItemDecoration2 = new DividerItemDecoration2(view.getContext(), 0, false);
            dividerItemDecoration2.setDrawable(view.getContext().getResources().getDrawable(R.drawable.divider_image));
            this.recyclerView.addItemDecoration(dividerItemDecoration2);
            this.recyclerView.setLayoutManager(gridLayoutManager);
            MultiTypeAdapter multiTypeAdapter = new MultiTypeAdapter();
            this.adapter = multiTypeAdapter;
            VodCardBinder vodCardBinder = new VodCardBinder();
            this.childBinder = vodCardBinder;
            // Only VodBean is registered, so the child list must hold nothing but VodBean items;
            // any other item type has no binder.
            multiTypeAdapter.register(VodBean.class, vodCardBinder);
            this.recyclerView.setAdapter(this.adapter);
            this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override // androidx.recyclerview.widget.RecyclerView.OnScrollListener
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // 0 is RecyclerView.SCROLL_STATE_IDLE. When scrolling stops,
                    // UpdateEvent(false) is posted and every card is rebound; dragging or settling
                    // posts UpdateEvent(true). Because the posts are sticky, a subscriber that
                    // registers later still gets the latest state.
                    if (newState == 0) {
                        EventBus.getDefault().postSticky(new UpdateEvent(false));
                        FilterGroupViewHolder.this.adapter.notifyDataSetChanged();
                    } else {
                        EventBus.getDefault().postSticky(new UpdateEvent(true));
                    }
                    super.onScrollStateChanged(recyclerView, newState);
                }
            });
        }

        public void updateItems(List<?> list) {
            // A null list is ignored and the adapter keeps its current items. Otherwise the list
            // replaces them by reference and the whole grid is redrawn.
            if (list == null) {
                return;
            }
            this.adapter.setItems(list);
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override // me.drakeet.multitype.ItemViewBinder
    @NonNull
    public FilterGroupViewHolder onCreateViewHolder(@NonNull LayoutInflater layoutInflater, @NonNull ViewGroup viewGroup) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        return new FilterGroupViewHolder(layoutInflater.inflate(R.layout.item_filtrate, viewGroup, false));
    }

    @Override // me.drakeet.multitype.ItemViewBinder
    public void onBindViewHolder(@NonNull FilterGroupViewHolder filterGroupViewHolder, @NonNull VodGroup vodGroup) {
        filterGroupViewHolder.updateItems(vodGroup.getVods());
        filterGroupViewHolder.childBinder.setItemClickListener(this.itemClickListener);
    }

    public void setItemClickListener(ItemClickListener baseItemClickListener) {
        this.itemClickListener = baseItemClickListener;
    }
}
