/*
 * Shows a paged, filterable three-column grid of video items, one category per tab, with a
 * one-line filter summary header that appears once the list scrolls past its first item.
 * loadTypeList fetches the categories, orders them by sort order, installs one placeholder page
 * per category in the ViewPager, then calls buildFilters and loadVodList for the current category.
 * buildFilters rebuilds the area, genre, year and sort selectors from the category's extend data,
 * hands them to the adapter and calls loadFilterMeta, which appends server-side filter values.
 * loadVodList reads the selectors and page, and updateVodList appends or replaces results. The
 * list and category requests share requestDisposable, so starting either one disposes whichever
 * request it still holds.
 */
package cn.zentetra.vod.ui.screen;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewpager.widget.ViewPager;

import app.session.ApiGuard;
import app.session.CustomItemAnimator;
import app.session.ServiceLocator;

import api.CategoryApi;
import api.VodApi;

import butterknife.BindView;
import butterknife.OnClick;

import cn.zentetra.vod.R;
import cn.zentetra.vod.base.BaseMainFragment;
import cn.zentetra.vod.bean.BaseResult;
import cn.zentetra.vod.bean.ExtendBean;
import cn.zentetra.vod.bean.MovieLibraryFilterMetaBean;
import cn.zentetra.vod.bean.PageResult;
import cn.zentetra.vod.bean.RefreshEvent;
import cn.zentetra.vod.bean.TypeBean;
import cn.zentetra.vod.bean.VodBean;
import cn.zentetra.vod.ui.home.RankTabPagerAdapter;
import cn.zentetra.vod.ui.seek.SeekActivity;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.LogUtils;
import com.google.android.material.tabs.TabLayout;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retry.RetryWithDelay;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;

import io.reactivex.Observer;

import io.reactivex.disposables.Disposable;

/**
 * Adapter position 0 is treated as the filter panel: the spacing decoration skips it, and
 * handleScroll shows the summary header only while a later position is first on screen.
 */
public class LibraryFragment extends BaseMainFragment {

    @BindView(R.id.rv_screen_result)
    RecyclerView rv_screen_result;

    @BindView(R.id.tl_rank)
    TabLayout tl_rank;

    @BindView(R.id.vp_rank)
    ViewPager vp_rank;

    @BindView(R.id.tv_title)
    TextView titleTv;

    @BindView(R.id.srl_home_other_child)
    SmartRefreshLayout refreshLayout;

    @BindView(R.id.fl_collapsed_filter_container)
    FrameLayout flCollapsedFilterContainer; // 折叠头部容器

    @BindView(R.id.tv_collapsed_filter)
    TextView tvCollapsedFilter; // 折叠头部TextView

    /**
     * Created once in initRecyclerView; every later selector rebuild and list update goes through
     * this instance.
     */
    public MainRecyclerViewAdapter adapter;
    /**
     * Single list instance given to the adapter; it is cleared only when updateVodList runs with
     * page == 1, and each later page is appended to it.
     */
    public List<VodBean> vodList = new ArrayList<>();
    public RankTabPagerAdapter pagerAdapter;
    /**
     * Static, so the value is shared by every instance of this fragment; onTabSelected sets it and
     * uses it as an index into typeList.
     */
    public static volatile int currentTabPosition;
    /**
     * Compared by identity in onTabSelected so a repeated selection of the same Tab object skips
     * reloading.
     */
    public TabLayout.Tab selectedTab;
    /**
     * The view scaled up for the selected tab, kept so its scale can be reset to 1.0 when another
     * tab is selected.
     */
    public View selectedTabView;
    /**
     * False from the start of each loadTypeList until a successful category response arrives;
     * onResume checks it together with currentType to decide whether to fetch categories again.
     */
    public boolean rootLoaded = false; // 是否已成功加载根节点
    /**
     * The five selectors are replaced by buildFilters for each category; loadVodList and
     * updateCollapsedFilterText return early while any of area, genre, year or sort is null.
     */
    public TitleSelector areaSelector;
    public TitleSelector genreSelector;
    public TitleSelector yearSelector;
    /**
     * Stays null until loadFilterMeta builds it from the filter metadata; loadVodList sends an
     * empty pay-type value while it is null.
     */
    public TitleSelector payTypeSelector;
    public TitleSelector sortSelector;
    /**
     * 1-based page index. Load more increments it before requesting, tab switches, RefreshEvent
     * and onResume reset it to 1, and a failed request rolls it back when it is above 1.
     */
    public int page = 1;
    /**
     * Changed only by showCollapsedFilter, hideCollapsedFilter and the header click, so each show
     * or hide happens once per crossing instead of on every scroll callback.
     */
    public boolean atTop = true; // 列表是否在顶部（用于控制滚动时折叠头部显示）
    public Disposable disposable;
    /**
     * Separate from requestDisposable, so a filter-metadata request is not cancelled by list
     * requests or by onPause.
     */
    public Disposable filterMetaDisposable;
    /**
     * Holds the latest list or category request; loadVodList, loadTypeList and cancelRequest all
     * dispose it.
     */
    public Disposable requestDisposable;
    /**
     * Null until the first category response; while null, loadVodList starts loadTypeList instead
     * of requesting items.
     */
    public TypeBean currentType;
    /**
     * Replaced by the sort-ordered copy in loadTypeList; tab positions index into it.
     */
    public List<TypeBean> typeList;

    // 实现滚动监听器来更新筛选栏显示状态
    public static class FilterScrollListener extends RecyclerView.OnScrollListener {
        /**
         * Fragment whose adapter, refresh layout and header state this listener drives.
         */
        public final LibraryFragment owner;
        /**
         * Set by fast scrolling and cleared by DelayedRefreshTask after its deferred refresh runs.
         */
        public boolean pendingRefresh = false;
        /**
         * Time of the previous onScrolled call, so the 100 ms test measures the gap between
         * consecutive callbacks.
         */
        public long lastScrollTime = 0;
        
        // 延迟刷新列表
        public static class DelayedRefreshTask implements Runnable {
            /**
             * Listener whose owner's adapter is refreshed and whose pendingRefresh flag is
             * cleared.
             */
            public final FilterScrollListener listener;
            
            public DelayedRefreshTask(FilterScrollListener listener) {
                this.listener = listener;
            }
            
            /**
             * Runs on the RecyclerView's thread through postDelayed, then clears the flag so the
             * next idle state refreshes immediately.
             */
            @Override
            public void run() {
                listener.owner.adapter.notifyDataSetChanged();
                listener.pendingRefresh = false;
            }
        }

        /**
         * Keeps a strong reference to the fragment for as long as the RecyclerView holds this
         * listener.
         */
        public FilterScrollListener(LibraryFragment owner) {
            this.owner = owner;
        }

        /**
         * Each callback updates three things: the fast-scroll flag, whether the refresh layout is
         * enabled (off only when the list can scroll both up and down), and the collapsed header
         * through handleScroll.
         */
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            
            // 快速滚动时标记需要延迟刷新
            long currentTime = System.currentTimeMillis();
            // Both limits must hold: callbacks 60 ms apart with dy 45 mark a pending refresh,
            // while dy exactly 30 or a 100 ms gap does not.
            if (currentTime - lastScrollTime < 100 && Math.abs(dy) > 30) {
                pendingRefresh = true;
            }
            // Updated on every callback, so a slow scroll after a fast one still has its own gap
            // measured correctly.
            lastScrollTime = currentTime;
            
            // 根据列表能否继续滚动，决定是否启用刷新布局
            if (recyclerView.canScrollVertically(1) && recyclerView.canScrollVertically(-1)) {
                // 既不在顶部也不在底部时禁用
                owner.refreshLayout.setEnabled(false);
            } else {
                // 在顶部或底部时启用
                owner.refreshLayout.setEnabled(true);
            }
            
            // 处理折叠头部的显示
            owner.handleScroll(recyclerView);
        }

        /**
         * The adapter's scrolling flag is true from the first non-idle state until the list
         * settles, and a full data refresh follows each settle.
         */
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            
            // 滚动状态变化时设置适配器滚动状态
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // Cleared before the refresh so the rebind after scrolling sees the list as
                // settled.
                owner.adapter.setScrolling(false);
                
                // 滚动结束后刷新数据
                if (pendingRefresh) {
                    // After a fast scroll the refresh is deferred by 50 ms through
                    // DelayedRefreshTask instead of running at once.
                    recyclerView.postDelayed(new DelayedRefreshTask(FilterScrollListener.this), 50);
                } else {
                    // Without a pending flag the refresh runs on the same idle callback.
                    owner.adapter.notifyDataSetChanged();
                }
            } else {
                // 滚动时设置滚动状态
                owner.adapter.setScrolling(true);
            }
        }
    }

    // 创建一个自定义装饰器，管理卡片间距
    public static class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        /**
         * Number of grid columns, gap size in pixels, and whether outer edges also get a gap.
         */
        public final int spanCount, spacing;
        public final boolean includeEdge;

        /**
         * initRecyclerView builds it with three columns and includeEdge false.
         */
        public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        /**
         * Offsets are computed from the result index, which is the adapter position minus one
         * because of the filter panel at position 0.
         */
        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // The panel at position 0 returns early and keeps whatever outRect already holds.
            int position = parent.getChildAdapterPosition(view);
            // 跳过第一个item（筛选面板）的间距计算
            if (position == 0) return;
            
            // 重新计算结果列表的位置索引（减去筛选面板占1个位置）
            position -= 1;
            
            // Column within the row of results, e.g. result index 4 with three columns is column
            // 1.
            int column = position % spanCount;

            // With edges and spanCount 3, spacing 12, columns get left/right 12/4, 8/8 and 4/12,
            // so every gap and both outer edges are 12 pixels.
            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;

                // Only the first row of results receives a top gap in edge mode; every row
                // receives a bottom gap.
                if (position < spanCount) {
                    outRect.top = spacing;
                }
                outRect.bottom = spacing;
            } else {
                // Without edges and spanCount 3, spacing 12, columns get left/right 0/8, 4/4 and
                // 8/0, so inner gaps are 12 pixels and each item gives up 8.
                outRect.left = column * spacing / spanCount;
                outRect.right = spacing - (column + 1) * spacing / spanCount;
                // No vertical gaps in this mode.
                outRect.top = 0;
                outRect.bottom = 0;
            }
        }
    }

    /**
     * The arguments Bundle is empty; no state is passed in.
     */
    public static LibraryFragment newInstance() {
        Bundle args = new Bundle();
        LibraryFragment fragment = new LibraryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_library;
    }

    /**
     * initView reads the bound view fields, so it runs after the base class has finished
     * onViewCreated.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    /**
     * Opens SeekActivity from the search icon.
     */
    @OnClick(R.id.iv_seek)
    public void seek() {
        ActivityUtils.startActivity(SeekActivity.class);
    }

    /**
     * Pull-to-refresh is turned off here, so the refresh layout only produces load-more events,
     * and only once content fills the screen.
     */
    public final void initView() {
        titleTv.setText(getString(R.string.title_library));
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableAutoLoadMore(true);
        refreshLayout.setEnableOverScrollBounce(false);
        refreshLayout.setEnableOverScrollDrag(false);
        refreshLayout.setEnableLoadMoreWhenContentNotFull(false);

        // Each load-more event requests the next page; the refresh layout stays in its loading
        // state until loadVodList or its observer calls finishLoadMore.
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Incremented before the request, so loadVodList asks for the new page; onError
                // rolls it back.
                page += 1;
                loadVodList();
            }
        });
        //初始化折叠头部
        flCollapsedFilterContainer.setOnClickListener(new View.OnClickListener() {
            // Clicking the collapsed header finishes any pending load more, jumps the list to its
            // top and then hides the header.
            @Override
            public void onClick(View v) {
                if (refreshLayout != null) {
                    // Stops a load-more spinner left running before the list jumps back to the
                    // top.
                    refreshLayout.finishLoadMore();
                }
                
                // 先滚动到顶部
                rv_screen_result.scrollToPosition(0);
                
                // 延迟执行，确保滚动到顶部操作完成后再隐藏折叠头部
                rv_screen_result.post(new Runnable() {
                    // Posted so the scroll to position 0 is queued first; setting atTop true then
                    // keeps handleScroll from running hideCollapsedFilter again.
                    @Override
                    public void run() {
                        atTop = true; // 更新状态标志
                        flCollapsedFilterContainer.setVisibility(View.GONE); // 隐藏折叠头部
                    }
                });
            }
        });

        // 初始化RecyclerView
        initRecyclerView();

        // 设置ViewPager预加载页面数量
        vp_rank.setOffscreenPageLimit(1);
        // 初始化时创建ViewPager适配器
        pagerAdapter = new RankTabPagerAdapter(getChildFragmentManager());
        // Starts with an empty adapter; loadTypeList later installs a new adapter holding one page
        // per category.
        vp_rank.setAdapter(pagerAdapter);
        // Ties the tabs to the pager, so tab selection and pager paging stay in step.
        tl_rank.setupWithViewPager(vp_rank);

        // Tab selection is what switches categories: it resets page, rebuilds filters and reloads
        // the list.
        tl_rank.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                //这个方法会在tab状态变为选中时调用。
                try {
                    // Logs every selection, including repeated ones skipped by the identity check.
                    LogUtils.e("\u9009\u9879\u5361\u5207\u6362\uff01" + tab.toString());
                    // Tabs are compared by object identity, so the same Tab object selected again
                    // does nothing.
                    if (tab != selectedTab) { // 避免重复执行
                        selectedTab = tab; // 更新当前选中的tab
                        // 1. 还原上一个选中标题的缩放
                        if (selectedTabView != null) {
                            // Returns the previously enlarged title to normal size before the new
                            // one grows.
                            selectedTabView.animate().scaleX(1.0f).scaleY(1.0f).start();
                        }
                        // 2. 用属性动画放大选中的标题
                        int position = tab.getPosition();
                        // Assumes the TabLayout's first child is the strip that holds one child
                        // view per tab in tab order.
                        ViewGroup tabStrip = (ViewGroup) tl_rank.getChildAt(0);
                         // May be null if the strip has fewer children than the position, in which
                         // case no tab is scaled.
                         View targetTab = tabStrip.getChildAt(position);
                         if (targetTab != null) {
                             // 查找标题TextView
                             TextView tabTextView = null;
                             // Looks for the standard text1 title view inside the tab view.
                             try {
                                 tabTextView = targetTab.findViewById(android.R.id.text1);
                             } catch (Exception e) {
                                 // 不是TextView时按未找到处理
                             }

                             // The title text is scaled by 1.1 when found; otherwise the whole tab
                             // view is scaled.
                             if (tabTextView != null) {
                                 // 找到TextView，对其进行动画
                                 tabTextView.animate().scaleX(1.1f).scaleY(1.1f).start();
                                 // Remembered so the next selection can shrink this exact view.
                                 selectedTabView = tabTextView;
                             } else {
                                 // 如果找不到TextView，对整个View进行动画
                                 targetTab.animate().scaleX(1.1f).scaleY(1.1f).start();
                                 // Same role as above, for the fallback case.
                                 selectedTabView = targetTab;
                             }
                         }
                        // 3. 更新当前位置
                        currentTabPosition = tab.getPosition();
                        // 4. 动态加载对应数据
                            // （根据当前选项卡位置加载指定内容）
                            if (typeList != null && !typeList.isEmpty() && currentTabPosition < typeList.size()) {
                                // 切换到新选项卡时，更新当前类型并加载数据
                                currentType = typeList.get(currentTabPosition);
                                // Page is reset before loading so updateVodList replaces the
                                // previous category's items instead of appending.
                                page = 1; // 重置页码
                                // Must run before loadVodList, which reads the rebuilt selectors,
                                // all now on their first item.
                                buildFilters(); // 加载筛选条件
                                // Requests page 1 with every filter of the new category at its
                                // first entry.
                                loadVodList(); // 加载作品列表
                                // Puts the new category name into the header summary.
                                updateCollapsedFilterText(); // 更新折叠头部文本
                            }

                    }

                } catch (Exception e) {
                    // Any exception in selection handling is logged and swallowed, so a failed tab
                    // switch leaves the previous category's state in place.
                    LogUtils.e("Tab\u9009\u62e9\u51fa\u9519\uff1a" + e.getMessage());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * 获取并解析影片列表数据
     */
    public final void loadVodList() {
        // 当前类型未设置时，先请求分类树接口
        if (currentType == null) {
            // Starting from a null type, the category request ends by setting currentType and
            // calling loadVodList again.
            loadTypeList(); // 调用分类树接口
            // Returns without finishing load more; the category path re-enters this method once
            // categories arrive.
            return;
        }
        
        // 筛选对象未初始化时不请求
        if (areaSelector  == null || genreSelector  == null || yearSelector  == null || sortSelector == null) {
            // Ends any load-more spinner so the layout does not stay in its loading state.
            refreshLayout.finishLoadMore();
            return;
        }
        
        // 检查VodApi是否可用
        VodApi vodApi = ServiceLocator.INSTANCE.createJsonService(VodApi.class);
        // ApiGuard decides whether the service may be used; a blocked service ends load more and
        // sends nothing.
        if (ApiGuard.isBlocked(vodApi)) {
            // Same reason as above: the load-more state must end even though no request is made.
            refreshLayout.finishLoadMore();
            return;
        }
        
        // 创建基本请求参数
        String sort = MovieFilterHelper.normalizeSortKey(sortSelector.getCurrent() != null ? sortSelector.getCurrent().getValue() : "");
        // A null pay-type selector, the normal state until filter metadata arrives, sends an empty
        // value.
        String trialValue = payTypeSelector != null ? MovieFilterHelper.normalizePayType(payTypeSelector.getCurrent() != null ? payTypeSelector.getCurrent().getValue() : "") : "";
        // Genre, region and year values come from each selector's current item through
        // MovieFilterHelper.normalizedValue.
        String category = MovieFilterHelper.normalizedValue(genreSelector.getCurrent());
        String region = MovieFilterHelper.normalizedValue(areaSelector.getCurrent());
        String year2 = MovieFilterHelper.normalizedValue(yearSelector.getCurrent());

        // Asks for 18 items per page for the current type, with the filter values in the order the
        // API method declares; retries follow RetryWithDelay's policy.
        vodApi.listMoviesAdvanced(currentType.getTypeId(), category, page, 18, sort, year2, region, "", "", trialValue)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3L, 3))
                .subscribe(new Observer<PageResult<VodBean>>() {
                    // Shared with loadTypeList, so starting a list request disposes whichever list
                    // or category request is still held.
                    @Override
                    public void onSubscribe(Disposable d) {
                        // 取消之前的请求
                        if (requestDisposable != null && !requestDisposable.isDisposed()) {
                            requestDisposable.dispose();
                            requestDisposable = null;
                        }
                        // Kept so cancelRequest in onPause and the next request can dispose it.
                        requestDisposable = d;
                    }

                    @Override
                    public void onNext(PageResult<VodBean> response) {
                        // An unsuccessful or null response is dropped without touching the list or
                        // the page counter.
                        if (response == null || !response.isSuccess()) {
                            return;
                        }
                        
                        // Reads the page's item list from the response data.
                        List<VodBean> list = response.getData().getList();
                        // A null or empty page leaves vodList and the adapter untouched.
                        if (list != null && list.size() >= 1) {
                            updateVodList(list);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors reach this method only after the retries have run out.
                        e.printStackTrace();
                        // Rolls back the increment made by load more, e.g. a failure on page 3
                        // leaves page 2 so the next load more asks for page 3 again; page 1 is
                        // never decremented.
                        if (page > 1) {
                            page -= 1;
                        }
                        if (refreshLayout != null) {
                            // Passing false ends the load-more state as failed.
                            refreshLayout.finishLoadMore(false);
                        }
                        // Redraws the list so the adapter can rebind after the failed request.
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onComplete() {
                        if (refreshLayout != null) {
                            // Ends load more as successful after a 200 ms delay.
                            refreshLayout.finishLoadMore(200);
                        }
                    }
                });
    }

    /**
     * 分类树接口，获取视频分类结构。
     */
    public final void loadTypeList() {
        // 重置根节点加载状态
        rootLoaded = false;
        
        // 检查CategoryApi是否可用
        CategoryApi categoryApi = ServiceLocator.INSTANCE.createJsonService(CategoryApi.class);
        // A blocked service returns with rootLoaded false, so onResume tries again later.
        if (ApiGuard.isBlocked(categoryApi)) {
            return;
        }
        
        // Fetches the root categories that become the tabs.
        categoryApi.getRootCategories()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3L, 3))
                .subscribe(new Observer<PageResult<TypeBean>>() {
                    // Same shared disposable as loadVodList, so a category request and a list
                    // request never both stay held in it.
                    @Override
                    public void onSubscribe(Disposable d) {
                        // 取消之前的请求
                        if (requestDisposable != null && !requestDisposable.isDisposed()) {
                            requestDisposable.dispose();
                            requestDisposable = null;
                        }
                        // Kept so onPause can cancel the category request through cancelRequest.
                        requestDisposable = d;
                    }

                    @Override
                    public void onNext(PageResult<TypeBean> response) {
                        // On failure rootLoaded stays false, so onResume fetches the categories
                        // again.
                        if (response == null || !response.isSuccess()) {
                            return;
                        }

                        // Set before processing, so an empty category list still counts as loaded.
                        rootLoaded = true; // 标记根节点已成功加载
                        // 更新分类列表
                        typeList = response.getData().getList();
                        // A null list becomes empty, which makes the method return before touching
                        // the pager.
                        if (typeList == null) typeList = new ArrayList<>();
                        // 按照 order 顺序排列 tab
                        List<TypeBean> orderedList = new ArrayList<>();
                        // Sort order values collected in server order, then sorted ascending.
                        List<Integer> sortOrderList = new ArrayList<>();
                        for (TypeBean typeBean : typeList) {
                            sortOrderList.add(typeBean.getSortOrder());
                        }
                        // Sorted values drive the pick loop below, one pick per value.
                        Collections.sort(sortOrderList);
                        // Picks one TypeBean per sorted sortOrder value, taking the first match in
                        // the server order that is not yet added. With duplicate values the matches
                        // keep server order: orders [2, 1, 2] for A, B, C give B, A, C.
                        for (int sortOrder : sortOrderList) {
                            // For n categories this nested scan costs up to n × n comparisons plus
                            // the contains checks.
                            for (TypeBean typeBean : typeList) {
                                if (sortOrder == typeBean.getSortOrder() && !orderedList.contains(typeBean)) {
                                    orderedList.add(typeBean);
                                    break;
                                }
                            }
                        }
                        // The ordered copy replaces the server list, so tab positions follow sort
                        // order.
                        typeList = orderedList;
                        // 所有变量更新完毕后，再统一调用依赖方法
                        if (typeList.isEmpty()) return;
                        // Keeps a type that is already set; only the first load picks the first
                        // ordered category.
                        if (currentType == null) {
                            currentType = typeList.get(0);
                        }
                        List<Fragment> fragmentList = new ArrayList<>();
                        // One empty Fragment per category, used only so the pager and tabs have a
                        // page for each type.
                        for (TypeBean typeBean : typeList) {
                            fragmentList.add(new Fragment());
                        }
                        // A new adapter replaces the one from initView, and the tab strip takes
                        // its tabs from it.
                        pagerAdapter = new RankTabPagerAdapter(getChildFragmentManager()); // 重新创建ViewPager适配器
                        pagerAdapter.replaceFragments(fragmentList);
                        pagerAdapter.appendTypes(typeList);
                        // Installing the adapter resets the pager to the new pages.
                        vp_rank.setAdapter(pagerAdapter);
                        
                        // 加载当前类型的筛选条件
                        buildFilters();
                        // Runs after buildFilters so the selectors for currentType exist when the
                        // request is built.
                        loadVodList();
                        
                        // 首次加载时，选中第一个tab并更新折叠头部，放在所有数据加载后
                        vp_rank.post(() -> {
                            // Posted to the pager so the tabs exist before tab 0 is selected; the
                            // view fields are checked because the view may be gone by then.
                            if (tl_rank != null && tl_rank.getTabCount() > 0) {
                                TabLayout.Tab tab = tl_rank.getTabAt(0);
                                if (tab != null) {
                                    // When this Tab object differs from selectedTab, onTabSelected
                                    // sets currentType to typeList[0], resets page and loads
                                    // filters and list again.
                                    tab.select();
                                }
                            }
                            // Runs after the selection so the summary shows the final category and
                            // filters.
                            updateCollapsedFilterText();
                        });
                    }

                    // Only logs; rootLoaded stays false so onResume can try again.
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Called from FilterScrollListener.onScrolled on every scroll callback.
     */
    public final void handleScroll(RecyclerView recyclerView) {
        // 如果正在程序性滚动，跳过滚动回调
        if (programmaticScroll) {
            // Skips scroll callbacks while the header fade-in is running.
            return;
        }

        // The cast requires the layout manager set in initRecyclerView to be a
        // LinearLayoutManager.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null) return;

        // Position 0 is the filter panel, so any larger value means the panel has scrolled off its
        // first-visible slot.
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        
        // Example: first visible position 2 with atTop true shows the header; scrolling back to
        // position 0 with atTop false hides it. Other combinations change nothing.
        if (firstVisibleItemPosition > 0 && atTop) {
            // 不在顶部，且状态为在顶部，显示折叠头部
            showCollapsedFilter();
        } else if (firstVisibleItemPosition == 0 && !atTop) {
            // 回到顶部，且状态为不在顶部，隐藏折叠头部
            hideCollapsedFilter();
        }
    }

    /**
     * True from the start of showCollapsedFilter until its fade-in ends, or until
     * hideCollapsedFilter clears it.
     */
    public boolean programmaticScroll = false; // 是否正在程序性滚动

    /**
     * 隐藏折叠的筛选栏头部
     */
    public final void hideCollapsedFilter() {
        // Acts only when the header is actually shown and the state says the list is not at the
        // top.
        if (!atTop && flCollapsedFilterContainer.getVisibility() == View.VISIBLE) {
            // Restores the state that lets the next scroll away from the top show the header
            // again.
            atTop = true; // 标记为在顶部
            // Cleared in case the header is hidden before the fade-in's end action has run.
            programmaticScroll = false; // 停止程序性滚动标记
            // 立即隐藏，无动画
            flCollapsedFilterContainer.setVisibility(View.GONE);
        }
    }

    /**
     * 显示折叠的筛选栏头部
     */
    public final void showCollapsedFilter() {
        // Runs when the state says the list is at the top or the header is not yet visible, so the
        // fade-in starts at most once until the header is hidden again.
        if (atTop || flCollapsedFilterContainer.getVisibility() != View.VISIBLE) {
            // Flipped right away so further scroll callbacks do not start a second show.
            atTop = false; // 标记为不在顶部
            // Blocks handleScroll until the fade-in's end action clears it.
            programmaticScroll = true; // 标记开始程序性滚动
            
            // 先更新文本
            updateCollapsedFilterText();
            
            // 在布局完成后执行显示动画
            flCollapsedFilterContainer.post(new Runnable() {
                // Posted so the summary text posted by updateCollapsedFilterText is applied first,
                // since both go through the view queue.
                @Override
                public void run() {
                    // 设置硬件加速层
                    flCollapsedFilterContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    
                    // 确保文本可见
                    tvCollapsedFilter.setVisibility(View.VISIBLE);
                    
                    // 确保显示折叠容器
                    flCollapsedFilterContainer.setVisibility(View.VISIBLE);
                    // Starts at alpha 0 so the 150 ms fade-in begins from invisible.
                    flCollapsedFilterContainer.setAlpha(0f);
                    
                    // 淡入显示折叠头部
                    flCollapsedFilterContainer.animate()
                            .alpha(1f)
                            .setDuration(150)
                            .setInterpolator(new DecelerateInterpolator())
                            .withEndAction(new Runnable() {
                                // Runs when the fade-in finishes.
                                @Override
                                public void run() {
                                    // 恢复默认层类型
                                    flCollapsedFilterContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                                    // Re-enables handleScroll once the header is fully visible.
                                    programmaticScroll = false; // 停止程序性滚动标记
                                    // Logs the header text now shown.
                                    LogUtils.e("\u6298\u53e0\u5934\u90e8\u5df2\u663e\u793a\uff0c\u6587\u672c\u5185\u5bb9\uff1a" + tvCollapsedFilter.getText());
                                }
                            }).start();
                }
            });
        }
    }

    /**
     * Runs from initView on every view creation; the decoration, adapter and default selectors are
     * each created only when missing.
     */
    public final void initRecyclerView() {
        // 添加自定义间距装饰器
        if (rv_screen_result.getItemDecorationCount() == 0) {
            // Spacing in pixels from the grid_item_spacing_small dimension.
            int spacing = getResources().getDimensionPixelSize(R.dimen.grid_item_spacing_small);
            // Added only when no decoration exists, so repeated calls do not stack gaps.
            rv_screen_result.addItemDecoration(new GridSpacingDecoration(3, spacing, false));
        }

        // 优化RecyclerView性能
        ((SimpleItemAnimator) rv_screen_result.getItemAnimator()).setSupportsChangeAnimations(false);
        rv_screen_result.setItemAnimator(new CustomItemAnimator());
        // Fixed size lets data changes skip re-measuring the RecyclerView itself.
        rv_screen_result.setHasFixedSize(true);
        // Turns off nested scrolling for this list.
        rv_screen_result.setNestedScrollingEnabled(false); // 禁用嵌套滚动

        // 为了支持SpanSize，需要使用GridLayoutManager
        MainRecyclerViewAdapter.GridLayoutManager gridLayoutManager = new MainRecyclerViewAdapter.GridLayoutManager(getContext());
        // Prefetching lets upcoming rows be created ahead of scrolling.
        gridLayoutManager.setItemPrefetchEnabled(true);
        gridLayoutManager.setInitialPrefetchItemCount(15); // 预加载15个item
        // This manager is the one handleScroll later casts to LinearLayoutManager.
        rv_screen_result.setLayoutManager(gridLayoutManager);

        // The adapter, its listener and the scroll listener are created once per fragment
        // view.
        if (adapter == null || rv_screen_result.getAdapter() == null) {
            // The adapter receives the activity and this RecyclerView.
            adapter = new MainRecyclerViewAdapter(getActivity(), rv_screen_result);
            // 设置选择变化监听器
            adapter.setSelectionListener(new MainRecyclerViewAdapter.SelectionListener() {
                // A filter change in the adapter refreshes the header summary.
                @Override
                public void onSelectionChanged() {
                    // 更新折叠文本
                    updateCollapsedFilterText();
                }
            });
            // 添加滚动监听器
            rv_screen_result.addOnScrollListener(new FilterScrollListener(this));

            // 设置view缓存大小
            rv_screen_result.setItemViewCacheSize(20);
            // Drawing cache settings apply to the RecyclerView view itself.
            rv_screen_result.setDrawingCacheEnabled(true);
            rv_screen_result.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        }

        // 初始化筛选器 - 默认状态为显示所有（不过滤）
        if (genreSelector == null) {
            // Defaults are created only when no selectors exist yet, so a rebuilt view keeps
            // filters chosen earlier.
            genreSelector = new TitleSelector();  // 类型


            // Gets the same one-item list as the area and genre selectors.
            yearSelector = new TitleSelector();  // 年份
            // No pay-type filter until filter metadata arrives.
            payTypeSelector = null;
            // Gets the four sort options below.
            sortSelector = new TitleSelector();  // 排序

            // Starts with just the one shared default item.
            areaSelector = new TitleSelector();  // 地区 默认只有一个全部选项

            // 默认只显示一个“全部”选项，无分组
            List<TitleItem> allItems = new ArrayList<>();
            // One item shared by the area, genre and year selectors, so all three start with the
            // same single choice.
            allItems.add(new TitleItem("\u5168\u90e8", ""));
            // setTitles then select picks that single item as current.
            areaSelector.setTitles(allItems);
            areaSelector.select(allItems.get(0));

            genreSelector.setTitles(allItems);
            genreSelector.select(allItems.get(0));

            yearSelector.setTitles(allItems);
            yearSelector.select(allItems.get(0));

            // 排序保持原选项
            List<TitleItem> sortItems = new ArrayList<>();
            // Sort titles map to the keys hits, time, store_num and score; the first one is
            // selected by default.
            sortItems.add(new TitleItem("\u6700\u591a\u64ad\u653e", "hits"));
            sortItems.add(new TitleItem("\u6700\u8fd1\u66f4\u65b0", "time"));
            sortItems.add(new TitleItem("\u6700\u591a\u6536\u85cf", "store_num"));
            sortItems.add(new TitleItem("\u6700\u9ad8\u8bc4\u5206", "score"));

            sortSelector.setTitles(sortItems);
            // Selecting the first item makes hits the default sort key.
            sortSelector.select(sortItems.get(0));
        }
        // 设置标题数据
        adapter.setGroups(MovieFilterHelper.nonEmptyTitles(areaSelector), MovieFilterHelper.nonEmptyTitles(genreSelector), MovieFilterHelper
                        .nonEmptyTitles(yearSelector), null, payTypeSelector, sortSelector);
        // Hands the shared vodList instance to the adapter before it is attached.
        adapter.setDataList(vodList);
        // Attaching the adapter triggers the first layout of the panel and results.
        rv_screen_result.setAdapter(adapter);
        // 初始化折叠头部文本内容
        updateCollapsedFilterText();
    }

    /**
     * 更新影片列表数据
     */
    public final void updateVodList(List<VodBean> list) {
        // A null list is ignored; an empty list clears vodList on page 1 and adds nothing.
        if (list == null) return;
        
        // 当页码为1时清空列表（首次加载或切换分类时）
        if (page == 1) {
            // Page 1 means a new category, new filters or a refresh, so earlier results are
            // dropped.
            vodList.clear();
        }
        
        // 添加到总列表
        vodList.addAll(list);
        
        // 更新适配器数据
        adapter.setDataList(vodList);
        // A full refresh, so the filter panel at position 0 is rebound as well.
        adapter.notifyDataSetChanged();
    }

    /**
     * 根据当前类型重建筛选条件列表
     */
    public final void buildFilters() {
        // Reads currentType once so the rest of the method uses one type even if the field
        // changes.
        final TypeBean type = currentType;
        // Without a type the old selectors are left as they are.
        if (type == null) return;

        // May be null; each list then holds only its first item.
        ExtendBean extend = type.getExtend();

        // 类型
        genreSelector =new TitleSelector();
        // Tags from the type's extend data, split by MovieFilterHelper.splitCsv.
        String[] genreEntries = MovieFilterHelper.splitCsv(extend != null ? extend.getTags() : null);
        // The first item is always present, so get(0) below never fails on an empty tag list.
        List<TitleItem> allGenres = new ArrayList<>();
        allGenres.add(new TitleItem("\u5168\u90e8\u7c7b\u578b", ""));
            // Entries are trimmed and empty ones skipped, e.g. "a, ,b" would add a and b only,
            // assuming splitCsv splits on commas.
            for (String genre : genreEntries) {
                String trimmed = genre != null ? genre.trim() : "";
                if (!trimmed.isEmpty()) {
                    allGenres.add(new TitleItem(trimmed, trimmed));
                }
            }
        // Titles set first, then the first item selected as current.
        genreSelector.setTitles(allGenres);
            // Choosing index 0 resets the genre filter on every category switch.
            genreSelector.select(genreSelector.getTitles().get(0));

        // 地区
        areaSelector = new TitleSelector();
        // Areas follow the same build rules as genres.
        String[] areaEntries = MovieFilterHelper.splitCsv(extend != null ? extend.getAreas() : null);
        List<TitleItem> allAreas = new ArrayList<>();
        allAreas.add(new TitleItem("\u5168\u90e8\u5730\u533a", ""));
        for (String area : areaEntries) {
            String trimmed = area != null ? area.trim() : "";
            if (!trimmed.isEmpty()) {
                allAreas.add(new TitleItem(trimmed, trimmed));
            }
        }
        areaSelector.setTitles(allAreas);
            // Resets the area filter to its first item.
            areaSelector.select(areaSelector.getTitles().get(0));

        // 年份
        yearSelector = new TitleSelector();
        // Years follow the same build rules as genres.
        String[] yearEntries = MovieFilterHelper.splitCsv(extend != null ? extend.getYears() : null);
        List<TitleItem> allYears = new ArrayList<>();
        allYears.add(new TitleItem("\u5168\u90e8\u5e74\u4efd", ""));
        for (String year : yearEntries) {
            String trimmed = year != null ? year.trim() : "";
            if (!trimmed.isEmpty()) {
                allYears.add(new TitleItem(trimmed, trimmed));
            }
        }
        yearSelector.setTitles(allYears);
            // Resets the year filter to its first item.
            yearSelector.select(yearSelector.getTitles().get(0));

        // Cleared so the previous category's pay-type filter is not reused; loadFilterMeta
        // rebuilds it.
        payTypeSelector = null;
        // 创建排序选择器
        sortSelector = new TitleSelector();
        // Same four sort options as the initial defaults in initRecyclerView.
        List<TitleItem> sortItems = new ArrayList<>();
        sortItems.add(new TitleItem("\u6700\u591a\u64ad\u653e", "hits"));
        sortItems.add(new TitleItem("\u6700\u8fd1\u66f4\u65b0", "time"));
        sortItems.add(new TitleItem("\u6700\u591a\u6536\u85cf", "store_num"));
        sortItems.add(new TitleItem("\u6700\u9ad8\u8bc4\u5206", "score"));
        sortSelector.setTitles(sortItems);
        // The sort also returns to its first option on each category switch.
        sortSelector.select(sortItems.get(0));

        // 更新适配器数据
            if (adapter != null) {
                // Selectors with no titles are filtered through MovieFilterHelper.nonEmptyTitles;
                // the fourth group is always passed as null.
                adapter.setGroups(
                        MovieFilterHelper.nonEmptyTitles(areaSelector),
                        MovieFilterHelper.nonEmptyTitles(genreSelector),
                        MovieFilterHelper.nonEmptyTitles(yearSelector),
                        null,
                        payTypeSelector,
                        sortSelector
                );
                // Redraws the filter panel with the new selectors.
                adapter.notifyDataSetChanged();
        }
        // 加载当前类型的筛选元数据
        loadFilterMeta();
    }

    /**
     * 加载当前类型的筛选元数据，并补充到各筛选器中
     */
    public final void loadFilterMeta() {
        // Needs a type and an attached fragment, since the response updates the adapter and reads
        // resources.
        if (currentType == null || !isAdded()) return;
        
        // 检查CategoryApi是否可用
        CategoryApi categoryApi = ServiceLocator.INSTANCE.createJsonService(CategoryApi.class);
        // A blocked service leaves the filters built from extend data only.
        if (ApiGuard.isBlocked(categoryApi)) {
            return;
        }
        
        // Fetches filter metadata for the current type id.
        categoryApi.getMovieFilterMeta(currentType.getTypeId())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3L, 3))
                .subscribe(new Observer<BaseResult<MovieLibraryFilterMetaBean>>() {
            // A new metadata request disposes the previous one, so metadata from an earlier
            // category cannot land in the selectors just rebuilt for the new one.
            @Override
            public void onSubscribe(Disposable d) {
                if (filterMetaDisposable != null && !filterMetaDisposable.isDisposed()) {
                    filterMetaDisposable.dispose();
                }
                // Kept so onDestroyView can dispose it.
                filterMetaDisposable = d;
            }

            @Override
            public void onNext(BaseResult<MovieLibraryFilterMetaBean> response) {
                // Checks isAdded again because the response arrives after the request and the
                // fragment may have been detached.
                if (response == null || !response.isSuccess() || response.getData() == null || !isAdded()) {
                    return;
                }
                // Data was checked for null above.
                MovieLibraryFilterMetaBean meta = response.getData();
                // Subcategories, regions and years are appended to the selectors buildFilters just
                // created, after their extend-data entries.
                MovieFilterHelper.appendSubCategories(genreSelector, meta.getSubCategories());
                MovieFilterHelper.appendTags(areaSelector, meta.getRegions());
                MovieFilterHelper.appendTags(yearSelector, meta.getYears());
                // Replaces the null pay-type selector with one built from the metadata, which
                // loadVodList then reads.
                payTypeSelector = MovieFilterHelper.createTitles(meta);
                if (adapter != null) {
                    adapter.setGroups(
                            MovieFilterHelper.nonEmptyTitles(areaSelector),
                            MovieFilterHelper.nonEmptyTitles(genreSelector),
                            MovieFilterHelper.nonEmptyTitles(yearSelector),
                            null,
                            payTypeSelector,
                            sortSelector
                    );
                    // Redraws the panel with the appended choices.
                    adapter.notifyDataSetChanged();
                    // The summary adds a pay-type segment when this selector has more than one
                    // title.
                    updateCollapsedFilterText();
                }
            }

            // Errors are ignored; the filters built from extend data stay in use.
            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * 汇总当前筛选条件，更新折叠头部文本
     */
    public final void updateCollapsedFilterText() {
        // Reads currentType once for the whole summary.
        TypeBean type = currentType;
        // Returns quietly until the category and all four required selectors exist.
        if (type == null || areaSelector  == null || genreSelector  == null || yearSelector  == null || sortSelector == null) {
            return;
        }
        // The category name always starts the summary.
        String typeName = type.getName();
        
        // 获取筛选值
        String area = areaSelector.getCurrent() != null ? areaSelector.getCurrent().getTitle() : "\u5168\u90e8\u5730\u533a";
        // If a selector has no current item, a fixed default title is used in its place.
        String genre = genreSelector.getCurrent() != null ? genreSelector.getCurrent().getTitle() : "\u5168\u90e8\u7c7b\u578b";
        String year = yearSelector.getCurrent() != null ? yearSelector.getCurrent().getTitle() : "\u5168\u90e8\u5e74\u4efd";
        // Sort falls back to a fixed title when nothing is selected.
        String sort = sortSelector.getCurrent() != null ? sortSelector.getCurrent().getTitle() : "\u6700\u591a\u64ad\u653e";
        
        // 构建显示文本
        StringBuilder sb = new StringBuilder(typeName);
        // A segment is added only for selectors with more than one title. Example: an area
        // selector holding just its first item is omitted, a genre selector with three titles adds
        // its current title, so the text is the type name, the separator, the genre title, the
        // separator and the sort title.
        if (MovieFilterHelper.hasMultipleTitles(areaSelector)) {
            sb.append(" \u00b7 ").append(area);
        }
        if (MovieFilterHelper.hasMultipleTitles(genreSelector)) {
            sb.append(" \u00b7 ").append(genre);
        }
        if (MovieFilterHelper.hasMultipleTitles(yearSelector)) {
            sb.append(" \u00b7 ").append(year);
        }

        // Pay type is appended only after the metadata has created the selector and a current item
        // is set.
        if (payTypeSelector != null && payTypeSelector.getCurrent() != null) {
            if (MovieFilterHelper.hasMultipleTitles(payTypeSelector)) {
                sb.append(" \u00b7 ").append(payTypeSelector.getCurrent().getTitle());
            }
        }
        // Sort is appended in every case.
        sb.append(" \u00b7 ").append(sort);
        String summary = sb.toString();
        // 更新折叠头部文本
        if (tvCollapsedFilter != null) {
            // Posted so the text is set through the view's queue, after earlier posted work.
            tvCollapsedFilter.post(new Runnable() {
                @Override
                public void run() {
                    // The summary string is fixed before posting, so later selector changes need
                    // another call.
                    tvCollapsedFilter.setText(summary);
                    LogUtils.e("\u5df2\u66f4\u65b0\u6298\u53e0\u5934\u90e8\u6587\u672c: " + summary);
                }
            });
        } else {
            // Logs instead of failing when the header text view is missing.
            LogUtils.e("\u6298\u53e0\u5934\u90e8TextView\u4e3a\u7a7a! \u65e0\u6cd5\u8bbe\u7f6e\u6587\u672c");
        }
    }

    /**
     * Sticky delivery means a RefreshEvent posted before registration in onCreate is still
     * delivered once registration happens.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(RefreshEvent event) {
        // Resetting the page makes updateVodList replace the current results.
        page = 1;
        loadVodList();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the whole fragment lifetime, which can outlast its view.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Disposes the general and filter-metadata subscriptions before the base class tears down the
     * view.
     */
    @Override
    public void onDestroyView() {
        // 取消订阅
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            disposable = null;
        }

        // 取消筛选元数据请求
        if (filterMetaDisposable != null && !filterMetaDisposable.isDisposed()) {
            filterMetaDisposable.dispose();
            filterMetaDisposable = null;
        }

        // Runs after the disposals.
        super.onDestroyView();
    }

    /**
     * Adds nothing beyond the base class.
     */
    @Override
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
    }

    /**
     * Resuming fetches categories if none have loaded yet, or reloads page 1 when a type is set
     * but the list is empty, e.g. after onPause cancelled the first page.
     */
    @Override
    public void onResume() {
        super.onResume();

        // 根节点未成功加载时重新请求分类
        if (currentType == null && !rootLoaded) {
            // Both conditions are needed: a type set from an earlier load skips the category fetch
            // even if rootLoaded was reset.
            loadTypeList();
        } else if (currentType != null && vodList.isEmpty()) {
            page = 1;
            // Requests page 1 again for the current type and filters.
            loadVodList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // 取消网络请求
        cancelRequest();
    }

    /**
     * 取消当前的列表请求
     */
    public final void cancelRequest() {
        // Disposes whichever list or category request is held and clears the field, so the next
        // request starts fresh.
        if (requestDisposable != null && !requestDisposable.isDisposed()) {
            requestDisposable.dispose();
            requestDisposable = null;
        }
    }
}
