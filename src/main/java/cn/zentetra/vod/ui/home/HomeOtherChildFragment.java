/*
 * Shows one home-screen category as a vertical RecyclerView whose rows (banner, the "最新上架" card, a
 * Top10RankList, a HomeCategory recommend row, TopicCardItem rows and an ExploreMoreItem footer)
 * live in one shared items list bound to a MultiTypeAdapter. Data arrives through a chain of
 * RxJava requests in which each step starts the next from its success or failure handler: banners,
 * the latest listing, rankings built from sub categories or sampled tags, recommendations, then
 * topics. Most rows are placed by scanning items for their class and then either replacing that
 * row or inserting next to a neighbouring row, so a refresh rebuilds rows without emptying the
 * list. resetAndReload disposes the stored subscriptions and clears the progress flags before it
 * reruns the chain. Scroll and touch listeners switch the outer ViewPager2's swiping off while the
 * list moves vertically.
 */
package cn.zentetra.vod.ui.home;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import app.session.ActivityChecks;
import app.session.ApiGuard;
import app.session.ApiHolder;
import app.session.CustomItemAnimator;
import app.session.RetrofitManager;

import cn.zentetra.vod.R;
import cn.zentetra.vod.banner.BannerViewBinder;
import cn.zentetra.vod.banner.BlurBanner;
import cn.zentetra.vod.base.BaseItemFragment;
import cn.zentetra.vod.bean.BannerBean;
import cn.zentetra.vod.bean.BaseResult;
import cn.zentetra.vod.bean.CardBean;
import cn.zentetra.vod.bean.PageResult;
import cn.zentetra.vod.bean.SpecialtTopicBean;
import cn.zentetra.vod.bean.Top10RankBean;
import cn.zentetra.vod.bean.Top10RankList;
import cn.zentetra.vod.bean.TopicDetailGoData;
import cn.zentetra.vod.bean.TypeBean;
import cn.zentetra.vod.bean.UpdateEvent;
import cn.zentetra.vod.bean.VodBean;
import cn.zentetra.vod.card.CardViewBinder;
import cn.zentetra.vod.card.RecommendViewBinder;
import cn.zentetra.vod.ui.play.PlayActivity;
import cn.zentetra.vod.ui.rank.RankListActivity;
import cn.zentetra.vod.ui.rank.TypeRankListActivity;
import cn.zentetra.vod.ui.specialtopic.MovieCardBinder;
import cn.zentetra.vod.ui.specialtopic.TopicCardItem;
import cn.zentetra.vod.ui.specialtopic.TopicDetailActivity;

import com.blankj.utilcode.util.LogUtils;
import com.bumptech.glide.Glide;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import api.CategoryApi;
import api.TopicApi;
import api.VodApi;

import retry.RetryWithDelay;

import app.config.ThemeUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import observer.BaseObserver;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import me.drakeet.multitype.MultiTypeAdapter;

import org.greenrobot.eventbus.EventBus;

/**
 * 首页子页面
 */
public class HomeOtherChildFragment extends BaseItemFragment<HomeTypeItem> {

    /**
     * Rows requested per page from listMoviesByTypeSorted when filling the "最新上架" card; both
     * loadLatestCardList and loadLatestVods send it.
     */
    public static final int PAGE_SIZE = 18;

    /**
     * View references filled by bindViews from the layout; they stay null until onViewCreated
     * runs, which is why several helpers null-check them before use.
     */
    public SwipeRefreshLayout swipeRefreshLayout;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public FrameLayout bottomLoadingView;
    public ProgressBar bottomProgressBar;
    /**
     * Backing list handed to the adapter, holding rows of different classes in display order. It
     * is null until clearItems, addLatestCard or updateBannerRow creates it. Methods locate a row
     * by scanning for its class rather than by a fixed index, because rows arrive in varying order
     * and some may be absent.
     */
    public List<Object> items = null;
    public MultiTypeAdapter adapter;
    /**
     * Kept as a field so updateBannerRow can call reset on the binder before swapping in a
     * BannerBean with different content.
     */
    public BannerViewBinder bannerAdapter;
    /**
     * Last banner bitmap received while this fragment's tab was the current one; onResume posts it
     * again to restore the top bar background.
     */
    public Bitmap blurBitmap;
    /**
     * Updated in onScrolled: set true whenever the first visible position is anything other than
     * 0, and false when position 0 is the first visible row.
     */
    public boolean atTop = true;
    /**
     * Set true in onStop and false in onResume.
     */
    public boolean paused = false;
    public boolean hasPendingLoad = false;

    /**
     * Handle of the running banner request; overwritten on each load, and disposed and then nulled
     * by disposeSubscriptions.
     */
    public Disposable bannerSubscription;
    public Disposable latestSubscription;
    /**
     * The "最新上架" CardBean currently tracked; resetAndReload sets it to null while the row itself
     * stays in items.
     */
    public CardBean latestCard;
    /**
     * Page sent with the latest-listing request and copied onto the card with setPage;
     * onLazyInitView, resetAndReload and the card's tag click set it back to 1.
     */
    public int page = 1;

    /**
     * Becomes true once a ranking row with content has been added, either by loadClassifyRanks or
     * by the default ranking in loadRankList. loadLatestVods checks it on completion: false starts
     * the tag-and-ranking step, true skips ahead to topics.
     */
    public boolean rankReady = false;
    /**
     * Ranking tags in display order. loadTagsAndRanks always puts "全部" first and then adds the
     * most frequent sampled tags, up to 12 in total. loadClassifyRanks sorts finished rankings by
     * their position in this list.
     */
    public List<String> classifyTags = new ArrayList<>();
    /**
     * Shared by the category request in loadTypeList and the tag-sampling request in
     * loadTagsAndRanks, so only whichever started last can be cancelled through it.
     */
    public Disposable typeSubscription;
    /**
     * Receives one tag's ranking, already filtered by that tag, or null when the request failed or
     * the service was unavailable. loadClassifyRanks counts these calls to know when every tag has
     * answered.
     */
    public interface RankCallback {
        void onClassifyRank(String classifyName, List<VodBean> rankVods);
    }

    /**
     * Drawable resource set on loadingBinder at setup and again each time refreshBottomLoading
     * rebuilds the footer row.
     */
    public int loadingBackground = R.drawable.explore_bg;
    /**
     * Binder for the ExploreMoreItem footer row; kept so its background can be reapplied.
     */
    public ExploreMoreBinder2 loadingBinder;

    /**
     * Holds whichever topic request is active, either one page of the topic list or the detail
     * fan-out in showTopics. Each new request overwrites it, so only the latest one can be
     * cancelled.
     */
    public Disposable topicSubscription;
    /**
     * True after topic rows were appended in the visible path; loadLatestVods then stops the
     * bottom loading instead of fetching topics again. Cleared by resetAndReload and when a topic
     * load comes back empty.
     */
    public boolean topicsLoaded = false;
    /**
     * Drives the standalone bottomLoadingView and the list's bottom padding. refreshBottomLoading
     * appends the ExploreMoreItem footer only when this is false, so the spinner view and the
     * footer row are not shown together.
     */
    public boolean bottomLoadingVisible = true;

    /**
     * Page size of every ranking request. Tag filtering happens on the client after the fetch, so
     * a tag's ranking can hold fewer than 10 entries, or none.
     */
    public static final int RANK_LIMIT = 10;
    /**
     * Topic list page size; loadTopicPage asks for another page only after receiving a full page
     * of this many.
     */
    public static final int TOPIC_PAGE_SIZE = 50;
    /**
     * Upper bound on accumulated topics; with full pages of 50, paging stops after the fourth
     * page, at 200.
     */
    public static final int MAX_TOPIC_COUNT = 200;
    /**
     * Set true once loadRecommendedPage has handed a non-empty list to setRecommendRow; cleared by
     * resetAndReload.
     */
    public boolean recommendLoaded = false;
    /**
     * HomeCategory row most recently placed by setRecommendRow; cleared by resetAndReload.
     */
    public HomeCategory recommendRow;
    public Disposable recommendSubscription;
    /**
     * Ranking requests run one per tag at the same time, so their disposables are collected here
     * instead of in a single field.
     */
    private final CompositeDisposable rankSubscriptions = new CompositeDisposable();


    /**
     * Outer pager located by findViewPager. While it is null, setViewPagerInputEnabled and the
     * touch listener leave swiping alone.
     */
    public ViewPager2 viewPager;
    public boolean scrolling = false;
    /**
     * Last swipe state requested for the pager, so setViewPagerInputEnabled posts a change only
     * when the requested state differs from it.
     */
    public boolean viewPagerInputDisabled = false;
    /**
     * Touch-down coordinates recorded by the item touch listener and compared on each move to tell
     * a vertical drag from a horizontal one.
     */
    public float touchDownX = 0, touchDownY = 0;
    /**
     * Minimum vertical travel, compared directly against MotionEvent coordinates in pixels with no
     * density scaling.
     */
    public static final float TOUCH_SLOP = 8;

    /**
     * Puts the tab position and the HomeTypeItem into the argument Bundle under "position_key" and
     * "key_data"; putSerializable requires HomeTypeItem to be Serializable.
     */
    public static HomeOtherChildFragment newInstance(int position, HomeTypeItem data) {
        HomeOtherChildFragment fragment = new HomeOtherChildFragment();
        Bundle args = new Bundle();
        args.putInt("position_key", position);
        args.putSerializable("key_data", data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_home_other_child;
    }

    /**
     * bindViews must run before setupAdapter, because setupAdapter attaches the layout manager,
     * listeners and adapter only when recyclerView is already non-null.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        setupAdapter();
    }

    /**
     * 绑定视图
     */
    public final void bindViews(@NonNull View view) {
        // Only looks up the views; the layout manager and adapter are attached later in
        // setupAdapter.
        swipeRefreshLayout = view.findViewById(R.id.srl_home_other_child);
        recyclerView = view.findViewById(R.id.rv_home_other_child);
        bottomLoadingView = view.findViewById(R.id.fl_home_bottom_loading);
        bottomProgressBar = view.findViewById(R.id.pb_home_bottom_loading);
    }

    /**
     * Tints the bottom spinner with the theme's primary colour; SRC_IN keeps the drawable's shape
     * and alpha and replaces its colour. Does nothing before the view is bound or when the
     * fragment has no context.
     */
    public final void tintProgressBar() {
        if (bottomProgressBar == null || getContext() == null) return;
        int color = ThemeUtils.primaryColor(getContext());
        if (bottomProgressBar.getIndeterminateDrawable() != null) {
            bottomProgressBar.getIndeterminateDrawable().setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Runs the first load of this tab. It styles the pull-to-refresh control, empties or creates
     * the items list, and starts the first-load chain at loadInitialBanners. Later loads come from
     * pull-to-refresh through resetAndReload.
     */
    @Override
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.app_bg));
        swipeRefreshLayout.setColorSchemeColors(ThemeUtils.primaryColor(getContext()));
        // Passing true sets bottomLoadingVisible to false, so a pull refresh shows no bottom
        // spinner view; only the refresh indicator appears at the top.
        swipeRefreshLayout.setOnRefreshListener(() -> resetAndReload(true));
        swipeRefreshLayout.setEnabled(true);
        // The refresh indicator starts 100 dp and ends 130 dp from the top, converted to pixels.
        // At density 3.0 that is 300 px and 390 px; the cast drops any fraction.
        int offsetStart = (int) (getResources().getDisplayMetrics().density * 100.0F);
        int offsetEnd = (int) (getResources().getDisplayMetrics().density * 130.0F);
        swipeRefreshLayout.setProgressViewOffset(false, offsetStart, offsetEnd);
        // clearItems must run before the banner load, because addBannerList appends to items
        // without a null check. On this first call it also creates the list and hands it to the
        // adapter.
        clearItems();
        page = 1;
        loadInitialBanners();
    }

    /**
     * 首次加载轮播图，完成后加载最新上架
     */
    public final void loadInitialBanners() {
        // First-load chain: banners, then loadLatestVods(true). Both onComplete and onError move
        // on to the latest listing, so a banner failure only leaves out the banner row. Unlike
        // loadBannerList, this path appends rows rather than replacing existing ones.
        VodApi jsonVodApi = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
        // Without a usable service nothing later in the chain starts; only the refresh indicator
        // is stopped.
        if (ApiGuard.isUnavailable(jsonVodApi)) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        // The source is retried through RetryWithDelay before any error reaches onError, and
        // onTerminateDetach drops the references between observer and source once the stream ends
        // or is disposed.
        HomeBannerLoader.loadBannersFromCache(jsonVodApi, data.getTypeId(), false)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3, 3))
                .subscribe(new BaseObserver<List<VodBean>>() {
                    @Override
                    public void onNext(List<VodBean> vodList) {
                        // Called for each emitted list. Because items was just cleared, the first
                        // banner row lands at index 0; an empty or null list adds nothing.
                        addBannerList(vodList);
                    }

                    @Override
                    public void onComplete() {
                        // Shows the bottom spinner view while the latest listing and the later
                        // steps load; refreshBottomLoading also takes away any footer row.
                        bottomLoadingVisible = true;
                        if (items != null) {
                            refreshBottomLoading();
                        }
                        loadLatestVods(true);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        throwable.printStackTrace();
                        bottomLoadingVisible = true;
                        if (items != null) {
                            refreshBottomLoading();
                        }
                        loadLatestVods(true);
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // Cancels a still-running earlier banner request before storing this one,
                        // so only one banner request is tracked at a time.
                        if (bannerSubscription != null && !bannerSubscription.isDisposed()) {
                            bannerSubscription.dispose();
                            bannerSubscription = null;
                        }
                        bannerSubscription = disposable;
                    }
                });
    }

    /**
     * 重置页面状态并重新加载数据
     * @param suppressBottomLoading 为true时隐藏底部加载视图
     */
    public final void resetAndReload(boolean suppressBottomLoading) {


        // 取消所有正在进行的请求
        disposeSubscriptions();

        // 重置状态
        latestCard = null;
        // Pull-to-refresh entry. Subscriptions are disposed first so that responses from the
        // previous chain cannot write into items after the flags here are reset. items itself is
        // kept, because the refresh path replaces the banner, latest card, ranking, recommend and
        // topic rows in place. Clearing rankReady, topicsLoaded and recommendLoaded lets the next
        // chain rebuild those rows.
        page = 1;
        rankReady = false;
        classifyTags.clear();
        topicsLoaded = false;
        recommendLoaded = false;
        recommendRow = null;

        // 通过反射将CardViewBinder和RecommendViewBinder的静态字段D重置为false
        try {
            // Uses reflection to set a static boolean named "expanded" on both binder classes back
            // to false; set(null, ...) works only because the field is static, and setAccessible
            // allows access regardless of its visibility. If either lookup or assignment throws,
            // the exception is printed and the reload continues. The second assignment is skipped
            // when the first one throws.
            Field folderCacheField = CardViewBinder.class.getDeclaredField("expanded");
            folderCacheField.setAccessible(true);
            folderCacheField.set(null, false);

            Field binderCacheField = RecommendViewBinder.class.getDeclaredField("expanded");
            binderCacheField.setAccessible(true);
            binderCacheField.set(null, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With suppressBottomLoading true, the bottom spinner view is hidden and
        // refreshBottomLoading puts the footer row back at the end. The adapter check guards
        // against a call before setupAdapter.
        bottomLoadingVisible = !suppressBottomLoading;
        if (items != null && adapter != null) {
            refreshBottomLoading();
        }

        // Starts the refresh chain: banners, the latest card, categories and their rankings, then
        // recommendations and topics.
        loadBannerList();
    }

    /**
     * Cancels every request this fragment tracks. Each single-request field is disposed and set to
     * null. The ranking requests, which can be several at once, are disposed together through
     * rankSubscriptions.
     */
    public final void disposeSubscriptions() {
        if (bannerSubscription != null && !bannerSubscription.isDisposed()) {
            bannerSubscription.dispose();
            bannerSubscription = null;
        }
        if (latestSubscription != null && !latestSubscription.isDisposed()) {
            latestSubscription.dispose();
            latestSubscription = null;
        }
        if (typeSubscription != null && !typeSubscription.isDisposed()) {
            typeSubscription.dispose();
            typeSubscription = null;
        }
        if (topicSubscription != null && !topicSubscription.isDisposed()) {
            topicSubscription.dispose();
            topicSubscription = null;
        }
        if (recommendSubscription != null && !recommendSubscription.isDisposed()) {
            recommendSubscription.dispose();
            recommendSubscription = null;
        }
        // clear() disposes the contained disposables but, unlike dispose(), leaves the container
        // able to accept the next set of ranking requests.
        rankSubscriptions.clear();
    }

    /**
     * Refresh-path banner load. A non-empty list goes to updateBannerRow, which replaces or
     * inserts the banner row and itself continues to loadLatestCardList. An empty list goes
     * straight to the latest listing. On error only the refresh indicators are stopped, so none of
     * the later rows are reloaded.
     */
    public final void loadBannerList() {
        VodApi jsonVodApi = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
        if (ApiGuard.isUnavailable(jsonVodApi)) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        bannerSubscription = HomeBannerLoader.loadBannersFromCache(jsonVodApi, data.getTypeId(), false)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3, 3))
                .subscribe(vodList -> {
                    if (vodList != null && !vodList.isEmpty()) {
                        updateBannerRow(vodList);
                        loadLatestCardList();
                    } else {
                        // With no banners the latest listing still loads, but finishRefreshing
                        // runs immediately, so the refresh indicator stops before the rest of the
                        // chain has finished.
                        loadLatestCardList();
                        finishRefreshing();
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    finishRefreshing();
                });
    }

    /**
     * Fetches page `page` of this type's titles sorted by "latest" and hands a successful list to
     * addLatestCard, which updates the existing row or inserts a new one after the banner. Whether
     * the request succeeds, fails or returns an unsuccessful result, the chain continues with
     * loadTypeList.
     */
    public final void loadLatestCardList() {
        VodApi jsonVodApi = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
        if (ApiGuard.isUnavailable(jsonVodApi)) {
            finishRefreshing();
            return;
        }
        latestSubscription = jsonVodApi.listMoviesByTypeSorted(data.getTypeId(), page, PAGE_SIZE, "", "latest")
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3, 3))
                .subscribe(pageResult -> {
                    if (pageResult != null && pageResult.isSuccess()) {
                        // getData() is read without a null check, so a successful result must
                        // carry data. An exception thrown here inside the success lambda is routed
                        // by RxJava to the error handler, which still calls loadTypeList.
                        List<VodBean> cardVodList = pageResult.getData().getList();
                        addLatestCard(cardVodList);
                    }
                    loadTypeList();
                }, throwable -> {
                    throwable.printStackTrace();
                    // 继续加载分类列表，即使最新影片加载失败
                    loadTypeList();
                });
    }

    /**
     * Fetches the full category list and keeps the entries whose parent id equals this tab's type
     * id. For example, with this tab at type 1 and categories {6, parent 1}, {7, parent 1} and
     * {20, parent 2}, types 6 and 7 become two ranking entries. Afterwards topics are always
     * loaded silently, alongside the ranking and recommend steps that addTypeRanks may start.
     */
    public final void loadTypeList() {
        VodApi jsonVodApi = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
        if (ApiGuard.isUnavailable(jsonVodApi)) {
            finishRefreshing();
            return;
        }
        CategoryApi categoryService = RetrofitManager.INSTANCE.createJsonService(CategoryApi.class);
        if (ApiGuard.isUnavailable(categoryService)) {
            finishRefreshing();
            return;
        }
        typeSubscription = categoryService.getCategories()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3, 3))
                .subscribe(pageResult -> {
                    if (pageResult != null && pageResult.isSuccess()) {
                        // An empty filtered result adds no ranking row, and then no recommend step
                        // is started from here either.
                        List<TypeBean> list = pageResult.getData().getList();
                        if (list != null && !list.isEmpty()) {
                            List<TypeBean> normalized = new ArrayList<>();
                            for (TypeBean item : list) {
                                if (item.getParentTypeId() == data.getTypeId()) {
                                    normalized.add(item);
                                }
                            }
                            if (!normalized.isEmpty()) {
                                addTypeRanks(normalized);
                            }
                        }
                    }
                    // Silent mode inserts topic rows in place and ends with finishRefreshing
                    // rather than driving the bottom footer.
                    loadTopicsSilently();
                }, error -> {
                    error.printStackTrace();
                    loadTopicsSilently();
                });
    }
    /**
     * Builds one Top10RankBean per sub type, carrying its name, its id and an empty vod list; no
     * titles are fetched for them here. The beans go to addTop10Ranks, which places the ranking
     * row and starts the recommend step.
     */
    public final void addTypeRanks(List<TypeBean> subTypes) {
        if (subTypes == null || subTypes.isEmpty()) {
            return;
        }
        List<Top10RankBean> ranks = new ArrayList<>();
        for (TypeBean bean : subTypes) {
            ranks.add(new Top10RankBean(bean.getTypeName(), bean.getId(), new ArrayList<>()));
        }
        addTop10Ranks(ranks);
    }

    /**
     * Second attempt posted by scrollHomeToTop when the list or its layout manager was not ready.
     * If they are still null it only logs, with no further retry.
     */
    private void scrollToTopDelayed() {
        if (recyclerView != null && layoutManager != null) {
            LogUtils.d(LOG_TAG, "Delayed scrollToTop execution");
            recyclerView.smoothScrollToPosition(0);
        } else {
            LogUtils.d(LOG_TAG, "Still null after delay, recyclerView: " + (recyclerView != null) +
                    ", layoutManager: " + (layoutManager != null));
        }
    }

    /**
     * Smoothly scrolls the list to position 0. The posted block runs after the current frame's
     * work and logs the first visible position at that moment, which may come before the smooth
     * scroll ends. Any exception is logged rather than thrown.
     */
    public void scrollHomeToTop() {

        LogUtils.d(LOG_TAG, "scrollToTop called");

        if (getView() == null) {
            LogUtils.d(LOG_TAG, "Fragment view is null, cannot scroll");
            return;
        }

        if (recyclerView != null && layoutManager != null) {
            try {
                int currentPosition = layoutManager.findFirstVisibleItemPosition();
                LogUtils.d(LOG_TAG, "Current first visible position: " + currentPosition);

                // 使用 smoothScrollToPosition
                recyclerView.smoothScrollToPosition(0);

                // 记录滚动后的首个可见位置
                recyclerView.post(() -> {
                    int afterPosition = layoutManager.findFirstVisibleItemPosition();
                    LogUtils.d(LOG_TAG, "After scroll, first visible position: " + afterPosition);
                });

            } catch (Exception e) {
                LogUtils.e(LOG_TAG, "Error in scrollToTop: " + e.getMessage());
            }
        } else {
            LogUtils.d(LOG_TAG, "recyclerView or layoutManager is null, trying delayed execution");
            // getView() was checked non-null above; the retry runs once from its message queue.
            getView().post(this::scrollToTopDelayed);
        }
    }


    /**
     * Switches the outer pager's swipe input only when the requested state changes. The flag flips
     * at once while the pager call itself is posted. A burst of calls, such as DRAGGING followed
     * by many onScrolled events, therefore posts a single disable until an enable request arrives.
     */
    public final void setViewPagerInputEnabled(boolean enabled) {
        final ViewPager2 pager = viewPager;
        if (pager == null) return;
        if (enabled && viewPagerInputDisabled) {
            pager.post(this::enableViewPagerInput);
            viewPagerInputDisabled = false;
        } else if (!enabled && !viewPagerInputDisabled) {
            pager.post(this::disableViewPagerInput);
            viewPagerInputDisabled = true;
        }
    }
    /**
     * Both helpers read viewPager when they run, not when they are posted.
     */
    private void disableViewPagerInput() { viewPager.setUserInputEnabled(false); }

    private void enableViewPagerInput() { viewPager.setUserInputEnabled(true); }

    /**
     * First-load step for the "最新上架" card. With visible true the card is created or refreshed
     * through showLatestCard; with false, as from the card's tag click, updateLatestCard updates
     * it and scrolls to it. onComplete then starts the tag-and-ranking chain if rankings are not
     * ready, otherwise topics if they are not loaded, otherwise it only stops the bottom loading.
     * An error stops the refresh indicator and ends the chain there.
     */
    public final void loadLatestVods(boolean visible) {
        VodApi jsonVodApi = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
        if (ApiGuard.isUnavailable(jsonVodApi)) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        jsonVodApi.listMoviesByTypeSorted(data.getTypeId(), page, PAGE_SIZE, "", "latest")
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3, 3))
                .subscribe(new BaseObserver<PageResult<VodBean>>() {
                    @Override
                    public void onNext(PageResult<VodBean> pageResult) {
                        // An unsuccessful result only stops the refresh indicator; onComplete
                        // still follows and continues the chain.
                        if (pageResult != null && pageResult.isSuccess()) {
                            List<VodBean> cardVodList = pageResult.getData().getList();
                            // 根据是否可见来决定创建新卡片还是更新现有卡片
                            if (visible) {
                                showLatestCard(cardVodList);
                            } else {
                                updateLatestCard(cardVodList);
                            }
                        } else {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }

                    @Override
                    public void onComplete() {
                        swipeRefreshLayout.setRefreshing(false);
                        if (!rankReady) {
                            loadTagsOrFinish();
                        } else if (!topicsLoaded) {
                            loadTopicsVisible();
                        } else {
                            stopBottomLoading();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        throwable.printStackTrace();
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // Replaces any still-running latest request so that only the newest one
                        // can deliver into the card.
                        if (latestSubscription != null && !latestSubscription.isDisposed()) {
                            latestSubscription.dispose();
                            latestSubscription = null;
                        }
                        latestSubscription = disposable;
                    }
                });
    }


    /**
     * 为现有的Top10RankList添加分类排行榜
     */
    public final void loadClassifyRanks() {
        // Starts one ranking request per tag at once and combines the answers. Every callback runs
        // on the main thread, so a plain counter is enough to tell when all have answered. When
        // the last one arrives, non-empty rankings are sorted into classifyTags order and added as
        // the ranking row, and rankReady is set. If all came back empty or failed, the recommend
        // step starts directly.
        if (classifyTags.isEmpty()) {
            // 如果没有分类标签，直接加载推荐视频
            loadRecommendedVods();
            return;
        }
        
        List<Top10RankBean> ranks = new ArrayList<>();
        // A one-element array because the callback can only capture effectively final locals, yet
        // it must increment the count.
        final int[] completedCount = {0};
        final int totalTags = classifyTags.size();
        for (String tag : classifyTags) {
            // 调用加载排行榜方法
            loadRankList(tag, new RankCallback() {
                @Override
                public void onClassifyRank(String classify, List<VodBean> rankList) {
                    completedCount[0]++;
                    if (rankList != null && !rankList.isEmpty()) {
                        Top10RankBean rankBean = new Top10RankBean(
                                classify,
                                HomeOtherChildFragment.this.data.getTypeId(),
                                rankList
                        );
                        ranks.add(rankBean);
                    }
                    // Example: tags [全部, 动作, 喜剧] answer in the order 喜剧, 全部, 动作, with 动作 empty.
                    // After the third call, ranks holds [喜剧, 全部], and the sort below turns it into
                    // [全部, 喜剧]. Every bean carries this tab's type id, not a per-tag id.
                    if (completedCount[0] >= totalTags && !ranks.isEmpty()) {
                        Collections.sort(ranks, new Comparator<Top10RankBean>() {
                            @Override
                            public int compare(Top10RankBean o1, Top10RankBean o2) {
                                // Orders by index in classifyTags; a title not found there gets -1
                                // and sorts first.
                                return Integer.compare(classifyTags.indexOf(o1.getTitle()), classifyTags.indexOf(o2.getTitle()));
                            }
                        });
                        // 将分类排行榜添加到Top10RankList中
                        addTop10Ranks(ranks);
                        rankReady = true;
                    }
                    else if (completedCount[0] >= totalTags) {
                        // 所有分类排行榜都加载完成，但都为空，直接加载推荐视频
                        loadRecommendedVods();
                    }
                }
            });
        }
    }

    /**
     * 加载分类排行榜
     */
    public final void loadClassifyRank(String classify) {
        // Default mode: a null callback makes loadRankList add a single ranking titled with the
        // type name plus "排行榜". When that ranking is empty or fails, it goes straight to
        // recommendations instead.
        loadRankList(classify, null);
    }

    /**
     * 加载排行榜列表
     */
    public final void loadRankList(String classifyName, RankCallback callback) {
        // Each call sends the same request, the newest RANK_LIMIT titles of this type;
        // classifyName only decides the client-side filtering afterwards. With a callback, the
        // result goes to the callback: possibly empty, or null on failure. Without a callback, the
        // default ranking row is added here.
        VodApi jsonVodApi = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
        if (ApiGuard.isUnavailable(jsonVodApi)) {
            if (callback != null) {
                callback.onClassifyRank(classifyName, null);
            } else {
                // 排行榜API不可用，直接加载推荐视频
                loadRecommendedVods();
            }
            return;
        }
        // Filtering is skipped for the "全部" tag, which keeps the list as returned.
        boolean allCategory = "全部".equals(classifyName);
        jsonVodApi.listMoviesSorted("latest", String.valueOf(data.getTypeId()), "1", String.valueOf(RANK_LIMIT), 0)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3, 3))
                .subscribe(new BaseObserver<PageResult<VodBean>>() {
                    @Override
                    public void onNext(PageResult<VodBean> pageResult) {
                        if (pageResult != null && pageResult.isSuccess()) {
                            List<VodBean> rankVods = pageResult.getData().getList();
                            if (rankVods != null && !rankVods.isEmpty()) {
                                if (!allCategory) {
                                    List<VodBean> filtered = new ArrayList<>();
                                    for (VodBean vod : rankVods) {
                                        String tags = vod.getTags();
                                        if (tags == null || tags.isEmpty()) {
                                            continue;
                                        }
                                        // Segments are compared exactly, with no trimming. Tags
                                        // "动作,冒险" match 动作, while "动作, 冒险" would not match 冒险
                                        // because of the leading space.
                                        String[] tagArray = tags.split(",");
                                        boolean matched = false;
                                        for (String tag : tagArray) {
                                            if (tag.equals(classifyName)) {
                                                matched = true;
                                                break;
                                            }
                                        }
                                        if (matched) {
                                            filtered.add(vod);
                                        }
                                    }
                                    rankVods = filtered;
                                }
                            }
                            // An empty filtered list still reaches the callback, which
                            // loadClassifyRanks counts as answered without adding a ranking.
                            if (callback != null) {
                                // 分类排行榜
                                callback.onClassifyRank(classifyName, rankVods);
                            } else {
                                // 默认排行榜（使用Top10RankList）
                                if (rankVods != null && !rankVods.isEmpty()) {
                                    List<Top10RankBean> ranks = new ArrayList<>();
                                    ranks.add(new Top10RankBean(
                                            HomeOtherChildFragment.this.data.getTypeName() + "排行榜",
                                            HomeOtherChildFragment.this.data.getTypeId(),
                                            rankVods
                                    ));
                                    addTop10Ranks(ranks);
                                    rankReady = true;
                                } else {
                                    // 默认排行榜为空，直接加载推荐视频
                                    loadRecommendedVods();
                                }
                            }
                        } else {
                            if (callback != null) {
                                // 分类排行榜失败，传递空列表
                                callback.onClassifyRank(classifyName, null);
                            } else {
                                // 默认排行榜失败，直接加载推荐视频
                                loadRecommendedVods();
                            }
                        }
                    }

                    @Override
                    public void onComplete() {
                        // Only the default ranking refreshes the footer here; per-tag requests
                        // leave footer handling to the steps that follow.
                        if (callback == null) {
                            refreshBottomLoading();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        throwable.printStackTrace();
                        if (callback != null) {
                            // 分类排行榜加载失败，传递空列表
                            callback.onClassifyRank(classifyName, null);
                        } else {
                            // 默认排行榜加载失败，直接加载推荐视频
                            loadRecommendedVods();
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // Added to the composite instead of a single field because several ranking
                        // requests run concurrently.
                        rankSubscriptions.add(disposable);
                    }
                });
    }

    /**
     * Builds the ranking tags for this type. It starts from "全部", samples the first 50 titles,
     * counts how often each comma-separated tag occurs, and appends tags from most to least
     * frequent until the list holds 12. An unavailable service, a failure or an empty sample falls
     * back to the single default ranking through loadClassifyRank("全部").
     */
    public final void loadTagsAndRanks() {
        classifyTags.clear();
        classifyTags.add("全部");
        VodApi jsonVodApi = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
        if (ApiGuard.isUnavailable(jsonVodApi)) {
            loadClassifyRank("全部");
            return;
        }
        jsonVodApi.listMoviesByTypeSlug(data.getTypeId(), 1, 50, "")
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3, 3))
                .subscribe(new BaseObserver<PageResult<VodBean>>() {
                    @Override
                    public void onNext(PageResult<VodBean> pageResult) {
                        if (pageResult != null && pageResult.isSuccess()) {
                            List<VodBean> vodList = pageResult.getData().getList();
                            if (vodList == null || vodList.isEmpty()) {
                                loadClassifyRank("全部");
                                return;
                            }
                            // Example: a sample with 动作 on 5 titles and 喜剧 and 爱情 on 3 each gives
                            // counts {动作=5, 喜剧=3, 爱情=3}. After the descending sort 动作 comes first.
                            // Because Collections.sort is stable, the tie between 喜剧 and 爱情 keeps
                            // HashMap iteration order, which is not defined.
                            java.util.Map<String, Integer> tagCountMap = new java.util.HashMap<>();
                            for (VodBean vod : vodList) {
                                String tagsStr = vod.getTags();
                                if (tagsStr == null || tagsStr.isEmpty()) {
                                    continue;
                                }
                                String[] tags = tagsStr.split(",");
                                for (String tag : tags) {
                                    if (tag.isEmpty()) {
                                        continue;
                                    }
                                    // Counts every occurrence, so a title carrying the same tag
                                    // twice counts twice.
                                    tagCountMap.put(tag, tagCountMap.containsKey(tag) ? tagCountMap.get(tag) + 1 : 1);
                                }
                            }
                            java.util.List<java.util.Map.Entry<String, Integer>> tagList = new java.util.ArrayList<>(tagCountMap.entrySet());
                            java.util.Collections.sort(tagList, new java.util.Comparator<java.util.Map.Entry<String, Integer>>() {
                                @Override
                                public int compare(java.util.Map.Entry<String, Integer> tag1, java.util.Map.Entry<String, Integer> tag2) {
                                    return tag2.getValue().compareTo(tag1.getValue());
                                }
                            });
                            for (java.util.Map.Entry<String, Integer> entry : tagList) {
                                // Skips tags already present, including a sampled tag equal to
                                // "全部".
                                if (classifyTags.contains(entry.getKey())) {
                                    continue;
                                }
                                classifyTags.add(entry.getKey());
                                // Stops at 12 tags in total, which is "全部" plus at most 11 sampled
                                // ones.
                                if (classifyTags.size() >= 12) {
                                    break;
                                }
                            }
                            loadClassifyRanks();
                        } else {
                            loadClassifyRank("全部");
                        }
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        throwable.printStackTrace();
                        loadClassifyRank("全部");
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // Shares the field with loadTypeList, so starting this request cancels a
                        // category request that is still pending.
                        if (typeSubscription != null && !typeSubscription.isDisposed()) {
                            typeSubscription.dispose();
                        }
                        typeSubscription = disposable;
                    }
                });
    }

    /**
     * Visible mode: found topics are appended, and the bottom loading is stopped.
     */
    public final void loadTopicsVisible() {
        loadTopicsForType(false);
    }

    /**
     * Silent mode, used by the refresh chain: topics are inserted in place, and the refresh
     * indicators are stopped.
     */
    public final void loadTopicsSilently() {
        loadTopicsForType(true);
    }

    /**
     * Starts paging the topic list for this type with a fresh accumulator. An unavailable topic
     * service, or a type id of 0 or less, ends the loading at once in the matching mode.
     */
    public final void loadTopicsForType(final boolean silent) {
        TopicApi topicService = ApiHolder.topicApi();
        if (ApiGuard.isUnavailable(topicService)) {
            finishLoading(silent);
            return;
        }
        // data may be null here, in which case typeId 0 takes the early-exit branch.
        int typeId = data != null ? data.getTypeId() : 0;
        if (typeId <= 0) {
            finishLoading(silent);
            return;
        }
        List<SpecialtTopicBean> allTopics = new ArrayList<>();
        loadTopicPage(topicService, typeId, 1, allTopics, silent);
    }

    /**
     * Loads one page and recurses for the next while more are expected, adding to the same list.
     * Each page overwrites topicSubscription, so disposal cancels only the request in flight.
     * Example with total 120: page 1 returns 50 (50 < 120, continue), page 2 returns 50 (100,
     * continue), and page 3 returns 20, short of a full page, so paging stops with 120 topics.
     */
    public final void loadTopicPage(final TopicApi topicService,
                               final int typeId,
                               final int page,
                               final List<SpecialtTopicBean> accumulated,
                               final boolean silent) {
        topicSubscription = topicService.getTopicList(typeId, typeId, 1, page, TOPIC_PAGE_SIZE)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3, 3))
                .subscribe(pageResult -> {
                    if (pageResult != null && pageResult.isSuccess() && pageResult.getData() != null) {
                        List<SpecialtTopicBean> items = pageResult.getData().getList();
                        int total = pageResult.getData().getTotal();
                        if (items != null && !items.isEmpty()) {
                            accumulated.addAll(items);
                        }
                        // Another page is requested only when this page was full and the
                        // accumulated count is still below both the reported total and
                        // MAX_TOPIC_COUNT.
                        boolean hasMore = items != null
                                && items.size() >= TOPIC_PAGE_SIZE
                                && accumulated.size() < total
                                && accumulated.size() < MAX_TOPIC_COUNT;
                        if (hasMore) {
                            loadTopicPage(topicService, typeId, page + 1, accumulated, silent);
                            return;
                        }
                    }
                    // Also reached after an unsuccessful page, which then shows the topics
                    // gathered on earlier pages.
                    if (!accumulated.isEmpty()) {
                        showTopics(accumulated, topicTitleFallback(), silent);
                    } else {
                        // In silent mode, topic rows from an earlier load are removed when nothing
                        // came back; the visible path leaves existing rows as they are.
                        if (silent) {
                            removeTopicRows();
                        }
                        topicsLoaded = false;
                        finishLoading(silent);
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    // A failure on a later page still shows the topics gathered from earlier
                    // pages.
                    if (!accumulated.isEmpty()) {
                        showTopics(accumulated, topicTitleFallback(), silent);
                    } else {
                        finishLoading(silent);
                    }
                });
    }

    /**
     * Turns topic entries into topic rows by fetching each topic's titles. It returns early,
     * ending the loading in the matching mode, when the list is empty, when no entry has a
     * positive numeric id, or when the vod service is unavailable. Silent mode inserts the rows
     * and finishes the refresh; visible mode appends them, sets topicsLoaded and stops the bottom
     * loading. An empty result removes all topic rows in both modes.
     */
    public final void showTopics(List<SpecialtTopicBean> topicList, final String titleFallback, final boolean silent) {
        if (topicList == null || topicList.isEmpty()) {
            if (silent) {
                finishRefreshing();
            } else {
                stopBottomLoading();
            }
            return;
        }
        List<SpecialtTopicBean> validTopics = new ArrayList<>(topicList);
        boolean hasValid = false;
        // Only checks that at least one id parses to a positive number; entries with bad ids are
        // dropped later by fetchTopicDetails.
        for (SpecialtTopicBean topic : validTopics) {
            if (parseTopicId(topic) > 0) {
                hasValid = true;
                break;
            }
        }

        if (!hasValid) {
            if (silent) {
                finishRefreshing();
            } else {
                stopBottomLoading();
            }
            return;
        }

        VodApi vodService = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
        if (ApiGuard.isUnavailable(vodService)) {
            if (silent) {
                finishRefreshing();
            } else {
                stopBottomLoading();
            }
            return;
        }

        // concatMapEager runs at most 2 detail requests at a time with a prefetch of 8, yet emits
        // rows in the original topic order. Topics with a bad id or no titles emit nothing, so the
        // row list can be shorter than the topic list. This chain has no retry: one failing detail
        // request sends the whole batch to the error handler and leaves existing topic rows
        // untouched.
        topicSubscription = Observable.fromIterable(validTopics)
                .concatMapEager(topic -> fetchTopicDetails(vodService, titleFallback, topic), 2, 8)
                .toList()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(topicItems -> {
                    // Cover preloading starts for each row before the rows are shown; it only
                    // fills Glide's cache.
                    if (topicItems != null && !topicItems.isEmpty()) {
                        for (TopicCardItem item : topicItems) {
                            preloadVodCovers(item.getMovies());
                        }
                        if (silent) {
                            insertTopicRows(topicItems);
                            finishRefreshing();
                        } else {
                            appendTopicRows(topicItems);
                            topicsLoaded = true;
                            stopBottomLoading();
                        }
                    } else {
                        // No topic produced any titles, so any topic rows from an earlier load are
                        // removed.
                        removeTopicRows();
                        if (silent) {
                            finishRefreshing();
                        } else {
                            topicsLoaded = false;
                            stopBottomLoading();
                        }
                    }
                }, throwable -> {
                    throwable.printStackTrace();

                    if (silent) {
                        finishRefreshing();
                    } else {
                        stopBottomLoading();
                    }
                });
    }

    /**
     * Maps one topic to at most one row. A non-positive or unparseable id emits nothing; otherwise
     * the first page of up to 80 of the topic's titles is fetched and passed to buildTopicRow.
     */
    private static ObservableSource<TopicCardItem> fetchTopicDetails(VodApi vodService, String fallbackTitle, SpecialtTopicBean topic) throws Exception {
        long topicId = parseTopicId(topic);
        if (topicId <= 0) {
            return Observable.empty();
        }
        return vodService.goTopicDetail(topicId, 1, 80)
                .flatMap(result -> buildTopicRow(topic, fallbackTitle, result));
    }

    /**
     * Returns the trimmed id as a long, or -1 for a null topic, an empty id or non-numeric text.
     * Examples: " 42 " gives 42 and "abc" gives -1. "0" gives 0, which callers also treat as
     * invalid because they test for a value above 0.
     */
    public static long parseTopicId(SpecialtTopicBean topic) {
        if (topic == null || TextUtils.isEmpty(topic.getId())) {
            return -1;
        }
        try {
            return Long.parseLong(topic.getId().trim());
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Emits a TopicCardItem only when the detail call succeeded with a non-empty list. The topic's
     * own title is used when present, otherwise the fallback, and the titles are copied into a new
     * list for the row.
     */
    private static ObservableSource<TopicCardItem> buildTopicRow(SpecialtTopicBean topic, String fallbackTitle, BaseResult<TopicDetailGoData> result) throws Exception {
        List<VodBean> vods = new ArrayList<>();
        if (result != null && result.isSuccess() && result.getData() != null) {
            TopicDetailGoData topicData = result.getData();
            if (topicData.getList() != null) {
                vods.addAll(topicData.getList());
            }
        }
        if (vods.isEmpty()) {
            return Observable.empty();
        }
        String title = !TextUtils.isEmpty(topic.getTitle()) ? topic.getTitle() : fallbackTitle;
        return Observable.just(new TopicCardItem(title, topic, new ArrayList<>(vods)));
    }

    /**
     * Ends whichever loading mode the caller is in: silent stops both indicators through
     * finishRefreshing, visible stops only the bottom one.
     */
    public final void finishLoading(boolean silent) {
        if (silent) {
            finishRefreshing();
        } else {
            stopBottomLoading();
        }
    }

    /**
     * Example: a type named 电影 gives "电影专题"; without data, or with an empty name, the fixed "精选专题"
     * is used.
     */
    public final String topicTitleFallback() {
        return (data != null && !TextUtils.isEmpty(data.getTypeName()))
                ? data.getTypeName() + "专题"
                : "精选专题";
    }

    /**
     * Allows pull-to-refresh only when the list cannot scroll further up, that is, when it sits at
     * the top.
     */
    private void updateRefreshEnabled() {
        if (swipeRefreshLayout == null || recyclerView == null) {
            return;
        }
        swipeRefreshLayout.setEnabled(!recyclerView.canScrollVertically(-1));
    }

    /**
     * Ends a refresh: it stops the bottom loading and the refresh indicator, then 100 ms later
     * re-evaluates whether pull-to-refresh is allowed at the list's current position.
     */
    public final void finishRefreshing() {
        stopBottomLoading();
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.postDelayed(this::updateRefreshEnabled, 100);
        }
    }

    /**
     * Rebuilds the footer. It removes the last ExploreMoreItem, searching from the end and
     * stopping at the first match, and appends a fresh one only when bottomLoadingVisible is
     * false. Example: with 6 rows ending in the footer and bottomLoadingVisible true, row 5 is
     * removed and not re-added, and the spinner view is shown with 72 dp of bottom padding.
     */
    public final void refreshBottomLoading() {
        if (items == null || adapter == null) {
            return;
        }
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i) instanceof ExploreMoreItem) {
                items.remove(i);
                adapter.notifyItemRemoved(i);
                break;
            }
        }
        if (loadingBinder != null) {
            loadingBinder.setBackgroundRes(loadingBackground);
        }
        if (!bottomLoadingVisible) {
            items.add(new ExploreMoreItem());
            adapter.notifyItemInserted(items.size() - 1);
        }
        updateBottomLoadingPadding();
        // Posted so the footer rebind runs after the removal and insertion notifications above
        // have been dispatched.
        recyclerView.post(this::updateNotifyLoading);
    }

    /**
     * 底部加载项位于列表末尾时刷新该项
     */
    private void updateNotifyLoading() {
        // Rebinds the footer only when it is the last row; a footer that other rows were later
        // inserted after is left alone.
        if (recyclerView == null) {
            return;
        }
        int loadingIndex = -1;
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i) instanceof ExploreMoreItem) {
                loadingIndex = i;
                break;
            }
        }
        if (loadingIndex != -1 && loadingIndex == items.size() - 1) {
            adapter.notifyItemChanged(loadingIndex);
        }
    }

    /**
     * Marks loading finished: the footer row returns at the end of the list, and the spinner view
     * is hidden.
     */
    public final void stopBottomLoading() {
        bottomLoadingVisible = false;
        refreshBottomLoading();
    }


    /**
     * 为现有的Top10RankList添加Top10Bean
     */
    public final void addTop10Ranks(List<Top10RankBean> rankBeanList) {
        // Places the ranking row. It replaces the first Top10RankList in place, otherwise goes
        // right after the "最新上架" card, otherwise to the end. Every path then starts the recommend
        // step, including empty input or a null items list, so each ranking addition triggers one
        // recommend load. Example: items [Banner, 最新上架, footer] receive the ranking at index 2.
        if (rankBeanList == null || rankBeanList.isEmpty() || items == null) {
            loadRecommendedVods();
            return;
        }
        
        // 查找现有的Top10RankList
        boolean found = false;
        String typeName = data.getTypeName();
        
        // 创建新的Top10RankList
        Top10RankList newRankList = new Top10RankList(rankBeanList);
        
        // 查找现有排行榜
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof Top10RankList) {
                // 替换现有排行榜
                items.set(i, newRankList);
                adapter.notifyItemChanged(i);
                found = true;
                break;
            }
        }
        
        // 如果没有找到，添加新的排行榜
        if (!found) {
            // 找到最新上架行的位置
            int latestCardIndex = -1;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof CardBean) {
                    CardBean cardBean = (CardBean) items.get(i);
                    if ("最新上架".equals(cardBean.getTitle())) {
                        latestCardIndex = i;
                        break;
                    }
                }
            }
            
            if (latestCardIndex >= 0) {
                // 在最新上架行后插入新的排行榜
                items.add(latestCardIndex + 1, newRankList);
                adapter.notifyItemInserted(latestCardIndex + 1);
            } else {
                // 如果没有找到最新上架行，直接添加到末尾
                items.add(newRankList);
                adapter.notifyItemInserted(items.size() - 1);
            }
        }
        
        // 加载推荐视频
        loadRecommendedVods();
    }

    /**
     * 获取分类标签并加载对应的排行榜
     */
    public final void loadTagsOrFinish() {
        // Only a positive type id gets tags and rankings; otherwise the chain ends with the bottom
        // loading stopped.
        if (data != null && data.getTypeId() > 0) {
            loadTagsAndRanks();
        } else {
            stopBottomLoading();
        }
    }


    /**
     * Entry to the recommend step; without a positive type id or a usable service it skips
     * directly to visible topics.
     */
    public final void loadRecommendedVods() {
        if (data == null || data.getTypeId() <= 0) {
            loadTopicsVisible();
            return;
        }
        VodApi jsonVodApi = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
        if (ApiGuard.isUnavailable(jsonVodApi)) {
            loadTopicsVisible();
            return;
        }

        loadRecommendedPage(jsonVodApi, 1, new ArrayList<>());
    }

    // 推荐视频按页递归加载
    private static final int RECOMMEND_PAGE_SIZE = 20;
    /**
     * RECOMMEND_PAGE_SIZE is the page size of each request, and the cap of 20 collected titles is
     * written inline in loadRecommendedPage. MAX_RECOMMEND_PAGES limits paging to pages 1 to 3.
     */
    private static final int MAX_RECOMMEND_PAGES = 3;

    /**
     * Collects recommended titles across pages into one list, adding until it holds 20. Another
     * page is requested only when fewer than 20 are collected, the last page was full and the page
     * number is below 3. The collected titles then become the recommend row; with none, the chain
     * moves on to visible topics. A failure after earlier pages still uses what was collected.
     */
    public final void loadRecommendedPage(VodApi vodService, int page, List<VodBean> allRecommendedVideos) {
        recommendSubscription = vodService.listMoviesRecommended(data.getTypeId(), page, RECOMMEND_PAGE_SIZE,
                        "", "latest", 1, "", "")
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3, 3))
                .subscribe(pageResult -> {
                    if (pageResult != null && pageResult.isSuccess()) {
                        // getData() is read without a null check; an exception here is routed to
                        // the error handler below.
                        List<VodBean> recommendedVideos = pageResult.getData().getList();
                        if (recommendedVideos != null && !recommendedVideos.isEmpty()) {
                            // 添加到总列表
                            for (VodBean vod : recommendedVideos) {
                                if (allRecommendedVideos.size() >= 20) break;
                                allRecommendedVideos.add(vod);
                            }

                            // 继续下一页
                            if (allRecommendedVideos.size() < 20 && recommendedVideos.size() >= RECOMMEND_PAGE_SIZE
                                    && page < MAX_RECOMMEND_PAGES) {
                                loadRecommendedPage(vodService, page + 1, allRecommendedVideos);
                                return;
                            }
                        }
                    }

                    // setRecommendRow goes on to load topics itself, so both branches continue to
                    // the topic step.
                    if (!allRecommendedVideos.isEmpty()) {
                        setRecommendRow(allRecommendedVideos);
                        recommendLoaded = true;
                    } else {
                        loadTopicsVisible();
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    if (!allRecommendedVideos.isEmpty()) {
                        setRecommendRow(allRecommendedVideos);
                        recommendLoaded = true;
                    } else {
                        loadTopicsVisible();
                    }
                });
    }

    /**
     * 替换/插入推荐行
     */
    public final void setRecommendRow(List<VodBean> recommendedVideos) {
        // Places the recommend row, titled "推荐" plus the type name. It replaces the first
        // HomeCategory in place, otherwise inserts right after the first Top10RankList, otherwise
        // appends. It then always starts the visible topic load, even when it returns early on
        // empty input.
        if (recommendedVideos == null || recommendedVideos.isEmpty() || items == null) {
            loadTopicsVisible();
            return;
        }
        
        // 查找现有的推荐行
        boolean found = false;
        String recommendTitle = "推荐" + data.getTypeName();

        // 创建新的推荐行
        recommendRow = new HomeCategory(recommendTitle, data.getTypeId(), recommendedVideos);
        
        // 查找现有推荐行
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof HomeCategory) {
                // 替换现有推荐行
                items.set(i, recommendRow);
                adapter.notifyItemChanged(i);
                found = true;
                break;
            }
        }
        
        // 如果没有找到推荐行，添加新的推荐行
        if (!found) {
            // 找到排行榜位置，将推荐行插入到排行榜下方
            int rankListIndex = -1;
            // Example: items [Banner, 最新上架, Top10RankList, footer] receive the recommend row at
            // index 3.
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof Top10RankList) {
                    rankListIndex = i;
                    break;
                }
            }
            
            if (rankListIndex >= 0) {
                // 在排行榜下方插入推荐行
                items.add(rankListIndex + 1, recommendRow);
                adapter.notifyItemInserted(rankListIndex + 1);
            } else {
                // 如果没有找到排行榜，直接添加到末尾
                items.add(recommendRow);
                adapter.notifyItemInserted(items.size() - 1);
            }
        }
        
        // 加载专题内容
        loadTopicsVisible();
    }

    /**
     * First-load banner row. Titles without a big cover get their normal cover as big cover, which
     * changes the beans in place. The row is appended rather than put at index 0, so it relies on
     * items having just been emptied; the whole list is then rebound.
     */
    public final void addBannerList(List<VodBean> banners) {
        if (banners == null || banners.isEmpty()) {
            // Banner数据为空，直接返回，不修改items
            return;
        }
        
        for (VodBean banner : banners) {
            // 确保bigCoverUrl不为空
            if (banner.getBigCoverUrl() == null || banner.getBigCoverUrl().isEmpty()) {
                banner.setBigCoverUrl(banner.getCoverUrl());
            }
        }
        
        // 创建BannerBean并添加到items
        BannerBean bannerBean = new BannerBean(banners);
        items.add(bannerBean);
        adapter.notifyDataSetChanged();
    }
    
    /**
     * 清空所有数据，确保每次刷新都基于最新数据
     */
    public void clearItems() {
        // The first call creates the list and gives it to the adapter; later calls empty that same
        // list, so the adapter keeps its reference. adapter must already exist, which setupAdapter
        // in onViewCreated provides.
        if (items != null) {
            items.clear();
            adapter.notifyDataSetChanged();
        } else {
            items = new ArrayList<>();
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }



    /**
     * 创建最新上架行
     */
    public final void showLatestCard(List<VodBean> vodList) {
        // First-load card: appends a new "最新上架" card at the end of items when none is tracked,
        // otherwise swaps its titles. A null list becomes an empty card, and the whole list is
        // rebound.
        if (vodList == null) vodList = new ArrayList<>();
        
        boolean isNewCard = latestCard == null;
        if (isNewCard) {
            latestCard = new CardBean("最新上架", vodList);
            latestCard.setPage(page);
            items.add(latestCard);
        } else {
            latestCard.setVods(vodList);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 更新最新上架行
     */
    public final void updateLatestCard(List<VodBean> vodList) {
        // Used after the card's tag click: keeps the row where it is, updates its page and titles,
        // rebinds everything and jumps to the row. When no card is tracked it creates one through
        // showLatestCard.
        if (vodList == null) vodList = new ArrayList<>();

        // The index is looked up before the update; when the tracked card is no longer in items it
        // is -1 and no scroll happens.
        if (latestCard != null) {
            // 找到最新上架行在列表中的位置
            int latestCardIndex = items.indexOf(latestCard);

            // 更新现有卡片
            latestCard.setPage(page);
            latestCard.setVods(vodList);

            adapter.notifyDataSetChanged();

            // 刷新后滚动到CardBean位置
            if (latestCardIndex >= 0 && recyclerView != null) {
                recyclerView.scrollToPosition(latestCardIndex);
            }
        } else {
            // 如果卡片不存在，创建新卡片
            showLatestCard(vodList);
        }
    }

    /**
     * 更新或插入最新上架行（有轮播图时插在轮播图之后）
     */
    public final void addLatestCard(List<VodBean> list) {
        // Refresh-path card. An existing row is updated in place and only that row is rebound.
        // Otherwise a new card goes in at index 1 when a banner is first, or at index 0 when it is
        // not. Either way latestCard points to the row afterwards.
        if (list == null) list = new ArrayList<>();

        int latestCardIndex = -1;
        if (items != null && !items.isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                // Matched by title rather than through latestCard, which a refresh clears.
                if (items.get(i) instanceof CardBean && "最新上架".equals(((CardBean) items.get(i)).getTitle())) {
                    latestCardIndex = i;
                    break;
                }
            }
        }

        if (latestCardIndex != -1) {
            CardBean cardBean = (CardBean) items.get(latestCardIndex);
            latestCard = cardBean;
            cardBean.setPage(page);
            cardBean.setVods(list);
            adapter.notifyItemChanged(latestCardIndex);
        } else {
            if (items == null) {
                items = new ArrayList<>();
                adapter.setItems(items);
            }
            int insertIndex = 0;
            // Only index 0 is checked for a banner; a banner elsewhere does not shift the insert
            // position.
            if (items.size() > 0 && items.get(0) instanceof BannerBean) {
                insertIndex = 1;
            }
            CardBean cardBean = new CardBean("最新上架", list);
            cardBean.setPage(page);
            latestCard = cardBean;
            items.add(insertIndex, cardBean);
            adapter.notifyItemInserted(insertIndex);
        }
    }

    /**
     * Shows the bottom spinner view with 72 dp of bottom padding on the list, or hides it with no
     * padding; at density 2.75 the padding is 198 px. Left, top and right padding are kept.
     */
    public final void updateBottomLoadingPadding() {
        if (bottomLoadingView == null || recyclerView == null) return;
        int basePadding = 0;
        if (bottomLoadingVisible) {
            bottomLoadingView.setVisibility(View.VISIBLE);
            basePadding = (int) (72 * getResources().getDisplayMetrics().density);
        } else {
            bottomLoadingView.setVisibility(View.GONE);
        }
        recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(),
                recyclerView.getPaddingRight(), basePadding);
    }

    /**
     * 初始化Adapter和Binder
     */
    public final void setupAdapter() {
        // Registers one binder per row class on a new MultiTypeAdapter. It then sets up the layout
        // manager, item animator, scroll listener and adapter on the list, finds the outer pager
        // and attaches the listeners that toggle its swiping.
        adapter = new MultiTypeAdapter();
        // 轮播图binder
        bannerAdapter = new BannerViewBinder()
                .setOnActionListener(new BlurBanner.BannerListener() {
                    @Override
                    public void onItemClick(int position, Object item) {
                        // Banner taps: when the title's actors field holds an http or https
                        // address it is opened with ACTION_VIEW; otherwise the title is played if
                        // the activity is usable. Exceptions from opening the address are
                        // swallowed.
                        if (item instanceof Vod) {
                            Vod vod = (Vod) item;
                            // 检查是否为网页链接（存储在actors字段中）
                            String webUrl = vod.getActors();
                            if (webUrl != null && (webUrl.startsWith("http://") || webUrl.startsWith("https://"))) {
                                // 打开网页链接
                                try {
                                    android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW,
                                            android.net.Uri.parse(webUrl));
                                    if (getActivity() != null) {
                                        getActivity().startActivity(intent);
                                    }
                                } catch (Exception e) {
                                    // 静默处理异常
                                }
                            } else {
                                // 播放视频
                                if (ActivityChecks.isActivityUsable(getActivity())) {
                                    PlayActivity.start(vod);
                                }
                            }
                        }
                    }

                    @Override
                    public void onBitmapLoaded(int position, Bitmap bitmap) {
                        // Only the fragment whose position equals HomeFragment.currentTabIndex
                        // stores the bitmap and posts it to the top bar, so banners loading in
                        // other tabs do not change the shared background.
                        if (HomeFragment.currentTabIndex == HomeOtherChildFragment.this.position) {
                            blurBitmap = bitmap;
                            // 通过EventBus发送模糊图片，用于设置顶部背景
                            EventBus.getDefault().post(new TopBarStyle().setBackgroundBitmap(bitmap));
                        }
                    }
                });
        adapter.register(BannerBean.class, bannerAdapter);

        // 卡片binder
        adapter.register(CardBean.class, new CardViewBinder(true, true, true)
                .setActionListener(new CardViewBinder.CardActionListener() {
                    // Card taps play the tapped title when it is a Vod; other item types are
                    // ignored.
                    @Override
                    public void onItemClick(View view, Object item) {
                        if (item instanceof Vod) {
                            Vod vod = (Vod) item;
                            PlayActivity.start(vod);
                        }
                    }

                    @Override
                    public void onItemTagClick(View view, Object item) {
                        // The tag action resets both the card and the fragment to page 1 and
                        // reloads with visible false, which goes through updateLatestCard and
                        // scrolls to the card.
                        if (item instanceof CardBean) {
                            CardBean cardBean = (CardBean) item;
                            // 重新加载数据
                            cardBean.setPage(1);
                            HomeOtherChildFragment.this.page = 1;
                            loadLatestVods(false);
                        }
                    }

                    @Override
                    public void onVodClick(View view, Object name, List<VodBean> list, String title) {
                        // "最新上架" opens the full latest list for this type; any other card title
                        // opens a list built from that card's titles.
                        if ("最新上架".equals(title)) {
                            LatestMoviesActivity.launchWithType(getActivity(), data.getTypeId(), data.getTypeName());
                        } else {
                            ArrayList<VodBean> movies = new ArrayList<>();
                            movies.addAll(list);
                            HomeFristMoreActivity.start(movies, title);
                        }
                    }
                }));

        // 排行榜显示binder
        Top10RankBinder rankListBinder = new Top10RankBinder()
                .setActionListener(new Top10RankBinder.RankActionListener() {
                    @Override
                    public void onRankItemClick(View view, Object item) {
                        if (item instanceof VodBean) {
                            VodBean vod = (VodBean) item;
                            PlayActivity.start(vod);
                        }
                    }

                    // With type data, "view all" opens this type's ranking; without it, the
                    // general ranking list.
                    @Override
                    public void onViewAllClick(View view) {
                        // 处理查看全部点击事件
                        if (HomeOtherChildFragment.this.data != null) {
                            // 跳转到当前分类的排行榜
                            TypeRankListActivity.start(getActivity(), 
                                    HomeOtherChildFragment.this.data.getTypeId(),
                                    HomeOtherChildFragment.this.data.getTypeName());
                        } else {
                            // 跳转到综合排行榜
                            RankListActivity.start(getActivity());
                        }
                    }

                    // A tag click only rebinds the whole list; no data is reloaded.
                    @Override
                    public void onTagClick(View view, Top10RankBean rankBean) {
                        // 处理标签点击事件
                        if (rankBean != null) {
                            // 重新绑定排行榜数据
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
        adapter.register(Top10RankList.class, rankListBinder);

        // 专题行Binder
        MovieCardBinder topicCardBinder = new MovieCardBinder()
                .setActionListener(new MovieCardBinder.CardActionListener() {
                    @Override
                    public void onCardAction(View view, Object item) {
                        // 电影卡片点击事件
                        if (item instanceof VodBean) {
                            VodBean vod = (VodBean) item;
                            PlayActivity.start(vod);
                        }
                    }

                    // Header taps open the topic detail page with the topic's id string.
                    @Override
                    public void onHeaderClick(View view, TopicCardItem bean) {
                        // 标题点击事件，跳转到专题详情页
                        if (getActivity() != null && bean != null && bean.getTopic() != null) {
                            TopicDetailActivity.start(getActivity(), bean.getTopic().getId());
                        }
                    }
                });
        adapter.register(TopicCardItem.class, topicCardBinder);

        // 推荐行Binder
        adapter.register(HomeCategory.class, new RecommendCategoryViewBinder()
                .setActionListener(new RecommendCategoryViewBinder.ActionListener() {
                    @Override
                    public void onItemClick(View view, Object item) {
                        if (item instanceof VodBean) {
                            PlayActivity.start((VodBean) item);
                        }
                    }
                    
                    // Falls back to the title "推荐" when the row has no name.
                    @Override
                    public void onMoreClick(View view, HomeCategory categoryBean) {
                        if (categoryBean != null) {
                            String title = categoryBean.getCategoryName();
                            if (title == null || title.isEmpty()) {
                                title = "推荐";
                            }
                            // 跳转到推荐更多页面
                            RecommendMoreActivity.start(getActivity(), categoryBean.getTypeId(), title);
                        }
                    }
                    
                    @Override
                    public void onRefreshClick(View view, HomeCategory categoryBean) {
                    }
                }));

        // 加载更多binder
        loadingBinder = new ExploreMoreBinder2().setBackgroundRes(loadingBackground);
        // Registered here, before refreshBottomLoading can add any footer row.
        adapter.register(ExploreMoreItem.class, loadingBinder);
        tintProgressBar();

        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        if (recyclerView != null) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            recyclerView.setItemAnimator(new CustomItemAnimator());
            recyclerView.setLayoutManager(layoutManager);
        }

        if (recyclerView != null) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // Posts a sticky UpdateEvent of true while the list moves and false when it
                    // settles. Because it is sticky, the last state is also delivered to
                    // subscribers that register later.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        EventBus.getDefault().postSticky(new UpdateEvent(false));
                    } else {
                        EventBus.getDefault().postSticky(new UpdateEvent(true));
                    }
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (layoutManager.findFirstVisibleItemPosition() != 0) {
                        if (!atTop) {
                            atTop = true;
                        }
                    } else {
                        atTop = false;
                    }
                    // Keeps pull-to-refresh enabled only while the list is at the top, so pulling
                    // down mid-list scrolls instead of refreshing.
                    swipeRefreshLayout.setEnabled(!recyclerView.canScrollVertically(-1));
                }
            });
        }

        if (recyclerView != null) {
            recyclerView.setAdapter(adapter);
        }

        // Looks up the outer pager once, during view creation; if it is not found then, the swipe
        // toggles stay inactive for this view.
        findViewPager();
        
        // 在adapter初始化后再添加滚动监听器
        attachScrollListeners();
    }

    /**
     * Depth-first search, starting with the view itself, for the first RecyclerView whose
     * LinearLayoutManager is horizontal. Vertical RecyclerViews are not returned but are still
     * searched as ViewGroups, so a carousel nested inside one is found.
     */
    public final RecyclerView findHorizontalRecyclerView(View view) {
        if (view instanceof RecyclerView) {
            RecyclerView recycler = (RecyclerView) view;
            RecyclerView.LayoutManager layoutManager = recycler.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager &&
                    ((LinearLayoutManager) layoutManager).getOrientation() == RecyclerView.HORIZONTAL) {
                return recycler;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findHorizontalRecyclerView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Looks for R.id.vp_home first in the parent fragment's view, then in the activity's view
     * tree. Any exception is swallowed, and viewPager stays as it was.
     */
    public final void findViewPager() {
        try {
            if (getParentFragment() != null && getParentFragment().getView() != null) {
                View parentView = getParentFragment().getView();
                View vpView = parentView.findViewById(R.id.vp_home);
                if (vpView instanceof ViewPager2) {
                    viewPager = (ViewPager2) vpView;
                    return;
                }
            }
            if (getActivity() != null) {
                View vpView = getActivity().findViewById(R.id.vp_home);
                if (vpView instanceof ViewPager2) {
                    viewPager = (ViewPager2) vpView;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Turns the outer pager's swiping off as soon as the list starts dragging or moves vertically,
     * and back on 200 ms after the list becomes idle. The touch listener below does the same from
     * raw touches, re-enabling 150 ms after release.
     */
    public final void attachScrollListeners() {
        if (recyclerView == null) {
            return;
        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                super.onScrollStateChanged(rv, newState);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    scrolling = true;
                    setViewPagerInputEnabled(false);
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    rv.postDelayed(() -> {
                        scrolling = false;
                        setViewPagerInputEnabled(true);
                    }, 200);
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                // Any vertical movement, including flings and programmatic scrolls, disables
                // swiping.
                if (Math.abs(dy) > 0) {
                    scrolling = true;
                    setViewPagerInputEnabled(false);
                }
            }
        });
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull android.view.MotionEvent e) {
                // A touch that lands on a row containing a horizontal list returns early without
                // recording anything, so the carousel and the pager keep their own swipe handling.
                View child = rv.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    RecyclerView horizontal = findHorizontalRecyclerView(child);
                    if (horizontal != null) {
                        return false;
                    }
                }
                // getAction is compared directly, so multi-touch actions carrying a pointer index
                // fall to the default case.
                switch (e.getAction()) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        touchDownX = e.getX();
                        touchDownY = e.getY();
                        break;
                    case android.view.MotionEvent.ACTION_MOVE:
                        float dx = Math.abs(e.getX() - touchDownX);
                        float dy = Math.abs(e.getY() - touchDownY);
                        // Example: a touch down at (100, 100) and a move to (103, 112) give dx 3
                        // and dy 12. dy exceeds both dx and the 8-pixel slop, so swiping is
                        // disabled.
                        if (dy > dx && dy > TOUCH_SLOP) {
                            scrolling = true;
                            setViewPagerInputEnabled(false);
                        }
                        break;
                    case android.view.MotionEvent.ACTION_UP:
                    case android.view.MotionEvent.ACTION_CANCEL:
                        rv.postDelayed(() -> {
                            scrolling = false;
                            setViewPagerInputEnabled(true);
                        }, 150);
                        break;
                    default:
                        return false;
                }
                // Always returns false, so the list never takes touch events away from its
                // children; the listener only observes.
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull android.view.MotionEvent e) {
            }

            // When a child asks the list not to intercept, the pager is disabled immediately
            // rather than through a post. The flag is set so that the next enable request turns
            // swiping back on.
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                if (disallowIntercept && viewPager != null) {
                    viewPager.setUserInputEnabled(false);
                    viewPagerInputDisabled = true;
                }
            }
        });
    }

    /**
     * Fills Glide's cache with the covers of at most the first six titles, on a new thread per
     * call; nothing is displayed. Example: 10 titles give 6 preloads, 3 titles give 3.
     */
    public final void preloadVodCovers(List<VodBean> vods) {
        if (vods == null || vods.isEmpty() || getContext() == null) {
            return;
        }
        int count = Math.min(6, vods.size());
        new Thread(() -> preloadCovers(count, vods)).start();
    }

    /**
     * Runs off the main thread and passes Glide the application context. If the fragment detaches
     * meanwhile, getContext() returns null, and the resulting exception is caught and printed for
     * that cover.
     */
    private void preloadCovers(int count, List<VodBean> vods) {
        for (int i = 0; i < count; i++) {
            String cover = vods.get(i).getCoverUrl();
            if (cover == null || cover.isEmpty()) {
                continue;
            }
            try {
                Glide.with(getContext().getApplicationContext())
                        .load(cover)
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                        .preload();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * 更新轮播图数据，完成后加载最新上架
     */
    public final void updateBannerRow(List<VodBean> bannerList) {
        // Refresh-path banner row. Missing big-cover and banner addresses are filled from each
        // other or from the normal cover, changing the beans in place; a title with only a cover
        // gets it as both. A list that isSameBannerList finds unchanged keeps the current row and
        // its binding. A changed list resets the binder and replaces the row, and with no banner
        // row one is inserted at index 0. Every path then continues to loadLatestCardList.
        if (bannerList == null || bannerList.isEmpty()) return;
        for (VodBean bean : bannerList) {
            if (bean.getBigCoverUrl() == null || bean.getBigCoverUrl().isEmpty()) {
                bean.setBigCoverUrl(bean.getBannerUrl() != null ? bean.getBannerUrl() : bean.getCoverUrl());
            }
            if (bean.getBannerUrl() == null || bean.getBannerUrl().isEmpty()) {
                bean.setBannerUrl(bean.getBigCoverUrl() != null ? bean.getBigCoverUrl() : bean.getCoverUrl());
            }
        }
        
        // 查找是否已存在BannerBean
        int bannerIndex = -1;
        BannerBean existingBanner = null;
        if (items != null && !items.isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof BannerBean) {
                    bannerIndex = i;
                    existingBanner = (BannerBean) items.get(i);
                    break;
                }
            }
        }
        
        // 检查数据是否有变化
        if (existingBanner != null && isSameBannerList(existingBanner.getBanners(), bannerList)) {
            LogUtils.d(LOG_TAG, "Banner数据无变化，跳过更新和重新绑定");
            // 即使数据无变化，也要继续加载最新上架
            loadLatestCardList();
            return;
        }
        
        if (bannerIndex != -1) {
            // 数据有变化，更新BannerBean
            if (bannerAdapter != null) {
                bannerAdapter.reset();
            }
            items.set(bannerIndex, new BannerBean(bannerList));
            adapter.notifyItemChanged(bannerIndex);
            LogUtils.d(LOG_TAG, "Banner数据已更新");
        } else {
            if (items == null) {
                items = new ArrayList<>();
                adapter.setItems(items);
            }
            BannerBean bannerBean = new BannerBean(bannerList);
            items.add(0, bannerBean);
            adapter.notifyItemInserted(0);
            LogUtils.d(LOG_TAG, "Banner数据已添加");
        }
        // 继续加载最新上架
        loadLatestCardList();
    
    }
    
    /**
     * 比较两个Banner列表是否相同
     */
    public final boolean isSameBannerList(List<VodBean> oldList, List<VodBean> newList) {
        // Order-sensitive comparison: the lists must have equal length and each pair must match by
        // isSameVod, position by position. Two null lists count as equal.
        if (oldList == null && newList == null) {
            return true;
        }
        if (oldList == null || newList == null) {
            return false;
        }
        if (oldList.size() != newList.size()) {
            return false;
        }
        
        for (int i = 0; i < oldList.size(); i++) {
            VodBean oldVod = oldList.get(i);
            VodBean newVod = newList.get(i);
            if (!isSameVod(oldVod, newVod)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * 比较两个Vod对象是否相同
     */
    public final boolean isSameVod(VodBean oldVod, VodBean newVod) {
        // Two titles count as the same when id, title, cover, big cover and banner address are all
        // equal by Objects.equals; other fields are ignored.
        if (oldVod == null && newVod == null) {
            return true;
        }
        if (oldVod == null || newVod == null) {
            return false;
        }
        
        // 比较关键字段
        return Objects.equals(oldVod.getVodId(), newVod.getVodId()) &&
               Objects.equals(oldVod.getTitle(), newVod.getTitle()) &&
               Objects.equals(oldVod.getCoverUrl(), newVod.getCoverUrl()) &&
               Objects.equals(oldVod.getBigCoverUrl(), newVod.getBigCoverUrl()) &&
               Objects.equals(oldVod.getBannerUrl(), newVod.getBannerUrl());
    }

    /**
     * Insert position for topic rows: just after the first recommend row, else just after the
     * first ranking row, else the end of the list. Example: [Banner, 最新上架, Top10RankList,
     * HomeCategory, footer] gives 4.
     */
    public final int findIndexAfterRanks() {
        if (items == null) {
            return 0;
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof HomeCategory) {
                return i + 1;
            }
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof Top10RankList) {
                return i + 1;
            }
        }
        return items.size();
    }

    /**
     * Has a side effect. When topic rows exist, it removes the consecutive run starting at the
     * first one and returns that start, so new rows take the old block's place. Topic rows
     * separated from that run by other rows are not removed. Without topic rows it falls back to
     * findIndexAfterRanks.
     */
    public final int findTopicInsertIndex() {
        if (items == null) {
            return 0;
        }
        int start = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof TopicCardItem) {
                start = i;
                break;
            }
        }
        if (start < 0) {
            return findIndexAfterRanks();
        }
        while (start < items.size() && items.get(start) instanceof TopicCardItem) {
            items.remove(start);
            adapter.notifyItemRemoved(start);
        }
        return start;
    }

    /**
     * Removes every topic row; i-- rechecks the index that the following row has just shifted
     * into.
     */
    public final void removeTopicRows() {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof TopicCardItem) {
                items.remove(i);
                adapter.notifyItemRemoved(i);
                i--;
            }
        }
    }

    /**
     * Adds topic rows where the old topic block was, or after the rankings, with one range
     * notification. With no list yet it only calls refreshBottomLoading, which returns at once
     * because items is null.
     */
    public final void appendTopicRows(List<TopicCardItem> rows) {
        if (items == null) {
            refreshBottomLoading();
            return;
        }
        int insertIndex = findTopicInsertIndex();
        items.addAll(insertIndex, rows);
        adapter.notifyItemRangeInserted(insertIndex, rows.size());
    }

    /**
     * Same placement as appendTopicRows; with no list it does nothing.
     */
    public final void insertTopicRows(List<TopicCardItem> rows) {
        if (items == null) {
            return;
        }
        int insertIndex = findTopicInsertIndex();
        items.addAll(insertIndex, rows);
        adapter.notifyItemRangeInserted(insertIndex, rows.size());
    }

    /**
     * The first back press returns the list to the top and consumes the event; only when position
     * 0 is the first visible row is the press passed on.
     */
    @Override
    public boolean onBackPressedSupport() {
        if (layoutManager.findFirstVisibleItemPosition() != 0 && recyclerView != null) {
            recyclerView.scrollToPosition(0);
            return true;
        }
        return super.onBackPressedSupport();
    }

    /**
     * Cancels all tracked requests before the views go away, so no callback writes into the list
     * afterwards.
     */
    @Override
    public void onDestroyView() {
        disposeSubscriptions();
        if (typeSubscription != null && !typeSubscription.isDisposed()) {
            typeSubscription.dispose();
            typeSubscription = null;
        }
        if (recommendSubscription != null && !recommendSubscription.isDisposed()) {
            recommendSubscription.dispose();
            recommendSubscription = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
        paused = true;
    }

    /**
     * Re-posts the saved banner bitmap to restore the top bar background; this happens whenever
     * this fragment resumes, without the current-tab check used in onBitmapLoaded.
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        if (blurBitmap != null) {
            EventBus.getDefault().post(new TopBarStyle().setBackgroundBitmap(blurBitmap));
        }
    }

    /**
     * Tag for the LogUtils calls in this class.
     */
    private static final String LOG_TAG = "HomeOtherChildFragment";
}
