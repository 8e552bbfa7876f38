/*
 * Supplies the pages of a ViewPager2 search screen, one page per TypeBean category, each page
 * being a pull-to-refresh layout around a vertical list driven by its own AiSearchAdapter. Results
 * arrive per category id through onResultsLoaded, setTypeResults, refreshPage or updatePage. When
 * a category's inner adapter does not exist yet, they are parked in pendingResults until
 * onBindViewHolder first builds that adapter. Several maps keyed by category id hold the shared
 * state: cached items, page number, no-more flag, swipe lock and refresh layout. Scrolling to the
 * bottom of a page asks the load-more listener for the next page, and any category marked as
 * loading blocks horizontal swiping until every lock is released.
 */
package cn.zentetra.vod.ui.seek;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import androidx.annotation.NonNull;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.TypeBean;
import cn.zentetra.vod.bean.VodBean;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * Outer pager adapter: position i shows the category typeList.get(i), and the inner adapter for
 * that page is looked up by the category's id, not by position.
 */
public class SearchResultPagerAdapter extends RecyclerView.Adapter<SearchResultPagerAdapter.PagerViewHolder> {

    /**
     * Called from a page's scroll listener with the category id and the stored page number plus
     * one.
     */
    public interface LoadMoreListener {
        void onLoadMore(int typeId, int page);
    }

    /**
     * Receives the category id when a page is pulled down; the spinner keeps running until
     * finishRefresh(typeId) or finishRefreshAll is called.
     */
    public interface RefreshListener {
        void onRefresh(int typeId);
    }

    /**
     * One callback type serves two routes: item clicks inside pages go through dispatchItemAction,
     * and recommendation clicks on pages with id zero or below go through dispatchClick.
     */
    public interface ItemActionListener {
        void onAction(View view, Object item);
    }

    /**
     * Reports each nonzero vertical scroll delta of a page together with that page's category id.
     */
    public interface ScrollListener {
        void onScroll(int typeId, int dy);
    }

    /**
     * Swipe locking, empty-state updates and page lookups all return early or yield null while
     * this is null, so setPager has to run first.
     */
    public ViewPager2 pager;
    public List<TypeBean> typeList = new ArrayList<>();
    public String keyword = "";
    /**
     * Appends add to the stored list in place, so a list held here keeps changing after it is
     * stored.
     */
    public Map<Integer, List<VodBean>> itemsByType = new HashMap<>();
    /**
     * Filled lazily in onBindViewHolder and never emptied, so rebinding a page reuses the same
     * inner adapter and whatever data it already has.
     */
    public Map<Integer, AiSearchAdapter> adaptersByType = new HashMap<>();
    // 为 true 表示该分类没有更多数据
    public Map<Integer, Boolean> noMoreByType = new HashMap<>();
    /**
     * Last page loaded per category; it starts at 1 and grows by one only when a non-empty
     * appended batch arrives.
     */
    public Map<Integer, Integer> pageNumbers = new HashMap<>();
    public final Map<Integer, SmartRefreshLayout> refreshLayouts = new HashMap<>();
    /**
     * True while a category is loading; pager swiping is enabled only when no entry is true, and
     * load-more is skipped for a locked category.
     */
    public Map<Integer, Boolean> scrollLocked = new HashMap<>();
    
    // 适配器创建前暂存的结果数据
    public Map<Integer, PendingResult> pendingResults = new HashMap<>();
    
    /**
     * Used only to inflate the page layout in onCreateViewHolder.
     */
    public Context context;
    public ScrollListener scrollListener;
    /**
     * When set, pages whose category id is zero or below never show the empty view, and their
     * adapters receive it through setAiAnswer.
     */
    public AiSearchAdapter.AiAnswerContent contentListener;
    public View.OnClickListener clickListener;
    /**
     * Reached through dispatchClick, which reads this field at click time, so replacing it takes
     * effect without rebinding.
     */
    public ItemActionListener itemClickListener;
    /**
     * Wired only into adapters created while it is non-null; dispatchItemAction reads the field at
     * click time.
     */
    public ItemActionListener itemActionListener;
    public LoadMoreListener loadMoreListener;
    public RefreshListener refreshListener;

    /**
     * A batch that arrived before its category's adapter existed; only the latest batch per
     * category survives, because put replaces any earlier entry.
     */
    public static class PendingResult {
        public List<VodBean> items;
        public boolean append;

        public PendingResult(List<VodBean> items, boolean append) {
            this.items = items;
            this.append = append;
        }
    }

    /**
     * Rebinds listeners on every existing adapter, which only affects ids zero or below, then runs
     * one empty-state update; updateEmptyState always works on the current page whatever id it
     * gets, so a single call is enough.
     */
    public void setContentListener(AiSearchAdapter.AiAnswerContent contentListener) {
        this.contentListener = contentListener;
        // 更新所有已创建适配器的事件监听器
        for (Map.Entry<Integer, AiSearchAdapter> entry : adaptersByType.entrySet()) {
            int typeId = entry.getKey();
            AiSearchAdapter adapter = entry.getValue();
            bindAdapterListeners(typeId, adapter);
        }
        // 强制更新所有页面的显示状态
        for (TypeBean type : typeList) {
            if (type != null && type.getTypeId() <= 0) {
                updateEmptyState(type.getTypeId());
                break; // 只需要触发第一个相关的更新即可
            }
        }
    }

    public SearchResultPagerAdapter(Context context) {
        this.context = context;
    }

    /**
     * Stores a copy as page 1 and unlocks the category. With 7 items noMore is true and the load
     * state is 1; with 10 items it is false and the state is 2. Without an adapter, the copy is
     * parked as a non-append pending result and no view is touched.
     */
    public void setTypeResults(int typeId, List<VodBean> items) {
        List<VodBean> copy = items != null ? new ArrayList<>(items) : new ArrayList<>();
        itemsByType.put(typeId, copy);
        pageNumbers.put(typeId, 1);
        boolean noMore = copy.size() < 10;
        noMoreByType.put(typeId, noMore);
        scrollLocked.put(typeId, false);
        AiSearchAdapter adapter = adaptersByType.get(typeId);
        if (adapter == null) {
            pendingResults.put(typeId, new PendingResult(copy, false));
            return;
        }
        adapter.setKeyword(keyword);
        adapter.setLoadState(noMore ? 1 : 2);
        updateSwipeState(typeId, true);
        updateEmptyState(typeId);
    }

    /**
     * Jumps without animation, and does nothing when the category's page is not currently attached
     * to the pager.
     */
    public void scrollToTop(int typeId) {
        RecyclerView recyclerView = findPageRecyclerView(typeId);
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Fills the existing list so that references to typeList stay valid. The state maps keyed by
     * id are kept, so a category that reappears gets its old adapter back when it is bound.
     */
    public void setCategories(List<TypeBean> types) {
        typeList.clear();
        if (types != null) {
            typeList.addAll(types);
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the page's visible data while keeping the same item at the top of the viewport.
     */
    public void refreshPage(int typeId, List<VodBean> items) {
        applyPageData(typeId, items, false, true);
    }

    /**
     * For a replacement the preserve flag is always true here, so this behaves like refreshPage;
     * for an append the flag is not read.
     */
    public void updatePage(int typeId, List<VodBean> items, boolean append) {
        applyPageData(typeId, items, append, !append);
    }

    /**
     * Works only on an adapter that already exists and never writes itemsByType. As a result, the
     * empty view and the load state follow the cached list and the stored no-more flag, not the
     * items passed in.
     */
    public void applyPageData(int typeId, List<VodBean> items, boolean append, boolean preserveScroll) {
        AiSearchAdapter adapter = adaptersByType.get(typeId);
        if (adapter == null) {
            return;
        }

        List<VodBean> safeItems = items != null ? items : new ArrayList<>();
        adapter.setKeyword(keyword);

        // An empty appended batch leaves the adapter's data unchanged.
        if (append) {
            if (!safeItems.isEmpty()) {
                adapter.setData(safeItems, true);
            }
        } else {
            RecyclerView recyclerView = findPageRecyclerView(typeId);
            int scrollPosition = -1;
            int offset = 0;
            int topVodId = -1;
            // Before setData replaces the list, records the first visible position, its top edge
            // measured below the list padding, and the vod id shown there.
            if (preserveScroll && recyclerView != null
                    && recyclerView.getLayoutManager() instanceof LinearLayoutManager
                    && adapter.getItemCount() > 0) {
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                scrollPosition = manager.findFirstVisibleItemPosition();
                View child = manager.findViewByPosition(scrollPosition);
                // The offset is measured from the padding edge because scrollToPositionWithOffset
                // measures from the same edge, which puts the item back at the same visual spot.
                offset = child != null ? child.getTop() - recyclerView.getPaddingTop() : 0;
                VodBean topVod = adapter.getItemAt(scrollPosition);
                if (topVod != null) {
                    topVodId = topVod.getVodId();
                }
            }

            adapter.setData(safeItems, false);

            if (preserveScroll && recyclerView != null && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                final int savedPosition = scrollPosition;
                final int savedTopVodId = topVodId;
                final int savedOffset = offset;
                // Posted so the restore runs after this call returns and the list has taken the
                // new data; the captured values are copied into finals for the lambda.
                recyclerView.post(() -> restoreScrollPosition(savedPosition, savedTopVodId, adapter, manager, savedOffset));
            }
        }

        // 加载状态: 0 加载中，1 结束，2 隐藏底部加载
        boolean noMore = noMoreByType.getOrDefault(typeId, false);
        // The load state follows the stored flag: 1 shows the end footer and 2 hides it.
        adapter.setLoadState(noMore ? 1 : 2);
        List<VodBean> cachedItems = itemsByType.get(typeId);
        // Empty means no cached items, except for ids zero or below while contentListener is set,
        // where the empty view stays hidden.
        boolean showEmpty = (cachedItems == null || cachedItems.isEmpty())
                && !(typeId <= 0 && contentListener != null);
        updateEmptyStateView(typeId, showEmpty);
    }

    /**
     * Prefers the saved vod's new index so the same item stays on top even when rows above it
     * changed. Example: item 42 was at position 5 and now sits at 8, so the list scrolls to 8 with
     * the same offset. If 42 is gone, it falls back to 5, or does nothing when the list holds 5
     * items or fewer.
     */
    public static void restoreScrollPosition(int savedPosition, int savedTopVodId, AiSearchAdapter adapter,
                                             LinearLayoutManager manager, int savedOffset) {
        int restorePosition = savedTopVodId > 0 ? adapter.positionOfVod(savedTopVodId) : -1;
        if (restorePosition < 0) {
            restorePosition = savedPosition;
        }
        if (restorePosition >= 0 && restorePosition < adapter.getItemCount()) {
            manager.scrollToPositionWithOffset(restorePosition, savedOffset);
        }
    }

    /**
     * Null becomes an empty string and the value is trimmed before it reaches every existing
     * adapter; adapters created later pick it up in onBindViewHolder.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword != null ? keyword.trim() : "";
        for (AiSearchAdapter adapter : adaptersByType.values()) {
            adapter.setKeyword(this.keyword);
        }
    }

    /**
     * 设置指定分类为加载中状态
     * @param typeId 分类ID
     */
    public void setLoadingState(int typeId) {
        // Shows the loading footer (state 0) and locks swiping for this category until
        // onResultsLoaded or setTypeResults releases it. Without an adapter it only logs, and no
        // lock is set.
        if (adaptersByType.containsKey(typeId)) {
            // 获取适配器并设置为加载中状态
            AiSearchAdapter adapter = adaptersByType.get(typeId);
            
            // 找到对应的分类名称
            String typeName = "未知分类";
            for (TypeBean type : typeList) {
                if (type.getTypeId() == typeId) {
                    typeName = type.getTypeName();
                    break;
                }
            }
            
            Log.d("SearchPagerAdapter", "分类[" + typeName + "]设置为加载中状态");
            
            adapter.setLoadState(0);
            
            // 更新ViewPager的滚动状态
            updateSwipeState(typeId, false);
        } else {
            Log.d("SearchPagerAdapter", "分类ID[" + typeId + "]的适配器尚未创建，无法设置加载中状态");
        }
    }

    /**
     * Only adapters for ids zero or below use it, as their bubble click listener.
     */
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        // 更新所有已创建适配器的事件监听器
        for (Map.Entry<Integer, AiSearchAdapter> entry : adaptersByType.entrySet()) {
            int typeId = entry.getKey();
            AiSearchAdapter adapter = entry.getValue();
            bindAdapterListeners(typeId, adapter);
        }
    }

    public void setItemClickListener(ItemActionListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        // 更新所有已创建适配器的内容事件监听器
        for (Map.Entry<Integer, AiSearchAdapter> entry : adaptersByType.entrySet()) {
            int typeId = entry.getKey();
            AiSearchAdapter adapter = entry.getValue();
            bindAdapterListeners(typeId, adapter);
        }
    }

    public void setItemActionListener(ItemActionListener listener) {
        this.itemActionListener = listener;
    }

    public void setScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    /**
     * Without this listener, reaching the bottom of a page requests nothing.
     */
    public void setLoadMoreListener(LoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    public void setRefreshListener(RefreshListener listener) {
        this.refreshListener = listener;
    }

    /**
     * Main entry for a fetched batch. It updates the cache, page counter and no-more flag, and
     * resets the adapter with a copy of the cache only when replacing. It then schedules an
     * empty-state check 100 ms later on the main thread and releases the swipe lock. Without an
     * adapter the raw batch is parked, and none of the state maps or locks change.
     */
    public void onResultsLoaded(int typeId, List<VodBean> items, boolean append) {
        AiSearchAdapter adapter = adaptersByType.get(typeId);
        if (adapter == null) {
            // 如果适配器还未创建，暂存数据，等绑定时再设置
            Log.d("SearchPagerAdapter", "分类ID[" + typeId + "]的适配器尚未创建，缓存结果数据");
            pendingResults.put(typeId, new PendingResult(items, append));
            return;
        }
        adapter.setKeyword(keyword);
        
        // 找到对应的分类名称，用于日志
        String typeName = "";
        TypeBean matchedType = null;
        for (TypeBean type : typeList) {
            if (type.getTypeId() == typeId) {
                matchedType = type;
                break;
            }
        }
        typeName = matchedType != null ? matchedType.getTypeName() : "ID[" + typeId + "]";
        
        // 检查数据是否为空
        if (items == null || items.isEmpty()) {
            // 如果没有数据，设置为到底状态
            adapter.setLoadState(1);
            // An empty batch ends paging; on an append the cached list is kept, and on a
            // replacement it becomes empty.
            noMoreByType.put(typeId, true);
            
            // 设置为空列表
            if (!append) {
                itemsByType.put(typeId, new ArrayList<>());
            }
            
            Log.d("SearchPagerAdapter", "分类[" + typeName + "]数据为空，显示结束状态");
        } else {
            // 有数据的情况，更新数据源
            if (!append) {
                // 对于首次加载(非追加)，创建新列表
                itemsByType.put(typeId, new ArrayList<>(items));
            } else {
                // 对于追加，添加到现有列表
                if (itemsByType.containsKey(typeId)) {
                    // Appends extend the stored list object itself rather than replacing it.
                    itemsByType.get(typeId).addAll(items);
                } else {
                    itemsByType.put(typeId, new ArrayList<>(items));
                }
            }

            // 更新页码
            int currentPage = pageNumbers.getOrDefault(typeId, 1);
            if (append) {
                // The counter moves only on appends. Example: stored 2 becomes 3; a replacement
                // leaves it as it was.
                pageNumbers.put(typeId, currentPage + 1);
            }

            // 根据返回结果判断是否还有更多数据
            // 如果返回结果小于10条，认为没有更多数据了
            final int PAGE_SIZE = 10; // 每页数据量
            // Decided from this batch alone: a full page of 10 keeps loading enabled, while 9 ends
            // it even on a later page.
            boolean noMore = items.size() < PAGE_SIZE;
            noMoreByType.put(typeId, noMore);
            adapter.setLoadState(noMore ? 1 : 2);

            // 非追加时用完整数据重置适配器
            if (!append) {
                // 同步适配器数据
                List<VodBean> adapterList = itemsByType.get(typeId);
                adapter.setKeyword(keyword);
                // The adapter gets its own copy, so later in-place appends to the cache do not
                // alter the adapter's list directly.
                adapter.setData(adapterList != null ? new ArrayList<>(adapterList) : new ArrayList<>(), false);
            }
            
            // 日志
            List<VodBean> adapterList = itemsByType.get(typeId);
            Log.d("SearchPagerAdapter", "分类[" + typeName + "]设置第" + (append ? pageNumbers.get(typeId) : 1) + "页数据，共" + items.size() + "条");
            Log.d("SearchPagerAdapter", "分类[" + typeName + "]" + (append ? "追加" : "重置") + "数据，原始合计" + (adapterList != null ? adapterList.size() : 0) + "条");
            Log.d("SearchPagerAdapter", "分类[" + typeName + "]" + (noMore ? "数据不足10条，显示结束状态" : "数据充足，隐藏底部加载"));
        }

        // 只有在非追加的情况下才通知数据变化
        if (!append) {
            // Rebinds the pager pages, where onBindViewHolder reattaches each adapter and
            // recomputes the empty view.
            notifyDataSetChanged();
        }

        // 延迟100ms在主线程更新空状态
        new Handler(Looper.getMainLooper()).postDelayed(() -> updateEmptyStateDelayed(typeId), 100);

        // 解除该分类的滑动锁定
        updateSwipeState(typeId, true);
    }
    
    /**
     * Target of the delayed post above; updateEmptyState ignores its argument and checks whichever
     * page is current when the delay ends.
     */
    private void updateEmptyStateDelayed(int typeId) {
        updateEmptyState(typeId);
    }

    /**
     * Must be set before swipe locks, empty-state updates or page lookups can have any effect.
     */
    public void setPager(ViewPager2 viewPager) {
        this.pager = viewPager;
    }

    /**
     * Enabling clears this category's lock but enables swiping only when no other category is
     * still locked. Example: A and B are locked, A finishes and swiping stays off; B finishes and
     * swiping turns on. Disabling locks the category and turns swiping off at once. With no pager,
     * even the lock map stays unchanged.
     */
    public final void updateSwipeState(int typeId, boolean enabled) {
        if (pager == null) {
            return;
        }

        if (enabled) {
            // 标记该页面可以滑动
            scrollLocked.put(typeId, false);
            
            // 检查是否所有页面都加载完成
            boolean anyLoading = false;
            // A single locked category anywhere keeps the whole pager from swiping.
            for (boolean locked : scrollLocked.values()) {
                if (locked) {
                    anyLoading = true;
                    break;
                }
            }
            
            // 只有当所有页面都加载完成后，才启用滑动
            pager.setUserInputEnabled(!anyLoading);
            
            // 找到对应的分类名称，用于日志
            String typeName = "未知分类";
            for (TypeBean type : typeList) {
                if (type.getTypeId() == typeId) {
                    typeName = type.getTypeName();
                    break;
                }
            }
            
            Log.d("SearchPagerAdapter", "分类[" + typeName + "]设置ViewPager滑动状态: " + 
                (anyLoading ? "禁止滑动" : "允许滑动"));
        } else {
            // 标记该页面正在加载，禁止滑动
            scrollLocked.put(typeId, true);
            // Swiping stops immediately, whatever the other categories' locks are.
            pager.setUserInputEnabled(false);
            
            // 找到对应的分类名称，用于日志
            String typeName = "未知分类";
            for (TypeBean type : typeList) {
                if (type.getTypeId() == typeId) {
                    typeName = type.getTypeName();
                    break;
                }
            }
            
            Log.d("SearchPagerAdapter", "分类[" + typeName + "]设置ViewPager滑动状态: 禁止滑动");
        }
    }

    /**
     * Recomputes the empty view of the currently shown page from the cache, whatever typeId is
     * passed. It does nothing when that page's holder is not laid out or cannot be found.
     */
    public final void updateEmptyState(int typeId) {
        if (pager != null && pager.getCurrentItem() < getItemCount()) {
            int currentPosition = pager.getCurrentItem();
            TypeBean currentType = typeList.get(currentPosition);
            int currentTypeId = currentType.getTypeId();
            
            // 获取当前页的ViewHolder
            RecyclerView.ViewHolder viewHolder = null;
            try {
                // Reads ViewPager2's private mRecyclerView field through reflection to reach the
                // page holders; any failure is logged and leaves the holder null.
                Field recyclerViewField = ViewPager2.class.getDeclaredField("mRecyclerView");
                recyclerViewField.setAccessible(true);
                RecyclerView recyclerView = (RecyclerView) recyclerViewField.get(pager);
                if (recyclerView != null) {
                    viewHolder = recyclerView.findViewHolderForAdapterPosition(currentPosition);
                }
            } catch (Exception e) {
                Log.e("SearchPagerAdapter", "获取ViewHolder失败", e);
            }
            
            // 如果当前页的ViewHolder存在，就更新空状态
            if (viewHolder instanceof PagerViewHolder) {
                // Uses the same empty rule as applyPageData and onBindViewHolder, but for the
                // current page's category rather than the id passed in.
                PagerViewHolder holder = (PagerViewHolder) viewHolder;
                // 更新当前页的空状态
                boolean isEmpty = (itemsByType.getOrDefault(currentTypeId, null) == null ||
                        itemsByType.getOrDefault(currentTypeId, null).isEmpty()) && !(currentTypeId <= 0 && contentListener != null);
                
                // 日志
                Log.d("SearchPagerAdapter", "更新当前页空状态 - 分类: " + currentType.getTypeName() + ", 数据为空: " + isEmpty 
                      + ", 数据条数: " + (itemsByType.getOrDefault(currentTypeId, null) != null ? 
                          itemsByType.getOrDefault(currentTypeId, null).size() : 0));
                
                // 更新视图
                if (holder.emptyView != null && holder.recyclerView != null) {
                    holder.emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                    // The list stays visible in every case, so the empty view and the list are
                    // shown together when the cache is empty.
                    holder.recyclerView.setVisibility(View.VISIBLE);
                    
                    // 强制刷新视图
                    holder.emptyView.invalidate();
                    holder.recyclerView.invalidate();
                    
                    Log.d("SearchPagerAdapter", "强制更新空状态视图 - 显示: " + isEmpty);
                }
            }
        }
    }
    
    /**
     * 更新指定分类的空状态视图
     * @param typeId 分类ID
     * @param isEmpty 是否为空状态
     */
    public final void updateEmptyStateView(int typeId, boolean isEmpty) {
        // 只更新当前显示的分页
        if (pager == null || getItemCount() == 0) {
            // Applies the given flag only when typeId is the category on screen; other pages get
            // their state on their next bind.
            return;
        }
        
        // 获取当前页位置
        int currentPosition = pager.getCurrentItem();
        if (currentPosition < 0 || currentPosition >= typeList.size()) {
            return;
        }
        
        // 获取当前页的分类ID
        TypeBean currentType = typeList.get(currentPosition);
        // Also skips the update when the current slot holds a null category.
        if (currentType == null || currentType.getTypeId() != typeId) {
            return;
        }
        
        // 获取当前页的ViewHolder
        RecyclerView.ViewHolder viewHolder = null;
        try {
            Field recyclerViewField = ViewPager2.class.getDeclaredField("mRecyclerView");
            recyclerViewField.setAccessible(true);
            RecyclerView recyclerView = (RecyclerView) recyclerViewField.get(pager);
            if (recyclerView != null) {
                viewHolder = recyclerView.findViewHolderForAdapterPosition(currentPosition);
            }
        } catch (Exception e) {
            Log.e("SearchPagerAdapter", "获取ViewHolder失败", e);
        }

        if (!(viewHolder instanceof PagerViewHolder)) {
            return;
        }
        PagerViewHolder holder = (PagerViewHolder) viewHolder;
        
        if (holder.emptyView != null && holder.recyclerView != null) {
            holder.emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            holder.recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One page per category, so the count follows typeList directly.
     */
    @Override
    public int getItemCount() {
        return typeList.size();
    }

    /**
     * Only inflates the page; everything specific to a category happens in onBindViewHolder.
     */
    @NonNull
    @Override
    public PagerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
            .inflate(R.layout.item_search_result_page, parent, false);
        return new PagerViewHolder(view);
    }

    /**
     * Only ids zero or below get listeners; for any other id this does nothing. Recommendation
     * clicks go through dispatchClick, so they follow whichever itemClickListener is current at
     * click time.
     */
    public final void bindAdapterListeners(int typeId, AiSearchAdapter adapter) {
        if (adapter != null) {
            // 只在ID不大于0的分类上设置事件监听器
            if (typeId <= 0) {
                adapter.setAiAnswer(contentListener);
                adapter.setRecommendClickListener((view, item) -> dispatchClick(view, item));
                adapter.setBubbleClickListener(clickListener);
            }
        }
    }

    /**
     * Silently drops the click while no listener is set.
     */
    private void dispatchClick(View view, Object item) {
        if (itemClickListener != null) {
            itemClickListener.onAction(view, item);
        }
    }

    /**
     * Silently drops the action while no listener is set.
     */
    private void dispatchItemAction(View view, Object item) {
        if (itemActionListener != null) {
            itemActionListener.onAction(view, item);
        }
    }

    /**
     * The first bind of a category creates its adapter, seeds its state and applies pending or
     * cached data; later binds reuse that adapter. Every bind reattaches the adapter, refresh
     * listener, empty view, scroll listener and scroll-to-top click, because a recycled holder may
     * last have shown another category.
     */
    @Override
    public void onBindViewHolder(@NonNull PagerViewHolder holder, int position) {
        TypeBean type = typeList.get(position);
        int typeId = type.getTypeId();

        AiSearchAdapter adapter = adaptersByType.get(typeId);
        if (adapter == null) {
            // Creation seeds the no-more flag to false and the page to 1, overwriting values
            // stored earlier; the pending or cached branch below may set them again.
            adapter = new AiSearchAdapter();
            adaptersByType.put(typeId, adapter);
            noMoreByType.put(typeId, false);
            pageNumbers.put(typeId, 1);

            // Item clicks are wired only if the listener exists at this moment.
            if (itemActionListener != null) {
                adapter.setItemClickListener((view, item) -> dispatchItemAction(view, item));
            }

            adapter.setKeyword(keyword);
            bindAdapterListeners(typeId, adapter);
            // 检查是否有挂起的结果数据需要处理
            if (pendingResults.containsKey(typeId)) {
                PendingResult pending = pendingResults.get(typeId);

                Log.d("SearchPagerAdapter", "使用缓存的结果数据 - 分类: " + type.getTypeName());
                
                List<VodBean> items = pending.items;
                boolean append = pending.append;
                
                // Same bookkeeping as onResultsLoaded, except that the pending list object itself
                // goes into itemsByType instead of a copy.
                if (items != null && !items.isEmpty()) {
                    if (append) {
                        adapter.setData(items, true);
                    } else {
                        adapter.setData(items, false);
                    }

                    // 更新数据源
                    if (!append) {
                        // 对于首次加载(非追加)，直接使用传入的列表
                        itemsByType.put(typeId, items);
                    } else {
                        // 对于追加，添加到现有列表
                        if (itemsByType.containsKey(typeId)) {
                            itemsByType.get(typeId).addAll(items);
                        } else {
                            itemsByType.put(typeId, items);
                        }
                    }

                    // 更新页码
                    int currentPage = pageNumbers.getOrDefault(typeId, 1);
                    if (append) {
                        pageNumbers.put(typeId, currentPage + 1);
                    }

                    // 根据返回结果判断是否还有更多数据
                    final int PAGE_SIZE = 10; // 每页数据量
                    // Same rule as in onResultsLoaded: fewer than 10 items in the parked batch
                    // ends paging.
                    boolean noMore = items.size() < PAGE_SIZE;
                    noMoreByType.put(typeId, noMore);
                    adapter.setLoadState(noMore ? 1 : 2);

                    // 日志
                    Log.d("SearchPagerAdapter", "分类[" + type.getTypeName() + "]" + (append ? "追加" : "重置") + "数据，共" + items.size() + "条");
                    Log.d("SearchPagerAdapter", "分类[" + type.getTypeName() + "]" + (noMore ? "数据不足10条，显示结束状态" : "数据充足，隐藏底部加载"));
                } else {
                    // 如果缓存的结果为空，设置为结束状态
                    adapter.setLoadState(1);
                    noMoreByType.put(typeId, true);
                    
                    if (!append) {
                        itemsByType.put(typeId, new ArrayList<>());
                    }
                    
                    Log.d("SearchPagerAdapter", "分类[" + type.getTypeName() + "]数据为空，显示结束状态");
                }
                
                // Each parked batch is applied at most once.
                pendingResults.remove(typeId);
            } else {
                // 检查是否有缓存数据
                List<VodBean> cachedItems = itemsByType.getOrDefault(typeId, null);
                // Without a parked batch, the cache from setTypeResults or an earlier binding
                // fills the new, empty adapter; appending to an empty adapter shows exactly the
                // cached items.
                boolean isEmpty = cachedItems == null || cachedItems.isEmpty();
                
                if (!isEmpty) {
                    // 如果有缓存数据，直接使用
                    adapter.setData(cachedItems, true);
                    adapter.setLoadState(noMoreByType.getOrDefault(typeId, false) ? 1 : 2);
                } else {
                    // 如果没有缓存数据，设置为结束状态
                    adapter.setLoadState(1);
                }
            }
        }

        // Reattached on every bind, since the holder may be recycled from another category's page.
        holder.recyclerView.setAdapter(adapter);
        
        // 设置下拉刷新功能
        if (holder.refreshLayout != null) {
            // 保存刷新组件引用
            refreshLayouts.put(typeId, holder.refreshLayout);
            
            // Only pull-down refresh is used; paging is driven by the scroll listener below.
            holder.refreshLayout.setEnableLoadMore(false);

            // 设置下拉刷新监听
            holder.refreshLayout.setOnRefreshListener(new OnRefreshListener() {
                // Captures the typeId of this bind, and the listener is replaced on each bind, so
                // a recycled layout reports its current category.
                @Override
                public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                    if (refreshListener != null) {
                        refreshListener.onRefresh(typeId); // 传递分类ID到回调
                    } else {
                        refreshLayout.finishRefresh(); // 如果没有设置 refreshListener，直接结束刷新
                    }
                }
            });
        }

        List<VodBean> items = itemsByType.getOrDefault(typeId, null);
        // A missing cache counts as empty; ids zero or below with contentListener set never show
        // the empty view.
        boolean isEmpty = (items == null || items.isEmpty()) && !(typeId <= 0 && contentListener != null);
        
        if (holder.emptyView != null) {
            holder.emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                
            // 确保recyclerView可见
            if (holder.recyclerView != null) {
                holder.recyclerView.setVisibility(View.VISIBLE);
            }
            
            Log.d("SearchPagerAdapter", "设置视图状态 - 分类: " + type.getTypeName() + 
                  ", 数据为空: " + isEmpty + 
                  ", 数据条数: " + (items != null ? items.size() : 0) +
                  ", 空视图可见性: " + (isEmpty ? "VISIBLE" : "GONE"));
            
            // 强制刷新视图
            holder.emptyView.invalidate();
            holder.recyclerView.invalidate();
            
            // 确保父容器也刷新
            View parent = (View) holder.emptyView.getParent();
            // The parent is redrawn and laid out again so that the visibility change of the empty
            // view shows immediately.
            if (parent != null) {
                parent.invalidate();
                parent.requestLayout();
            }
        }

        // 添加滚动监听器
        holder.recyclerView.clearOnScrollListeners(); // 清除之前的监听器，避免重复
        // Clearing first leaves a recycled holder with only one scroll listener, the one for its
        // current category.
        holder.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // 通知滚动监听器
                if (dy != 0 && scrollListener != null) {
                    scrollListener.onScroll(typeId, dy);
                }

                // 检查是否到达底部
                if (!recyclerView.canScrollVertically(1) && dy > 0) {
                    Log.d("SearchPagerAdapter", "分类[" + type.getTypeName() + "]滑动到底部");

                    // 检查是否可以加载更多
                    boolean noMore = noMoreByType.getOrDefault(typeId, false);
                    // A missing lock entry counts as unlocked.
                    boolean isScrollLocked = scrollLocked.get(typeId) != null && scrollLocked.get(typeId);

                    if (!noMore && !Boolean.TRUE.equals(isScrollLocked) && loadMoreListener != null) {
                        // 增加页码并触发加载更多
                        int nextPage = pageNumbers.getOrDefault(typeId, 1) + 1;
                        Log.d("SearchPagerAdapter", "触发加载更多: 分类[" + type.getTypeName() + "] 页码: " + nextPage);
                        // Example: stored page 2 requests page 3. The stored counter only advances
                        // when the appended batch arrives, so bottom hits before then ask for page
                        // 3 again.
                        loadMoreListener.onLoadMore(typeId, nextPage);
                    }
                }

                // 检查是否需要显示/隐藏回到顶部按钮
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                // The button shows once the first visible index passes 3, for example item 4 at
                // the top, and hides at 3 or below; visibility is set only when it actually
                // changes.
                if (layoutManager instanceof LinearLayoutManager && holder.scrollToTopButton != null) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                    // 获取第一个可见项的位置
                    int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                    // 第一个可见项位置大于3时显示回到顶部按钮
                    if (firstVisibleItemPosition > 3) {
                        if (holder.scrollToTopButton.getVisibility() != View.VISIBLE) {
                            holder.scrollToTopButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (holder.scrollToTopButton.getVisibility() != View.GONE) {
                            holder.scrollToTopButton.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
        
        // 设置回到顶部按钮点击事件
        if (holder.scrollToTopButton != null) {
            holder.scrollToTopButton.setOnClickListener(v -> onScrollToTopClick(holder, v));
        }
    }
    
    /**
     * Animates back to the first row, while scrollToTop jumps there.
     */
    public static void onScrollToTopClick(PagerViewHolder holder, View view) {
        holder.recyclerView.smoothScrollToPosition(0);
    }

    /**
     * 重置所有数据和状态
     */
    public void reset() {
        // 清除所有分类的数据
        itemsByType.clear();
        
        // 清除所有适配器数据
        for (AiSearchAdapter adapter : adaptersByType.values()) {
            // Adapters, refresh layouts, swipe locks and listeners are kept. Nothing here notifies
            // the pager or updates the empty views.
            adapter.clearItems();
        }
        
        // 重置页码
        for (Integer typeId : pageNumbers.keySet()) {
            // Only counters that already exist are reset; categories that were never seen still
            // read 1 through the getOrDefault calls.
            pageNumbers.put(typeId, 1);
        }
        
        // 重置是否没有更多数据的标志
        for (Integer typeId : noMoreByType.keySet()) {
            noMoreByType.put(typeId, false);
        }
        
        // 清除暂存的结果
        pendingResults.clear();
    }

    /**
     * Maps the id to its position in typeList, then returns that page's inner list only if its
     * holder is currently attached. It returns null for a missing pager, an unknown id, a detached
     * page or a reflection failure.
     */
    public final RecyclerView findPageRecyclerView(int typeId) {
        if (pager == null || typeList.isEmpty()) {
            return null;
        }

        int position = -1;
        for (int i = 0; i < typeList.size(); i++) {
            TypeBean type = typeList.get(i);
            if (type != null && type.getTypeId() == typeId) {
                position = i;
                break;
            }
        }
        if (position < 0) {
            return null;
        }

        try {
            Field recyclerViewField = ViewPager2.class.getDeclaredField("mRecyclerView");
            recyclerViewField.setAccessible(true);
            RecyclerView pagerRecycler = (RecyclerView) recyclerViewField.get(pager);
            if (pagerRecycler == null) {
                return null;
            }
            RecyclerView.ViewHolder holder = pagerRecycler.findViewHolderForAdapterPosition(position);
            if (holder instanceof PagerViewHolder) {
                return ((PagerViewHolder) holder).recyclerView;
            }
        } catch (Exception e) {
            Log.e("SearchPagerAdapter", "查找分类 RecyclerView 失败", e);
        }
        return null;
    }
    
    /**
     * 完成所有刷新操作
     * 在需要刷新的页面调用此方法结束刷新
     */
    public void finishRefreshAll() {
        // 遍历所有已创建的刷新组件，结束它们的刷新状态
        for (SmartRefreshLayout refreshLayout : refreshLayouts.values()) {
            // Covers every layout recorded at bind time, including layouts for pages no longer on
            // screen.
            if (refreshLayout != null) {
                refreshLayout.finishRefresh();
            }
        }
    }
    
    /**
     * 结束特定分类页面的刷新操作
     * @param typeId 分类ID
     */
    public void finishRefresh(int typeId) {
        // Does nothing for a category that was never bound.
        SmartRefreshLayout refreshLayout = refreshLayouts.get(typeId);
        if (refreshLayout != null) {
            refreshLayout.finishRefresh();
        }
    }

    public AiSearchAdapter.AiAnswerContent getContentListener() {
        return contentListener;
    }
    
    /**
     * 获取指定分类的当前页码
     *
     * @param typeId 分类ID
     * @return 当前页码
     */
    public int getPageNumber(int typeId) {
        // Returns 1 for a category with no stored page.
        return pageNumbers.getOrDefault(typeId, 1);
    }
    
    /**
     * 获取分类中的数据副本
     * @param typeId 分类ID
     * @return 分类数据列表的副本
     */
    public List<VodBean> getItemsCopy(int typeId) {
        // Always returns a new list, so callers cannot change the cache through it.
        List<VodBean> items = itemsByType.get(typeId);
        return items != null && !items.isEmpty() ? new ArrayList<>(items) : new ArrayList<>();
    }

    /**
     * Each holder installs its own vertical LinearLayoutManager; applyPageData and the scroll
     * listener rely on that through their instanceof checks.
     */
    public static class PagerViewHolder extends RecyclerView.ViewHolder {
        public SmartRefreshLayout refreshLayout;
        public RecyclerView recyclerView;
        public View emptyView;
        public ImageView scrollToTopButton;

        public PagerViewHolder(@NonNull View itemView) {
            super(itemView);
            refreshLayout = (SmartRefreshLayout) itemView.findViewById(cn.zhuzhumeiju.android.R.id.refreshLayout);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.rv_search_result);
            emptyView = itemView.findViewById(R.id.empty_state_container);
            scrollToTopButton = (ImageView) itemView.findViewById(R.id.iv_scroll_to_top);
            // 确保LayoutManager正确设置
            LinearLayoutManager layoutManager = new LinearLayoutManager(itemView.getContext());
            recyclerView.setLayoutManager(layoutManager);

            // 设置项目的边距
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    // Every row gets a 10-pixel gap below it.
                    outRect.bottom = 10;
                }
            });
        }
    }
}
