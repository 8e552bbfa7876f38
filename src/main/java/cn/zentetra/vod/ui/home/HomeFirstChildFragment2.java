/*
 * Builds a vertical home feed: a MultiTypeAdapter renders the shared items list, with one binder
 * per card type. A load, on first lazy init or on a swipe refresh, chains RxJava requests whose
 * handlers start the next step. The steps are banners, the latest list, play progress when logged
 * in, categories, per-category ranks, then per-category recommendation pages, ending in
 * finishRefresh. Results arrive on the main thread and edit items in place, so list indices equal
 * adapter positions. Disposables kept in fields are cancelled by disposeAll on reload and in
 * onDestroyView. Scroll and touch listeners lock the enclosing ViewPager2 during vertical drags.
 */
package cn.zentetra.vod.ui.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import app.session.ApiGuard;
import app.session.PlayScoreMapper;
import app.session.CustomItemAnimator;
import app.session.ActivityChecks;
import app.session.UserSession;
import app.session.RetrofitManager;

import cn.zentetra.vod.App;
import cn.zentetra.vod.R;
import cn.zentetra.vod.banner.BannerViewBinder;
import cn.zentetra.vod.banner.BlurBanner;
import cn.zentetra.vod.base.BaseItemFragment;
import cn.zentetra.vod.bean.BannerBean;
import cn.zentetra.vod.bean.BaseResult;
import cn.zentetra.vod.bean.ContinueWatchingBean;
import cn.zentetra.vod.bean.Page;
import cn.zentetra.vod.bean.PageResult;
import cn.zentetra.vod.bean.PlayScoreBean;
import cn.zentetra.vod.bean.RecommendBean2;
import cn.zentetra.vod.bean.Top10RankBean;
import cn.zentetra.vod.bean.Top10RankList;
import cn.zentetra.vod.bean.TopBean;
import cn.zentetra.vod.bean.TypeBean;
import cn.zentetra.vod.bean.UcPlayProgressItemBean;
import cn.zentetra.vod.bean.UpdateEvent;
import cn.zentetra.vod.bean.VodBean;
import cn.zentetra.vod.card.RecommendViewBinder;
import cn.zentetra.vod.ui.play.PlayActivity;
import cn.zentetra.vod.ui.rank.RankListActivity;

import com.blankj.utilcode.util.LogUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import api.MovieRequestApi;
import api.CategoryApi;
import api.VodApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import me.drakeet.multitype.MultiTypeAdapter;

import org.greenrobot.eventbus.EventBus;

import app.config.ThemeUtils;

import observer.BaseObserver;

import io.reactivex.disposables.Disposable;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import retry.RetryWithDelay;

import toplist.TopBeanBinder;

/**
 * Fragment for one home tab. Its arguments carry an int index and a String, while the feed content
 * comes only from network responses. The inherited position field is compared with
 * HomeFragment.currentTabIndex when a blurred banner background arrives.
 */
public class HomeFirstChildFragment2 extends BaseItemFragment<String> {


    public SwipeRefreshLayout swipeRefreshLayout;
    public RecyclerView recyclerView;
    public FrameLayout bottomLoadingLayout;
    public ProgressBar bottomProgressBar;
    public MultiTypeAdapter adapter;
    /**
     * Null until resetListState or updateBanner creates a list and passes that same instance to
     * adapter.setItems. After that every insert, set and remove happens on this list directly, so
     * an index computed here is also the adapter position used in the notifyItem calls.
     */
    public List<Object> items = null;


    public boolean atTop = true;
    /**
     * True from onPause until onResume. onBitmapLoaded drops blurred banner backgrounds while it
     * is set, so a tab in the background does not restyle the top bar.
     */
    public boolean paused = false;
    /**
     * TOP card created by the first showTopList call; later calls only replace its video list.
     * resetListState sets it back to null so the next showTopList appends a new card.
     */
    public TopBean topBean;
    public int pageCount = 0;
    /**
     * Last page object received by loadTimeList, saved together with nextPage.
     */
    public Page<VodBean> topPage;
    public LinearLayoutManager layoutManager;
    public boolean loading = false;
    /**
     * Session state seen at the last check. onViewCreated seeds it, and refreshLoginState compares
     * against it on each resume, acting only when it differs.
     */
    public boolean loggedIn = false;
    /**
     * Monitor shared by the idle-scroll event post, resetAdapterSafely and the rank callbacks in
     * loadCategoryRanks. All of these run on the main thread through post or observeOn.
     */
    public final Object lock = new Object();
    /**
     * True means the bottom spinner is visible and the list gets 72dp of bottom padding; false
     * means an ExploreMoreItem footer is appended instead. reloadAll sets it to the inverse of its
     * silent flag, and finishBottomLoading clears it.
     */
    public boolean showBottomLoading = true;
    public static final int DEFAULT_DELAY_MS = 300;


    public int backgroundColor;
    /**
     * Last blurred banner image accepted by onBitmapLoaded. onResume posts it again so the top bar
     * gets this tab's background back after returning.
     */
    public Bitmap blurBitmap;
    /**
     * Kept so updateBanner can call reset on the binder before it swaps in a new BannerBean.
     */
    public BannerViewBinder bannerViewBinder;
    // 手势/滚动冲突
    public ViewPager2 viewPager;          // ViewPager2 引用
    /**
     * Set while a drag is in progress. The delayed runnables in attachScrollListeners clear it 150
     * to 200 ms after the gesture or scroll ends.
     */
    public boolean scrolling = false;          // 是否处于滚动/手势锁定
    /**
     * Records the state last requested for the pager, and setPagerInputEnabled compares against it
     * so repeated requests for the same state post nothing. It flips at once, even though the
     * pager change itself runs later from the pager's queue.
     */
    public boolean pagerInputDisabled = false; // ViewPager 输入禁用标记
    // 手势方向改变使用基准点
    public float touchStartX = 0, touchStartY = 0;
    /**
     * A move locks the pager only when vertical travel, measured from the ACTION_DOWN point, is
     * both greater than horizontal travel and over this value.
     */
    public static final float TOUCH_SLOP = 8f; // 触摸判定阈值（像素）

    // 订阅
    public Disposable vodDisposable;
    /**
     * Set in loadTimeList's onSubscribe, which first disposes any previous time-list request still
     * held here.
     */
    public Disposable timeDisposable;
    public Disposable latestDisposable;
    public Disposable historyDisposable;
    public Disposable typeListDisposable; // 排行用的分类列表请求
    public Disposable rankDisposable;     // 推荐用的分类列表请求

    // 数据集合
    public List<VodBean> vodList;

    /**
     * 快速创建 Fragment 实例。
     * 数据和 position 通过 Bundle 传递，配置变更时仍可恢复。
     *
     * @param position 当前页在 ViewPager 中的索引
     * @param data     传入的数据
     * @return Fragment 实例
     */
    public static HomeFirstChildFragment2 newInstance(int position, String data) {
        // String implements Serializable, so putSerializable can store it; a reader must use the
        // same "key_data" and "position_key" keys.
        Bundle args = new Bundle();
        args.putInt("position_key", position);
        args.putSerializable("key_data", data);
        HomeFirstChildFragment2 fragment = new HomeFirstChildFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutResID() {
       return R.layout.fragment_home_first_child;
    }


    @Override
    public void onViewCreated(@NonNull View root, @Nullable Bundle savedInstanceState) {
        // bindViews must run before setupAdapter, which dereferences recyclerView and
        // bottomProgressBar without null checks.
        super.onViewCreated(root, savedInstanceState);
        bindViews(root);
        backgroundColor = getResources().getColor(R.color.app_bg);
        // 初始登录态
        loggedIn = UserSession.hasSession();
        setupAdapter();
    }

    public final void bindViews(@NonNull View view) {
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_home_first_child);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_home_first_child);
        bottomLoadingLayout = (FrameLayout) view.findViewById(R.id.fl_home_bottom_loading);
        bottomProgressBar = (ProgressBar) view.findViewById(R.id.pb_home_bottom_loading);
    }


    /**
     * 查找并初始化 ViewPager（用于冲突控制）。
     */
    public final void findViewPager() {
        // Looks in the parent fragment's view first and falls back to the activity; the first
        // ViewPager2 found with id vp_home wins. Any exception is swallowed and leaves viewPager
        // null, in which case setPagerInputEnabled and onRequestDisallowInterceptTouchEvent change
        // nothing.
        try {
            if (getParentFragment() != null && getParentFragment().getView() != null) {
                View pager = getParentFragment().getView().findViewById(R.id.vp_home);
                if (pager instanceof ViewPager2) {
                    viewPager = (ViewPager2) pager;
                    return;
                }
            }
            if (getActivity() != null) {
                View view = getActivity().findViewById(R.id.vp_home);
                if (view instanceof ViewPager2) viewPager = (ViewPager2) view;
            }
        } catch (Exception ignore) {}
    }

    /**
     * 绑定 RecyclerView、ViewPager 与嵌套列表的触摸冲突。
     * 允许横向列表滚动，同时限制 ViewPager2 的横向切换。
     */
    public final void attachScrollListeners() {
        // Called once from setupAdapter after findViewPager. Nothing removes these listeners, so a
        // second call would add a second pair.
        if (recyclerView == null) return;
        // ===== 普通滚动状态监听 =====
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int state) {
                super.onScrollStateChanged(rv, state);
                // Dragging locks the pager at once. Reaching idle unlocks it only after 200 ms, so
                // the pager stays locked briefly after the list comes to rest. SETTLING changes
                // nothing, which keeps the lock through a fling.
                if (state == RecyclerView.SCROLL_STATE_DRAGGING) {
                    scrolling = true;
                    setPagerInputEnabled(false);
                } else if (state == RecyclerView.SCROLL_STATE_IDLE) {
                    rv.postDelayed(() -> {
                        scrolling = false;
                        setPagerInputEnabled(true);
                    }, 200);
                }
            }
        });

        // ===== 触摸事件监听（处理横向打断纵向）=====
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // ===== 横向优先逻辑 =====
                View child = rv.findChildViewUnder(e.getX(), e.getY());
                // If the touched row holds a horizontal LinearLayoutManager list anywhere inside
                // it, the method returns before the switch. For touches on such rows the down
                // point is not recorded and the pager lock is left untouched.
                if (child != null) {
                    RecyclerView nestedRv = findHorizontalRecyclerView(child);
                    if (nestedRv != null) {
                        // 如果嵌套横向 RecyclerView 存在，则直接放行给它处理
                        return false;
                    }
                }

                // Example: ACTION_DOWN at (100, 300), then ACTION_MOVE at (104, 320), gives dx 4
                // and dy 20. Since 20 > 4 and 20 > 8, the pager is locked. A move to (130, 305)
                // gives dx 30 and dy 5, so nothing changes.
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchStartX = e.getX();
                        touchStartY = e.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float dx = Math.abs(e.getX() - touchStartX);
                        float dy = Math.abs(e.getY() - touchStartY);
                        if (dy > dx && dy > TOUCH_SLOP) {
                            scrolling = true;
                            setPagerInputEnabled(false);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Both this runnable and the idle-state runnable clear scrolling and
                        // request an unlock. setPagerInputEnabled ignores whichever request comes
                        // second, because the flag is already clear by then.
                        rv.postDelayed(() -> {
                            scrolling = false;
                            setPagerInputEnabled(true);
                        }, 150);
                        break;
                }
                // Returning false in every path means the list never claims the gesture here; this
                // listener only observes events to steer the pager.
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) { }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                // A child asked the list not to intercept, so pager input is switched off
                // directly, and pagerInputDisabled records it for the next enable.
                if (disallowIntercept && viewPager != null) {
                    viewPager.setUserInputEnabled(false);
                    pagerInputDisabled = true;
                }
            }
        });
    }

    /**
     * 查找点击位置下的横向 RecyclerView（用于横向滚动优先）。
     */
    public final RecyclerView findHorizontalRecyclerView(View view) {
        // Depth-first search: the view itself is tested first, then each child in order, and the
        // first match is returned. GridLayoutManager extends LinearLayoutManager, so a horizontal
        // grid also counts.
        if (view instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) view;
            RecyclerView.LayoutManager manager = rv.getLayoutManager();
            if (manager instanceof LinearLayoutManager
                    && ((LinearLayoutManager) manager).getOrientation() == LinearLayoutManager.HORIZONTAL) {
                return rv;
            }
        }

        // When there is no match, the search visits the whole subtree of the touched row on every
        // intercepted event, so its cost grows with row complexity.
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                RecyclerView found = findHorizontalRecyclerView(vg.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * 统一控制 ViewPager 的输入开关，投递到 ViewPager 的消息队列执行。
     */
    public final void setPagerInputEnabled(final boolean enabled) {
        if (viewPager == null) return;
        // Example: two disable requests in a row post one disablePagerInput, and a following
        // enable posts one enablePagerInput. Both posts run later on the pager's queue in the
        // order they were made, while the flag changes immediately.
        if (enabled && pagerInputDisabled) {
            viewPager.post(this::enablePagerInput);
            pagerInputDisabled = false;
        } else if (!enabled && !pagerInputDisabled) {
            viewPager.post(this::disablePagerInput);
            pagerInputDisabled = true;
        }
    }

    private void enablePagerInput() {
        viewPager.setUserInputEnabled(true);
    }

    private void disablePagerInput() {
        viewPager.setUserInputEnabled(false);
    }


    @Override
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        // Runs on first lazy init: styles and wires the refresh spinner, then starts the first
        // full load with the bottom spinner shown.
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(
                getResources().getColor(R.color.app_bg)
        );

        swipeRefreshLayout.setColorSchemeColors(
                ThemeUtils.getThemeColor(getContext())
        );
        swipeRefreshLayout.setOnRefreshListener(this::onRefreshRequested);
        swipeRefreshLayout.setEnabled(true);
        // Offsets are converted from dp to pixels; at density 3.0 the spinner travels from 300 px
        // to 390 px.
        int startOffset = (int) (getResources().getDisplayMetrics().density * 100); // 100dp起点
        int endOffset = (int) (getResources().getDisplayMetrics().density * 130);   // 130dp终点
        swipeRefreshLayout.setProgressViewOffset(false, startOffset, endOffset);
        // The load is non-silent, so showBottomLoading becomes true, and the spinner with its 72dp
        // padding stays until finishRefresh.
        reloadAll(false);
    }

    /**
     * 根据嵌套滚动位置调整下拉刷新开关，避免在 RecyclerView 滚动中误触。
     */
    private void updateRefreshEnabled() {
        // canScrollVertically(-1) is false only when the list is at its top, so pull-to-refresh is
        // allowed only there.
        if (swipeRefreshLayout == null || recyclerView == null) return;
        swipeRefreshLayout.setEnabled(!recyclerView.canScrollVertically(-1));
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Re-posting the saved background lets this tab restore the shared top bar after another
        // tab or screen changed it.
        if (blurBitmap != null) {
            EventBus.getDefault().post(new TopBarStyle().setBackgroundBitmap(blurBitmap));
        }
        // 登录状态变化时更新“继续观看”数据
        refreshLoginState();
    }

    /**
     * 登录态变化时刷新“继续观看”数据或移除旧内容。
     */
    public final void refreshLoginState() {
        boolean nowLoggedIn = UserSession.hasSession();
        // Nothing happens unless the session state differs from the stored one. Logging in starts
        // loadHistory. Logging out removes only the first ContinueWatchingBean, which is the only
        // one, because updateContinueWatching inserts a card only when none exists.
        if (nowLoggedIn != loggedIn) {
            loggedIn = nowLoggedIn;
            if (loggedIn) {
                loadHistory();
            } else if (items != null) {
                // 退出登录时同步移除“继续观看”模块，避免残留。
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i) instanceof ContinueWatchingBean) {
                        items.remove(i);
                        notifyAdapter();
                        break;
                    }
                }
            }
        }


    }

    @Override
    public void onDestroyView() {
        // disposeAll already disposes and nulls these four fields, so the checks that follow find
        // them null on this path.
        disposeAll();
        if (latestDisposable != null && !latestDisposable.isDisposed()) {
            latestDisposable.dispose();
            latestDisposable = null;
        }
        if (historyDisposable != null && !historyDisposable.isDisposed()) {
            historyDisposable.dispose();
            historyDisposable = null;
        }
        if (typeListDisposable != null && !typeListDisposable.isDisposed()) {
            typeListDisposable.dispose();
            typeListDisposable = null;
        }
        if (rankDisposable != null && !rankDisposable.isDisposed()) {
            rankDisposable.dispose();
            rankDisposable = null;
        }
        super.onDestroyView();
    }

    /**
     * 设置适配器并注册各类视图 Binder。
     * 这里统一管理 UI 交互回调、RecyclerView 缓存策略与滚动监听。
     */
    public final void setupAdapter() {
        // Every binder except Top10RankList is registered before setAdapter; that one is
        // registered after it. This works because setupAdapter itself adds no items, so nothing is
        // bound before the registration.
        adapter = new MultiTypeAdapter();
        // Banner 事件监听
        bannerViewBinder = new BannerViewBinder().setOnActionListener(new BlurBanner.BannerListener() {

            @Override
            public void onItemClick(int position, Object o) {
                // Banner clicks carry the item's data object. Only Vod objects are handled;
                // anything else is ignored.
                if(o instanceof Vod){
                    Vod vod = (Vod) o;
                    // 检查actorsUrl是否为可用的HTTP链接
                    String actorsUrl = vod.getActors();
                    if (actorsUrl != null && (actorsUrl.startsWith("http://") || actorsUrl.startsWith("https://"))) {
                        // 使用浏览器打开
                        try {
                            Activity activity = getActivity();
                            if (activity != null) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actorsUrl));
                                activity.startActivity(intent);
                            }
                        } catch (Exception e) {
                            // 无法打开浏览器时忽略
                        }
                        return;
                    }
                    // Playback is started only while the hosting activity passes
                    // ActivityChecks.isActive.
                    if (ActivityChecks.isActive(getActivity()))
                        PlayActivity.start(vod);
                }
            }

            // Two guards keep the top bar in sync with the visible tab: the bitmap is kept and
            // posted only if this fragment's position equals HomeFragment.currentTabIndex and the
            // fragment is not paused. A dropped bitmap is not saved, so onResume can only restore
            // one that was accepted earlier.
            @Override
            public void onBitmapLoaded(int position, Bitmap blurBitmap) {
                        // 检查fragment是否还在对应的tab位置
                        if (HomeFragment.currentTabIndex != HomeFirstChildFragment2.this.position) {
                            return;
                        }
                        
                        // 检查fragment是否在暂停状态
                        if (paused) {
                            return;
                        }
                        
                        // Saving the bitmap before posting lets onResume re-post the same bitmap
                        // later.
                        HomeFirstChildFragment2.this.blurBitmap = blurBitmap;
                        EventBus.getDefault().post(new TopBarStyle().setBackgroundBitmap(blurBitmap));
                    }
                });
        adapter.register(BannerBean.class, bannerViewBinder);
        // TOP 排行榜
        adapter.register(TopBean.class, new TopBeanBinder(0).setActionListener(new TopBeanBinder.ActionListener() {

            @Override
            public void onItemClick(View view, Object o) {
                if (ActivityChecks.isActive(getActivity()) && o instanceof Vod) {
                    PlayActivity.start((Vod) o);
                }
            }

            // "More" on the TOP card reloads the time list. showTopList appends the TOP card on
            // the first result and replaces its videos afterwards.
            @Override
            public void onMoreClick(View view) {
                loadTimeList();
            }

            @Override
            public void onRefreshClick(View view) {

            }
        }));

        // 推荐：最新上架
        adapter.register(RecommendBean2.class, new RecommendViewBinder(true, true, false)
                .setActionListener(new RecommendViewBinder.RecommendActionListener() {
                    @Override
                    public void onItemClick(View view, Object item) {
                        if (item instanceof Vod) {
                            PlayActivity.start((Vod) item);
                        }
                    }

                    // Only the card whose type name is "最新上架" opens LatestMoviesActivity; other
                    // names are ignored.
                    @Override
                    public void onVodClick(View view, Object data, List<VodBean> vodList, String typeName) {
                        if ("最新上架".equals(typeName)) {
                            LatestMoviesActivity.launch(getActivity());
                        }
                    }

                    // A tag tap on the latest card calls loadLatestPage. Its handlers go on to
                    // loadContinueWatching and the category steps, so the later part of the load
                    // chain runs again, subject to the rankLoaded and recommendAdded flags.
                    @Override
                    public void onItemTagClick(View view, Object item) {
                        if (item instanceof RecommendBean2) {
                            // 重新加载数据
                            loadLatestPage();
                        }
                    }
                }));

        // 继续观看
        adapter.register(ContinueWatchingBean.class, new ContinueWatchingBinder().setItemListener(HomeFirstChildFragment2::onContinueItemClick));
        // 分类推荐卡片
        adapter.register(HomeCategory.class, new RecommendCategoryViewBinder().setActionListener(new RecommendCategoryViewBinder.ActionListener() {
                    @Override
                    public void onItemClick(View view, Object o) {
                        if (o instanceof Vod) {
                            PlayActivity.start((Vod) o);
                        }
                    }

                    // An empty or null category name falls back to "推荐" before the more screen
                    // opens.
                    @Override
                    public void onMoreClick(View view, HomeCategory cardBean) {
                        if (cardBean != null) {
                            String typeName = cardBean.getCategoryName();
                            if (typeName == null || typeName.isEmpty()) {
                                typeName = "推荐";
                            }
                            RecommendMoreActivity.start(getActivity(), cardBean.getTypeId(), typeName);
                        }
                    }

                    @Override
                    public void onRefreshClick(View view, HomeCategory cardBean) {

                    }
                }));

        // "探索更多" 部分的绑定器
        adapter.register(ExploreMoreItem.class, new ExploreMoreBinder());

        // 设置进度条颜色
        applyProgressColor();

        // A fresh vertical LinearLayoutManager is made for each setupAdapter call; onScrolled and
        // onBackPressedSupport read positions from this field.
        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        
        // 1. 关闭变更动画并使用自定义动画
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // The animator and fixed-size settings made here are overwritten further down this method.
        recyclerView.setItemAnimator(new CustomItemAnimator());
        
        // 2. 设置 RecyclerView 的固定大小
        recyclerView.setHasFixedSize(true);
        
        // 3. 设置缓存策略
        recyclerView.setItemViewCacheSize(20);

        // 4. 禁用预取功能
        try {
            // 通过反射禁用 GapWorker（预取工作器）
            java.lang.reflect.Field gapWorkerField = RecyclerView.class.getDeclaredField("mGapWorker");
            // Field and method names are looked up by reflection on RecyclerView internals. If any
            // lookup fails, the exception is caught and logged, and setup continues with those
            // internals untouched. Writing null into mGapWorker and clearing the pool only take
            // effect when these names exist in the RecyclerView build in use.
            gapWorkerField.setAccessible(true);
            gapWorkerField.set(recyclerView, null);
            
            // 通过反射取得 Recycler 的回收池
            java.lang.reflect.Field recyclerField = RecyclerView.class.getDeclaredField("mRecycler");
            recyclerField.setAccessible(true);
            Object recycler = recyclerField.get(recyclerView);
            if (recycler != null) {
                java.lang.reflect.Field pool = recycler.getClass().getDeclaredField("mRecyclerPool");
                pool.setAccessible(true);
                Object poolObj = pool.get(recycler);
                if (poolObj != null) {
                    // 清空回收池，避免重用已经修改的数据
                    java.lang.reflect.Method clearMethod = poolObj.getClass().getDeclaredMethod("clear");
                    clearMethod.setAccessible(true);
                    clearMethod.invoke(poolObj);
                }
            }
            LogUtils.d("HomeFirstChildFragment2", "成功禁用RecyclerView预取功能");
        } catch (Exception e) {
            LogUtils.e("HomeFirstChildFragment2", "禁用预取功能失败: " + e.getMessage());
        }
        // Final settings once this method returns: no item animator, so the notifyItemInserted,
        // notifyItemRemoved and notifyItemChanged calls apply without animation. hasFixedSize is
        // false, so content changes may trigger a re-measure, and nested scrolling is off.
        recyclerView.setItemAnimator(null); // 完全禁用动画
        recyclerView.setHasFixedSize(false); // 重新设为false，允许更灵活的布局
        recyclerView.setNestedScrollingEnabled(false); // 禁用嵌套滑动
        recyclerView.setLayoutManager(layoutManager);
        // 滚动监听：用于发送滚动状态事件和顶部检测
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Sticky UpdateEvent posts broadcast scroll activity: any non-idle state posts true at
            // once, and idle posts false on the next message-loop turn. Because the posts are
            // sticky, the latest value also reaches subscribers that register later.
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                try {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                      recyclerView.post(()->{
                          synchronized (lock) {
                              try {
                                  EventBus.getDefault().postSticky(new UpdateEvent(false));
                              } catch (Exception e) {
                                  LogUtils.e("HomeFirstChildFragment2", "滚动状态更新异常: " + e.getMessage());
                              }
                          }
                        });
                    } else {
                        EventBus.getDefault().postSticky(new UpdateEvent(true));
                    }
                } catch (Exception e) {
                    LogUtils.e("HomeFirstChildFragment2", "滚动状态监听异常: " + e.getMessage());
                }
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                try {
                    // 顶部检测与下拉刷新开关
                    int firstVisible = layoutManager.findFirstVisibleItemPosition();
                    // findFirstVisibleItemPosition returns 0 while the first row is at least
                    // partly visible. atTop is set to false in that case and to true otherwise.
                    if (firstVisible != 0) {
                        if (!atTop) atTop = true;
                    } else {
                        atTop = false;
                    }
                    // Re-evaluated on every scroll step, so the refresh gesture is available only
                    // with the list at its top.
                    swipeRefreshLayout.setEnabled(!recyclerView.canScrollVertically(-1));
                } catch (Exception e) {
                    LogUtils.e("HomeFirstChildFragment2", "滚动监听异常: " + e.getMessage());
                }
            }
        });
        recyclerView.setAdapter(adapter);

        // 结合 ViewPager 与横向列表进行滚动冲突控制
        findViewPager();
        // Must follow findViewPager, because the listeners act only on the pager found there; with
        // a null pager their lock and unlock do nothing.
        attachScrollListeners();
        // 排行绑定器
        adapter.register(Top10RankList.class, new Top10RankBinder().setActionListener(new Top10RankBinder.RankActionListener() {

            // Rank items are VodBean instances, unlike the Vod objects handled by the other
            // binders.
            @Override
            public void onRankItemClick(View view, Object o) {
                if(ActivityChecks.isActive(getActivity()) && o instanceof VodBean) {
                    PlayActivity.start((VodBean) o);
                }
            }

            @Override
            public void onViewAllClick(View view) {
                RankListActivity.start(getActivity());
            }

            @Override
            public void onTagClick(View view, Top10RankBean top10RankBean) {

            }
        }));
    }

    /**
     * 应用主题进度条颜色，用于 RecyclerView 底部加载指示器。
     */
    public final void applyProgressColor() {
        // Tints the bottom spinner's indeterminate drawable with the theme color using SRC_IN,
        // which keeps the drawable's alpha and replaces its color.
        if (bottomProgressBar != null && getContext() != null) {
            int color = ThemeUtils.getThemeColor(getContext());
            if (bottomProgressBar.getIndeterminateDrawable() != null) {
                bottomProgressBar.getIndeterminateDrawable().setColorFilter(
                        color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    public final void resetListStateFromView(int scrollY) {}

    public final Bitmap tintBitmap(Bitmap original, int targetColor, float factor) {
        return null;
    }

    public final Bitmap createColorBitmap(int color, int width, int height) {
        return null;
    }

    public final Bitmap blendBitmap(Bitmap original, int targetColor, float factor) {
        return null;
    }


    /**
     * 完成刷新状态，同时控制底部指示器隐藏。
     */
    public final void finishRefresh() {
        // Order matters. finishBottomLoading hides the spinner and moves the ExploreMoreItem
        // footer to the end, then the refresh spinner stops. 50 ms later the pull gesture is
        // re-enabled only if the list is at its top. A load may call this more than once; each
        // call first removes the previous footer, so only one stays.
        finishBottomLoading();
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
            // 刷新完成后重新评估下拉刷新开关，避免下次拖不动
            swipeRefreshLayout.postDelayed(this::updateRefreshEnabled, 50);
        }
    }

    /**
     * 在 RecyclerView 的消息队列中安全地重置适配器。
     */
    public final void postAdapterReset() {
        if (recyclerView == null || adapter == null) return; // 确保适配器非空
        // Deferred to the RecyclerView's queue, so the reset runs after the current layout or
        // scroll pass instead of inside it.
        recyclerView.post(this::resetAdapterSafely);
    }

    /**
     * 记录滚动后的首屏位置，便于调试刷新后定位问题。
     */
    private void logFirstVisiblePosition() {
        // Posted right after smoothScrollToPosition, so it logs the position at the next
        // message-loop turn, which may come before the smooth scroll has finished.
        LogUtils.d("HomeFirstChildFragment2", "After scroll, first visible position: " + 
            layoutManager.findFirstVisibleItemPosition());
    }

    /**
     * 清空列表并重置联动状态，避免旧数据与新数据混淆。
     */
    public final void resetListState() {
        // An existing list is cleared in place so the adapter keeps the same instance; otherwise a
        // new list is created and handed to the adapter.
        if (items != null) {
            items.clear();
            adapter.notifyDataSetChanged();
        }else{
            items = new ArrayList<>();
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }

        // Clearing topBean makes the next showTopList append a fresh TOP card; nextPage restarts
        // at 1.
        topBean = null;
        nextPage = 1;

    }

    /**
     * 对外暴露的回到顶部入口。
     */
    public void scrollToTop2() {
        LogUtils.d("HomeFirstChildFragment2", "scrollToTop called");
        // 视图未创建时不执行滚动
        if ( getView() == null) {
            LogUtils.d("HomeFirstChildFragment2", "Fragment view is null, cannot scroll");
            return;
        }
        
        // 检查recyclerView和layoutManager是否为null
        if (recyclerView == null || layoutManager == null) {
            // If the view exists but the list is not set up yet, the scroll is retried once on the
            // view's queue. If it is still not ready then, scrollToTopDelayed only logs.
            LogUtils.d("HomeFirstChildFragment2", "recyclerView or layoutManager is null, trying delayed execution");
            // 延迟执行，等待视图初始化完成
            getView().post(this::scrollToTopDelayed);
            return;
        }
        
        try {
            LogUtils.d("HomeFirstChildFragment2", "Current first visible position: " + 
                layoutManager.findFirstVisibleItemPosition());
            // 滚动到顶部
            recyclerView.smoothScrollToPosition(0);
            // 滚动后记录首个可见位置
            recyclerView.post(this::logFirstVisiblePosition);
        } catch (Exception e) {
            LogUtils.e("HomeFirstChildFragment2", "Error in scrollToTop: " + e.getMessage());
        }
    }
    
    /**
     * 延迟执行回顶操作
     */
    private void scrollToTopDelayed() {
        if (recyclerView != null && layoutManager != null) {
            LogUtils.d("HomeFirstChildFragment2", "Delayed scrollToTop execution");
            recyclerView.smoothScrollToPosition(0);
        } else {
            LogUtils.d("HomeFirstChildFragment2", "Still null after delay, recyclerView: " + (recyclerView != null) + ", layoutManager: " + (layoutManager != null));
        }
    }

    private void onRefreshRequested() {
        // Pull-to-refresh reloads silently, so the bottom spinner stays hidden and the footer is
        // re-added right away.
        reloadAll(true);
    }

    /**
     * 重新启用 RecyclerView（动画完成后恢复交互）。
     */
    private void enableRecyclerView() {
        if (recyclerView != null) {
            recyclerView.setEnabled(true);
        }
    }

    /**
     * 安全地重置适配器，避免并发滚动导致的数据不一致。
     */
    private void resetAdapterSafely() {
        // Stops motion, issues a full data-changed notification and disables the list;
        // enableRecyclerView re-enables it 100 ms later. On failure the list is re-enabled at once
        // so it is not left disabled.
        synchronized (lock) {
            try {
                // 1. 停止所有滚动和动画
                recyclerView.stopScroll();
                recyclerView.stopNestedScroll();
                recyclerView.setEnabled(false);
                // 2. 直接通知数据变化（不清空，避免闪烁）
                adapter.notifyDataSetChanged();

                // 3. 延迟重新启用 RecyclerView
                recyclerView.postDelayed(this::enableRecyclerView, 100);
            } catch (Exception e) {
                LogUtils.e("HomeFirstChildFragment2", "数据更新失败: " + e.getMessage());
                if (recyclerView != null) {
                    recyclerView.setEnabled(true);
                }
            }
        }
    }


    public final void reloadAll(boolean silent) {
        // Only the first call creates items. Later reloads keep the current cards: the update
        // methods replace them in place, while addCategoryRecommends removes old category cards
        // before adding new ones.
        if(items==null){
            resetListState();
        }
        // Both flags must be false before the chain starts. Otherwise loadCategoryRanks would skip
        // its one-time insert and loadRecommendTypes would end at once without adding cards.
        rankLoaded = false;
        recommendAdded = false;
        disposeAll();
        rankLoaded = false;
        recommendAdded = false;

        // 静默刷新时禁用底部加载动画
        showBottomLoading = !silent;
        if(items!=null&&adapter!=null){
            hideBottomLoadingIfDone();
        }
         // Starts the chain: banners, then the latest list, then continue watching, categories,
         // ranks and category recommendations.
         loadVods();
    }

    public final void loadVods() {
        // A service is created per call. If ApiGuard reports it unavailable, only the refresh
        // spinner is stopped and no later step runs.
        VodApi vodService = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
        if (ApiGuard.isUnavailable(vodService)) {
            swipeRefreshLayout.setRefreshing(false); // 停止刷新动画
            return;
        }
        // Work runs on the io scheduler and results arrive on the main thread, which every handler
        // relies on when it edits items. onTerminateDetach drops the references between upstream
        // and the subscriber when the stream ends. The subscription is kept in vodDisposable so
        // disposeAll can cancel it.
        vodDisposable=  HomeBannerLoader.loadBannersFromCache(vodService, 0, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3L, 3))
                .subscribe(this::onVodLoaded, this::onVodLoadError);
    }

    /**
     * 加载 Banner 后依次加入列表，完成后加载“最新上架”。
     */
    public final void loadBanners() {
        // Alternative banner path. It shows the refresh spinner and appends banners at the end of
        // items through addBannerList. On completion it calls loadLatestForTop, which appends the
        // latest card and then calls loadHistory. Errors only print and stop that chain.
        VodApi vodService = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
        if (ApiGuard.isUnavailable(vodService)) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        swipeRefreshLayout.setRefreshing(true);
        HomeBannerLoader.loadBannersFromCache(vodService, 0, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3L, 3))
                .subscribe(new BaseObserver<List<VodBean>>() {

                    @Override
                    public void onNext(List<VodBean> list) {
                        addBannerList(list);
                    }

                    @Override
                    public void onComplete() {
                        loadLatestForTop();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // The new subscription replaces the one in vodDisposable, disposing any
                        // that is still active first.
                        if (vodDisposable != null && !vodDisposable.isDisposed()) {
                            vodDisposable.dispose();
                            vodDisposable = null;
                        }
                        vodDisposable = d;
                    }
                });
    }

    /**
     * 处理Banner响应结果，更新 Banner 后再加载“最新上架”。
     */
    private void onVodLoaded(List<VodBean> vodList) throws Exception {
        // Whether or not banners arrived, the next step is loadLatestPage; a non-empty list goes
        // through updateBanner first.
        if (vodList != null && !vodList.isEmpty()) {
            updateBanner(vodList);
            loadLatestPage();
        } else {
            loadLatestPage();
        }
    }
    private void onVodLoadError(Throwable throwable) throws Exception {
        throwable.printStackTrace();
        // A banner failure that outlasts the retries ends the refresh here; the later steps are
        // not started.
        finishRefresh(); // 错误时也停止刷新动画
    }

    /**
     * 加载“最新上架”列表。
     */
    public final void loadLatestPage() {
        // An unavailable service ends the refresh immediately, so the spinner does not stay on.
        VodApi vodService = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
        if (ApiGuard.isUnavailable(vodService)) {
            finishRefresh(); // 停止刷新动画
            return;
        }
        // Same query as loadLatestForTop. The subscription is kept in latestDisposable so
        // disposeAll can cancel it.
        latestDisposable = vodService.listMoviesByTypeSorted(0, 1, 18, "", "latest")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3L, 3))
                .subscribe(this::onLatestLoaded, this::onLatestError);
    }

    private void onLatestLoaded(PageResult<VodBean> res) throws Exception {
        // Relies on a successful result carrying non-null data. A failed result skips the card
        // update but still moves on.
        if (res != null && res.isSuccess()) {
            updateLatestCard(res.getData().getList());
        }
        // Continue watching loads whether or not the latest list succeeded.
        loadContinueWatching();
    }

    /**
     * 最新列表加载失败时，继续加载“继续观看”。
     */
    private void onLatestError(Throwable throwable) throws Exception {
        throwable.printStackTrace();
        loadContinueWatching();
    }

    /**
     * 加载“最新上架”并追加到列表末尾，完成后加载观看历史。
     */
    public final void loadLatestForTop() {
        // Unlike loadLatestPage, this path appends a new "最新上架" card at the end of items for any
        // non-empty result instead of updating an existing card. It moves on only through
        // onComplete, so an error ends this chain.
        VodApi vodService = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
        if (ApiGuard.isUnavailable(vodService)) {
            return;
        }
        vodService.listMoviesByTypeSorted(0, 1, 18, "", "latest")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3L, 3))
                .subscribe(new BaseObserver<PageResult<VodBean>>() {

                    @Override
                    public void onNext(PageResult<VodBean> result) {
                        if (result != null && result.isSuccess()) {
                            List<VodBean> list = result.getData().getList();
                            if (list != null && list.size() > 0) {
                                RecommendBean2 bean = new RecommendBean2();
                                bean.setVodTypeId(0);
                                bean.setVodTypeName("最新上架");
                                bean.setVodList(list);
                                List<RecommendBean2> recommendList = new ArrayList<>();
                                recommendList.add(bean);
                                addRecommendList(recommendList);
                            }
                        }
                    }

                    @Override
                    public void onComplete() {
                        // Completion moves on to loadHistory and stops the pull spinner at once,
                        // before the later steps finish.
                        loadHistory();
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        if (latestDisposable != null && !latestDisposable.isDisposed()) {
                            latestDisposable.dispose();
                            latestDisposable = null;
                        }
                        latestDisposable = d;
                    }
                });
    }

    /**
     * If called from refreshLoginState after a full load, rankLoaded and recommendAdded are still
     * true. The continue-watching card is refreshed, but the later rank step inserts nothing and
     * the recommendation step only ends the refresh.
     */
    public final void loadHistory() {
        // 未登录直接移除“继续观看”模块，避免无登录态请求。
        if (!UserSession.hasSession()) {
            // Without a session, the first ContinueWatchingBean is removed and the method returns
            // without a request. Unlike loadContinueWatching, it does not go on to loadTypeList in
            // that case.
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i) instanceof ContinueWatchingBean) {
                        items.remove(i);
                        notifyAdapter();
                        break;
                    }
                }
            }
            return;
        }
        VodApi vodService = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
        if (ApiGuard.isUnavailable(vodService)) {
            return;
        }
        // Kept in historyDisposable, the same field loadContinueWatching uses, so only whichever
        // request started last can be cancelled by disposeAll.
        historyDisposable = vodService.getPlayProgressPage("1", "8")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3L, 3))
                .subscribe(this::onPlayHistoryLoaded, this::onPlayHistoryError);
    }

    private void onPlayHistoryLoaded(BaseResult<Page<UcPlayProgressItemBean>> response) throws Exception {
        if (response != null && response.isSuccess()
                && response.getData() != null && response.getData().getList() != null) {
            List<PlayScoreBean> watchHistoryList = toPlayScoreList(response.getData().getList());
            // An empty history leaves any existing continue-watching card as it was.
            if (!watchHistoryList.isEmpty()) {
                updateContinueWatching(watchHistoryList);
            }
        }
        // loadTypeList follows whatever the outcome.
        loadTypeList();
    }

    private void onPlayHistoryError(Throwable ex) throws Exception {
        ex.printStackTrace();
        loadTypeList();
    }

    /**
     * 加载“继续观看”，结束后总会继续加载分类列表。
     */
    public final void loadContinueWatching() {
        // Without a session, the continue-watching card is removed and the chain goes straight on
        // to loadTypeList, so categories still load for logged-out users.
        if (!UserSession.hasSession()) {
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i) instanceof ContinueWatchingBean) {
                        items.remove(i);
                        notifyAdapter();
                        break;
                    }
                }
            }
            loadTypeList();
            return;
        }
        VodApi vodService = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
        // An unavailable service also skips ahead to loadTypeList rather than ending the chain.
        if (ApiGuard.isUnavailable(vodService)) {
            loadTypeList();
            return;
        }
        // Same progress request as loadHistory, sharing historyDisposable.
        historyDisposable = vodService.getPlayProgressPage("1", "8")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3L, 3))
                .subscribe(this::onContinueWatchingLoaded, this::onContinueWatchingError);
    }

    /**
     * Same handling as onPlayHistoryLoaded: a non-empty history updates or inserts the card, and
     * loadTypeList follows in every case.
     */
    private void onContinueWatchingLoaded(BaseResult<Page<UcPlayProgressItemBean>> response) throws Exception {
        if (response != null && response.isSuccess()
                && response.getData() != null && response.getData().getList() != null) {
            List<PlayScoreBean> watchHistoryList = toPlayScoreList(response.getData().getList());
            if (!watchHistoryList.isEmpty()) {
                updateContinueWatching(watchHistoryList);
            }
        }
        loadTypeList();
    }

    private void onContinueWatchingError(Throwable ex) throws Exception {
        ex.printStackTrace();
        loadTypeList();
    }

    /**
     * 将播放进度记录转换为观看历史条目。
     */
    @NonNull
    public final List<PlayScoreBean> toPlayScoreList(@Nullable List<UcPlayProgressItemBean> rows) {
        // Never returns null. A null input gives an empty list; otherwise each row maps to exactly
        // one PlayScoreBean in the same order, so an empty result means there were no rows.
        List<PlayScoreBean> result = new ArrayList<>();
        if (rows == null) {
            return result;
        }
        for (UcPlayProgressItemBean row : rows) {
            result.add(PlayScoreMapper.toPlayScoreBean(row));
        }
        return result;
    }

    public final void loadTypeList() {
        // Fetches categories to pick which ones get rank lists. An error skips the rank step and
        // goes straight to loadRecommendTypes.
        CategoryApi categoryService = RetrofitManager.INSTANCE.createJsonService(CategoryApi.class);
        if (ApiGuard.isUnavailable(categoryService)) {
            return;
        }
        typeListDisposable = categoryService.getCategories()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3L, 3))
                .subscribe(this::onTypeCategoriesLoaded, throwable -> {
                    onTypeLoadError(throwable);
                    loadRecommendTypes();
                });
    }

    private void onTypeCategoriesLoaded(PageResult<TypeBean> response) throws Exception {
        // Relies on a successful response carrying non-null data and on every category name being
        // non-null.
        if (response != null && response.isSuccess()) {
            List<TypeBean> typeList = response.getData().getList();
            if (typeList != null && !typeList.isEmpty()) {
                // 只为电影、电视剧、动漫和纪录片加载排行
                List<TypeBean> filteredTypes = new ArrayList<>();
                // Example: categories 电影, 综艺 and 动漫 leave 电影 and 动漫, so two rank requests start.
                // Names are matched exactly, so any other spelling is left out.
                for (TypeBean item : typeList) {
                    String typeName = item.getTypeName();
                    if (typeName.equals("电影") || typeName.equals("电视剧") ||
                        typeName.equals("动漫") || typeName.equals("纪录片")) {
                        filteredTypes.add(item);
                    }
                }
                
                if (!filteredTypes.isEmpty()) {
                    loadCategoryRanks(filteredTypes);
                    return;
                }
            }
        }
        // Reached when the request failed or no category matched. Ranks are skipped and
        // recommendation cards load directly.
        loadRecommendTypes();
    }

    /**
     * Only prints; loadTypeList's error handler calls it and then moves on to loadRecommendTypes.
     */
    public static void onTypeLoadError(Throwable ex) throws Exception {
        ex.printStackTrace();
    }

    /**
     * Handles one page of one category's recommendation load. Videos from the page are added to
     * that category's accumulator until it holds 15; then it either asks for another page, or
     * builds one HomeCategory card and counts the category as done. Each category is counted once,
     * in its terminal branch, so completedRequests reaching totalRequests means every category has
     * finished.
     */
    private void onCategoryPageLoaded(List<VodBean> allRecommendedVideos, TypeBean typeBean, int insertPosition,
                                     int startPosition, int[] completedRequests, int totalRequests, 
                                     VodApi vodService, int pageNumber, PageResult<VodBean> response) throws Exception {
        if (response != null && response.isSuccess()) {
            List<VodBean> videos = response.getData().getList();
            if (videos != null && !videos.isEmpty()) {
                // 将当前页的视频添加到总列表中，但不超过15部
                for (VodBean video : videos) {
                    // Example: a page of 12 videos gives 12, and since 12 is under 20 the category
                    // ends with a 12-video card. A page of 20 keeps the first 15.
                    if (allRecommendedVideos.size() >= 15) {
                        break;
                    }
                    allRecommendedVideos.add(video);
                }
                
                // 如果还没达到15部且还有更多页，继续请求下一页（最多2页）
                if (allRecommendedVideos.size() < 15 && videos.size() >= 20 && pageNumber < 2) {
                    // 递归调用加载下一页
                    loadCategoryPage(vodService, typeBean, startPosition, insertPosition, completedRequests, totalRequests, pageNumber + 1, allRecommendedVideos);
                } else {
                    // 达到15部或没有更多页了，创建卡片
                    if (!allRecommendedVideos.isEmpty()) {
                        // The card title is "推荐" followed by the category name.
                        String categoryName = typeBean.getTypeName();
                        String title = "推荐" + categoryName;
                        HomeCategory cardBean = new HomeCategory(title,
                                typeBean.getTypeId(), allRecommendedVideos);
                        // 保持固定位置不变
                        int finalPosition = insertPosition + startPosition;
                        // The position is the base after the rank list plus this category's index.
                        // Example: a rank list at index 3 gives base 4, and category index 2 gives
                        // 6. If items has only 5 entries because earlier categories have not
                        // answered yet, the card goes at 5, the end, so cards can land in response
                        // order rather than index order.
                        if(finalPosition > items.size()){
                            finalPosition = items.size();
                        }
                        items.add(finalPosition, cardBean);
                        notifyAdapter();
                    }

                    // The counter lives in a one-element array shared by every category's
                    // callbacks; the last category to finish ends the refresh.
                    completedRequests[0]++;
                    if(completedRequests[0] >= totalRequests){
                        finishRefresh();
                    }
                }
            } else {
                // 当前页没有数据，如果总列表不为空就创建卡片，否则完成请求计数
                if (!allRecommendedVideos.isEmpty()) {
                    // An empty page ends the category; a card is still built if earlier pages
                    // collected videos.
                    String categoryName = typeBean.getTypeName();
                    String title = "推荐" + categoryName;
                    HomeCategory cardBean = new HomeCategory(title,
                            typeBean.getTypeId(), allRecommendedVideos);
                    // 保持固定位置不变
                    int finalPosition = insertPosition + startPosition;
                    if(finalPosition > items.size()){
                        finalPosition = items.size();
                    }
                    items.add(finalPosition, cardBean);
                    notifyAdapter();
                }

                completedRequests[0]++;
                if(completedRequests[0] >= totalRequests){
                    finishRefresh();
                }
            }
        } else {
            // 请求失败时，如果总列表不为空就创建卡片，否则完成请求计数
            if (!allRecommendedVideos.isEmpty()) {
                // A failed response is handled like an empty page.
                String categoryName = typeBean.getTypeName();
                String title = "推荐" + categoryName;
                HomeCategory cardBean = new HomeCategory(title,
                        typeBean.getTypeId(), allRecommendedVideos);
                // 保持固定位置不变
                int finalPosition = insertPosition + startPosition;
                if(finalPosition > items.size()){
                    finalPosition = items.size();
                }
                items.add(finalPosition, cardBean);
                notifyAdapter();
            }

            completedRequests[0]++;
            if(completedRequests[0] >= totalRequests){
                finishRefresh();
            }
        }
    }
    
    private void onCategoryPageError(List<VodBean> allRecommendedVideos, TypeBean typeBean, int insertPosition,
                                   int startPosition, int[] completedRequests, int totalRequests, Throwable ex) throws Exception {
        // Reached after the retries give up. The same card-or-count handling keeps one failing
        // category from blocking the end of the refresh for the rest.
        ex.printStackTrace();
        // 不要因为单个分类失败而影响其他分类
        // 如果有已收集的数据，就创建卡片，否则只完成请求计数
        if (!allRecommendedVideos.isEmpty()) {
            String categoryName = typeBean.getTypeName();
            String title = "推荐" + categoryName;
            HomeCategory cardBean = new HomeCategory(title,
                    typeBean.getTypeId(), allRecommendedVideos);
            // 保持固定位置不变
            int finalPosition = insertPosition + startPosition;
            if(finalPosition > items.size()){
                finalPosition = items.size();
            }
            items.add(finalPosition, cardBean);
            notifyAdapter();
        }
        
        completedRequests[0]++;
        if(completedRequests[0]>=totalRequests){
            // 刷新结束，收起下拉与底部加载
            finishRefresh();
        }
    }

    /**
     * 为各分类加载排行，全部返回后插入排行卡片。
     */
    public final void loadCategoryRanks(List<TypeBean> typeList) {
        // Results are collected in arrival order, not in category order. They are inserted as a
        // single Top10RankList once every category has answered.
        List<Top10RankBean> rankList = new ArrayList<>();
        // One-element array so the lambdas can all increment one shared count.
        int[] completedRequests = {0};
        for (TypeBean typeBean : typeList) {
            
            VodApi vodService = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
            if (ApiGuard.isUnavailable(vodService)) {
                continue;
            }
            
            // One sorted request per category, each with its own retry; all of them are in flight
            // at the same time.
            vodService.listMoviesSorted("latest", String.valueOf(typeBean.getTypeId()), "1","10", 0)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onTerminateDetach()
                    .retryWhen(new RetryWithDelay(3L, 3))
                    .subscribe(response -> {
                        // Every response, successful or not, counts toward completion. A
                        // successful non-empty list becomes a rank titled with the category name
                        // plus "榜".
                        synchronized (lock) {
                            completedRequests[0]++; // 计数完成
                            if (response != null && response.isSuccess()) {
                                List<VodBean> vodList = response.getData().getList();
                                if (vodList != null && !vodList.isEmpty()) {
                                    rankList.add(new Top10RankBean(typeBean.getTypeName() + "榜",
                                            typeBean.getTypeId(), vodList));
                                }
                            }
                            // rankLoaded lets only one callback insert the ranks. When every list
                            // came back empty, recommendations load without a rank card.
                            if(completedRequests[0]>=typeList.size() && !rankLoaded){
                                // 所有分类处理结束，只插入一次排行
                                rankLoaded = true;
                                if (!rankList.isEmpty()) {
                                    insertRankList(rankList);
                                } else {
                                    loadRecommendTypes();
                                }
                            }
                        }
                    }, throwable -> {
                        // 错误也要计数，避免卡住后续加载
                        synchronized (lock) {
                            // Errors count as completed too, with the same one-time completion
                            // check as the success path.
                            completedRequests[0]++;
                            throwable.printStackTrace();
                            if(completedRequests[0]>=typeList.size() && !rankLoaded){
                                rankLoaded = true;
                                if (!rankList.isEmpty()) {
                                    insertRankList(rankList);
                                } else {
                                    loadRecommendTypes();
                                }
                            }
                        }
                    });
        }
    }

    // 是否已经加载过排行榜
    public boolean rankLoaded = false;
    // 是否已经加载过推荐内容（防止重复调用）
    public boolean recommendAdded = false;

    /**
     * 加载分类列表，用于生成各分类的推荐卡片。
     */
    public final void loadRecommendTypes() {
        // Once addCategoryRecommends has run in this load, further calls only end the refresh;
        // reloadAll clears the flag for the next load.
        if (recommendAdded) {
            LogUtils.d("HomeFirstChildFragment2", "推荐内容已添加，跳过重复调用");
            finishRefresh();
            return;
        }
        CategoryApi categoryService = RetrofitManager.INSTANCE.createJsonService(CategoryApi.class);
        if (ApiGuard.isUnavailable(categoryService)) {
            // 接口不可用时结束刷新
            finishRefresh();
            return;
        }
        // Categories are fetched again here, separately from loadTypeList's request, and the
        // subscription is kept in rankDisposable.
        rankDisposable = categoryService.getCategories()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3L, 3))
                .subscribe(this::onRecommendTypesLoaded, this::onRecommendTypesError);
    }

    public static int compareTypeSort(TypeBean first, TypeBean second) {
        if (first != null && second != null) {
            // Ascending by typeSort; Integer.compare avoids the overflow a subtraction could hit.
            // A null on either side compares as equal.
            return Integer.compare(first.getTypeSort(), second.getTypeSort());
        }
        return 0;
    }

    private void onRecommendTypesLoaded(PageResult<TypeBean> response) throws Exception {
        if (response != null && response.isSuccess()) {
            List<TypeBean> typeList = response.getData().getList();
            if (typeList != null && !typeList.isEmpty()) {
                // The list is sorted in place before filtering, so the kept categories, and with
                // them each card's index offset, follow typeSort. Example: 动漫 with sort 2 and 电影
                // with sort 1 become 电影 at index 0 and 动漫 at index 1.
                Collections.sort(typeList, HomeFirstChildFragment2::compareTypeSort);
                // 仅保留“电影、电视剧、动漫、纪录片”四类
                List<TypeBean> filtered = new ArrayList<>();
                for (TypeBean item : typeList) {
                    String name = item.getTypeName();
                    if (name != null && (name.equals("电影") || name.equals("电视剧")
                            || name.equals("动漫") || name.equals("纪录片"))) {
                        filtered.add(item);
                        LogUtils.d("HomeFirstChildFragment2", "添加分类: " + name + ", type_sort: "
                                + item.getTypeSort() + ", type_id: " + item.getTypeId());
                    }
                }

                // Paths that add no cards end the refresh here.
                if (!filtered.isEmpty()) {
                    addCategoryRecommends(filtered);
                } else {
                    finishRefresh();
                }
            } else {
                finishRefresh();
            }
        } else {
            finishRefresh();
        }
    }

    /**
     * A failed category fetch ends the refresh without recommendation cards.
     */
    private void onRecommendTypesError(Throwable throwable) throws Exception {
        throwable.printStackTrace();
        finishRefresh();
    }

    // 直接插入适配器（去除缓冲）
    public final void insertRankList(List<Top10RankBean> rank) {
        // A null or empty items list returns without inserting and without moving on to
        // recommendations.
        if (items == null || items.isEmpty()) return;

        // 找到插入的目标位置（继续观看下方）
        int insertIndex = 0;
        // Target: just after the first continue-watching card, else just after the first
        // RecommendBean2, else the end. Example: [Banner, ContinueWatching, Latest, ExploreMore]
        // gives index 2. [Banner, Latest, ContinueWatching] gives 3, which equals the size and so
        // means the end.
        for (int i = 0; i < items.size(); i++) {
            Object obj = items.get(i);
            if (obj instanceof ContinueWatchingBean) {
                insertIndex = i + 1;
                break;
            }
        }

        // 如果找不到继续观看，尝试找最新上架卡片的位置
        if (insertIndex == 0) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof RecommendBean2) {
                    insertIndex = i + 1;
                    break;
                }
            }
        }

        // 如果还是找不到，就插入到末尾
        if (insertIndex == 0 || insertIndex >= items.size()) {
            insertIndex = items.size();
        }

        Top10RankList rankCard = new Top10RankList(rank);
        // An existing rank card is replaced at its own index, and -1 marks that no insert is
        // needed.
        for (int i = 0; i < items.size(); i++) {
            Object obj = items.get(i);
            if (obj instanceof Top10RankList) {
                items.set(i, rankCard);
                adapter.notifyItemChanged(i);
                insertIndex = -1; // 表示已替换，不需要额外插入
                break;
            }
        }
        if (insertIndex != -1) {
            // 直接插入适配器，不使用缓冲
            items.add(insertIndex, rankCard);
            adapter.notifyItemInserted(insertIndex);
        }
        // Recommendations follow in either case.
        loadRecommendTypes();

    }

    public final void updateTopList(List<VodBean> vodList) {
        // Only updates an existing TOP card; a null list or a missing card changes nothing.
        if(vodList == null) return;
        if(topBean != null){
            topBean.setVodList(vodList);
            adapter.notifyDataSetChanged();
        }

    }


    public final void updateBanner(List<VodBean> list) {
        // Mutates the passed VodBeans. An empty pic takes picBig, or else image; then an empty
        // picBig takes pic, or else image. Example: pic empty, picBig null and image "x" give pic
        // "x" and then picBig "x".
        if (list == null || list.isEmpty()) return;

        // 预处理Banner数据：确保必要字段不为空
        for (VodBean vodBean : list) {
            // 为Banner图片提供默认值
            if (vodBean.getPic() == null || vodBean.getPic().isEmpty()) {
                vodBean.setPic(vodBean.getPicBig() != null ? vodBean.getPicBig() : vodBean.getImage());
            }
            if (vodBean.getPicBig() == null || vodBean.getPicBig().isEmpty()) {
                vodBean.setPicBig(vodBean.getPic() != null ? vodBean.getPic() : vodBean.getImage());
            }
        }

        // 查找现有的BannerBean
        BannerBean oldBannerBean = null;
        // Only the first BannerBean in items is considered.
        int targetIndex = -1;
        if (items != null && !items.isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof BannerBean) {
                    oldBannerBean = (BannerBean) items.get(i);
                    targetIndex = i;
                    break;
                }
            }
        }

        // 检查数据是否有变化，如果没有变化则跳过更新和重新绑定
        if (oldBannerBean != null && sameBannerList(oldBannerBean.getVodList(), list)) {
            // Reached when sameBannerList finds the stored list equal to the freshly filled one,
            // so unchanged server data is not rebound.
            LogUtils.d("HomeFirstChildFragment2", "Banner数据无变化，跳过更新和重新绑定");
            // 数据没有变化，仍继续加载“最新上架”
            loadLatestPage();

            return;
        }

        try {
            if (targetIndex != -1) {
                // 在更新数据之前，先通知BannerViewBinder重置状态
                if (bannerViewBinder != null) {
                    // Reset runs before the new BannerBean is set, so the binder's state is
                    // cleared before it binds the new list.
                    bannerViewBinder.reset();
                }
                LogUtils.d("HomeFirstChildFragment2", "Banner数据有变化，重置状态");

                // 更新现有数据
                BannerBean newBannerBean = new BannerBean(list);
                // A new BannerBean replaces the old one at the same index, and only that row is
                // notified.
                items.set(targetIndex, newBannerBean);
                adapter.notifyItemChanged(targetIndex); // 只通知这个item变化
                LogUtils.d("HomeFirstChildFragment2", "Banner数据已更新");
            } else {
                // 添加新数据
                if (items == null) {
                    items = new ArrayList<>();
                    adapter.setItems(items);
                }

                BannerBean newBannerBean = new BannerBean(list);
                // With no banner yet, the card goes to index 0; items is created and handed to the
                // adapter first if it does not exist.
                items.add(0, newBannerBean); // 添加到开头
                adapter.notifyItemInserted(0); // 通知插入位置
                LogUtils.d("HomeFirstChildFragment2", "Banner数据已添加");
            }
        } catch (Exception e) {
            LogUtils.e("HomeFirstChildFragment2", "Banner数据更新异常: " + e.getMessage());
            // 如果出现异常，重新绑定整个adapter
            rebindAdapter();
        }

     // Both the changed-banner and new-banner paths continue with loadLatestPage.
     loadLatestPage();

    }

    /**
     * 更新或插入“最新上架”卡片。
     */
    public final void updateLatestCard(List<VodBean> list) {
        // An existing "最新上架" card gets the new list in place. Otherwise a new card goes right
        // after a leading banner, or first; nothing is inserted while items is null.
        if (list == null || list.isEmpty()) return;

        boolean updated = false;
        if (items != null && !items.isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof RecommendBean2) {
                    RecommendBean2 recommend = (RecommendBean2) items.get(i);
                    if ("最新上架".equals(recommend.getVodTypeName())) {
                        recommend.setVodList(list);
                        notifyAdapter();
                        updated = true;
                        break;
                    }
                }
            }
        }

        if (!updated && items != null) {
            try {
                RecommendBean2 bean = new RecommendBean2();
                bean.setVodTypeId(0);
                bean.setVodTypeName("最新上架");
                bean.setVodList(list);
                // 有 Banner 时放在 Banner 之后
                int insertPosition = items.size() > 0 && items.get(0) instanceof BannerBean ? 1 : 0;
                // Example: items [Banner] gives insert position 1, which is not below the size 1,
                // so the card is appended and lands in the same place.
                if (insertPosition < items.size()) {
                    items.add(insertPosition, bean);
                } else {
                    items.add(bean);
                }
                notifyAdapter();
            } catch (Exception e) {
                LogUtils.e("HomeFirstChildFragment2", "卡片数据更新异常: " + e.getMessage());
                rebindAdapter();
            }
        }
    }

    /**
     * 重新绑定整个adapter，用于处理并发初始化异常
     */
    public final void rebindAdapter() {
        // Requires an attached activity. It saves the vertical scroll offset in pixels, detaches
        // and re-attaches the adapter so all rows are rebuilt, then scrolls by the saved offset to
        // return near the previous position.
        if (recyclerView != null && adapter != null && getActivity() != null) {
            try {
                // 保存当前滚动位置
                int currentScrollY = recyclerView.computeVerticalScrollOffset();

                // 临时移除adapter，然后重新添加
                recyclerView.setAdapter(null);

                recyclerView.setAdapter(adapter);

                // 恢复滚动位置
                recyclerView.scrollBy(0, currentScrollY);

                LogUtils.d("HomeFirstChildFragment2", "使用紧急更新方法");
            } catch (Exception e) {
                LogUtils.e("HomeFirstChildFragment2", "紧急更新失败: " + e.getMessage());
            }
        }
    }

    /**
     * 比较轮播列表是否有变化，用于优化界面刷新逻辑
     */
    public final boolean sameBannerList(List<VodBean> a, List<VodBean> b) {
        // Order-sensitive: lists with the same videos in a different order count as changed. Two
        // null lists count as equal.
        if (a == null && b == null) return true;
        if (a == null || b == null) return false;
        if (a.size() != b.size()) return false;

        for (int i = 0; i < a.size(); i++) {
            if (!sameVod(a.get(i), b.get(i))) return false;
        }
        return true;
    }

    /**
     * 比较两个VodBean是否相同，只比较会影响UI显示的关键字段
     */
    public final boolean sameVod(VodBean a, VodBean b) {
        if (a == null && b == null) return true;
        if (a == null || b == null) return false;

        // Only year, name, image, pic and picBig are compared, so changes to other fields do not
        // trigger a banner rebind.
        return Objects.equals(a.getYear(), b.getYear()) &&
               Objects.equals(a.getName(), b.getName()) &&
               Objects.equals(a.getImage(), b.getImage()) &&
               Objects.equals(a.getPic(), b.getPic()) &&
               Objects.equals(a.getPicBig(), b.getPicBig());
    }


    public final void updateContinueWatching(List<PlayScoreBean> watchHistoryList) {
        // Needs at least one existing item; a history result that arrives before any card is
        // dropped.
        if (items == null || items.isEmpty() || watchHistoryList == null || watchHistoryList.isEmpty()) {
            return;
        }

        // 未登录时确保移除“继续观看”，避免显示失效模块。
        if (!UserSession.hasSession()) {
            // If the session was lost between the request and its result, the card is removed
            // instead of updated.
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof ContinueWatchingBean) {
                    items.remove(i);
                    notifyAdapter();
                    break;
                }
            }
            return;
        }

        // 查找现有的ContinueWatchingBean
        int targetIndex = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof ContinueWatchingBean) {
                targetIndex = i;
                break;
            }
        }

        try {
            // An existing card gets the new history in place, and only its row is notified.
            if (targetIndex != -1) {
                // 更新现有数据
                ContinueWatchingBean oldContinueWatchingBean = (ContinueWatchingBean) items.get(targetIndex);
                oldContinueWatchingBean.setWatchHistoryList(watchHistoryList); // 替换历史记录
                // 只通知这个item变化，避免整个adapter重新绑定
                adapter.notifyItemChanged(targetIndex);
            } else {
                // 查找“最新上架”的位置
                int insertPosition = -1;
                // A new card goes right after the "最新上架" card, or at index 1 if there is none.
                // Example: [Banner, Latest, Rank] gives index 2.
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i) instanceof RecommendBean2) {
                        RecommendBean2 recommend = (RecommendBean2) items.get(i);
                        if ("最新上架".equals(recommend.getVodTypeName())) {
                            insertPosition = i + 1;
                            break;
                        }
                    }
                }

                if (insertPosition != -1) {
                    // 首次添加，创建新的ContinueWatchingBean
                    ContinueWatchingBean newContinueWatchingBean = new ContinueWatchingBean("继续观看", watchHistoryList);
                    items.add(insertPosition, newContinueWatchingBean);
                    adapter.notifyItemInserted(insertPosition); // 只通知插入位置
                } else {
                    // 未找到位置，添加到第二个位置
                    if (items.size() > 0) {
                        ContinueWatchingBean newContinueWatchingBean = new ContinueWatchingBean("继续观看", watchHistoryList);
                        items.add(1, newContinueWatchingBean); // 在第二个位置添加
                        adapter.notifyItemInserted(1); // 通知插入位置
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e("HomeFirstChildFragment2", "继续观看数据更新异常: " + e.getMessage());
            // 如果出现异常，重新绑定整个adapter
            rebindAdapter();
        }
    }


    public final void notifyAdapter() {
        // Full data-changed notification, deferred to the list's queue while the list is scrolling
        // so it does not run mid-scroll. On an exception the adapter is set again to rebuild the
        // list.
        if (recyclerView == null || adapter == null || items == null) return;

        try {
            // 检查RecyclerView状态，如果正在滚动则延迟执行
            if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                recyclerView.post(() -> {
                    try {
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        LogUtils.e("HomeFirstChildFragment2", "延迟数据更新失败: " + e.getMessage());
                    }
                });
            } else {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            LogUtils.e("HomeFirstChildFragment2", "简单数据更新失败: " + e.getMessage());
            // 如果简单更新也失败，重新设置适配器
            if (recyclerView != null && adapter != null) {
                recyclerView.setAdapter(adapter);
            }
        }
    }

    public final void addBannerList(List<VodBean> list) {
        // Appends the banner card at the end of items and fills an empty pic from image only;
        // items must already exist.
        if (list == null || list.isEmpty()) return;
        
        // 预处理Banner数据：确保必要字段不为空
        for (VodBean vodBean : list) {
            // 为Banner图片提供默认值
            if (vodBean.getPic() == null || vodBean.getPic().isEmpty()) {
                vodBean.setPic(vodBean.getImage());
            }
        }
        
        BannerBean bannerBean = new BannerBean(list);
        items.add(bannerBean);
        adapter.notifyDataSetChanged();
    }

    public final void addRecommendList(List<RecommendBean2> list) {
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                // Each card is appended in order at the end of items, followed by one full
                // notification.
                items.add(list.get(i));
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 首次收到数据时添加 TOP 排行榜卡片，之后只更新其列表。
     */
    public final void showTopList(List<VodBean> list) {
        // A null list is ignored, but an empty one still creates the card.
        if (list == null) {
            return;
        }
        if (topBean == null) {
            topBean = new TopBean("每月Top排行榜", list);
            items.add(topBean);
            adapter.notifyDataSetChanged();
            // Creating the TOP card also starts loadLatestForTop, which appends a latest card and
            // then calls loadHistory.
            loadLatestForTop();
        } else {
            updateTopList(list);
        }
    }

    public final void addCategoryRecommends(List<TypeBean> typeList) {
        // 标记推荐内容已开始加载，避免重复调用 loadRecommendTypes
        recommendAdded = true;

        // 找到插入位置：优先查找 Top10RankList，如果找不到则插入到最后
        int position = -1;
        // Base position: right after the first rank card, or the end of items when there is none.
        // It is computed before old category cards are removed. If that removal shrinks the list
        // below the base, onCategoryPageLoaded clamps positions to the end.
        for (int i = 0; i < items.size(); i++) {
            Object obj = items.get(i);
            if (obj instanceof Top10RankList) {
                position = i + 1;
                break;
            }
        }

        // 如果找不到 Top10RankList，插入到最后
        if (position == -1) {
            position = items.size();
        }

        // 清除已存在的推荐内容（避免重复添加）
        for (int i = items.size() - 1; i >= 0; i--) {
            // Removing from the back keeps the indices of the entries not yet visited valid, and
            // each removal is notified.
            if (items.get(i) instanceof HomeCategory) {
                items.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }

        // 为每个分类单独调用接口
        int[] completed = {0};
        // total is the number of categories. Each category adds exactly one to completed, either
        // here or in loadCategory when the service is unavailable, or in its page handlers; the
        // last one ends the refresh.
        int total = typeList.size();
        for (int i = 0; i < typeList.size(); i++) {
            TypeBean type = typeList.get(i);
            final int index = i;

            VodApi vodService = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
            if (ApiGuard.isUnavailable(vodService)) {
                completed[0]++;
                if (completed[0] >= total) {
                    finishRefresh();
                }
                continue;
            }
            
            // 启动分类加载
            loadCategory(type, index, position, completed, total);
        }

        // An empty list starts no requests, so the refresh is ended here.
        if (typeList.isEmpty()) {
            // 无数据也要结束刷新
            finishRefresh();
        }
    }

    public final void loadCategory(TypeBean typeBean, int index, int insertPosition, int[] completed, int total) {
        // 每个分类调用一次接口，并累计请求次数
        VodApi vodService = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
        // An unavailable service counts this category as done, so the shared counter can still
        // reach the total. A reachable one starts at page 1 with a fresh accumulator, so
        // categories never share videos.
        if (ApiGuard.isUnavailable(vodService)) {
            completed[0]++;
            if (completed[0] >= total) {
                finishRefresh();
            }
            return;
        }
        
        // 递归加载直到达到15部推荐或数据用完
        loadCategoryPage(vodService, typeBean, index, insertPosition, completed, total, 1, new ArrayList<>());
    }
    
    public final void loadCategoryPage(VodApi vodService, TypeBean typeBean, int index, int insertPosition, int[] completed, int total, int pageNumber, List<VodBean> allRecommendedVideos) {
        // The 20 passed here is the same count onCategoryPageLoaded compares against to decide
        // whether more pages may exist. The index travels on as startPosition, this category's
        // offset from the base position.
        vodService.listMoviesRecommended(typeBean.getTypeId(), pageNumber, 20, "", "latest", 1, "", "")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3L, 3))
                .subscribe(response -> onCategoryPageLoaded(allRecommendedVideos, typeBean, insertPosition,
                        index, completed, total, vodService, pageNumber, response), throwable -> onCategoryPageError(allRecommendedVideos, typeBean, insertPosition,
                        index, completed, total, throwable));
    }

    /**
     * 关闭底部加载指示器。
     */
    public final void finishBottomLoading() {
        // Clearing the flag first makes hideBottomLoadingIfDone append the footer and hide the
        // spinner.
        showBottomLoading = false;

        hideBottomLoadingIfDone();
    }

    /**
     * 移除“探索更多”指示项，并根据是否还需显示底部内容调整列表。
     */
    public final void hideBottomLoadingIfDone() {
        if (items == null || adapter == null) {
            return;
        }

        // 总是移除旧的“探索更多”项
        for (int i = items.size() - 1; i >= 0; i--) {
            // Only the last ExploreMoreItem is removed. There is at most one, because every add
            // happens in this method right after such a removal.
            if (items.get(i) instanceof ExploreMoreItem) {
                items.remove(i);
                adapter.notifyItemRemoved(i);
                break;
            }
        }

        // 不再显示底部加载时，在末尾追加“探索更多”项
        if (!showBottomLoading) {
            // Re-appending after the removal keeps the footer last, even after cards were inserted
            // at the end.
            items.add(new ExploreMoreItem());
            adapter.notifyItemInserted(items.size() - 1);
        }

        // 更新底部加载视图状态
        updateBottomLoading();

        // After the current pass, a full notification runs if the footer is still the last item.
        recyclerView.post(this::notifyIfExploreMoreAtEnd);
    }

    /**
     * “探索更多”项位于列表末尾时刷新适配器。
     */
    private void notifyIfExploreMoreAtEnd() {
        int index = items.size() - 1;
        while (index >= 0 && !(items.get(index) instanceof ExploreMoreItem)) {
            index--;
        }
        // index is -1 when no footer exists; the refresh runs only when the footer is the last
        // entry.
        if (index != -1 && index == items.size() - 1) {
            notifyAdapter();
        }
    }

    /**
     * 统一管理底部加载指示器的布局填充。
     */
    public final void updateBottomLoading() {
        if (bottomLoadingLayout == null || recyclerView == null) {
            return;
        }

        // Padding goes back to 0 when the spinner hides. Example: at density 2.75 the spinner's
        // padding is (int)(2.75 × 72) = 198 px.
        int bottomPadding = 0;
        if (showBottomLoading) {
            bottomLoadingLayout.setVisibility(View.VISIBLE);
            // 为底部加载视图预留 72dp
            bottomPadding = (int) (getResources().getDisplayMetrics().density * 72.0F);
        } else {
            bottomLoadingLayout.setVisibility(View.GONE);
        }

        // 始终设置底部内边距，即使不需要加载指示器
        recyclerView.setPadding(recyclerView.getPaddingLeft(),
                recyclerView.getPaddingTop(),
                recyclerView.getPaddingRight(),
                bottomPadding);
    }

    /**
     * 检查adapter和数据的状态一致性，防止并发异常
     */
    public final boolean isAdapterConsistent() {
        if (recyclerView == null || adapter == null || items == null) {
            return false;
        }

        try {
            // Compares counts only, so matching counts with different contents still pass.
            int adapterItemCount = adapter.getItemCount();
            int itemsCount = items.size();

            // 数量不一致时视为数据不一致
            if (adapterItemCount != itemsCount) {
                LogUtils.w("HomeFirstChildFragment2", "数据不一致: adapter=" + adapterItemCount + ", items=" + itemsCount);
                return false;
            }

            return true;
        } catch (Exception e) {
            LogUtils.e("HomeFirstChildFragment2", "数据一致性检查失败: " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean onBackPressedSupport() {
        // Back while scrolled away from the first row jumps straight to the top without animation
        // and consumes the event; at the top, the base class decides.
        if (layoutManager.findFirstVisibleItemPosition() != 0) {
            recyclerView.scrollToPosition(0);
            return true;
        }
        return super.onBackPressedSupport();
    }


    // 取消所有请求
    public final void disposeAll() {
        // Each active disposable is disposed and its field nulled, so a later check skips it.
        if (vodDisposable != null && !vodDisposable.isDisposed()) {
            vodDisposable.dispose();
            vodDisposable = null;
        }
        if (timeDisposable != null && !timeDisposable.isDisposed()) {
            timeDisposable.dispose();
            timeDisposable = null;
        }
        if (latestDisposable != null && !latestDisposable.isDisposed()) {
            latestDisposable.dispose();
            latestDisposable = null;
        }
        if (historyDisposable != null && !historyDisposable.isDisposed()) {
            historyDisposable.dispose();
            historyDisposable = null;
        }
        if (typeListDisposable != null && !typeListDisposable.isDisposed()) {
            typeListDisposable.dispose();
            typeListDisposable = null;
        }
        if (rankDisposable != null && !rankDisposable.isDisposed()) {
            rankDisposable.dispose();
            rankDisposable = null;
        }
    }
    public static void onContinueItemClick(View view, Object o) {
        if(o instanceof PlayScoreBean) {
            // The clicked bean is stored in App.playScore, then playback starts by its vod id.
            App.playScore = (PlayScoreBean) o;
            PlayActivity.startByVodId(App.playScore.getVodId());
        }
    }

    // 分页状态
    public int nextPage = 1;

    public final void loadTimeList() {
        // Fetches the list for the TOP card; onSubscribe keeps the subscription in timeDisposable.
        MovieRequestApi vodService = RetrofitManager.INSTANCE.createJsonService(MovieRequestApi.class);
        if (ApiGuard.isUnavailable(vodService)) {
            return;
        }
        // Errors only print, so a failure leaves the TOP card as it was.
        vodService.getMoviesByRequestPage("time", 18,1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3L, 3))
                .subscribe(new BaseObserver<PageResult<VodBean>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        if (timeDisposable != null && !timeDisposable.isDisposed()) {
                            timeDisposable.dispose();
                            timeDisposable = null;
                        }
                        timeDisposable = d;
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(PageResult<VodBean> result) {
                        if (result != null && result.isSuccess()) {
                            // Relies on a successful result carrying data with a non-null list,
                            // since the size is logged right after showTopList.
                            vodList = result.getData().getList();
                            showTopList(vodList);
                            Log.i("dev--", "" + vodList.size());
                            // nextPage is one past the page just received: page 1 gives 2.
                            nextPage = result.getData().getPage() + 1;
                            topPage = result.getData();
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }



}
