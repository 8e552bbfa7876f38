/*
 * Binds a recommendation group (RecommendBean2: a type name and a vod list) into the item_card
 * layout with a title, a 3-column grid, optional more/change buttons, a check-more area and an
 * added load-more text. onCreateViewHolder builds the holder and its grid adapter once.
 * onBindViewHolder rebinds listeners to the current bean, sets the title from the type name and
 * picks how many items the grid shows. Header and more-button clicks reach
 * RecommendActionListener.onVodClick with the full list, the change button reaches onItemTagClick,
 * and child clicks return through onItemClick. The static expanded flag is shared by all instances
 * and holders of this class.
 */
package cn.zentetra.vod.card;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.RecommendBean2;
import cn.zentetra.vod.bean.VodBean;
import cn.zentetra.vod.ui.home.Vod;
import cn.zentetra.vod.ui.home.DividerItemDecoration2;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.multitype.ItemViewBinder;
import me.drakeet.multitype.MultiTypeAdapter;

public class RecommendViewBinder
        extends ItemViewBinder<RecommendBean2, RecommendViewBinder.RecommendViewHolder>
        implements listener.ItemClickListener {

    public static boolean isExpanded() {
        return expanded;
    }

    /**
     * Stores the value in the class-wide flag and returns it unchanged.
     */
    public static boolean setExpanded(boolean expanded) {
        RecommendViewBinder.expanded = expanded;
        return expanded;
    }

    public static class RecommendSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

        public final RecommendViewHolder holder;

        public RecommendSpanSizeLookup(RecommendViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public int getSpanSize(int position) {
            // Position 0 spans all 3 columns as a full row, and each other position takes 1
            // column.
            return position == 0 ? 3 : 1;
        }

    }

    /**
     * onVodClick carries the group's full vod list and type name, onItemTagClick the clicked
     * view's tag, and onItemClick a child item's click.
     */
    public interface RecommendActionListener {
        void onItemTagClick(View view, Object tag);
        void onItemClick(View view, Object tag);
        void onVodClick(View view, Object tag, List<VodBean> list, String title);
    }

    /**
     * Static, so one toggle applies to every holder of this class: true selects a limit of 12 for
     * the titled group, false a limit of 6.
     */
    public static boolean expanded = false;

    /**
     * When true the holder shows the more and change buttons; when false they stay null and their
     * binding steps are skipped.
     */
    public boolean needMore;
    public boolean needFirst;
    /**
     * Stays false with the two-argument constructor; when true, groups other than the titled one
     * show at most 6 items.
     */
    public boolean limitCount;

    public RecommendActionListener actionListener;

    public RecommendViewBinder(boolean needMore, boolean needFirst) {
        this.needMore = needMore;
        this.needFirst = needFirst;
    }
    public RecommendViewBinder(boolean needMore, boolean needFirst, boolean limitCount) {
        this.needMore = needMore;
        this.needFirst = needFirst;
        this.limitCount = limitCount;
    }

    /**
     * Returns this so construction and listener setup can be chained.
     */
    public RecommendViewBinder setActionListener(RecommendActionListener l) {
        this.actionListener = l;
        return this;
    }

    @NonNull
    @Override
    public RecommendViewHolder onCreateViewHolder(
            @NonNull LayoutInflater layoutInflater,
            @NonNull ViewGroup viewGroup
    ) {
        // Only the layout and flags are passed here; listeners need the bean and are wired in
        // onBindViewHolder.
        return new RecommendViewHolder(
                layoutInflater.inflate(R.layout.item_card, viewGroup, false),
                needMore,
                needFirst
        );
    }

    /**
     * Called again for each recycled holder, so listeners are replaced each time; every lambda
     * captures the current bean, which keeps clicks reporting this group's list and name.
     */
    @Override
    public void onBindViewHolder(
            @NonNull RecommendViewHolder holder,
            @NonNull RecommendBean2 bean
    ) {
        if (holder.getCheckMoreLayout() != null) {
            // "" + v.getTag() reads the tag at click time and turns it into a String, the type
            // name set below, or "null" if no tag was set.
            holder.getCheckMoreLayout().setOnClickListener(v -> {
                if (actionListener != null)
                    actionListener.onVodClick(v, "" + v.getTag(), bean.getVodList(), bean.getVodTypeName());
            });
            holder.getCheckMoreLayout().setTag(bean.getVodTypeName());
        }
        if (holder.getCheckMoreText() != null) {
            // Only the tag is set; this binder attaches no click listener to this text.
            holder.getCheckMoreText().setTag(bean.getVodTypeName());
        }
        if (holder.getMoreButton() != null) {
            holder.getMoreButton().setOnClickListener(v -> {
                if (actionListener != null)
                    actionListener.onVodClick(v, "" + v.getTag(), bean.getVodList(), bean.getVodTypeName());
            });
            holder.getMoreButton().setTag(bean.getVodTypeName());
        }
        if (holder.getChangeButton() != null) {
            holder.getChangeButton().setOnClickListener(v -> {
                if (actionListener != null)
                    actionListener.onItemTagClick(v, v.getTag());
            });
            // Here the tag is the whole RecommendBean2, so onItemTagClick receives the bean.
            holder.getChangeButton().setTag(bean);
        }
        // Child binders report item clicks to this binder, which forwards them as onItemClick.
        if (holder.getHeaderBinder() != null) {
            holder.getHeaderBinder().setItemClickListener(this);
        }
        if (holder.getVodBinder() != null) {
            holder.getVodBinder().setItemClickListener(this);
        }

        holder.getTitleView().setText(bean.getVodTypeName());

        if ("最新上架".equals(bean.getVodTypeName())) {
            // Stores a copy of the full list for the load-more toggle; the adapter gets a view of
            // the bean's list. Example: 8 items collapsed shows 6 with the load-more text visible;
            // a toggle shows all 8.
            holder.setItems(new ArrayList<>(bean.getVodList()));
            if (expanded) {
                holder.setItemsLimited(bean.getVodList(), 12);
            } else {
                holder.setItemsLimited(bean.getVodList(), 6);
            }

            // Must follow setItems, since visibility and label come from the stored copy and the
            // current expanded flag.
            holder.updateLoadMoreButton();
        } else {
            // Other groups show all items, or the first 6 when limitCount is true, and the
            // load-more text stays hidden.
            holder.setItemsCapped(bean.getVodList(), limitCount);
            if (holder.getLoadMoreText() != null)
                holder.getLoadMoreText().setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(View view, Object data) {
        if (actionListener != null)
            actionListener.onItemClick(view, data);
    }

    /**
     * Holds one group's views and grid adapter, created once per view and reused across binds.
     */
    public static class RecommendViewHolder extends RecyclerView.ViewHolder {

        public final Button moreButton;
        public final Button changeButton;
        @NonNull
        public final RecyclerView recyclerView;
        @NonNull
        public final TextView titleView;

        public TextView checkMoreText;
        public LinearLayout checkMoreLayout;
        public TextView loadMoreText;
        /**
         * Full list for the toggle; assigned only in the titled branch, so for other groups it is
         * null or left from an earlier bind.
         */
        public List<VodBean> items;

        public MultiTypeAdapter adapter;
        public FirstCardBinder headerBinder;
        public ChildCardBinder vodBinder;

        /**
         * Resolves the header views and, from needMore, the buttons; then sets up a 3-column
         * vertical grid with a divider and a MultiTypeAdapter that renders Vod entries through
         * vodBinder, and appends a hidden load-more view.
         */
        public RecommendViewHolder(@NonNull View itemView, boolean needMore, boolean needFirst) {
            super(itemView);
            checkMoreText = itemView.findViewById(R.id.tv_check_more);   // 顶部“更多”文字
            checkMoreLayout = itemView.findViewById(R.id.ll_check_more);
            // 根据传入值控制显示/隐藏
            if (needMore) {
                // Only checkMoreLayout is null-checked; the buttons are dereferenced directly, so
                // they must exist in the layout when needMore is true.
                if (checkMoreLayout!= null) checkMoreLayout.setVisibility(View.VISIBLE);
                moreButton = itemView.findViewById(R.id.item_btn_card_more);
                changeButton = itemView.findViewById(R.id.item_btn_card_change);
                moreButton.setVisibility(View.VISIBLE);
                changeButton.setVisibility(View.VISIBLE);
            } else {
                if (checkMoreLayout != null) checkMoreLayout.setVisibility(View.GONE);
                moreButton = null;
                changeButton = null;
            }
            titleView = itemView.findViewById(R.id.item_tv_card_title);
            recyclerView = itemView.findViewById(R.id.item_rv_card);

            GridLayoutManager layoutManager = new GridLayoutManager(itemView.getContext(), 3, GridLayoutManager.VERTICAL, false);

            DividerItemDecoration2 horizontalDividerItemDecoration = new DividerItemDecoration2(itemView.getContext(), GridLayoutManager.HORIZONTAL, false);
            horizontalDividerItemDecoration.setDrawable(itemView.getContext().getResources().getDrawable(R.drawable.divider_image));
            recyclerView.addItemDecoration(horizontalDividerItemDecoration);
            recyclerView.setLayoutManager(layoutManager);

            adapter = new MultiTypeAdapter();

            // Kept in a field so onBindViewHolder can set this binder as its click listener.
            vodBinder = new ChildCardBinder();
            adapter.register(Vod.class, vodBinder);

            recyclerView.setAdapter(adapter);

            LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
            // The cast needs the layout root to be a ViewGroup; the load-more view is inflated
            // unattached and added as its last child.
            ViewGroup parent = (ViewGroup) itemView;
            View loadMoreView = inflater.inflate(R.layout.item_load_more, parent, false);
            loadMoreText = loadMoreView.findViewById(R.id.tv_load_more);
            parent.addView(loadMoreView);
            loadMoreText.setVisibility(View.GONE);
        }

        public Button getMoreButton() { return moreButton; }
        public Button getChangeButton() { return changeButton; }
        @NonNull public TextView getTitleView() { return titleView; }

        public FirstCardBinder getHeaderBinder() {
            return headerBinder;
        }

        public ChildCardBinder getVodBinder() {
            return vodBinder;
        }

        public void setItems(List<VodBean> items) {
            this.items = items;
        }

        /**
         * A null list leaves the adapter unchanged; subList is a view backed by the caller's list.
         * Example: 9 items with limitCount true shows 6; with false shows 9.
         */
        public final void setItemsCapped(List<VodBean> items, boolean limitCount) {
            if (items == null) return;
            List<VodBean> capped = (limitCount && items.size() > 6)
                    ? items.subList(0, 6)
                    : items;
            adapter.setItems(capped);
            adapter.notifyDataSetChanged();
        }

        /**
         * Null or empty input keeps the adapter's previous items. Otherwise it shows the first
         * limit items: 15 with limit 12 gives 12; 4 with limit 6 gives 4.
         */
        public final void setItemsLimited(List<VodBean> items, int limit) {
            if (items != null && !items.isEmpty()) {
                List<VodBean> limitedItems;
                if (items.size() > limit) {
                    limitedItems = items.subList(0, limit);
                } else {
                    limitedItems = items;
                }
                adapter.setItems(limitedItems);
                adapter.notifyDataSetChanged();
            }
        }

        public final void setAllItems(List<VodBean> items) {
            // The limit equals the size, so nothing is cut; items must be non-null because size()
            // is read first.
            setItemsLimited(items, items.size());  // 这里只是再调用 setItemsLimited
        }

        public TextView getLoadMoreText() { return loadMoreText; }
        public TextView getCheckMoreText() { return checkMoreText; }
        public LinearLayout getCheckMoreLayout() { return checkMoreLayout; }

        /**
         * Flips the shared static flag, refills from the stored list and swaps the label; other
         * holders pick up the new state only on their next bind.
         */
        private void onLoadMoreClicked(View v) {
            expanded = !expanded;
            if (expanded) {
                // 展开
                setItemsLimited(items, 12);
                loadMoreText.setText(itemView.getContext().getString(R.string.load_collapse));
            } else {
                // 折叠
                setItemsLimited(items, 6);
                loadMoreText.setText(itemView.getContext().getString(R.string.load_more));
            }
        }

        public final void updateLoadMoreButton() {
            // More than 6 stored items shows the text with the label for the current expanded
            // state, for example 7 items collapsed shows load_more; 6 or fewer, or none stored,
            // hides it.
            if (items != null && items.size() > 6) {
                loadMoreText.setVisibility(View.VISIBLE);
                loadMoreText.setText(itemView.getContext().getString(
                        expanded ? R.string.load_collapse : R.string.load_more
                ));
                loadMoreText.setOnClickListener(this::onLoadMoreClicked);
            } else {
                loadMoreText.setVisibility(View.GONE);
            }
        }

        /**
         * Chooses by position alone: index 0 gives the header binder, any other index the child
         * binder.
         */
        public static Class resolveBinderClass(int position, Vod o) {
            if (position == 0) {
                return FirstCardBinder.class;
            } else {
                return ChildCardBinder.class;
            }
        }

    }
}
