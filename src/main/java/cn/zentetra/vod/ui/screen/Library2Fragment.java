/*
 * Shows the library screen: it fetches the root categories, sorts them by type id and builds one
 * CategoryFragment page per category in a ViewPager2 that is linked to a TabLayout. A small header
 * above the pages shows the current page's title once that page has scrolled down, and tapping it
 * sends the page back to the top. EventBus events drive the scroll lock, showing and hiding the
 * header, the header text and scroll-to-top. The fragment registers on the bus in onCreate and
 * unregisters in onDestroy. onResume starts loadTypes while typesLoaded is false, onPause disposes
 * the request in flight, and onDestroyView clears the flag so a new view gets filled again.
 */
package cn.zentetra.vod.ui.screen;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import api.CategoryApi;

import app.config.PageHeaderNav;
import app.config.ThemeUtils;

import app.session.ApiGuard;
import app.session.RetrofitManager;

import cn.zentetra.vod.R;
import cn.zentetra.vod.base.BaseMainFragment;
import cn.zentetra.vod.bean.PageResult;
import cn.zentetra.vod.bean.RefreshEvent;
import cn.zentetra.vod.bean.TypeBean;
import cn.zentetra.vod.ui.home.HomeFragmentAdapter;
import cn.zentetra.vod.ui.seek.SeekActivity;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.LogUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import retry.RetryWithDelay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.Observer;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.Disposable;

public class Library2Fragment extends BaseMainFragment {
    /**
     * Static, so it is shared by every instance; set to the selected page position in the
     * page-change callback that loadTypes registers.
     */
    public static volatile int currentTabIndex = 0;
    
    /**
     * Becomes true only when a successful response arrives. It is cleared at the start of
     * loadTypes and in onDestroyView, so onResume keeps retrying until a load succeeds.
     */
    private boolean typesLoaded = false;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_library2;
    }

    public FrameLayout filterContainer;
    public TextView collapsedFilterText;
    public TabLayout tabLayout;
    public ViewPager2 viewPager;
    private Disposable viewDisposable;
    private Disposable typesDisposable;
    private HomeFragmentAdapter pagerAdapter;
    private TabLayoutMediator tabMediator;
    private TextView titleView;
    private List<TypeBean> typeList;
    private TypeBean currentType;
    /**
     * True while the header is hidden; expandFilter and collapseFilter use it together with the
     * container's visibility to decide whether to act.
     */
    private boolean filterCollapsed = true;
    /**
     * True only from the start of expandFilter until its fade-in animation ends.
     */
    private boolean filterExpanded = false;

    /**
     * Set while refreshToTop runs, so a nested scroll-to-top request made during that call returns
     * without doing anything.
     */
    private final java.util.concurrent.atomic.AtomicBoolean scrollingToTop = new java.util.concurrent.atomic.AtomicBoolean(false);
    private int pendingTypeIndex = -1;
    /**
     * Last text written to the header view, so repeated identical text does not call setText
     * again.
     */
    private String filterText = null;
    /**
     * Number of disable requests not yet matched by an enable request; swiping stays off while it
     * is above zero.
     */
    private int scrollLockCount = 0;

    public static class ScrollLockEvent {
        public final boolean disabled;
        public ScrollLockEvent(boolean disabled) {
            this.disabled = disabled;
        }
    }
    
    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    public void onEvent(ScrollLockEvent e) {
        // Events that arrive before the pager is bound are dropped without changing the count.
        // Example: disable, disable, enable leaves the count at 1 and swiping off; a second enable
        // brings it to 0 and turns swiping back on; an enable while the count is already 0 is
        // ignored.
        if (viewPager == null) return;
        if (e.disabled) {
            if (scrollLockCount++ == 0) {
                viewPager.setUserInputEnabled(false);
            }
        } else {
            if (scrollLockCount > 0 && --scrollLockCount == 0) {
                viewPager.setUserInputEnabled(true);
            }
        }
    }

    public static class ShowFilterEvent {
        private boolean show;

        public ShowFilterEvent(boolean show) {
            this.show = show;
        }

        public boolean isShow() {
            return show;
        }
    }
    
    public static class FilterTextEvent {
        private String filterText;
        
        public FilterTextEvent(String filterText) {
            this.filterText = filterText;
        }
        
        public String getFilterText() {
            return filterText;
        }
    }

    public static class ScrollToTopEvent {
    }
    
    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    public void onEvent(ShowFilterEvent e) {
        // A null event does nothing; otherwise the flag selects an animated show or an immediate
        // hide.
        if (e != null) {
            if (e.isShow()) {
                expandFilter();
            } else {
                collapseFilter();
            }
        }
    }
    
    @org.greenrobot.eventbus.Subscribe(sticky = true, threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    public void onEvent(RefreshEvent event) {
        // 不执行任何操作
    }
    
    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    public void onEvent(ScrollToTopEvent event) {
        scrollToTop();
    }
    
    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    public void onEvent(FilterTextEvent event) {
        // Events carrying null text are ignored, so they never clear the current header text.
        if (event != null && event.getFilterText() != null) {
            showFilterText(event.getFilterText());
        }
    }

    @Override
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Loads again after an error, an unsuccessful result or a request disposed by onPause,
        // because none of these sets typesLoaded.
        if (!typesLoaded) {
            loadTypes();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens before the view exists, so handlers can run while view fields are
        // still null.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        // Detaching unlinks the tabs from the pager, so the mediator no longer updates them.
        if (tabMediator != null) {
            tabMediator.detach();
        }
    }

    @Override
    public void onDestroyView() {
        if (viewDisposable != null && !viewDisposable.isDisposed()) {
            viewDisposable.dispose();
            viewDisposable = null;
        }
        // A recreated view has only the empty placeholder adapter, so the next onResume must fetch
        // and build the pages again.
        typesLoaded = false;
        super.onDestroyView();
    }

    private void initViews() {
        titleView.setText(getString(R.string.title_library));
        
        styleTabs();
        
        setupFilterToggle();

        // Keeps one page on each side of the current page alive, so neighbouring categories are
        // not rebuilt on every swipe.
        viewPager.setOffscreenPageLimit(1);
        try {
            // ViewPager2 内部的 RecyclerView 字段，用于关闭过度滑动效果
            java.lang.reflect.Field field = ViewPager2.class.getDeclaredField("mRecyclerView");
            field.setAccessible(true);
            RecyclerView recyclerView = (RecyclerView) field.get(viewPager);
            recyclerView.setOverScrollMode(ViewPager2.OVER_SCROLL_NEVER);
        } catch (Exception e) {
            LogUtils.e("设置ViewPager2过度滑动失败: " + e.getMessage());
        }
        
        viewPager.setPageTransformer(null);
        
        // The pager saves no state of its own; pages and position come only from the next
        // loadTypes.
        viewPager.setSaveEnabled(false);

        // Placeholder adapter with no pages; loadTypes replaces it with a filled one.
        pagerAdapter = new HomeFragmentAdapter(this);
        viewPager.setAdapter(pagerAdapter);
    }

    private int dp(int value) {
        // Example: dp(3) at density 2.75 gives 8.25, which rounds to 8 pixels.
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }
    
    private void releaseTypesRequest() {
        // Called from onPause so a pending category request does not deliver into a paused screen.
        if (typesDisposable != null && !typesDisposable.isDisposed()) {
            typesDisposable.dispose();
            typesDisposable = null;
        }
    }
    
    
    private void setupFilterToggle() {
        // The header starts hidden. A tap sends the current category back to the top and then
        // hides the header in a posted step; when no current page is found, the tap does nothing.
        filterContainer.setVisibility(View.GONE);

        filterContainer.setOnClickListener(v -> {
            CategoryFragment currentFragment = currentCategoryOf();
            if (currentFragment != null) {
                currentFragment.refreshToTop();
                filterContainer.post(() -> {
                    filterCollapsed = true;
                    filterContainer.setVisibility(View.GONE);
                });
            }
        });
    }

    public void expandFilter() {

        // Already shown and not collapsed means there is nothing to do; a call in any other state
        // fades the header in again.
        if (!filterCollapsed && filterContainer.getVisibility() == View.VISIBLE) {
            return;
        }
        
        filterCollapsed = false;
        filterExpanded = true;

        // Posted so the work runs on the view's message queue. A hardware layer is used only for
        // the 150 ms fade and is removed when it ends.
        filterContainer.post(() -> {
            filterContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            
            collapsedFilterText.setVisibility(View.VISIBLE);

            filterContainer.setVisibility(View.VISIBLE);
            filterContainer.setAlpha(0f);

            filterContainer.animate()
                    .alpha(1f)
                    .setDuration(150)
                    .setInterpolator(new DecelerateInterpolator())
                    .withEndAction(() -> {
                        filterContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                        filterExpanded = false;
                    })
                    .start();
        });
    }

    public void collapseFilter() {
        // Acts only when the header is visible and not marked collapsed, and hides it at once with
        // no animation.
        if (!filterCollapsed && filterContainer.getVisibility() == View.VISIBLE) {
            filterCollapsed = true;
            filterExpanded = false;
            filterContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The tab last selected and the view that was scaled up for it, so the next selection can
     * scale that view back to normal size.
     */
    private TabLayout.Tab currentTab = null;
    private View currentTabView = null;

    private void styleTabs() {
        if (tabLayout == null) return;

        // The inactive colour is white when the surface colour's RGB is pure black (alpha ignored)
        // and black otherwise; the active colour comes from the theme.
        int activeColor = ThemeUtils.getThemeColor(getContext());
        int backgroundColor = ContextCompat.getColor(requireContext(), R.color.color_surface_background);
        int inactiveColor = (Color.red(backgroundColor) == 0 && 
                             Color.green(backgroundColor) == 0 && 
                             Color.blue(backgroundColor) == 0) ? Color.WHITE : Color.BLACK;

        tabLayout.setSelectedTabIndicatorColor(activeColor);
        tabLayout.setSelectedTabIndicatorHeight(dp(3));
        tabLayout.setTabTextColors(inactiveColor, activeColor);

        // The TabLayout's first child holds the tab views. Clearing their backgrounds only affects
        // tabs that already exist, which is why styleTabs runs again after the mediator creates
        // them.
        if (tabLayout.getChildAt(0) instanceof ViewGroup) {
            ViewGroup tabContainer = (ViewGroup) tabLayout.getChildAt(0);
            for (int i = 0; i < tabContainer.getChildCount(); i++) {
                View tabView = tabContainer.getChildAt(i);
                tabView.setBackground(null);
            }
        }
    }

    public void scrollToTop() {
        LogUtils.d("Library2Fragment", "scrollToTop called");
        
        CategoryFragment currentFragment = currentCategoryOf();
        if (currentFragment != null) {
            // compareAndSet lets only one call into refreshToTop at a time; finally clears the
            // flag even if refreshToTop throws.
            if (!scrollingToTop.compareAndSet(false, true)) return;
            try {
                currentFragment.refreshToTop();
                LogUtils.d("Library2Fragment", "Called scrollToTop on current CategoryFragment");
            } finally {
                scrollingToTop.set(false);
            }
        } else {
            LogUtils.e("Library2Fragment", "Current CategoryFragment is null, cannot scroll to top");
        }
    }

    private CategoryFragment currentCategoryFragment;

    private CategoryFragment currentCategoryOf() {
        // Returns null before the adapter or pager exists, when the page's fragment has not been
        // created yet, or when it is not a CategoryFragment.
        if (pagerAdapter == null || viewPager == null) return null;
        int pos = viewPager.getCurrentItem();
        // ViewPager2 的子 Fragment 以 "f" + 位置 作为 tag
        String tag = "f" + pos;
        androidx.fragment.app.Fragment f = getChildFragmentManager().findFragmentByTag(tag);
        if (f instanceof CategoryFragment) return (CategoryFragment) f;
        return null;
    }

    private void loadTypes() {
        // Cleared first, so an early return on an invalid service leaves onResume free to try
        // again.
        typesLoaded = false;
        final CategoryApi apiService = RetrofitManager.INSTANCE.createJsonService(CategoryApi.class);

        if (ApiGuard.isInvalid(apiService)) {
            return;
        }

        // The request runs on the io scheduler and results arrive on the main thread; the retry
        // policy comes from RetryWithDelay with the values given here.
        apiService.getRootCategories()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3L, 3))
                .subscribe(new Observer<PageResult<TypeBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Disposes any earlier request still held before storing the new one, so
                        // typesDisposable always refers to the latest subscription.
                        if (typesDisposable != null && !typesDisposable.isDisposed()) {
                            typesDisposable.dispose();
                            typesDisposable = null;
                        }
                        typesDisposable = d;
                    }

                    @Override
                    public void onNext(PageResult<TypeBean> result) {
                        // An unsuccessful result changes nothing, and typesLoaded stays false.
                        if (result == null || !result.isSuccess()) return;
                        typesLoaded = true;

                        typeList = result.getData().getList();
                        if (typeList == null) typeList = new ArrayList<>();

                        // Sorts by id: the ids are collected and sorted, then for each id the
                        // first bean with that id is taken. Example: ids 5, 2, 9 give pages 2, 5,
                        // 9. With two beans both of id 3, the first bean is added twice and the
                        // second never appears.
                        List<TypeBean> sortedTypeList = new ArrayList<>();
                        List<Integer> sortedIdList = new ArrayList<>();
                        for (TypeBean bean : typeList) {
                            sortedIdList.add(bean.getTypeId());
                        }
                        Collections.sort(sortedIdList);
                        for (Integer id : sortedIdList) {
                            for (TypeBean typeBean : typeList) {
                                if (id == typeBean.getTypeId()) {
                                    sortedTypeList.add(typeBean);
                                    break;
                                }
                            }
                        }
                        typeList = sortedTypeList;
 
                        // typesLoaded is already true here, so an empty list keeps the placeholder
                        // pager and is not fetched again until the view is recreated.
                        if (typeList.isEmpty()) return;

                        // Only the first load sets it; later loads keep the earlier value.
                        if (currentType == null) {
                            currentType = typeList.get(0);
                        }

                        List<Fragment> fragments = new ArrayList<>();
                        for (TypeBean typeBean : typeList) {
                            fragments.add(CategoryFragment.newInstance(typeBean));
                        }
                        
                        // A fresh adapter is made on each load, so the pages from any earlier load
                        // are replaced as a whole.
                        pagerAdapter = new HomeFragmentAdapter(Library2Fragment.this);
                        pagerAdapter.setFragments(fragments);
                        pagerAdapter.setTitles(typeList);
                        viewPager.setAdapter(pagerAdapter);

                        // The old mediator is detached first, so only one mediator fills the tabs
                        // for the new adapter.
                        if (tabMediator != null) tabMediator.detach();
                        tabMediator = new TabLayoutMediator(tabLayout, viewPager,
                                (tab, position) -> setTabTitle(tab, position));
                        tabMediator.attach();

                        styleTabs();

                        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                            @Override
                            public void onPageSelected(int position) {
                                super.onPageSelected(position);
                                try {
                                    LogUtils.e("选项卡切换！页面位置：" + position);
                                    TabLayout.Tab newTab = tabLayout.getTabAt(position);
                                    // A repeated selection of the same tab returns early, so no
                                    // scale animation is restarted.
                                    if (newTab == null || newTab == currentTab) return;
                                    currentTab = newTab;

                                    if (currentTabView != null) {
                                        currentTabView.animate().scaleX(1.0f).scaleY(1.0f).start();
                                    }

                                    // The tab's text1 TextView is scaled to 1.1 when present;
                                    // otherwise the whole tab view is scaled. The view that was
                                    // scaled is kept so the next selection can restore it.
                                    ViewGroup tabContainer = (ViewGroup) tabLayout.getChildAt(0);
                                    View childView = tabContainer.getChildAt(position);
                                    if (childView != null) {
                                        TextView textView = null;
                                        try { textView = childView.findViewById(android.R.id.text1); } catch (Exception ignored) {}
                                        if (textView == null) {
                                            childView.animate().scaleX(1.1f).scaleY(1.1f).start();
                                            currentTabView = childView;
                                        } else {
                                            textView.animate().scaleX(1.1f).scaleY(1.1f).start();
                                            currentTabView = textView;
                                        }
                                    }

                                    // The fragment check is posted to the pager so it runs after
                                    // the current selection work. If the page has scrolled down
                                    // and has a title, that title fills the header and the header
                                    // is shown; otherwise the header is hidden.
                                    currentTabIndex = position;
                                    currentCategoryFragment = currentCategoryOf();
                                    if (currentCategoryFragment != null) {
                                        viewPager.post(() -> {
                                            if (currentCategoryFragment.isScrolledDown()) {
                                                String titleText = currentCategoryFragment.getDisplayTitle();
                                                if (titleText != null && !titleText.isEmpty()) {
                                                    showFilterText(titleText);
                                                    expandFilter();
                                                }
                                            } else {
                                                collapseFilter();
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    LogUtils.e("Tab选择出错：" + e.getMessage());
                                }
                            }
                        });
                    }

                    private void setTabTitle(TabLayout.Tab tab, int position) {
                        // Reads from the adapter in the field at the time the tab is created,
                        // which is the adapter this load installed.
                        tab.setText(pagerAdapter.getTitle(position));
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors are only printed; typesLoaded stays false, so the next onResume
                        // tries again.
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private void bindViews(@NonNull View view) {
        titleView = view.findViewById(R.id.tv_title);
        tabLayout = view.findViewById(R.id.tl_rank);
        filterContainer = view.findViewById(R.id.fl_collapsed_filter_container);
        collapsedFilterText = view.findViewById(R.id.tv_collapsed_filter);
        viewPager = view.findViewById(R.id.vp_rank);
    }

    private void onSeekIconClick(View v) {
        seek();
    }

    private void seek() {
        ActivityUtils.startActivity(SeekActivity.class);
    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // Must run before initViews, which uses the bound fields without null checks.
        bindViews(rootView);

        // When the shared page header takes over, the fragment's own title and search icon are
        // hidden.
        if (PageHeaderNav.applyPageHeader(rootView, "library")) {
            titleView.setVisibility(View.GONE);
            View framelessSeek = rootView.findViewById(R.id.iv_screen_seek);
            if (framelessSeek != null) {
                framelessSeek.setVisibility(View.GONE);
            }
        }

        initViews();

        View searchIcon = rootView.findViewById(R.id.iv_screen_seek);
        // The click listener is attached even when the icon has been hidden above.
        if (searchIcon != null) {
            searchIcon.setOnClickListener(this::onSeekIconClick);
        }
    }

    public static Library2Fragment newInstance() {
        // The arguments bundle is empty; the fragment reads nothing from it.
        Bundle args = new Bundle();
        Library2Fragment fragment = new Library2Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Disposing here leaves typesLoaded false unless the load already finished, so onResume
        // starts it again.
        releaseTypesRequest();
    }

    public void showFilterText(String text) {
        if (collapsedFilterText != null) {
            // The update is posted to the text view's queue. setText is skipped when the text
            // matches the last one applied, but the log line is still written.
            collapsedFilterText.post(new Runnable() {
                @Override
                public void run() {
                    if (text != null && !text.equals(filterText)) {
                        filterText = text;
                        collapsedFilterText.setText(text);
                    }
                    LogUtils.e("已更新折叠头部文本: " + text);
                }
            });
        } else {
            LogUtils.e("折叠头部TextView为空! 无法设置文本");
        }
    }
}
