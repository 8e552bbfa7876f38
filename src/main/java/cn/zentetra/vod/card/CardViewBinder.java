/*
 * Binds a card (a title plus a list of VodBean items) into an item_card view holding a title, a
 * 3-column grid of child items, optional more/change buttons, a check-more area and an added
 * load-more text. onCreateViewHolder builds the holder and its grid adapter once. onBindViewHolder
 * then rewires every click listener to the current bean, sets the title and chooses how many items
 * the grid shows. Header, arrow and button clicks go to CardActionListener, and child-binder
 * clicks come back through onItemClick. The static expanded flag is shared by every instance and
 * holder, so a toggle in one card affects later binds of the titled card everywhere.
 */
package cn.zentetra.vod.card;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.CardBean;
import cn.zentetra.vod.bean.VodBean;
import cn.zentetra.vod.ui.home.Vod;
import cn.zentetra.vod.ui.home.DividerItemDecoration2;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.multitype.ItemViewBinder;
import me.drakeet.multitype.MultiTypeAdapter;

public class CardViewBinder
        extends ItemViewBinder<CardBean, CardViewBinder.CardViewHolder>
        implements listener.ItemClickListener {

    /**
     * onVodClick carries the card's full item list and title so the receiver can show a complete
     * listing. onItemTagClick carries whatever the clicked view's tag holds. onItemClick relays a
     * child item's click.
     */
    public interface CardActionListener {
        void onItemTagClick(View view, Object tag);
        void onItemClick(View view, Object tag);
        void onVodClick(View view, Object tag, List<VodBean> list, String title);
    }

    /**
     * Static, so it belongs to the class rather than to any holder; onLoadMoreClicked flips it,
     * and onBindViewHolder reads it to pick a limit of 12 (true) or 6 (false) for the titled card.
     */
    public static boolean expanded = false;

    /**
     * Handed to each new holder; when true the holder looks up and shows the more and change
     * buttons, otherwise they stay null and their binding steps are skipped.
     */
    public boolean needMore;
    public boolean needFirst;
    /**
     * Read only in the non-titled branch of onBindViewHolder, where true cuts the grid to the
     * first 6 items.
     */
    public boolean limitCount;

    public CardActionListener actionListener;

    /**
     * With this constructor limitCount keeps its default of false.
     */
    public CardViewBinder(boolean needMore, boolean needFirst) {
        this.needMore = needMore;
        this.needFirst = needFirst;
    }

    public CardViewBinder(boolean needMore, boolean needFirst, boolean limitCount) {
        this.needMore = needMore;
        this.needFirst = needFirst;
        this.limitCount = limitCount;
    }

    /**
     * Returns this so creation and listener setup can be chained.
     */
    public CardViewBinder setActionListener(CardActionListener l) {
        this.actionListener = l;
        return this;
    }

    @NonNull
    @Override
    public CardViewHolder onCreateViewHolder(
            @NonNull LayoutInflater layoutInflater,
            @NonNull ViewGroup viewGroup
    ) {
        // Listeners are wired later in onBindViewHolder because they need the bean; here only the
        // layout and the needMore and needFirst flags are passed.
        return new CardViewHolder(
                layoutInflater.inflate(R.layout.item_card, viewGroup, false),
                needMore,
                needFirst
        );
    }

    /**
     * Runs on each bind of a possibly recycled holder, so every listener is set again here; each
     * lambda captures the current bean, and a listener kept from an earlier bind would report that
     * earlier bean's items.
     */
    @Override
    public void onBindViewHolder(
            @NonNull CardViewHolder holder,
            @NonNull CardBean bean
    ) {
        // 绑定各类点击
        if (holder.getCheckMoreText() != null) {
            // "" + v.getTag() turns the tag into a String at click time, giving the title set
            // below, or the text "null" if no tag was set.
            holder.getCheckMoreText().setOnClickListener(v -> {
                if (actionListener != null)
                    actionListener.onVodClick(v, "" + v.getTag(), bean.getVods(), bean.getTitle());
            });
            holder.getCheckMoreText().setTag(bean.getTitle());
        }
        holder.getCheckMoreText().setTag(bean.getTitle());

        if (holder.getCheckMoreLayout() != null) {
            holder.getCheckMoreLayout().setOnClickListener(v -> {
                if (actionListener != null)
                    actionListener.onVodClick(v, "" + v.getTag(), bean.getVods(), bean.getTitle());
            });
            holder.getCheckMoreLayout().setTag(bean.getTitle());
        }
        if (holder.getArrowView() != null) {
            // This handler passes the bean's title directly instead of reading a tag, since the
            // arrow is given no tag.
            holder.getArrowView().setOnClickListener(v -> {
                if (actionListener != null) {
                    actionListener.onVodClick(v, bean.getTitle(), bean.getVods(), bean.getTitle());
                }
            });
        }
        if (holder.getMoreButton() != null) {
            holder.getMoreButton().setOnClickListener(v -> {
                if (actionListener != null)
                    actionListener.onVodClick(v, "" + v.getTag(), bean.getVods(), bean.getTitle());
            });
            holder.getMoreButton().setTag(bean.getTitle());
        }
        if (holder.getChangeButton() != null) {
            holder.getChangeButton().setOnClickListener(v -> {
                if (actionListener != null)
                    actionListener.onItemTagClick(v, v.getTag());
            });
            // Here the tag is the whole bean, so onItemTagClick receives the CardBean rather than
            // its title.
            holder.getChangeButton().setTag(bean);
        }
        if (holder.getHeaderBinder() != null) {
            // Child binders report item clicks back to this binder, which forwards them as
            // onItemClick.
            holder.getHeaderBinder().setItemClickListener(this);
        }
        if (holder.getVodBinder() != null) {
            holder.getVodBinder().setItemClickListener(this);
        }

        holder.getTitleView().setText(bean.getTitle());

        // 根据标题设置列表逻辑
        if ("最新上架".equals(bean.getTitle())) {
            // Keeps a copy of the full list for the load-more toggle, while the adapter gets a
            // view of the bean's own list. Example: with 10 items and expanded false the grid
            // shows 6; after a toggle it shows all 10, since 12 exceeds the size.
            holder.setItems(new ArrayList<>(bean.getVods()));
            if (expanded) {
                holder.setItemsLimited(bean.getVods(), 12);
            } else {
                holder.setItemsLimited(bean.getVods(), 6);
            }

            // Must come after setItems because it decides from the stored copy: more than 6 items
            // shows the load-more text with the label for the current expanded state.
            holder.updateLoadMoreButton();

            // 如果是最新上架，显示查看更多区域
            if (holder.getCheckMoreLayout() != null) {
                // This makes the area visible even when the holder hid it because needMore was
                // false.
                holder.getCheckMoreLayout().setVisibility(View.VISIBLE);
                // 显示箭头
                if (holder.getArrowView()!= null) {
                    holder.getArrowView().setVisibility(View.VISIBLE);
                }
            }
        } else {
            // 其他类型，按 limitCount 决定是否只显示前 6 项
            holder.setItemsCapped(bean.getVods(), limitCount);
            // 隐藏加载更多区域
            if (holder.getLoadMoreText() != null) {
                holder.getLoadMoreText().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called by child binders. It forwards as onItemClick so these clicks stay apart from the
     * change button's onItemTagClick.
     */
    @Override
    public void onItemClick(View view, Object data) {
        if (actionListener != null)
            actionListener.onItemClick(view, data);
    }

    /**
     * Holds one card's views and grid adapter; created once per view and reused across binds, with
     * items set only when the titled card is bound.
     */
    public static class CardViewHolder extends RecyclerView.ViewHolder {

        public static class CardSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

            public final CardViewHolder holder;

            public CardSpanSizeLookup(CardViewHolder holder) {
                this.holder = holder;
            }

            @Override
            public int getSpanSize(int position) {
                // Position 0 takes all 3 spans, a full row, and each later position takes 1, so
                // three items share a row.
                return position == 0 ? 3 : 1;
            }

        }

        /**
         * Non-null only when the holder was built with needMore true.
         */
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
         * Full list for the load-more toggle; assigned only in the titled branch, so for other
         * cards it is null or keeps what an earlier bind stored.
         */
        public List<VodBean> items;

        public MultiTypeAdapter adapter;
        public FirstCardBinder headerBinder;
        public ChildCardBinder vodBinder;
        public ImageView arrowView;

        /**
         * Looks up the optional header views, resolves the buttons from needMore, sets up a
         * 3-column vertical grid with a divider and a MultiTypeAdapter that renders Vod entries
         * through vodBinder, then appends the load-more view hidden.
         */
        public CardViewHolder(@NonNull View itemView, boolean needMore, boolean needFirst) {
            super(itemView);
            checkMoreText = itemView.findViewById(R.id.tv_check_more);   // 顶部“更多”文字
            checkMoreLayout = itemView.findViewById(R.id.ll_check_more);
            arrowView = itemView.findViewById(R.id.iv_arrow);       // 箭头
            // 根据传入值控制显示/隐藏
            if (needMore) {
                // Only checkMoreLayout is null-checked; the buttons are dereferenced directly, so
                // the layout must contain them when needMore is true.
                if (checkMoreLayout != null) checkMoreLayout.setVisibility(View.VISIBLE);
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

            // Kept in a field so onBindViewHolder can point its click listener at the outer
            // binder.
            vodBinder = new ChildCardBinder();
            adapter.register(Vod.class, vodBinder);

            recyclerView.setAdapter(adapter);

            LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
            // The cast needs item_card's root to be a ViewGroup; the load-more view is inflated
            // unattached and then added as the root's last child.
            ViewGroup parent = (ViewGroup) itemView;
            View loadMoreView = inflater.inflate(R.layout.item_load_more, parent, false);
            loadMoreText = loadMoreView.findViewById(R.id.tv_load_more);
            parent.addView(loadMoreView);
            // Starts hidden; updateLoadMoreButton shows it only for the titled card with more than
            // 6 items.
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

        public ImageView getArrowView() { return arrowView; }

        public void setItems(List<VodBean> items) {
            this.items = items;
        }

        /**
         * A null list leaves the adapter unchanged. subList returns a view backed by the caller's
         * list, not a copy. Example: 9 items with limitCount true shows 6; with false shows all 9.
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
         * Null or empty input leaves the adapter showing its previous items. Otherwise it shows
         * the first limit items: 15 items with limit 12 gives 12; 5 items with limit 6 gives all
         * 5.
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
            // is read before the check inside.
            setItemsLimited(items, items.size());  // 这里只是再调用 setItemsLimited
        }

        public TextView getLoadMoreText() { return loadMoreText; }
        public TextView getCheckMoreText() { return checkMoreText; }
        public LinearLayout getCheckMoreLayout() { return checkMoreLayout; }

        /**
         * Flips the shared static flag, then refills the grid from the stored full list and swaps
         * the label; other holders see the new state only when bound again.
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
            if (items != null && items.size() > 6) {
                loadMoreText.setVisibility(View.VISIBLE);
                loadMoreText.setText(itemView.getContext().getString(
                        expanded ? R.string.load_collapse : R.string.load_more
                ));
                // Set again on each call; the method reference is bound to this holder, so a tap
                // toggles this holder's stored items.
                loadMoreText.setOnClickListener(this::onLoadMoreClicked);
            } else {
                loadMoreText.setVisibility(View.GONE);
            }
        }

        /**
         * Decides by position alone: index 0 maps to the header binder, any other index to the
         * child binder.
         */
        public static Class resolveBinderClass(int position, Vod o) {
            if (position == 0) {
                return FirstCardBinder.class;
            } else {
                return ChildCardBinder.class;
            }
        }

    }

    public static boolean isExpanded() {
        return expanded;
    }

    /**
     * Returns the value just stored, not the earlier state.
     */
    public static boolean setExpanded(boolean expanded) {
        CardViewBinder.expanded = expanded;
        return expanded;
    }
}
