/*
 * Shows a ranking screen with a sort selector and a tab strip. Each tab is one top-level category,
 * and its page is a RankTabFragment. initData fetches the root categories, keeps those with parent
 * id 0, orders them by their sort field and wraps each in a Top10RankBean. It then passes that
 * list and the current sortType to HomeDataLoader.loadSortedTop10Ranks, and the result feeds the
 * pager adapter. Every branch of the response handler puts at least one tab in place: the category
 * tabs, or a single "热播" tab with id 0. Choosing a new sort in the popup updates the field, the
 * adapter, the label and each live page, in that order. Two disposables track the category request
 * and the rank load, and onDestroy releases both.
 */
package cn.zentetra.vod.ui.rank;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.config.ThemeUtils;
import app.session.ApiGuard;
import app.session.RetrofitManager;

import api.CategoryApi;
import api.VodApi;

import cn.zentetra.vod.R;
import cn.zentetra.vod.base.BaseActivity;
import cn.zentetra.vod.bean.PageResult;
import cn.zentetra.vod.bean.Top10RankBean;
import cn.zentetra.vod.bean.TypeBean;
import cn.zentetra.vod.ui.home.HomeDataLoader;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.BarUtils;
import com.google.android.material.tabs.TabLayout;

import retry.RetryWithDelay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;


import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class RankListActivity extends BaseActivity {

    /**
     * Current sort key, one of "day", "week", "month" or "total" as returned by
     * sortTypeFromMenuId. It starts at "month" and drives the label, the adapter and the page
     * fragments.
     */
    public String sortType = "month";
    public RelativeLayout backLayout;
    public TextView titleView;
    public TextView sortFilterView;
    public TabLayout tabLayout;
    public ViewPager viewPager;
    public TabPagerAdapter pagerAdapter;
    /**
     * The same list instance is passed to pagerAdapter.setItems on every result, so it is cleared
     * and refilled in place rather than replaced.
     */
    public List<Top10RankBean> rankList = new ArrayList<>();
    /**
     * Subscription for the root-category request. It is disposed when a new one starts and in
     * onDestroy.
     */
    public Disposable requestDisposable;
    /**
     * Subscription for the sorted rank load started from the category response. A newer load
     * disposes the older one so that a stale result can't overwrite the tabs.
     */
    public Disposable sortDisposable;

    /**
     * Opens the screen sliding in from the right, with no exit animation for the screen
     * underneath.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, RankListActivity.class);
        ActivityUtils.startActivity(intent, R.anim.slide_in_right, R.anim.no_anim);
    }

    @Override
    public int getLayoutResID() {
        return R.layout.activity_rank_list;
    }

    @Override
    public void initView() {
        super.initView();
        bindViews();

        if (backLayout != null) {
            backLayout.setOnClickListener(this::onBackClick);
        }
        if (sortFilterView != null) {
            sortFilterView.setOnClickListener(this::onSortFilterClick);
        }
        updateSortLabel(sortType);

        // The adapter receives the sort before any data arrives, so it holds the current sort from
        // the start.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.setSortType(sortType);
        viewPager.setAdapter(pagerAdapter);
        // These scrollable, start-aligned settings are only the initial state; refreshTabLayout
        // replaces them once the number of tabs is known.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorHeight(0);
        tabLayout.setPadding(0, 8, 0, 8);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_START);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override public void onPageSelected(int position) {}
            @Override public void onPageScrollStateChanged(int state) {}
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BarUtils.setStatusBarColor(this, Color.TRANSPARENT);
    }

    @Override
    public void initData() {
        super.initData();
        loadRankTypes();
    }

    /**
     * findViewById returns null for an id missing from the layout. initView null-checks only the
     * back and sort views before adding listeners.
     */
    public final void bindViews() {
        backLayout = findViewById(cn.zhuzhumeiju.android.R.id.rlBack);
        titleView = findViewById(R.id.tv_screen_title);
        sortFilterView = findViewById(R.id.tv_sort_filter);
        tabLayout = findViewById(R.id.rank_tab_layout);
        viewPager = findViewById(R.id.rank_view_pager);
    }

    private void onBackClick(View v) {
        back();
    }

    private void onSortFilterClick(View v) {
        showSortMenu();
    }

    /**
     * The PopupMenu is used only to inflate menu_rank_sort. What is shown is a custom PopupWindow
     * with one radio row per menu item, each mapped to a sort key through sortTypeFromMenuId.
     */
    public final void showSortMenu() {
        PopupMenu popupMenu = new PopupMenu(this, sortFilterView);
        popupMenu.getMenuInflater().inflate(R.menu.menu_rank_sort, popupMenu.getMenu());
        Menu menu = popupMenu.getMenu();
        LinearLayout contentView = new LinearLayout(this);
        contentView.setOrientation(LinearLayout.VERTICAL);
        int rowHorizontalPadding = dpToPx(12);
        int verticalPadding = dpToPx(6);
        int popupWidth = dpToPx(156);
        contentView.setPadding(0, verticalPadding, 0, verticalPadding);
        GradientDrawable popupBackground = new GradientDrawable();
        popupBackground.setColor(ContextCompat.getColor(this, R.color.color_surface_elevated));
        popupBackground.setCornerRadius(dpToPx(8));
        contentView.setBackground(popupBackground);
        // Passing true makes the window focusable, so a touch outside or the back key dismisses
        // it.
        PopupWindow popupWindow = new PopupWindow(contentView, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // The window gets its own transparent background so that outside touches dismiss it, while
        // the rounded drawable on the content stays visible.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            RadioButton option = createSortOption(item.getTitle().toString(), sortTypeFromMenuId(item.getItemId()), popupWindow);
            option.setPadding(rowHorizontalPadding, 0, rowHorizontalPadding, 0);
            contentView.addView(option);
        }
        // Places the popup's right edge 10dp from the screen edge. Example at density 3 on a
        // 1080px screen with the anchor at x=900: the target is 1080-30=1050, and the offset is
        // 1050-468-900=-318. The popup then spans 582 to 1050.
        int targetScreenRight = getResources().getDisplayMetrics().widthPixels - dpToPx(10);
        int[] location = new int[2];
        sortFilterView.getLocationOnScreen(location);
        int xOffset = targetScreenRight - popupWidth - location[0];
        popupWindow.showAsDropDown(sortFilterView, xOffset, 0, Gravity.NO_GRAVITY);
    }

    /**
     * The buttons are not in a RadioGroup. Each one's checked state is set once from sortType, and
     * every click goes through onSortSelected, which dismisses the popup, so the next opening
     * rebuilds the states.
     */
    public final RadioButton createSortOption(String title, String optionSort, PopupWindow popupWindow) {
        RadioButton radioButton = new RadioButton(this);
        radioButton.setText(title);
        radioButton.setTextColor(ContextCompat.getColor(this, R.color.color_text_primary));
        radioButton.setTextSize(14);
        radioButton.setGravity(Gravity.CENTER_VERTICAL);
        radioButton.setMinWidth(dpToPx(132));
        radioButton.setMinHeight(dpToPx(42));
        // The radio circle uses the theme primary colour when checked and the secondary text
        // colour otherwise.
        radioButton.setButtonTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{ThemeUtils.getPrimaryColor(this), ContextCompat.getColor(this, R.color.color_text_secondary)}));
        radioButton.setChecked(optionSort.equals(sortType));
        radioButton.setOnClickListener(v -> onSortSelected(optionSort, popupWindow, v));
        return radioButton;
    }

    /**
     * Rounds to the nearest pixel. For example, 6dp at density 2.625 gives 15.75+0.5=16.25, which
     * truncates to 16.
     */
    public final int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    private void onSortSelected(String selectedSort, PopupWindow popupWindow, View v) {
        changeSort(selectedSort);
        popupWindow.dismiss();
    }

    /**
     * Ids not listed fall back to "month", which is also the screen's starting sort.
     */
    public final String sortTypeFromMenuId(int itemId) {
        if (itemId == R.id.menu_sort_day) {
            return "day";
        }
        if (itemId == R.id.menu_sort_week) {
            return "week";
        }
        if (itemId == R.id.menu_sort_month) {
            return "month";
        }
        if (itemId == R.id.menu_sort_total) {
            return "total";
        }
        return "month";
    }

    /**
     * Ignores null and the current value, so re-tapping the checked option triggers no reload. The
     * adapter is updated first, then the label, then the existing pages, which reload.
     */
    public final void changeSort(String newSortType) {
        if (newSortType == null || newSortType.equals(sortType)) {
            return;
        }
        sortType = newSortType;
        pagerAdapter.setSortType(sortType);
        updateSortLabel(sortType);
        notifyFragmentsSort(sortType);
    }

    /**
     * Any value other than the four known keys shows the month label, matching the fallback in
     * sortTypeFromMenuId.
     */
    public final void updateSortLabel(String normalized) {
        switch (normalized) {
            case "day":
                sortFilterView.setText("按日排序");
                break;
            case "week":
                sortFilterView.setText("按周排序");
                break;
            case "month":
                sortFilterView.setText("按月排序");
                break;
            case "total":
                sortFilterView.setText("总排序");
                break;
            default:
                sortFilterView.setText("按月排序");
                break;
        }
    }

    public final void notifyFragmentsSort(String newSort) {
        // Positions whose fragment is not in the fragment manager under that tag are skipped.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            // Pages added by the pager adapter carry this tag
            Fragment fragment =
                getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + i);
            if (fragment instanceof RankTabFragment) {
                ((RankTabFragment) fragment).changeSort(newSort);
            }
        }
    }

    /**
     * If the category service is unavailable, the method returns without touching the pager,
     * leaving it with no items. Otherwise the request runs on the io scheduler, delivers on the
     * main thread, and is resubscribed through RetryWithDelay when it fails.
     */
    public final void loadRankTypes() {
        CategoryApi categoryApi = RetrofitManager.INSTANCE.createJsonService(CategoryApi.class);
        if (ApiGuard.isUnavailable(categoryApi)) {
            return;
        }
        categoryApi.getRootCategories()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3L, 3))
                .subscribe(new Observer<PageResult<TypeBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // A previous category request that is still running is dropped, so only
                        // the latest one is tracked and can be cancelled.
                        if (requestDisposable != null && !requestDisposable.isDisposed()) {
                            requestDisposable.dispose();
                        }
                        requestDisposable = d;
                    }

                    // Receives the loader's output on the main thread. A null or empty result
                    // becomes a single "热播" tab.
                    private void showRanks(List<Top10RankBean> sortedRanks) {
                        rankList.clear();
                        if (sortedRanks != null && !sortedRanks.isEmpty()) {
                            rankList.addAll(sortedRanks);
                        } else {
                            Top10RankBean hotRank = new Top10RankBean("热播", 0, new ArrayList<>());
                            hotRank.setChildCategoryId(0);
                            rankList.add(hotRank);
                        }
                        pagerAdapter.setItems(rankList);
                        // The tabs are rebuilt after setItems so they pick up the new titles.
                        // refreshTabLayout runs after that because it adjusts the tab views this
                        // call creates.
                        tabLayout.setupWithViewPager(viewPager);
                        refreshTabLayout();
                        if (!rankList.isEmpty()) {
                            viewPager.setCurrentItem(0);
                        }
                    }

                    // Used when the sorted load fails. It shows the plain category tabs, each with
                    // an empty list.
                    private void showFallback(List<Top10RankBean> initRanks, Throwable throwable) {
                        throwable.printStackTrace();
                        rankList.clear();
                        rankList.addAll(initRanks);
                        if (rankList.isEmpty()) {
                            Top10RankBean hotRank = new Top10RankBean("热播", 0, new ArrayList<>());
                            hotRank.setChildCategoryId(0);
                            rankList.add(hotRank);
                        }
                        pagerAdapter.setItems(rankList);
                        tabLayout.setupWithViewPager(viewPager);
                        refreshTabLayout();
                        if (!rankList.isEmpty()) {
                            viewPager.setCurrentItem(0);
                        }
                    }

                    @Override
                    public void onNext(PageResult<TypeBean> o) {
                        // A null or unsuccessful response shows only the "热播" tab with id 0.
                        if (o == null || !o.isSuccess()) {
                            rankList.clear();
                            Top10RankBean hotRank = new Top10RankBean("热播", 0, new ArrayList<>());
                            hotRank.setChildCategoryId(0);
                            rankList.add(hotRank);
                            pagerAdapter.setItems(rankList);
                            tabLayout.setupWithViewPager(viewPager);
                            refreshTabLayout();
                            viewPager.setCurrentItem(0);
                            return;
                        }

                        // Missing data or a missing list is treated as having no categories.
                        List<TypeBean> categories = o.getData() == null ? null : o.getData().getList();

                        List<TypeBean> parentCategories = new ArrayList<>();
                        if (categories != null) {
                            for (TypeBean category : categories) {
                                // Keeps only top-level categories and skips null entries.
                                if (category != null && category.getParentId() == 0) {
                                    parentCategories.add(category);
                                }
                            }
                        }

                        // Orders the categories by ascending sort value. For example, sorts 3, 1,
                        // 2 become 1, 2, 3. Collections.sort is stable, so ties keep their
                        // response order.
                        Collections.sort(parentCategories, new Comparator<TypeBean>() {
                            @Override
                            public int compare(TypeBean o1, TypeBean o2) {
                                return Integer.compare(o1.getSort(), o2.getSort());
                            }
                        });

                        List<Top10RankBean> initRanks = new ArrayList<>();
                        for (TypeBean category : parentCategories) {
                            // Each category tab starts with an empty list and child category 0.
                            Top10RankBean rank = new Top10RankBean(category.getName(), category.getId(), new ArrayList<>());
                            rank.setChildCategoryId(0);
                            initRanks.add(rank);
                        }

                        if (initRanks.isEmpty()) {
                            Top10RankBean hotRank = new Top10RankBean("热播", 0, new ArrayList<>());
                            hotRank.setChildCategoryId(0);
                            rankList.clear();
                            rankList.add(hotRank);
                            pagerAdapter.setItems(rankList);
                            tabLayout.setupWithViewPager(viewPager);
                            refreshTabLayout();
                            viewPager.setCurrentItem(0);
                            return;
                        }

                        // Without the vod service, the category tabs are shown without rank data.
                        VodApi vodApi = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
                        if (ApiGuard.isUnavailable(vodApi)) {
                            rankList.clear();
                            rankList.addAll(initRanks);
                            Top10RankBean hotRank = new Top10RankBean("热播", 0, new ArrayList<>());
                            hotRank.setChildCategoryId(0);
                            if (rankList.isEmpty()) {
                                rankList.add(hotRank);
                            }
                            pagerAdapter.setItems(rankList);
                            tabLayout.setupWithViewPager(viewPager);
                            refreshTabLayout();
                            if (!rankList.isEmpty()) {
                                viewPager.setCurrentItem(0);
                            }
                            return;
                        }

                        // Cancels an earlier rank load so its result can't replace this one.
                        if (sortDisposable != null && !sortDisposable.isDisposed()) {
                            sortDisposable.dispose();
                        }
                        // The result is moved to the main thread because both handlers touch the
                        // pager and tabs.
                        sortDisposable = HomeDataLoader.loadSortedTop10Ranks(vodApi, initRanks, sortType)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        this::showRanks,
                                        throwable -> showFallback(initRanks, throwable)
                                );
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors that get past retryWhen end with the single "热播" tab.
                        e.printStackTrace();
                        rankList.clear();
                        Top10RankBean hotRank = new Top10RankBean("热播", 0, new ArrayList<>());
                        hotRank.setChildCategoryId(0);
                        rankList.add(hotRank);
                        pagerAdapter.setItems(rankList);
                        tabLayout.setupWithViewPager(viewPager);
                        refreshTabLayout();
                        viewPager.setCurrentItem(0);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * With more than five tabs, the strip scrolls and starts at the left. With five or fewer,
     * every tab gets width 0 and weight 1 inside the TabLayout's first child, which holds the tab
     * views, so three tabs each take a third of the width.
     */
    public final void refreshTabLayout() {
        if (rankList.size() > 5) {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            tabLayout.setTabGravity(TabLayout.GRAVITY_START);
        } else {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
            if (vg != null) {
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    if (child != null) {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                        child.setLayoutParams(layoutParams);
                    }
                }
            }
        }
    }

    public final void back() {
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both subscriptions are released so that no callback updates views of a finished
        // activity.
        if (sortDisposable != null && !sortDisposable.isDisposed()) {
            sortDisposable.dispose();
            sortDisposable = null;
        }
        if (requestDisposable != null && !requestDisposable.isDisposed()) {
            requestDisposable.dispose();
            requestDisposable = null;
        }
    }
}
