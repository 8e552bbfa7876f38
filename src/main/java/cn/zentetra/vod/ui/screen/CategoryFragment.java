/*
 * Shows one video category as a paged grid under rows of filters, loaded by pull-to-refresh and
 * load-more. Filter selectors for region, type, year, tag and sort are built from the category's
 * extend data and a tag config string. A filter-metadata request then widens them and adds an
 * optional extra group. When the adapter reports a filter change, the list goes back to page 1 and
 * reloads. loadPage is guarded by the shared loading flag, asks for 18 items per page, and either
 * replaces or appends the shared list. Throughout, the code switches the enclosing ViewPager2's
 * user input off and on so vertical scrolls and filter touches don't flip pages. It also posts
 * EventBus events for the title text, the scroll lock and whether the list has left its top.
 */
package cn.zentetra.vod.ui.screen;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import api.CategoryApi;
import api.VodApi;

import app.config.ConfigStore;
import app.session.ApiGuard;
import app.session.ServiceLocator;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.AppTagFilterConfigBean;
import cn.zentetra.vod.bean.BaseResult;
import cn.zentetra.vod.bean.ExtendBean;
import cn.zentetra.vod.bean.MovieLibraryFilterMetaBean;
import cn.zentetra.vod.bean.PageResult;
import cn.zentetra.vod.bean.TypeBean;
import cn.zentetra.vod.bean.VodBean;
import cn.zentetra.vod.ui.home.DividerItemDecoration2;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

import retry.RetryWithDelay;

import org.greenrobot.eventbus.EventBus;

import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.listener.SimpleMultiPurposeListener;

import io.reactivex.Observer;

import io.reactivex.disposables.Disposable;

public class CategoryFragment extends Fragment {

    /**
     * Minimum vertical travel, in pixels, before a move counts as a vertical scroll in both touch
     * listeners.
     */
    public static final float TOUCH_SLOP = 8.0F;
    /**
     * Angle in degrees, measured from horizontal, that a move must exceed to count as vertical in
     * the refresh layout's touch listener.
     */
    public static final float ANGLE_THRESHOLD = 60.0F;

    public SmartRefreshLayout refreshLayout;
    public RecyclerView recyclerView;
    public MainRecyclerViewAdapter adapter;

    /**
     * Category read from the arguments; while it is null, bindFilters, loadPage and the title
     * methods return early.
     */
    public TypeBean typeBean;
    /**
     * Starts as an empty selector so title code reading getCurrent before bindFilters runs has an
     * object to call; bindFilters replaces it.
     */
    public TitleSelector regionFilter = new TitleSelector();
    public TitleSelector typeFilter = new TitleSelector();
    public TitleSelector yearFilter = new TitleSelector();
    @Nullable
    public TitleSelector tagFilter;
    public TitleSelector sortFilter = new TitleSelector();
    @Nullable
    public TitleSelector extraFilter;

    /**
     * The single list handed to the adapter; it is cleared and refilled for page 1 and appended to
     * for later pages.
     */
    public List<VodBean> vods = new ArrayList<>();
    /**
     * One-based page number. It is raised before a load-more request and lowered again when that
     * request fails, so a retry asks for the same page.
     */
    public int page = 1;
    /**
     * The list request in flight; it is replaced on each subscribe so selection changes and
     * onDestroyView can cancel only the latest one.
     */
    public Disposable requestDisposable;
    /**
     * The filter-metadata request in flight; an older one is disposed when a newer one subscribes.
     */
    public Disposable filterDisposable;

    public ViewPager2 viewPager;

    /**
     * Set from the adapter's touch-state callback; while true, input is not re-enabled and the
     * pager's inner RecyclerView swallows its touches.
     */
    public boolean touching = false;
    /**
     * Set on a vertical drag and cleared 200 or 300 ms after the list goes idle, but only if no
     * load is running.
     */
    public boolean scrolling = false;
    /**
     * The state applyInputEnabled last requested, so repeated calls with the same value post
     * nothing; direct setUserInputEnabled calls elsewhere don't update it.
     */
    public boolean inputDisabled = false;
    /**
     * Down position shared by the refresh layout's touch listener and the list's item touch
     * listener; each of them records it on ACTION_DOWN.
     */
    public float touchDownX = 0.0F;
    public float touchDownY = 0.0F;

    /**
     * True from the start of loadPage until onComplete or onError, or until a selection change or
     * onDestroyView clears it; while true, loadPage returns at once.
     */
    public boolean loading = false;
    public boolean autoLoadEnabled = true;
    /**
     * Whether the last event posted said the list had left its top, so ShowFilterEvent is posted
     * only on a change.
     */
    public boolean scrolledAway = false;

    /**
     * Stores the category in the arguments bundle under the key onCreate reads back, so it
     * survives fragment recreation.
     */
    public static CategoryFragment newInstance(TypeBean typeBean) {
        CategoryFragment fragment = new CategoryFragment();
        Bundle args = new Bundle();
        args.putSerializable("typeBean", typeBean);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, typeBean stays null and the fragment loads nothing.
        if (getArguments() != null) {
            typeBean = (TypeBean) getArguments().getSerializable("typeBean");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The order matters: setupRecyclerView uses the views bound here and ends with
        // autoRefresh, whose load calls applyInputEnabled, which needs viewPager already found.
        View view = inflater.inflate(R.layout.fragment_category, container, false);
        bindViews(view);
        attachViewPager(container);
        setupRecyclerView();
        return view;
    }

    public final void bindViews(@NonNull View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_category_content);
        refreshLayout = (SmartRefreshLayout) view.findViewById(R.id.srl_category);
    }

    /**
     * Looks for the hosting ViewPager2 first in the container, then in the container's parent,
     * then by a depth-first search of the whole decor view, which takes the first ViewPager2 it
     * meets. Any exception is printed, and viewPager is then left as it was.
     */
    public final void attachViewPager(@Nullable ViewGroup container) {
        try {
            if (container instanceof ViewPager2) {
                viewPager = (ViewPager2) container;
                disableViewPagerTouch(viewPager);
            } else if (container != null && container.getParent() instanceof ViewPager2) {
                viewPager = (ViewPager2) container.getParent();
                disableViewPagerTouch(viewPager);
            } else if (getActivity() != null) {
                View rootView = getActivity().getWindow().getDecorView();
                findViewPagerIn(rootView);
                if (viewPager != null) {
                    disableViewPagerTouch(viewPager);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Depth-first pre-order search that writes its result into viewPager and stops as soon as that
     * field is set. Because of this, a ViewPager2 assigned earlier would end the loop after the
     * first child.
     */
    public final void findViewPagerIn(View view) {
        if (view instanceof ViewPager2) {
            viewPager = (ViewPager2) view;
            return;
        }

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                findViewPagerIn(vg.getChildAt(i));
                if (viewPager != null) {
                    return;
                }
            }
        }
    }

    public final void setupRecyclerView() {
        // Adds the divider and the spacing decoration only when the list has none, so a second
        // call doesn't stack the offsets.
        if (recyclerView.getItemDecorationCount() == 0) {
            DividerItemDecoration2 dividerItemDecoration = new DividerItemDecoration2(getContext(), 0, false);
            dividerItemDecoration.setDrawable(getContext().getResources().getDrawable(R.drawable.divider_image));
            recyclerView.addItemDecoration(dividerItemDecoration);

            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                           @NonNull RecyclerView parent,
                                           @NonNull RecyclerView.State state) {
                    // Position 0 and NO_POSITION (-1) fail the check below and get no horizontal
                    // offsets.
                    int position = parent.getChildAdapterPosition(view);

                    if (position > 0) {
                        int spacing = (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                10,
                                getResources().getDisplayMetrics());

                        // 第一个位置之后按三列网格排列
                        int column = (position - 1) % 3;
                        if (column == 0) {
                            outRect.left = spacing;
                            outRect.right = 0;
                        } else if (column == 2) {
                            outRect.left = 0;
                            outRect.right = spacing;
                        } else {
                            outRect.left = 0;
                            outRect.right = 0;
                        }
                    }
                }
            });
        }

        recyclerView.setItemAnimator(null);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);

        // updateTopScroll and isScrolledDown cast this manager to LinearLayoutManager, so it must
        // stay a subclass of it or those casts throw.
        MainRecyclerViewAdapter.GridLayoutManager layoutManager =
                new MainRecyclerViewAdapter.GridLayoutManager(getContext());
        layoutManager.setItemPrefetchEnabled(true);
        // Prefetches 15 items, close to the 18 requested per page.
        layoutManager.setInitialPrefetchItemCount(15);
        recyclerView.setLayoutManager(layoutManager);

        // The touch and scroll listeners are registered before the adapter and the first load, so
        // input toggling is active from the first refresh.
        setupTouchListeners();
        setupScrollListener();

        refreshLayout.setEnableRefresh(true);
        refreshLayout.setEnableLoadMore(true);
        refreshLayout.setEnableAutoLoadMore(true);
        refreshLayout.setEnableOverScrollBounce(false);
        refreshLayout.setEnableOverScrollDrag(false);
        // Load-more is not offered while the grid doesn't fill the screen, so a short first page
        // can't trigger page 2 on its own.
        refreshLayout.setEnableLoadMoreWhenContentNotFull(false);
        // A pull resets to page 1. If a load is already running, loadPage returns without
        // requesting anything.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                applyInputEnabled(false);
                page = 1;
                loadPage();
            }
        });
        // If a load is already running, the indicator is closed at once without raising page, so
        // page never moves ahead of the data shown.
        refreshLayout.setOnLoadMoreListener(new com.scwang.smartrefresh.layout.listener.OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                if (!loading) {
                    applyInputEnabled(false);
                    page++;
                    loadPage();
                } else {
                    refreshLayout.finishLoadMore();
                }
            }
        });

        // Keeps the parent screen's scroll lock on for as long as the layout is loading and
        // releases it when loading finishes or the layout returns to idle. Input is re-enabled
        // there only when no load runs and no finger is down.
        refreshLayout.setOnMultiPurposeListener(new SimpleMultiPurposeListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                EventBus.getDefault().post(new Library2Fragment.ScrollLockEvent(true));
                applyInputEnabled(false);
            }

            @Override
            public void onStateChanged(@NonNull RefreshLayout refreshLayout,
                                       @NonNull com.scwang.smartrefresh.layout.constant.RefreshState oldState,
                                       @NonNull com.scwang.smartrefresh.layout.constant.RefreshState newState) {
                if (newState == com.scwang.smartrefresh.layout.constant.RefreshState.Loading) {
                    EventBus.getDefault().post(new Library2Fragment.ScrollLockEvent(true));
                    applyInputEnabled(false);
                } else if (newState == com.scwang.smartrefresh.layout.constant.RefreshState.LoadFinish || newState == com.scwang.smartrefresh.layout.constant.RefreshState.None) {
                    EventBus.getDefault().post(new Library2Fragment.ScrollLockEvent(false));
                    if (!loading && !touching) {
                        applyInputEnabled(true);
                    }
                }
            }
        });

        adapter = new MainRecyclerViewAdapter(getActivity(), recyclerView);
        // Cancels any list request still in flight and clears loading so the page 1 load for the
        // new filters isn't skipped by loadPage's guard. finishLoadMore closes the indicator the
        // cancelled request would have closed.
        adapter.setSelectionListener(new MainRecyclerViewAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged() {
                page = 1;
                if (requestDisposable != null && !requestDisposable.isDisposed()) {
                    requestDisposable.dispose();
                    refreshLayout.finishLoadMore();
                }
                loading = false;
                loadPage();
                postTitleUpdate();
            }
        });
        // Turns pager input off while the adapter reports a touch and back on when it ends. These
        // calls go straight to setUserInputEnabled, not through applyInputEnabled, so
        // inputDisabled is not updated here.
        adapter.setTouchStateListener(new MainRecyclerViewAdapter.TouchStateListener() {
            @Override
            public void onTouchStateChanged(boolean isTouching) {
                touching = isTouching;
                if (viewPager != null) {
                    viewPager.setUserInputEnabled(!isTouching);
                    if (isTouching) {
                        try {
                            // 通过反射取得 ViewPager2 内部的 RecyclerView
                            Field field = ViewPager2.class.getDeclaredField("mRecyclerView");
                            field.setAccessible(true);
                            RecyclerView recyclerView = (RecyclerView) field.get(viewPager);
                            if (recyclerView != null) {
                                recyclerView.requestDisallowInterceptTouchEvent(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Half a second after a touch starts, input is restored if the touch has
                        // already ended and the release callback didn't manage it.
                        getView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!touching && viewPager != null) {
                                    viewPager.setUserInputEnabled(true);
                                }
                            }
                        }, 500L);
                    }
                }
            }
        });
        recyclerView.setAdapter(adapter);

        // Runs after the adapter exists so bindFilters can push the filter groups into it.
        // autoRefresh then fires onRefresh, which makes the first page 1 load.
        bindFilters();

        refreshLayout.autoRefresh();

        postTitleUpdate();
    }

    @Nullable
    public final TitleSelector buildTagFilter() {
        String cfg = ConfigStore.getString("tag_filter");
        if (TextUtils.isEmpty(cfg)) {
            return null;
        }
        try {
            AppTagFilterConfigBean config = new com.google.gson.Gson().fromJson(
                    cfg,
                    AppTagFilterConfigBean.class);
            if (config == null || !config.isEnabled() || config.getItems() == null || config.getItems().isEmpty()) {
                return null;
            }

            List<AppTagFilterConfigBean.Item> items = new ArrayList<>(config.getItems());
            // Sorts ascending by sort value, with null items counting as 0. Collections.sort is
            // stable, so equal values keep their config order.
            Collections.sort(items, new Comparator<AppTagFilterConfigBean.Item>() {
                @Override
                public int compare(AppTagFilterConfigBean.Item left, AppTagFilterConfigBean.Item right) {
                    int leftSort = left != null ? left.getSort() : 0;
                    int rightSort = right != null ? right.getSort() : 0;
                    return Integer.compare(leftSort, rightSort);
                }
            });

            List<TitleItem> titles = new ArrayList<>();
            // The first entry carries the config's all-label with an empty value, meaning no tag
            // constraint, and it is selected by default.
            titles.add(new TitleItem(config.getAllLabel(), ""));
            for (AppTagFilterConfigBean.Item item : items) {
                if (item == null || !item.isEnabled()) {
                    continue;
                }
                String name = item.getTitle() != null ? item.getTitle().trim() : "";
                String ids = joinTagIds(item.getTagIds());
                // Items with a blank title or no positive ids are dropped. For example, ids [0]
                // join to "" and that item is skipped, while ids [3, 5] become "3,5".
                if (name.isEmpty() || ids.isEmpty()) {
                    continue;
                }
                titles.add(new TitleItem(name, ids));
            }

            // If only the all entry survived, no row is built, because there would be nothing to
            // choose.
            if (titles.size() <= 1) {
                return null;
            }

            TitleSelector selector = new TitleSelector();
            selector.setTitles(titles);
            selector.select(titles.get(0));
            return selector;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Rebuilds every selector from scratch. Each of region, type and year starts with an all entry
     * whose value is "", followed by trimmed non-empty CSV values used as both title and value.
     * For example, values " 动作" and " " give 动作 and nothing. Afterwards the extra group is cleared
     * until metadata arrives, and the filter metadata is requested.
     */
    public final void bindFilters() {
        if (typeBean == null) {
            return;
        }

        ExtendBean extendBean = typeBean.getExtend();

        typeFilter = new TitleSelector();
        String[] types = MovieFilterHelper.splitCsv(extendBean != null ? extendBean.getCategory() : null);
        List<TitleItem> typeTitles = new ArrayList<>();
        typeTitles.add(new TitleItem("全部类型", ""));
        for (String value : types) {
            String name = value != null ? value.trim() : "";
            if (!name.isEmpty()) {
                typeTitles.add(new TitleItem(name, name));
            }
        }
        typeFilter.setTitles(typeTitles);
        // Index 0 is always the all entry, because it is added before the loop.
        typeFilter.select((TitleItem) typeFilter.getTitles().get(0));

        regionFilter = new TitleSelector();
        String[] regions = MovieFilterHelper.splitCsv(extendBean != null ? extendBean.getArea() : null);
        List<TitleItem> regionTitles = new ArrayList<>();
        regionTitles.add(new TitleItem("全部地区", ""));
        for (String value : regions) {
            String name = value != null ? value.trim() : "";
            if (!name.isEmpty()) {
                regionTitles.add(new TitleItem(name, name));
            }
        }
        regionFilter.setTitles(regionTitles);
        regionFilter.select((TitleItem) regionFilter.getTitles().get(0));

        yearFilter = new TitleSelector();
        String[] years = MovieFilterHelper.splitCsv(extendBean != null ? extendBean.getYear() : null);
        List<TitleItem> yearTitles = new ArrayList<>();
        yearTitles.add(new TitleItem("全部年份", ""));
        for (String value : years) {
            String name = value != null ? value.trim() : "";
            if (!name.isEmpty()) {
                yearTitles.add(new TitleItem(name, name));
            }
        }
        yearFilter.setTitles(yearTitles);
        yearFilter.select((TitleItem) yearFilter.getTitles().get(0));

        tagFilter = buildTagFilter();
        extraFilter = null;

        // Four fixed sort keys, with the first (hits) selected by default.
        sortFilter = new TitleSelector();
        List<TitleItem> sortTitles = new ArrayList<>();
        sortTitles.add(new TitleItem("最多播放", "hits"));
        sortTitles.add(new TitleItem("最近更新", "time"));
        sortTitles.add(new TitleItem("最多收藏", "store_num"));
        sortTitles.add(new TitleItem("最高评分", "score"));
        sortFilter.setTitles(sortTitles);
        sortFilter.select(sortTitles.get(0));

        if (adapter != null) {
            // The argument order is region, type, year, tag, extra, sort, the same as in the
            // metadata callback; keep both in step with the adapter.
            adapter.setGroups(
                    MovieFilterHelper.nonEmptyTitles(regionFilter),
                    MovieFilterHelper.nonEmptyTitles(typeFilter),
                    MovieFilterHelper.nonEmptyTitles(yearFilter),
                    MovieFilterHelper.nonEmptyTitles(tagFilter),
                    extraFilter,
                    sortFilter);
            adapter.notifyDataSetChanged();
            postTitleUpdate();
        }
        // The metadata request runs even when the adapter doesn't exist yet; its result then
        // updates the selectors without pushing them.
        requestFilterMeta();
    }

    @NonNull
    public final String joinTagIds(@Nullable List<Integer> ids) {
        if (ids == null || ids.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (Integer id : ids) {
            if (id == null || id <= 0) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(id);
        }
        return builder.toString();
    }

    public final void requestFilterMeta() {
        // A detached fragment or a missing category makes no request.
        if (typeBean == null || !isAdded()) {
            return;
        }

        CategoryApi categoryApi = ServiceLocator.INSTANCE.createJsonService(CategoryApi.class);
        if (ApiGuard.isNull(categoryApi)) {
            return;
        }

        categoryApi.getMovieFilterMeta(typeBean.getTypeId())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3L, 3))
                .subscribe(new Observer<BaseResult<MovieLibraryFilterMetaBean>>() {
                    // Only the newest metadata request is kept; an older one is disposed so two
                    // responses can't both append to the selectors.
                    @Override
                    public void onSubscribe(Disposable d) {
                        if (filterDisposable != null && !filterDisposable.isDisposed()) {
                            filterDisposable.dispose();
                        }
                        filterDisposable = d;
                    }

                    @Override
                    public void onNext(BaseResult<MovieLibraryFilterMetaBean> result) {
                        if (result == null || !result.isSuccess() || result.getData() == null) {
                            return;
                        }
                        // Checked again because the response arrives later, when the fragment may
                        // already be detached.
                        if (!isAdded()) {
                            return;
                        }

                        MovieLibraryFilterMetaBean meta = result.getData();
                        // Appends to the type, region and year selectors that bindFilters built,
                        // leaves the tag selector as it is, and replaces the extra group with one
                        // built from the metadata.
                        MovieFilterHelper.appendSubCategories(typeFilter, meta.getSubCategories());
                        MovieFilterHelper.appendTags(regionFilter, meta.getRegions());
                        MovieFilterHelper.appendTags(yearFilter, meta.getYears());
                        extraFilter = MovieFilterHelper.createTitles(meta);

                        if (adapter != null) {
                            adapter.setGroups(
                                    MovieFilterHelper.nonEmptyTitles(regionFilter),
                                    MovieFilterHelper.nonEmptyTitles(typeFilter),
                                    MovieFilterHelper.nonEmptyTitles(yearFilter),
                                    MovieFilterHelper.nonEmptyTitles(tagFilter),
                                    extraFilter,
                                    sortFilter);
                            adapter.notifyDataSetChanged();
                            postTitleUpdate();
                        }
                    }

                    // Errors are dropped, so the filters stay as bindFilters built them.
                    @Override public void onError(Throwable e) {}
                    @Override public void onComplete() {}
                });
    }

    /**
     * Loads the current page with the current selections and closes the matching indicator:
     * refresh for page 1, load-more otherwise. The loading flag makes a second call a no-op until
     * the first finishes.
     */
    public final void loadPage() {
        if (loading) {
            return;
        }

        loading = true;

        // With no category, the loading flag is cleared again and the open indicator is closed as
        // successful.
        if (typeBean == null) {
            loading = false;
            if (page == 1) {
                refreshLayout.finishRefresh();
            } else {
                refreshLayout.finishLoadMore();
            }
            return;
        }

        applyInputEnabled(false);

        VodApi vodApi = ServiceLocator.INSTANCE.createJsonService(VodApi.class);
        if (ApiGuard.isNull(vodApi)) {
            loading = false;
            if (page == 1) {
                refreshLayout.finishRefresh(false);
            } else {
                refreshLayout.finishLoadMore(false);
            }
            return;
        }

        // The selected sort value, or "" when none is selected, is normalized by MovieFilterHelper
        // before it is sent.
        String sortValue = MovieFilterHelper.normalizeSortKey(
                sortFilter.getCurrent() != null ? sortFilter.getCurrent().getValue() : "");
        // The pay type is sent only when the extra group exists; otherwise it is "".
        String payTypeValue = extraFilter != null
                ? MovieFilterHelper.normalizePayType(
                extraFilter.getCurrent() != null ? extraFilter.getCurrent().getValue() : "")
                : "";

        String typeCategoryValue = MovieFilterHelper.normalizedValue(
                typeFilter != null ? typeFilter.getCurrent() : null);
        String regionValue = MovieFilterHelper.normalizedValue(
                regionFilter != null ? regionFilter.getCurrent() : null);
        String yearValue = MovieFilterHelper.normalizedValue(
                yearFilter != null ? yearFilter.getCurrent() : null);

        String tagValue = MovieFilterHelper.normalizedValue(
                tagFilter != null ? tagFilter.getCurrent() : null);

        // Requests 18 items for the current page; the literal "" argument is passed unchanged on
        // every call.
        vodApi.listMoviesAdvanced(
                typeBean.getTypeId(),
                typeCategoryValue,
                page,
                18,
                sortValue,
                yearValue,
                regionValue,
                tagValue,
                "",
                payTypeValue)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3L, 3))
                .subscribe(new Observer<PageResult<VodBean>>() {
                    // Disposes an older list request and keeps this one, so only the newest
                    // response updates vods.
                    @Override
                    public void onSubscribe(Disposable d) {
                        if (requestDisposable != null && !requestDisposable.isDisposed()) {
                            requestDisposable.dispose();
                        }
                        requestDisposable = d;
                    }

                    @Override
                    public void onNext(PageResult<VodBean> result) {
                        // A successful result has its data's list read directly.
                        if (result != null && result.isSuccess()) {

                            List<VodBean> newData = result.getData().getList();
                            if (newData != null && !newData.isEmpty()) {
                                // Page 1 replaces the whole list. Later pages append and report
                                // only the inserted range. For example, with 18 items shown and 18
                                // new ones, it inserts at 18 with a count of 18.
                                if (page == 1) {
                                    vods.clear();
                                    vods.addAll(newData);
                                    adapter.setDataList(vods);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    int startPosition = vods.size();
                                    vods.addAll(newData);
                                    adapter.setDataList(vods);
                                    adapter.notifyItemRangeInserted(startPosition, newData.size());
                                }

                                // Re-enables input once the list is idle. If the list is still
                                // scrolling, a one-shot listener waits for idle and then removes
                                // itself.
                                recyclerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                                            if (!loading && !touching) {
                                                applyInputEnabled(true);
                                            }
                                        } else {
                                            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                                @Override
                                                public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                                                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                                        rv.removeOnScrollListener(this);
                                                        if (!loading && !touching) {
                                                            applyInputEnabled(true);
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });

                                // For example, total 40 with limit 18 gives ceil(2.22) = 3 pages,
                                // so load-more stops after page 3. A limit of 0 gives an infinite
                                // double, which casts to Integer.MAX_VALUE, so no-more-data is
                                // never set.
                                int totalPages = (int) Math.ceil((double) result.getData().getTotal() / result.getData().getLimit());
                                refreshLayout.setNoMoreData(page >= totalPages);
                            } else {
                                // An empty page clears the grid only on page 1. On any page it
                                // marks that no more data follows.
                                if (page == 1) {
                                    vods.clear();
                                    adapter.setDataList(vods);
                                    adapter.notifyDataSetChanged();
                                }
                                refreshLayout.setNoMoreData(true);
                            }

                            postTitleUpdate();
                        } else {
                            // An unsuccessful result marks the refresh failed on page 1, or rolls
                            // page back and marks load-more failed on later pages.
                            if (page == 1) {
                                refreshLayout.finishRefresh(false);
                            } else {
                                page--;
                                refreshLayout.finishLoadMore(false);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        if (page == 1) {
                            refreshLayout.finishRefresh(false);
                        } else {
                            page--;
                            refreshLayout.finishLoadMore(false);
                        }
                        loading = false;
                    }

                    @Override
                    public void onComplete() {
                        if (page == 1) {
                            refreshLayout.finishRefresh();
                        } else {
                            refreshLayout.finishLoadMore();
                        }

                        loading = false;

                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!touching) {
                                    applyInputEnabled(true);
                                }
                            }
                        }, 250L);
                    }
                });
    }

    /**
     * Changes pager input only when the requested state differs from inputDisabled, and posts the
     * change to the pager's queue. The flag is updated at once, so calling false and then true
     * before the posts run queues both, and the pager ends up enabled.
     */
    public final void applyInputEnabled(boolean enabled) {
        if (viewPager == null) {
            return;
        }
        if (enabled && inputDisabled) {
            viewPager.post(() -> enableUserInput());
            inputDisabled = false;
        } else if (!enabled && !inputDisabled) {
            viewPager.post(() -> disableUserInput());
            inputDisabled = true;
        }
    }

    private void enableUserInput() {
        viewPager.setUserInputEnabled(true);
    }

    private void disableUserInput() {
        viewPager.setUserInputEnabled(false);
    }


    public final void setupTouchListeners() {
        // While a load runs, any touch only keeps input disabled. Returning false lets the refresh
        // layout still handle every event.
        refreshLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (loading && viewPager != null) {
                    applyInputEnabled(false);
                    return false;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                        scrolling = false;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float dx = Math.abs(event.getX() - touchDownX);
                        float dy = Math.abs(event.getY() - touchDownY);
                        // The angle of the move from horizontal. For example, dx 5 and dy 10 give
                        // 63.4°, which with dy over 8 counts as vertical and disables input, while
                        // dx 10 and dy 10 give 45° and are ignored.
                        double angle = Math.toDegrees(Math.atan2(dy, dx));

                        // 明显的纵向滑动时禁止 ViewPager 横向切换
                        if (dy > TOUCH_SLOP && angle > ANGLE_THRESHOLD) {
                            scrolling = true;
                            applyInputEnabled(false);
                        }
                        break;
                }
                return false;
            }
        });

        // A drag disables input. Idle re-enables it 200 ms later, and only if no load runs and no
        // finger is down. setupScrollListener adds a second, similar listener with a 300 ms delay,
        // and both fire.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    scrolling = true;
                    applyInputEnabled(false);
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!loading) {
                                scrolling = false;
                                if (!touching) {
                                    applyInputEnabled(true);
                                }
                            }
                        }
                    }, 200L);
                }
            }

            @Override public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
            }
        });

        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // While loading, this sets pager input directly, bypassing the inputDisabled flag.
                if (loading && viewPager != null) {
                    viewPager.setUserInputEnabled(false);
                    return false;
                }

                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = e.getX();
                        touchDownY = e.getY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float dx = Math.abs(e.getX() - touchDownX);
                        float dy = Math.abs(e.getY() - touchDownY);

                        // A simpler test than the angle check above: the move must be mostly
                        // vertical and beyond the slop. It then also asks the parent not to
                        // intercept the rest of the gesture.
                        if (dy > dx && dy > TOUCH_SLOP) {
                            scrolling = true;
                            applyInputEnabled(false);
                            rv.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        break;
                }
                // Never intercepts, so the list and its items still handle the gesture themselves.
                return false;
            }

            @Override public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {}
            @Override public void onRequestDisallowInterceptTouchEvent(boolean b) {}
        });
    }

    public final void setupScrollListener() {
        // Sets pager input directly on drag and, 300 ms after idle, when no load or touch is
        // active. Each scroll step also updates the top-of-list events.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    scrolling = true;
                    if (viewPager != null) {
                        viewPager.setUserInputEnabled(false);
                    }
                }
                else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!loading) {
                                scrolling = false;
                                if (viewPager != null && !touching) {
                                    viewPager.setUserInputEnabled(true);
                                }
                            }
                        }
                    }, 300L);

                    if (!loading) {
                        recyclerView.canScrollVertically(1);
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                updateTopScroll(recyclerView);
            }
        });
    }

    public final void updateTopScroll(RecyclerView rv) {
        // The cast relies on the adapter's grid layout manager extending LinearLayoutManager.
        LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
        if (lm == null) {
            return;
        }

        int firstVisible = lm.findFirstVisibleItemPosition();

        // Posts only on transitions. A first visible position above 0 reports leaving the top, and
        // 0 reports a return. NO_POSITION (-1) from an empty list changes nothing.
        if (firstVisible > 0 && !scrolledAway) {
            postNotAtTop();
            scrolledAway = true;
        } else if (firstVisible == 0 && scrolledAway) {
            postAtTop();
            scrolledAway = false;
        }
    }

    /**
     * Builds "type name · region · type · year · tag · extra · sort". Each filter part is added
     * only when MovieFilterHelper.hasMultipleTitles accepts its selector, and the sort part is
     * always added. The string must stay identical to the one postTitleUpdate builds.
     */
    public String getDisplayTitle() {

        if (typeBean == null) {
            return "";
        }

        String typeName = typeBean.getTypeName();

        String regionText = regionFilter.getCurrent() != null
                ? regionFilter.getCurrent().getTitle()
                : "全部地区";
        String typeText = typeFilter.getCurrent() != null
                ? typeFilter.getCurrent().getTitle()
                : "全部类型";
        String yearText = yearFilter.getCurrent() != null
                ? yearFilter.getCurrent().getTitle()
                : "全部年份";
        String sortText = sortFilter.getCurrent() != null
                ? sortFilter.getCurrent().getTitle()
                : "最多播放";

        StringBuilder displayBuilder = new StringBuilder(typeName);

        if (MovieFilterHelper.hasMultipleTitles(regionFilter)) {
            displayBuilder.append(" · ").append(regionText);
        }
        if (MovieFilterHelper.hasMultipleTitles(typeFilter)) {
            displayBuilder.append(" · ").append(typeText);
        }
        if (MovieFilterHelper.hasMultipleTitles(yearFilter)) {
            displayBuilder.append(" · ").append(yearText);
        }
        if (tagFilter != null && tagFilter.getCurrent() != null
                && MovieFilterHelper.hasMultipleTitles(tagFilter)) {
            displayBuilder.append(" · ").append(tagFilter.getCurrent().getTitle());
        }
        if (extraFilter != null && extraFilter.getCurrent() != null
                && MovieFilterHelper.hasMultipleTitles(extraFilter)) {
            displayBuilder.append(" · ").append(extraFilter.getCurrent().getTitle());
        }
        return displayBuilder.append(" · ").append(sortText).toString();
    }

    /**
     * Builds the same string as getDisplayTitle and posts it as a FilterTextEvent. It does nothing
     * while typeBean is null.
     */
    public final void postTitleUpdate() {

        if (typeBean == null) {
            return;
        }

        String typeName = typeBean.getTypeName();

        String regionText = regionFilter.getCurrent() != null
                ? regionFilter.getCurrent().getTitle()
                : "全部地区";
        String typeText = typeFilter.getCurrent() != null
                ? typeFilter.getCurrent().getTitle()
                : "全部类型";
        String yearText = yearFilter.getCurrent() != null
                ? yearFilter.getCurrent().getTitle()
                : "全部年份";
        String sortText = sortFilter.getCurrent() != null
                ? sortFilter.getCurrent().getTitle()
                : "最多播放";

        StringBuilder displayBuilder = new StringBuilder(typeName);

        if (MovieFilterHelper.hasMultipleTitles(regionFilter)) {
            displayBuilder.append(" · ").append(regionText);
        }
        if (MovieFilterHelper.hasMultipleTitles(typeFilter)) {
            displayBuilder.append(" · ").append(typeText);
        }
        if (MovieFilterHelper.hasMultipleTitles(yearFilter)) {
            displayBuilder.append(" · ").append(yearText);
        }
        if (tagFilter != null && tagFilter.getCurrent() != null
                && MovieFilterHelper.hasMultipleTitles(tagFilter)) {
            displayBuilder.append(" · ").append(tagFilter.getCurrent().getTitle());
        }
        if (extraFilter != null && extraFilter.getCurrent() != null
                && MovieFilterHelper.hasMultipleTitles(extraFilter)) {
            displayBuilder.append(" · ").append(extraFilter.getCurrent().getTitle());
        }
        displayBuilder.append(" · ").append(sortText);

        String display = displayBuilder.toString();
        EventBus.getDefault().post(new Library2Fragment.FilterTextEvent(display));

    }

    public final void postAtTop() {
        EventBus.getDefault().post(new Library2Fragment.ShowFilterEvent(false));
    }

    public final void postNotAtTop() {
        EventBus.getDefault().post(new Library2Fragment.ShowFilterEvent(true));
    }

    /**
     * Reports true once the first visible item is past position 0, using the same cast as
     * updateTopScroll.
     */
    public boolean isScrolledDown() {
        if (recyclerView == null || recyclerView.getLayoutManager() == null) {
            return false;
        }
        LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
        return lm.findFirstVisibleItemPosition() > 0;
    }

    /**
     * Closes both indicators, stops any fling, and jumps without animation to the first position.
     */
    public void refreshToTop() {
        if (recyclerView != null) {
            if (refreshLayout != null) {
                refreshLayout.finishLoadMore();
                refreshLayout.finishRefresh();
            }

            try {
                recyclerView.stopScroll();
            } catch (Exception ignored) {}
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Replaces the pager's inner RecyclerView touch listener with one that consumes every event
     * while touching is true. This stops page swipes while the adapter reports a touch. A
     * reflection failure is printed and leaves the pager unchanged.
     */
    public final void disableViewPagerTouch(ViewPager2 viewPager) {
        try {
            // 通过反射取得 ViewPager2 内部的 RecyclerView
            Field field = ViewPager2.class.getDeclaredField("mRecyclerView");
            field.setAccessible(true);
            RecyclerView recyclerView = (RecyclerView) field.get(viewPager);

            if (recyclerView != null) {
                recyclerView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (touching) {
                            return true;
                        }
                        return false;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (requestDisposable != null && !requestDisposable.isDisposed()) {
            requestDisposable.dispose();
        }
        loading = false;
        if (filterDisposable != null && !filterDisposable.isDisposed()) {
            filterDisposable.dispose();
            filterDisposable = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.scrollToSelected();
        }
    }
}
