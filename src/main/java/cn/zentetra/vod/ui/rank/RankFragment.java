/*
 * Shows ranking boards in a fragment. On first visibility it fetches the board list, splits it
 * into a content category and a user category, and pages through the chosen category's boards with
 * a ViewPager whose tabs are the board display names. Each page fetches its board's entries on
 * demand, caches them by board id and reuses the cache when the page is rebuilt. requestId,
 * refreshDisposable and the per-board disposables map keep responses from superseded requests away
 * from the views, and pending work is disposed when the view is destroyed. Tapping a content entry
 * opens playback with a VodBean built from the entry's subject.
 */
package cn.zentetra.vod.ui.rank;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.session.ApiGuard;
import app.session.RetrofitManager;

import app.config.PageHeaderNav;
import app.config.ThemeUtils;

import cn.zentetra.vod.base.BaseMainFragment;
import cn.zentetra.vod.bean.BaseResult;
import cn.zentetra.vod.bean.RankBoardBean;
import cn.zentetra.vod.bean.RankBoardDetailBean;
import cn.zentetra.vod.bean.RankBoardEntryBean;
import cn.zentetra.vod.bean.VodBean;
import cn.zentetra.vod.ui.play.PlayActivity;
import cn.zentetra.vod.ui.seek.SeekActivity;

import com.blankj.utilcode.util.ActivityUtils;
import com.google.android.material.tabs.TabLayout;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import api.VodApi;

import retry.RetryWithDelay;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.scwang.smartrefresh.layout.api.RefreshLayout;


import io.reactivex.Observer;

import io.reactivex.disposables.Disposable;

public class RankFragment extends BaseMainFragment {

    /**
     * Category values are matched against RankBoardBean.getTargetType() and stored as tags on the
     * target tabs; they are also the values currentCategory takes.
     */
    public static final String TARGET_CONTENT = "content";
    public static final String TARGET_USER = "user";

    public TabLayout targetTabs;
    public TabLayout categoryTabs;
    public TabLayout boardTabs;
    public ViewPager boardPager;
    public RankPagerAdapter pagerAdapter;
    public Disposable refreshDisposable;
    public TextView titleView;
    public View headerView;
    public View targetContainer;
    public TextView descriptionView;
    public View globalEmptyView;
    public TextView globalEmptyText;

    /**
     * boards holds the list from the last load, and filteredBoards is the subset for
     * currentCategory that RankPagerAdapter pages over, so applyFilter must rebuild it before the
     * adapter is notified.
     */
    public final List<RankBoardBean> boards = new ArrayList<>();
    public final List<RankBoardBean> filteredBoards = new ArrayList<>();
    /**
     * Entries fetched per board id, reused when a page is instantiated again; cleared on every
     * board reload and when the view is destroyed.
     */
    public final Map<Long, List<RankBoardEntryBean>> entryCache = new HashMap<>();
    /**
     * At most one pending entry request per board id; a new request for the same board disposes
     * the previous one first.
     */
    public final Map<Long, Disposable> disposables = new HashMap<>();

    public String currentCategory = TARGET_CONTENT;
    public boolean boardsLoaded = false;
    /**
     * Incremented by each loadBoards call; callbacks compare their captured copy with it and drop
     * results from superseded requests.
     */
    public int requestId = 0;

    public static RankFragment newInstance() {
        return new RankFragment();
    }

    @Override
    public int getLayoutResID() {
        return cn.zentetra.vod.R.layout.fragment_rank;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        // When the shared page header takes over, the fragment's own title and search icon are
        // hidden.
        if (PageHeaderNav.applyPageHeader(view, "ranking")) {
            titleView.setVisibility(View.GONE);
            View screenSeek = view.findViewById(cn.zentetra.vod.R.id.iv_screen_seek);
            if (screenSeek != null) {
                screenSeek.setVisibility(View.GONE);
            }
        }
        // The search icon is looked up again without a null check, so the layout must contain
        // iv_screen_seek.
        view.findViewById(cn.zentetra.vod.R.id.iv_screen_seek).setOnClickListener(RankFragment::openSeek);
        // The adapter starts with no pages because filteredBoards stays empty until a load
        // finishes, and boardTabs mirrors its page titles.
        pagerAdapter = new RankPagerAdapter();
        boardPager.setAdapter(pagerAdapter);
        boardTabs.setupWithViewPager(boardPager);
        applyIndicatorStyle();
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        // Boards load lazily the first time the fragment becomes visible, and again on later
        // visibility while no load has succeeded.
        loadIfNeeded();
    }

    public void loadIfNeeded() {
        // Skips when boards are loaded, when a list request is still pending, or when there is no
        // view to fill; if ApiGuard rejects the API nothing is stored, so the next call tries
        // again.
        if (!boardsLoaded && refreshDisposable == null && isAdded() && getView() != null) {
            loadBoards();
        }
    }

    @Override
    public void onDestroyView() {
        // Disposing before the view is torn down stops callbacks from writing into detached views,
        // and the cache is dropped together with the pages it served.
        cancelRefreshRequest();
        disposeAllRequests();
        entryCache.clear();
        super.onDestroyView();
    }

    public final void bindViews(View view) {
        headerView = view.findViewById(cn.zentetra.vod.R.id.rank_header);
        titleView = view.findViewById(cn.zentetra.vod.R.id.tv_title);
        targetContainer = view.findViewById(cn.zentetra.vod.R.id.layout_rank_target_container);
        targetTabs = view.findViewById(cn.zentetra.vod.R.id.tl_rank_target);
        categoryTabs = view.findViewById(cn.zentetra.vod.R.id.tl_rank_category);
        boardTabs = view.findViewById(cn.zentetra.vod.R.id.tl_rank_board);
        descriptionView = view.findViewById(cn.zentetra.vod.R.id.tv_rank_board_description);
        boardPager = view.findViewById(cn.zentetra.vod.R.id.vp_rank_board);
        globalEmptyView = view.findViewById(cn.zentetra.vod.R.id.layout_rank_board_global_empty);
        // globalEmptyView is optional in the layout; without it globalEmptyText stays null and
        // showMessage only hides the pager.
        if (globalEmptyView != null) {
            globalEmptyText = globalEmptyView.findViewById(cn.zentetra.vod.R.id.tvEmptyText);
        }
    }

    public static void openSeek(View v) {
        ActivityUtils.startActivity(SeekActivity.class);
    }

    public final void loadBoards() {
        // The counter is bumped first so that callbacks of any earlier request see a stale id and
        // return; old entry requests and cached entries are dropped because the reload may bring
        // different boards.
        final int currentRequestId = ++requestId;
        cancelRefreshRequest();
        disposeAllRequests();
        entryCache.clear();
        VodApi vodApi = RetrofitManager.INSTANCE.create(VodApi.class);
        if (ApiGuard.isUnavailable(vodApi)) {
            return;
        }
        // Network work runs on the io scheduler and results arrive on the main thread, so
        // callbacks can touch views directly; failures go through RetryWithDelay before onError is
        // reached.
        vodApi.getRankBoards()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3, 3))
                .subscribe(new Observer<BaseResult<List<RankBoardBean>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        refreshDisposable = d;
                    }

                    @Override
                    public void onNext(BaseResult<List<RankBoardBean>> baseResult) {
                        // Ignore responses of a request that was superseded by a newer one
                        if (currentRequestId != requestId) {
                            return;
                        }
                        // A null or unsuccessful result counts as not loaded and leaves boards
                        // empty, which takes the empty branch below; loadIfNeeded can then retry
                        // on the next visibility.
                        boardsLoaded = baseResult != null && baseResult.isSuccess();
                        boards.clear();
                        if (boardsLoaded && baseResult.getData() != null) {
                            boards.addAll(baseResult.getData());
                        }
                        if (boards.isEmpty()) {
                            resetViews();
                            showMessage("暂无可用榜单");
                            return;
                        }
                        boolean hasContent = hasBoardNamed(TARGET_CONTENT);
                        // Keeps the user's category if boards still exist for it, otherwise falls
                        // back; e.g. if only "user" boards arrive while currentCategory is
                        // "content", it becomes "user".
                        if (!hasBoardNamed(currentCategory)) {
                            currentCategory = hasContent ? TARGET_CONTENT : TARGET_USER;
                        }
                        setupTabs();
                        applyFilter();
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (currentRequestId != requestId) {
                            return;
                        }
                        boardsLoaded = false;
                        // Clearing the disposable here lets loadIfNeeded start a new load later.
                        refreshDisposable = null;
                        showMessage("榜单加载失败，请下拉重试");
                    }

                    @Override
                    public void onComplete() {
                        // Only the newest request owns refreshDisposable, so an older one
                        // completing must not clear it.
                        if (currentRequestId == requestId) {
                            refreshDisposable = null;
                        }
                    }
                });
    }

    public final void setupTabs() {
        // Listeners are removed first and added back only after the initial selection, so
        // rebuilding tabs never calls applyFilter; loadBoards calls it itself right after.
        targetTabs.clearOnTabSelectedListeners();
        targetTabs.removeAllTabs();
        if (hasBoardNamed(TARGET_CONTENT)) {
            addTargetTab(TARGET_CONTENT, "影片榜");
        }
        if (hasBoardNamed(TARGET_USER)) {
            addTargetTab(TARGET_USER, "用户榜");
        }
        // The target switcher is shown only when both categories have boards; with one category
        // the header shrinks to its short height.
        boolean showCategoryTabs = targetTabs.getTabCount() > 1;
        if (targetContainer != null) {
            targetContainer.setVisibility(showCategoryTabs ? View.VISIBLE : View.GONE);
        }
        targetTabs.setVisibility(showCategoryTabs ? View.VISIBLE : View.GONE);
        setTargetHeight(showCategoryTabs);
        // Selects the tab whose tag equals currentCategory; the tags are the category strings set
        // in addTargetTab.
        for (int i = 0; i < targetTabs.getTabCount(); i++) {
            TabLayout.Tab tab = targetTabs.getTabAt(i);
            if (tab != null && currentCategory.equals(tab.getTag())) {
                tab.select();
                updateTabSelection(tab);
                break;
            }
        }
        targetTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Runs before the tag check so the visual state follows every selection, even of a
                // tab without a category.
                updateTabSelection(tab);
                if (tab == null || tab.getTag() == null) {
                    return;
                }
                String category = String.valueOf(tab.getTag());
                // Selecting the already active category does not refilter, which would rebuild
                // every page and jump back to the first board.
                if (!category.equals(currentCategory)) {
                    currentCategory = category;
                    applyFilter();
                }
            }

            @Override public void onTabUnselected(TabLayout.Tab tab) {}
            @Override public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    public final void addTargetTab(String category, String title) {
        // Each tab is a custom card whose background and text color come from state-list
        // resources, driven by the selected flag that updateTabSelection sets.
        LinearLayout tabCard = new LinearLayout(requireContext());
        tabCard.setGravity(Gravity.CENTER);
        tabCard.setOrientation(LinearLayout.HORIZONTAL);
        tabCard.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        tabCard.setBackgroundResource(cn.zentetra.vod.R.drawable.bg_rank_target_tab);

        TextView titleView = new TextView(requireContext());
        titleView.setText(title);
        titleView.setTextSize(14);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextColor(getResources().getColorStateList(cn.zentetra.vod.R.color.rank_target_text));
        titleView.setGravity(Gravity.CENTER);

        tabCard.addView(titleView);

        TabLayout.Tab tab = targetTabs.newTab().setCustomView(tabCard).setTag(category);
        targetTabs.addTab(tab);
        // Padding is removed and clipping disabled on the tab's own view so the card fills the
        // whole tab cell.
        View tabView = tab.view;
        if (tabView != null) {
            tabView.setPadding(0, 0, 0, 0);
            tab.view.setClipChildren(false);
            tab.view.setClipToPadding(false);
        }
    }

    /**
     * Sets selected on each custom view and its direct children, true only for selectedTab, so
     * card background and text color switch together.
     */
    public final void updateTabSelection(TabLayout.Tab selectedTab) {
        for (int i = 0; i < targetTabs.getTabCount(); i++) {
            TabLayout.Tab tab = targetTabs.getTabAt(i);
            View tabView = tab == null ? null : tab.getCustomView();
            if (tabView == null) {
                continue;
            }
            boolean selected = tab == selectedTab;
            tabView.setSelected(selected);
            if (tabView instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) tabView;
                for (int childIndex = 0; childIndex < viewGroup.getChildCount(); childIndex++) {
                    viewGroup.getChildAt(childIndex).setSelected(selected);
                }
            }
        }
    }

    // The header grows to make room for the target tabs when they are shown
    public final void setTargetHeight(boolean showTargetTabs) {
        // headerView must be bound and have layout params; setLayoutParams is called only when the
        // height actually changes, avoiding a needless relayout.
        ViewGroup.LayoutParams params = headerView.getLayoutParams();
        int height = dp(showTargetTabs ? 188 : 140);
        if (params.height != height) {
            params.height = height;
            headerView.setLayoutParams(params);
        }
    }

    /**
     * Converts dp to pixels with rounding, e.g. 188 dp at density 2.75 gives 517 px and 3 dp gives
     * 8 px.
     */
    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final void applyIndicatorStyle() {
        if (boardTabs == null || getContext() == null) {
            return;
        }
        // Called again from applyFilter after each setupWithViewPager, since the board tab views
        // are rebuilt then.
        int brand = ThemeUtils.getThemeColor(getContext());
        int background = ContextCompat.getColor(requireContext(), cn.zentetra.vod.R.color.color_surface_background);
        // Only an exactly black surface color counts as dark, alpha ignored; e.g. 0xFF121212 is
        // treated as light and gets black text.
        boolean darkBackground = Color.red(background) == 0
                && Color.green(background) == 0
                && Color.blue(background) == 0;
        int textColor = darkBackground ? Color.WHITE : Color.BLACK;
        boardTabs.setSelectedTabIndicatorColor(brand);
        boardTabs.setSelectedTabIndicatorHeight(dp(3));
        // Unselected titles use the contrast color and the selected title uses the theme color.
        boardTabs.setTabTextColors(textColor, brand);
        // The first child, when it is a ViewGroup, is taken as the strip holding the tab views;
        // clearing their backgrounds removes the default tab background.
        if (boardTabs.getChildAt(0) instanceof ViewGroup) {
            ViewGroup tabStrip = (ViewGroup) boardTabs.getChildAt(0);
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setBackground(null);
            }
        }
    }

    public final void applyFilter() {
        // Keeps the server order, taking the boards whose target type equals currentCategory.
        filteredBoards.clear();
        for (RankBoardBean board : boards) {
            if (currentCategory.equals(board.getTargetType())) {
                filteredBoards.add(board);
            }
        }
        // With no boards for the category, board tabs, pager and description are hidden and the
        // shared empty message is shown instead.
        if (filteredBoards.isEmpty()) {
            boardTabs.setVisibility(View.GONE);
            boardPager.setVisibility(View.GONE);
            descriptionView.setVisibility(View.GONE);
            showMessage("暂无可用榜单");
            return;
        }
        showPager();
        boardTabs.setVisibility(View.VISIBLE);
        boardPager.setVisibility(View.VISIBLE);
        descriptionView.setVisibility(View.GONE);
        // getItemPosition returns POSITION_NONE, so this notify destroys and re-instantiates every
        // page; setupWithViewPager then rebuilds the board tabs from the new titles, and the pager
        // jumps to the first board without animation.
        pagerAdapter.notifyDataSetChanged();
        boardTabs.setupWithViewPager(boardPager);
        applyIndicatorStyle();
        boardPager.setCurrentItem(0, false);
    }

    /**
     * Clears the target tabs and empties the pager, and the header returns to its short height.
     */
    public final void resetViews() {
        targetTabs.clearOnTabSelectedListeners();
        targetTabs.removeAllTabs();
        if (targetContainer != null) {
            targetContainer.setVisibility(View.GONE);
        }
        targetTabs.setVisibility(View.GONE);
        categoryTabs.setVisibility(View.GONE);
        boardTabs.setVisibility(View.GONE);
        descriptionView.setVisibility(View.GONE);
        filteredBoards.clear();
        pagerAdapter.notifyDataSetChanged();
        setTargetHeight(false);
    }

    public final void showPager() {
        if (globalEmptyView != null) {
            globalEmptyView.setVisibility(View.GONE);
        }
        boardPager.setVisibility(View.VISIBLE);
    }

    /**
     * The pager is hidden even when the layout has no global empty view.
     */
    public final void showMessage(String message) {
        if (globalEmptyView != null) {
            if (globalEmptyText != null) {
                globalEmptyText.setText(message);
            }
            globalEmptyView.setVisibility(View.VISIBLE);
        }
        boardPager.setVisibility(View.GONE);
    }

    /**
     * Builds one page: the list adapter is chosen by currentCategory at bind time, rows is this
     * page's own list, filled in place before the adapter is notified, and pull-to-refresh always
     * refetches.
     */
    public final void bindBoardPage(View pageView, RankBoardBean board) {
        SmartRefreshLayout refreshLayout = pageView.findViewById(cn.zentetra.vod.R.id.refresh_rank_board);
        RecyclerView recyclerView = pageView.findViewById(cn.zentetra.vod.R.id.rv_rank_board);
        View emptyView = pageView.findViewById(cn.zentetra.vod.R.id.layout_rank_board_empty);
        TextView emptyText = emptyView.findViewById(cn.zentetra.vod.R.id.tvEmptyText);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Without an item animator, full notifyDataSetChanged reloads do not animate.
        recyclerView.setItemAnimator(null);

        final List<RankBoardEntryBean> rows = new ArrayList<>();
        final RecyclerView.Adapter<?> adapter;
        if (TARGET_CONTENT.equals(currentCategory)) {
            RankContentAdapter contentAdapter = new RankContentAdapter(requireContext(), rows);
            adapter = contentAdapter;
            contentAdapter.setDisplayUnit(board.getDisplayUnit());
            // The position is checked against rows so a click arriving after rows changed cannot
            // index past its end.
            contentAdapter.setOnItemClickListener((rowAdapter, itemView, position) -> {
                if (position < 0 || position >= rows.size()) {
                    return;
                }
                PlayActivity.start(toVodBean(rows.get(position)));
            });
        } else {
            RankUserAdapter userAdapter = new RankUserAdapter(requireContext(), rows);
            adapter = userAdapter;
            userAdapter.setDisplayUnit(board.getDisplayUnit());
        }
        recyclerView.setAdapter(adapter);
        // Boards are fetched whole, so only pull-to-refresh is enabled.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(refresh -> onBoardRefresh(
                board,
                pageView,
                rows,
                adapter,
                emptyView,
                emptyText,
                refreshLayout,
                refresh));

        // A cached list, even an empty one, is shown without a request; only a missing key
        // triggers a fetch.
        List<RankBoardEntryBean> cachedRows = entryCache.get(board.getId());
        if (cachedRows != null) {
            rows.clear();
            rows.addAll(cachedRows);
            adapter.notifyDataSetChanged();
            if (rows.isEmpty()) {
                emptyText.setText("暂无符合条件的数据");
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        } else {
            loadBoardEntries(board, pageView, rows, adapter, emptyView, emptyText, refreshLayout, false);
        }
    }

    public final void loadBoardEntries(RankBoardBean board,
                                  View pageView,
                                  List<RankBoardEntryBean> rows,
                                  RecyclerView.Adapter<?> adapter,
                                  View emptyView,
                                  TextView emptyText,
                                  SmartRefreshLayout refreshLayout,
                                  boolean fromUserRefresh) {
        // Any older request for this board is disposed first, so only the latest response fills
        // the page.
        final long boardId = board.getId();
        cancelBoardRequest(boardId);
        VodApi vodApi = RetrofitManager.INSTANCE.create(VodApi.class);
        if (ApiGuard.isUnavailable(vodApi)) {
            // The refresh spinner is stopped here because no request will finish it.
            refreshLayout.finishRefresh();
            return;
        }
        vodApi.getRankBoardDetail(boardId, null)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3, 3))
                .subscribe(new Observer<BaseResult<RankBoardDetailBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.put(boardId, d);
                    }

                    @Override
                    public void onNext(BaseResult<RankBoardDetailBean> baseResult) {
                        // The map entry is removed as the request ends, so a later
                        // cancelBoardRequest finds nothing to dispose.
                        disposables.remove(boardId);
                        if (baseResult == null || !baseResult.isSuccess() || baseResult.getData() == null) {
                            // On a failed result rows already on screen stay, and the failure text
                            // appears only when nothing is shown; the spinner is stopped in
                            // onComplete.
                            if (rows.isEmpty()) {
                                emptyText.setText("榜单加载失败，请下拉重试");
                                emptyView.setVisibility(View.VISIBLE);
                                View recyclerView = pageView.findViewById(cn.zentetra.vod.R.id.rv_rank_board);
                                if (recyclerView != null) {
                                    recyclerView.setVisibility(View.GONE);
                                }
                            }
                            return;
                        }
                        // A null list is treated as empty and cached as such, so later rebinds
                        // show the empty text until the user refreshes.
                        List<RankBoardEntryBean> list = baseResult.getData().getList() == null
                                ? Collections.emptyList() : baseResult.getData().getList();
                        entryCache.put(boardId, list);
                        rows.clear();
                        rows.addAll(list);
                        adapter.notifyDataSetChanged();
                        // The recycler is looked up through pageView, so a page without it only
                        // toggles the empty view.
                        View recyclerView = pageView.findViewById(cn.zentetra.vod.R.id.rv_rank_board);
                        if (rows.isEmpty()) {
                            emptyText.setText("暂无符合条件的数据");
                            emptyView.setVisibility(View.VISIBLE);
                            if (recyclerView != null) {
                                recyclerView.setVisibility(View.GONE);
                            }
                        } else {
                            emptyView.setVisibility(View.GONE);
                            if (recyclerView != null) {
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        disposables.remove(boardId);
                        // Same rule as a failed result: rows already shown are kept.
                        if (rows.isEmpty()) {
                            emptyText.setText("榜单加载失败，请下拉重试");
                            emptyView.setVisibility(View.VISIBLE);
                            View recyclerView = pageView.findViewById(cn.zentetra.vod.R.id.rv_rank_board);
                            if (recyclerView != null) {
                                recyclerView.setVisibility(View.GONE);
                            }
                        }
                        refreshLayout.finishRefresh();
                    }

                    @Override
                    public void onComplete() {
                        refreshLayout.finishRefresh();
                    }
                });
    }

    /**
     * Pull-to-refresh handler; it reuses loadBoardEntries with the page's own views and list.
     */
    private void onBoardRefresh(RankBoardBean board,
                                View pageView,
                                List<RankBoardEntryBean> rows,
                                RecyclerView.Adapter<?> adapter,
                                View emptyView,
                                TextView emptyText,
                                SmartRefreshLayout refreshLayout,
                                RefreshLayout refreshLayout1) {
        loadBoardEntries(board, pageView, rows, adapter, emptyView, emptyText, refreshLayout, true);
    }

    /**
     * Removing the entry before disposing keeps the map free of finished disposables; an unknown
     * id does nothing.
     */
    public final void cancelBoardRequest(long boardId) {
        Disposable disposable = disposables.remove(boardId);
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    public final void cancelRefreshRequest() {
        // Nulling the field together with disposal lets loadIfNeeded see that no list request is
        // pending.
        if (refreshDisposable != null && !refreshDisposable.isDisposed()) {
            refreshDisposable.dispose();
            refreshDisposable = null;
        }
    }

    /**
     * Disposes every pending entry request, then empties the map.
     */
    public final void disposeAllRequests() {
        for (Disposable disposable : disposables.values()) {
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
        }
        disposables.clear();
    }

    /**
     * Linear scan: true as soon as one board's target type equals targetType, false for an empty
     * list.
     */
    public final boolean hasBoardNamed(String targetType) {
        for (RankBoardBean board : boards) {
            if (targetType.equals(board.getTargetType())) {
                return true;
            }
        }
        return false;
    }

    public final VodBean toVodBean(RankBoardEntryBean entry) {
        RankBoardEntryBean.Subject subject = entry.getSubject();
        VodBean vodBean = new VodBean();
        // The subject id is narrowed to int by the cast.
        vodBean.setVodId((int) subject.getId());
        vodBean.setVodName(subject.getTitle());
        vodBean.setVodPic(subject.getCoverImg());
        vodBean.setVodPicThumb(subject.getCoverImg());
        vodBean.setContentType(subject.getContentType());
        // Year and score are set only when positive and stay unset otherwise.
        if (subject.getReleaseYear() > 0) {
            vodBean.setVodYear(String.valueOf(subject.getReleaseYear()));
        }
        if (subject.getScore() > 0) {
            // "0.#" keeps at most one decimal and drops a trailing zero, e.g. 7.86 becomes "7.9"
            // and 8.0 becomes "8".
            DecimalFormat df = new DecimalFormat("0.#");
            vodBean.setVodScore(df.format(subject.getScore()));//评分
        }
        vodBean.setVodActor(subject.getActors());//主演
        vodBean.setVodIntro(subject.getIntro());//简介
        vodBean.setTagText(subject.getTagText());//标签文本
        vodBean.setTagColor(subject.getTagColor());
        vodBean.setTagTextColor(subject.getTagTextColor());//标签文字颜色
        vodBean.setResourceVersion(subject.getResourceVersion());//资源版本
        vodBean.setVodRemarks(subject.getRemarks());
        vodBean.setIsVip(subject.getIsVip());
        vodBean.setIsPayPerView(subject.getIsPayPerView());
        return  vodBean;
    }

    /**
     * Pages over filteredBoards; each page is its own inflated view, which also serves as the page
     * key.
     */
    public class RankPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return filteredBoards.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // Out-of-range positions give an empty title instead of throwing.
            return position >= 0 && position < filteredBoards.size()
                    ? filteredBoards.get(position).getDisplayName() : "";
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Every page counts as changed on each notifyDataSetChanged, which forces the full
            // rebuild applyFilter relies on after a category switch.
            return POSITION_NONE;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The page is added to the container by hand because inflate is called with
            // attachToRoot false.
            RankBoardBean board = filteredBoards.get(position);
            View pageView = LayoutInflater.from(container.getContext())
                    .inflate(cn.zentetra.vod.R.layout.layout_rank_board_page, container, false);
            bindBoardPage(pageView, board);
            container.addView(pageView);
            return pageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // A page leaving the pager also cancels its pending entry request; a cached result
            // remains for the next instantiate.
            container.removeView((View) object);
            if (position >= 0 && position < filteredBoards.size()) {
                cancelBoardRequest(filteredBoards.get(position).getId());
            }
        }
    }
}
