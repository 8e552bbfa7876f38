/*
 * Shows recommended videos for one category in a three-column grid, paged 50 at a time from
 * VodApi, with pull-to-refresh and load-more. onViewCreated reads the filter arguments, registers
 * with a hosting RecommendMoreActivity, builds the list and calls reload. After that, page,
 * loading and hasMore coordinate loadData, loadMore, resetAndLoad and finishRefresh, so one
 * request runs at a time and the header or footer for the requested page is closed. Rows loaded
 * with no year, type or area filter are also kept in allVods, which buildStatistics scans to
 * report which filter tags occur.
 */
package cn.zentetra.vod.ui.home;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.session.ApiGuard;
import app.session.CustomItemAnimator;
import app.session.ServiceLocator;

import api.VodApi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.zentetra.vod.R;
import cn.zentetra.vod.base.BaseItemFragment;
import cn.zentetra.vod.bean.MovieLibraryFilterMetaBean;
import cn.zentetra.vod.bean.PageResult;
import cn.zentetra.vod.bean.VodBean;
import cn.zentetra.vod.ui.play.PlayActivity;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import retry.RetryWithDelay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

import me.drakeet.multitype.MultiTypeAdapter;

import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import observer.BaseObserver;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.Disposable;

/**
 * 推荐影片 Fragment
 */
public class RecommendMoreFragment extends BaseItemFragment<String> {

    /**
     * Bundle keys written by newInstanceWithFilters and read back in onViewCreated; both sides
     * must use these same constants.
     */
    public static final String ARG_TYPE_ID = "type_id";
    public static final String ARG_CATEGORY_NAME = "category_name";
    public static final String ARG_FILTER_YEAR = "filter_year";
    public static final String ARG_FILTER_TYPE = "filter_type";
    public static final String ARG_FILTER_AREA = "filter_area";
    public static final String ARG_FILTER_SORT = "filter_sort";

    public SmartRefreshLayout refreshLayout;
    public RecyclerView recyclerView;
    public MultiTypeAdapter adapter;
    public Disposable disposable;
    /**
     * Rows shown by the adapter: page 1 replaces them and later pages append to them.
     */
    public List<Object> items = new ArrayList<>();
    /**
     * These defaults apply when there are no arguments, and onViewCreated falls back to the same
     * values for missing keys.
     */
    public int typeId = 0;
    public String categoryName = "推荐";
    public String filterYear = "";
    public String filterType = "";
    public String filterArea = "";
    public String filterSort = "latest";
    /**
     * 1-based page of the current request. loadMore increments it before loading, and reload and
     * resetAndLoad set it back to 1.
     */
    public int page = 1;
    /**
     * Blocks overlapping requests; cleared only by finishRefresh, reload or resetAndLoad.
     */
    public boolean loading = false;
    /**
     * Set false when the last page is reached or when a reply is empty, unsuccessful or an error;
     * while false, loadMore stops paging.
     */
    public boolean hasMore = true;
    /**
     * Videos loaded with year, type and area all empty (sort may differ), so the statistics
     * describe the unfiltered category rather than the current filter.
     */
    public final List<VodBean> allVods = new ArrayList<>();

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_recommend_more;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels an outstanding request so its callbacks stop once the fragment is destroyed.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    public final void bindViews(@NonNull View view) {
        refreshLayout = view.findViewById(R.id.srl_recommend_more);
        recyclerView = view.findViewById(R.id.rv_recommend_more);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views must be bound before setupList uses them, and setupList must create the adapter
        // before reload touches it.
        bindViews(view);

        Bundle args = getArguments();
        if (args != null) {
            typeId = args.getInt(ARG_TYPE_ID, 0);
            categoryName = args.getString(ARG_CATEGORY_NAME, "推荐");
            filterYear = args.getString(ARG_FILTER_YEAR, "");
            filterType = args.getString(ARG_FILTER_TYPE, "");
            filterArea = args.getString(ARG_FILTER_AREA, "");
            filterSort = args.getString(ARG_FILTER_SORT, "latest");
        }

        // Only a RecommendMoreActivity host is told about this fragment.
        if (getActivity() instanceof RecommendMoreActivity) {
            ((RecommendMoreActivity) getActivity()).onFragmentRegistered(this);
        }

        setupList();
        reload();
    }

    public static RecommendMoreFragment newInstance(int typeId, String categoryName) {
        // Unfiltered instance: empty year, type and area, with sort "latest".
        return newInstanceWithFilters(typeId, categoryName, "", "", "", "latest");
    }

    public static RecommendMoreFragment newInstanceWithFilters(int typeId, String categoryName, String year, String type, String area, String sort) {
        RecommendMoreFragment fragment = new RecommendMoreFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE_ID, typeId);
        args.putString(ARG_CATEGORY_NAME, categoryName);
        args.putString(ARG_FILTER_YEAR, year);
        args.putString(ARG_FILTER_TYPE, type);
        args.putString(ARG_FILTER_AREA, area);
        args.putString(ARG_FILTER_SORT, sort);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each map goes from a tag to whether it occurs; since these are HashMaps, the keys have no
     * order.
     */
    public static class FilterStatistics {
        public Map<String, Boolean> yearTags;
        public Map<String, Boolean> typeTags;
        public Map<String, Boolean> areaTags;
    }

    /**
     * Collects tags from getVodList: each trimmed non-empty year and area, and each trimmed
     * non-empty token of the comma-separated class, so "A,,B " adds "A" and "B". The empty key is
     * seeded true in all three maps. When the host is a RecommendMoreActivity, markFilterMatches
     * also adds sub-category names from its filter meta.
     */
    public FilterStatistics buildStatistics() {
        FilterStatistics statistics = new FilterStatistics();
        statistics.yearTags = new HashMap<>();
        statistics.yearTags.put("", true);
        // 更早 is seeded false here and overwritten after the second pass below.
        statistics.yearTags.put("更早", false);

        statistics.typeTags = new HashMap<>();
        statistics.typeTags.put("", true);

        statistics.areaTags = new HashMap<>();
        statistics.areaTags.put("", true);

        List<VodBean> vodList = getVodList();
        for (VodBean vod : vodList) {
            if (vod.getVodYear() != null && !vod.getVodYear().isEmpty()) {
                String year = vod.getVodYear().trim();
                statistics.yearTags.put(year, true);
            }

            if (vod.getVodClass() != null && !vod.getVodClass().isEmpty()) {
                String[] types = vod.getVodClass().split(",");
                for (String type : types) {
                    String trimmedType = type.trim();
                    if (!trimmedType.isEmpty()) {
                        statistics.typeTags.put(trimmedType, true);
                    }
                }
            }

            if (vod.getVodArea() != null && !vod.getVodArea().isEmpty()) {
                String area = vod.getVodArea().trim();
                statistics.areaTags.put(area, true);
            }
        }

        // Second pass: 更早 becomes true at the first year below 2016, e.g. "2012", or at a year
        // that is not all digits, e.g. "2010s". An all-digit value too large for int also throws
        // but does not count. Null or empty years are skipped.
        boolean hasEarlierYear = false;
        for (VodBean vod : vodList) {
            if (vod.getVodYear() != null && !vod.getVodYear().isEmpty()) {
                try {
                    int year = Integer.parseInt(vod.getVodYear().trim());
                    if (year < 2016) {
                        hasEarlierYear = true;
                        break;
                    }
                } catch (NumberFormatException e) {
                    if (!vod.getVodYear().trim().matches("\\d+")) {
                        hasEarlierYear = true;
                        break;
                    }
                }
            }
        }
        statistics.yearTags.put("更早", hasEarlierYear);

        // Sub-category matching runs only inside a RecommendMoreActivity host; anywhere else,
        // typeTags holds only the raw class tokens.
        if (getActivity() instanceof RecommendMoreActivity) {
            MovieLibraryFilterMetaBean filterMeta = ((RecommendMoreActivity) getActivity()).getFilterMeta();
            markFilterMatches(statistics, filterMeta, vodList);
        }

        return statistics;
    }

    /**
     * Adds to typeTags the trimmed name of each sub-category that any class token of any vod
     * matches. It returns without changes when an input, typeTags or the sub-category list is
     * null, or when that list is empty. The name is always the key written, even when the match
     * came through the slug.
     */
    public static void markFilterMatches(FilterStatistics statistics, MovieLibraryFilterMetaBean filterMeta, List<VodBean> vodList) {
        if (statistics == null || statistics.typeTags == null || filterMeta == null || vodList == null) {
            return;
        }

        List<MovieLibraryFilterMetaBean.SubCategoryBean> subCategories = filterMeta.getSubCategories();
        if (subCategories == null || subCategories.isEmpty()) {
            return;
        }

        for (VodBean vod : vodList) {
            String typeRaw = vod.getVodClass();
            if (typeRaw == null || typeRaw.isEmpty()) {
                continue;
            }

            String[] typeTokens = typeRaw.split(",");
            for (String token : typeTokens) {
                String rawTypeName = token.trim();
                if (rawTypeName.isEmpty()) {
                    continue;
                }

                for (MovieLibraryFilterMetaBean.SubCategoryBean cat : subCategories) {
                    String catName = cat.getName() == null ? "" : cat.getName().trim();
                    if (catName.isEmpty()) {
                        continue;
                    }

                    String catSlug = cat.getSlug() == null ? "" : cat.getSlug().trim();
                    // A token matches by exact name or by slug ignoring case. Failing that, a name
                    // or slug of two or more characters matches by containment in either
                    // direction, e.g. token "Act" inside name "Action". The slug containment check
                    // is case-sensitive.
                    boolean match = rawTypeName.equals(catName) || (!catSlug.isEmpty() && rawTypeName.equalsIgnoreCase(catSlug));
                    if (!match && catName.length() >= 2) {
                        match = rawTypeName.contains(catName) || catName.contains(rawTypeName);
                    }
                    if (!match && catSlug.length() >= 2) {
                        match = rawTypeName.contains(catSlug) || catSlug.contains(rawTypeName);
                    }

                    if (match) {
                        statistics.typeTags.put(catName, true);
                    }
                }
            }
        }
    }

    /**
     * Requests the current page with the current filters. While loading is true, a second call
     * does nothing until finishRefresh clears the flag, so every exit path below ends in
     * finishRefresh.
     */
    public final void loadData() {
        if (loading) {
            return;
        }
        loading = true;

        VodApi vodApi = ServiceLocator.INSTANCE.createJsonService(VodApi.class);
        // When ApiGuard reports the service blocked, no request is sent, and finishRefresh(false)
        // still clears loading and stops the spinner.
        if (ApiGuard.isBlocked(vodApi)) {
            finishRefresh(false);
            return;
        }

        // A null or empty sort falls back to "latest", and the other filters are trimmed, with
        // null becoming empty. Because they are final locals, the callbacks see this request's
        // values even if setFilters changes the fields in the meantime.
        String sort = (filterSort == null || filterSort.isEmpty()) ? "latest" : filterSort;
        final String typeFilter = filterType == null ? "" : filterType.trim();
        final String yearFilter = filterYear == null ? "" : filterYear.trim();
        final String area = filterArea == null ? "" : filterArea.trim();

        // Asks for 50 items per page, doing network work on the io scheduler and delivering
        // callbacks on the main thread. onTerminateDetach drops references between the chain and
        // the observer once it ends or is disposed, and failures go through RetryWithDelay before
        // onError is reached.
        vodApi.listMoviesRecommended(typeId, page, 50, typeFilter, sort, 1, yearFilter, area)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3L, 3))
                .subscribe(new BaseObserver<PageResult<VodBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so that onDestroy and resetAndLoad can cancel this request.
                        disposable = d;
                    }

                    @Override
                    public void onNext(PageResult<VodBean> result) {
                        if (result != null && result.isSuccess()) {
                            List<VodBean> vods = result.getData().getList();
                            if (vods != null && !vods.isEmpty()) {
                                LogUtils.d("RecommendMoreFragment", "获取到推荐影片数量: " + vods.size() + ", 分类ID: " + typeId + ", 分类名称: " + categoryName);
                                // Page 1 replaces the rows and later pages append, so a refresh
                                // never duplicates rows.
                                if (page == 1) {
                                    items.clear();
                                }
                                items.addAll(vods);

                                // Only unfiltered results feed allVods, so filtered pages never
                                // narrow the source for the statistics.
                                boolean isDefaultFilter = yearFilter.isEmpty() && typeFilter.isEmpty() && area.isEmpty();
                                if (isDefaultFilter) {
                                    if (page == 1) {
                                        allVods.clear();
                                    }
                                    allVods.addAll(vods);
                                }

                                adapter.setItems(items);
                                adapter.notifyDataSetChanged();

                                // Total pages come from the server's total and page size. For
                                // example, total 120 with limit 50 gives ceil(2.4) = 3, so page 2
                                // keeps hasMore true and page 3 ends paging.
                                int totalPages = (int) Math.ceil((double) result.getData().getTotal() / result.getData().getLimit());
                                hasMore = page < totalPages;
                                refreshLayout.setNoMoreData(!hasMore);
                                LogUtils.d("RecommendMoreFragment", "当前页: " + page + ", 总页数: " + totalPages + ", 还有更多数据: " + hasMore);
                            } else {
                                // An empty first page clears the grid, and also allVods when
                                // unfiltered. An empty later page keeps the rows already shown.
                                if (page == 1) {
                                    ToastUtils.showShort("暂无推荐影片");
                                    items.clear();
                                    if (yearFilter.isEmpty() && typeFilter.isEmpty() && area.isEmpty()) {
                                        allVods.clear();
                                    }
                                    adapter.setItems(items);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    ToastUtils.showShort("没有更多推荐影片了");
                                }
                                hasMore = false;
                                refreshLayout.setNoMoreData(true);
                            }
                        } else {
                            // An unsuccessful result keeps the current rows but stops paging, and
                            // it is still finished as a success below.
                            ToastUtils.showShort("获取推荐影片失败");
                            hasMore = false;
                            refreshLayout.setNoMoreData(true);
                        }
                        // Clears loading and closes the header or the footer, depending on which
                        // page this was.
                        finishRefresh(true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtils.e("RecommendMoreFragment", "获取推荐数据失败", e);
                        ToastUtils.showShort("网络错误，请检查网络连接");
                        hasMore = false;
                        refreshLayout.setNoMoreData(true);
                        // Reports failure to the header or footer. Since hasMore is now false,
                        // load-more stays stopped until a reset.
                        finishRefresh(false);
                    }

                    @Override
                    public void onComplete() {
                        finishRefresh(true);
                    }
                });
    }

    /**
     * Builds the three-column grid with its adapter and spacing, and wires the refresh header to
     * resetAndLoad and the footer to loadMore. bindViews must have run first.
     */
    public final void setupList() {
        adapter = new MultiTypeAdapter();

        // Only VodBean rows are registered, and every card click goes to openVod.
        adapter.register(VodBean.class, new LatestMovieGridBinder(RecommendMoreFragment::openVod));
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        int spacing = getResources().getDimensionPixelSize(R.dimen.grid_item_spacing_small);
        recyclerView.addItemDecoration(new GridSpacingDecoration(3, spacing, false));

        // The cast requires the current animator to be a SimpleItemAnimator, as RecyclerView's
        // default one is; CustomItemAnimator then replaces it.
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);

        recyclerView.setItemAnimator(new CustomItemAnimator());
        recyclerView.setHasFixedSize(true);

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Pull-to-refresh keeps the old rows until page 1 arrives, unlike reload.
                RecommendMoreFragment.this.resetAndLoad();
            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                RecommendMoreFragment.this.loadMore();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When a drag starts, a RecommendMoreActivity host is asked to collapse.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && getActivity() instanceof RecommendMoreActivity) {
                    ((RecommendMoreActivity) getActivity()).collapseIfExpanded();
                }
            }
        });
    }

    /**
     * Only a view whose tag is a VodBean starts playback; any other tag is ignored.
     */
    public static void openVod(View view) {
        Object tag = view.getTag();
        if (tag instanceof VodBean) {
            PlayActivity.start((VodBean) tag);
        }
    }

    /**
     * Clears the grid at once and forces loading off, so it starts even with a request in flight.
     * resetAndLoad instead keeps the old rows until page 1 arrives.
     */
    public final void reload() {
        items.clear();
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
        // Resetting page first makes onNext treat the reply as page 1 and makes finishRefresh
        // close the refresh header.
        page = 1;
        hasMore = true;
        loading = false;
        loadData();
    }

    /**
     * Called by the footer. When a request is running or there are no more pages, it still calls
     * finishLoadMore so the footer spinner stops.
     */
    public final void loadMore() {
        if (loading || !hasMore) {
            refreshLayout.finishLoadMore();
            return;
        }
        // Incremented before the request, so finishRefresh sees page > 1 and closes the footer
        // rather than the header.
        page++;
        loadData();
    }

    /**
     * Chooses the indicator by page: page 1 closes the refresh header, and any later page, e.g.
     * page 3, calls finishLoadMore(success).
     */
    public final void finishRefresh(boolean success) {
        loading = false;
        if (page == 1) {
            refreshLayout.finishRefresh(success);
        } else {
            refreshLayout.finishLoadMore(success);
        }
    }

    /**
     * Cancels any request in flight and restarts from page 1 without clearing the rows on screen;
     * onNext replaces them when page 1 arrives.
     */
    public final void resetAndLoad() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        // A cancelled load-more would otherwise leave the footer spinning, because once page is
        // back at 1, finishRefresh closes only the header.
        if (loading && page > 1) {
            refreshLayout.finishLoadMore(false);
        }
        page = 1;
        hasMore = true;
        loading = false;
        loadData();
    }

    /**
     * A null argument becomes an empty string, or "latest" for sort. An empty sort is kept here
     * and turned into "latest" by loadData. Every call restarts from page 1 through resetAndLoad.
     */
    public void setFilters(String year, String type, String area, String sort) {
        this.filterYear = year == null ? "" : year;
        this.filterType = type == null ? "" : type;
        this.filterArea = area == null ? "" : area;
        this.filterSort = sort == null ? "latest" : sort;
        resetAndLoad();
    }

    /**
     * When allVods has entries it is returned itself, so changes to the result change allVods.
     * Otherwise the result is a new list of the VodBean rows currently shown.
     */
    public final List<VodBean> getVodList() {
        if (!allVods.isEmpty()) {
            return allVods;
        }

        List<VodBean> vodList = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof VodBean) {
                vodList.add((VodBean) item);
            }
        }
        return vodList;
    }
}
