/*
 * Shows a category's listing screen: it reads the category id and name from the launching Intent,
 * hosts a hidden-tab ViewPager whose fragment does the actual listing, and drives that fragment
 * with four filters (year, type, area, sort). Tapping a filter tab opens a four-column option grid
 * built by expandFilter, which draws its options from server filter metadata, then from the
 * matched category's comma-separated extend strings, then from built-in lists, and trims them by
 * the fragment's statistics. Picking an option stores its value, closes the grid and calls
 * applyFilters, which either pushes the four values into the located fragment or rebuilds the
 * pager adapter with them. Two network loads, one for the category list and one for filter
 * metadata, fill currentType and filterMeta in the background; their subscriptions are kept so a
 * reload or onDestroy can dispose them.
 */
package cn.zentetra.vod.ui.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.session.ApiGuard;
import app.session.ServiceLocator;

import cn.zentetra.vod.R;
import cn.zentetra.vod.base.BaseActivity;
import cn.zentetra.vod.bean.BaseResult;
import cn.zentetra.vod.bean.ExtendBean;
import cn.zentetra.vod.bean.MovieLibraryFilterMetaBean;
import cn.zentetra.vod.bean.PageResult;
import cn.zentetra.vod.bean.TypeBean;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.android.material.tabs.TabLayout;

import api.CategoryApi;

import retry.RetryWithDelay;

import java.util.Map;

import me.drakeet.multitype.MultiTypeAdapter;

import observer.BaseObserver;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.Disposable;

/**
 * Filter state lives in four string fields plus expandedFilter, and every path that changes them
 * ends in applyFilters so the fragment sees the same values the tab labels show.
 */
public class RecommendMoreActivity extends BaseActivity {

    public static final String EXTRA_TYPE_ID = "type_id";
    public static final String EXTRA_CATEGORY_NAME = "category_name";

    /**
     * View references filled by bindViews; all later setup assumes bindViews ran first, since
     * bindClicks and setupOptionList dereference the filter views without null checks.
     */
    public RelativeLayout backButton;
    public TextView titleView;
    public TabLayout tabLayout;
    public ViewPager viewPager;
    public CategoryPagerAdapter pagerAdapter;

    /**
     * Defaults only; readIntentExtras overwrites both, and an id of 0 makes loadFilterMeta skip
     * its request.
     */
    public int typeId = 0;
    public String categoryName = "推荐";

    /**
     * Set by loadTypeList only when a listed type has the same id as typeId; stays null otherwise,
     * which disables the extend-string option source in expandFilter.
     */
    public TypeBean currentType;
    public Disposable typeDisposable;
    public Disposable filterDisposable;
    /**
     * Cached pager fragment, set by onFragmentRegistered or found by findFragment; it can be null
     * or detached, so users check isAdded first.
     */
    public RecommendMoreFragment fragment;

    public LinearLayout yearFilterLayout;
    public LinearLayout typeFilterLayout;
    public LinearLayout areaFilterLayout;
    public LinearLayout sortFilterLayout;
    public TextView yearText;
    public TextView typeText;
    public TextView areaText;
    public TextView sortText;
    public ImageView yearArrow;
    public ImageView typeArrow;
    public ImageView areaArrow;
    public ImageView sortArrow;
    public LinearLayout filterContent;
    public RecyclerView optionList;

    /**
     * An empty string means no restriction, matching the value of each "all" option; sortValue
     * starts as "latest" so the first sort option shows as selected.
     */
    public String yearValue = "";
    public String typeValue = "";
    public String areaValue = "";
    public String sortValue = "latest";
    /**
     * Index of the open filter grid: -1 none, 0 year, 1 type, 2 area, 3 sort; applyOption reads it
     * to decide which filter a picked option belongs to.
     */
    public int expandedFilter = -1;

    /**
     * One list reused for every opened grid: expandFilter clears and refills it, then hands it to
     * optionAdapter.
     */
    public java.util.List<FilterOption> filterOptions = new java.util.ArrayList<>();
    public MultiTypeAdapter optionAdapter;
    /**
     * Null until loadFilterMeta succeeds; while null, expandFilter falls back to the extend
     * strings or the built-in lists.
     */
    public MovieLibraryFilterMetaBean filterMeta;

    /**
     * Makes readIntentExtras run its reads once, so a second call cannot reset the fields to
     * values taken again from the Intent.
     */
    public boolean extrasRead = false;

    /**
     * Passes the id and name under the two extra keys that readIntentExtras reads back, and opens
     * the screen with a slide-in from the right.
     */
    public static void start(Context context, int typeId, String typeName) {
        Intent intent = new Intent(context, RecommendMoreActivity.class);
        intent.putExtra(EXTRA_TYPE_ID, typeId);
        intent.putExtra(EXTRA_CATEGORY_NAME, typeName);
        ActivityUtils.startActivity(intent, R.anim.slide_in_right, R.anim.no_anim);
    }

    @Override
    public int getLayoutResID() {
        return R.layout.activity_recommend_more;
    }

    /**
     * Order matters: views must be bound and extras read before the title is set and the adapter
     * is created with typeId, categoryName and the current filter values.
     */
    @Override
    public void initView() {
        super.initView();
        bindViews();
        readIntentExtras();

        if (titleView != null) {
            titleView.setText(categoryName);
        }

        if (backButton != null) {
            backButton.setOnClickListener(this::onBackClick);
        }

        bindClicks();

        pagerAdapter = new CategoryPagerAdapter(
            getSupportFragmentManager(),
            typeId,
            categoryName,
            yearValue,
            typeValue,
            areaValue,
            sortValue
        );
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // The tab strip is configured but then hidden, so the pager's single page is reached
        // without visible tabs.
        tabLayout.setSelectedTabIndicatorHeight(0);
        tabLayout.setPadding(0, 5, 0, 3);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setVisibility(View.GONE);

        // The delay gives the pager time to add its fragment before findFragment scans the
        // fragment manager for it.
        viewPager.postDelayed(this::attachFragmentDelayed, 300);
    }
    /**
     * Starts both loads; they run independently, so either may finish first or fail without
     * affecting the other.
     */
    @Override
    public void initData() {
        super.initData();
        loadTypeList();
        loadFilterMeta();
    }

    private void onBackClick(View v) {
        back();
    }

    /**
     * 初始化筛选栏并绑定点击事件
     */
    public final void bindClicks() {
        yearText.setText("时间");
        typeText.setText("类型");
        areaText.setText("地区");
        sortText.setText("排序");
        setupOptionList();
        yearFilterLayout.setOnClickListener(this::onYearClick);
        typeFilterLayout.setOnClickListener(this::onTypeClick);
        areaFilterLayout.setOnClickListener(this::onAreaClick);
        sortFilterLayout.setOnClickListener(this::onSortClick);
    }

    /**
     * 返回
     */
    public final void back() {
        finish();
    }

    /**
     * Splits a fixed spacing across grid columns so every gap between neighbours equals spacing;
     * with spacing 8 and 4 columns, includeEdge gives column 0 left 8/right 2, column 1 6/4,
     * column 2 4/6, column 3 2/8, so adjacent right+left pairs sum to 8 and the outer edges get 8
     * too.
     */
    public static class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
        public int spanCount;
        public int spacing;
        public boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            // Column comes from the adapter position modulo the span count, which assumes every
            // item takes exactly one span.
            int column = position % spanCount;

            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;

                // Only the first row gets a top inset; every row gets a bottom inset, so vertical
                // gaps are spacing and the outer top and bottom edges are spacing as well.
                if (position < spanCount) {
                    outRect.top = spacing;
                }
                outRect.bottom = spacing;
            } else {
                // Without edges the outer sides get 0: with spacing 8 and 4 columns the left/right
                // insets are 0/6, 2/4, 4/2, 6/0, and a top inset is added only from the second row
                // on.
                outRect.left = column * spacing / spanCount;
                outRect.right = spacing - (column + 1) * spacing / spanCount;
                if (position >= spanCount) {
                    outRect.top = spacing;
                }
            }
        }
    }

    /**
     * 应用筛选条件到Fragment
     */
    public final void applyFilters() {
        // Refreshes the cached reference first, since the fragment may have been recreated since
        // it was last stored.
        findFragment();

        if (fragment != null && fragment.isAdded()) {
            fragment.setFilters(yearValue, typeValue, areaValue, sortValue);
            LogUtils.d("RecommendMoreActivity", "更新筛选条件: year=" + yearValue + ", type=" + typeValue + ", area=" + areaValue + ", sort=" + sortValue);
        } else {
            LogUtils.d("RecommendMoreActivity", "Fragment不存在，重新创建Adapter");
            pagerAdapter = new CategoryPagerAdapter(
                getSupportFragmentManager(),
                typeId,
                categoryName,
                yearValue,
                typeValue,
                areaValue,
                sortValue
            );
            viewPager.setAdapter(pagerAdapter);

            viewPager.post(this::attachFragment);
        }
    }

    /**
     * 绑定视图组件
     */
    public final void bindViews() {
        backButton = (RelativeLayout) findViewById(cn.zhuzhumeiju.android.R.id.rlBack);
        titleView = (TextView) findViewById(R.id.tv_screen_title);
        tabLayout = (TabLayout) findViewById(R.id.recommend_more_tab_layout);
        viewPager = (ViewPager) findViewById(R.id.recommend_more_view_pager);

        yearFilterLayout = (LinearLayout) findViewById(R.id.ll_filter_year);
        typeFilterLayout = (LinearLayout) findViewById(R.id.ll_filter_type);
        areaFilterLayout = (LinearLayout) findViewById(R.id.ll_filter_area);
        sortFilterLayout = (LinearLayout) findViewById(R.id.ll_filter_sort);

        yearText = (TextView) findViewById(R.id.tv_filter_year);
        typeText = (TextView) findViewById(R.id.tv_filter_type);
        areaText = (TextView) findViewById(R.id.tv_filter_area);
        sortText = (TextView) findViewById(R.id.tv_filter_sort);

        yearArrow = (ImageView) findViewById(R.id.iv_filter_year_arrow);
        typeArrow = (ImageView) findViewById(R.id.iv_filter_type_arrow);
        areaArrow = (ImageView) findViewById(R.id.iv_filter_area_arrow);
        sortArrow = (ImageView) findViewById(R.id.iv_filter_sort_arrow);

        filterContent = (LinearLayout) findViewById(R.id.ll_filter_content);
        optionList = (RecyclerView) findViewById(R.id.rv_filter_options);
    }

    /**
     * 读取Intent参数
     */
    public final void readIntentExtras() {
        if (extrasRead) {
            return;
        }
        typeId = getIntent().getIntExtra(EXTRA_TYPE_ID, 0);
        String name = getIntent().getStringExtra(EXTRA_CATEGORY_NAME);
        categoryName = (name != null && !name.isEmpty()) ? name : "Recommend";
        extrasRead = true;
    }

    /**
     * Fragment注册回调
     */
    public void onFragmentRegistered(RecommendMoreFragment fragment) {
        this.fragment = fragment;
        LogUtils.d("RecommendMoreActivity", "Fragment已注册");
    }

    /**
     * 查找Fragment引用
     */
    public final void findFragment() {
        if (fragment == null || !fragment.isAdded()) {
            try {
                java.util.List<Fragment> fragments = getSupportFragmentManager().getFragments();
                for (Fragment f : fragments) {
                    if (f instanceof RecommendMoreFragment) {
                        RecommendMoreFragment movieFragment = (RecommendMoreFragment) f;
                        if (movieFragment.isAdded()) {
                            fragment = movieFragment;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                LogUtils.e("RecommendMoreActivity", "获取Fragment引用失败", e);
            }
        }
    }

    private void attachFragment() {
        findFragment();
    }

    private void attachFragmentDelayed() {
        findFragment();
    }

    /**
     * Works as a toggle: tapping the open tab closes it, while tapping another tab switches
     * straight to that tab's options without closing first.
     */
    public final void onFilterTabClick(int filterType) {
        if (expandedFilter == filterType) {
            collapseFilter();
        } else {
            expandFilter(filterType);
        }
    }

    private void onYearClick(View v) {
        onFilterTabClick(0);
    }

    private void onTypeClick(View v) {
        onFilterTabClick(1);
    }

    private void onAreaClick(View v) {
        onFilterTabClick(2);
    }

    private void onSortClick(View v) {
        onFilterTabClick(3);
    }

    /**
     * Passing -1 points every arrow down; exactly one arrow points up when an index from 0 to 3 is
     * passed.
     */
    public final void updateArrows(int expandedFilterType) {
        yearArrow.setImageResource(expandedFilterType == 0 ? R.drawable.ic_filter_arrow_up : R.drawable.ic_filter_arrow_down);
        typeArrow.setImageResource(expandedFilterType == 1 ? R.drawable.ic_filter_arrow_up : R.drawable.ic_filter_arrow_down);
        areaArrow.setImageResource(expandedFilterType == 2 ? R.drawable.ic_filter_arrow_up : R.drawable.ic_filter_arrow_down);
        sortArrow.setImageResource(expandedFilterType == 3 ? R.drawable.ic_filter_arrow_up : R.drawable.ic_filter_arrow_down);
    }

    public final void setupOptionList() {
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        optionList.setLayoutManager(layoutManager);
        // The inset is 4 dp converted to pixels and truncated, e.g. a density of 2.75 gives 11 px.
        int spacing = (int) (4 * getResources().getDisplayMetrics().density);
        optionList.addItemDecoration(new GridSpacingItemDecoration(4, spacing, true));
        optionAdapter = new MultiTypeAdapter();
        // Every option cell reports taps to onOptionSelected, which routes into applyOption.
        optionAdapter.register(FilterOption.class, new FilterOptionBinder(this::onOptionSelected));
        optionList.setAdapter(optionAdapter);
    }

    private void onOptionSelected(FilterOption option) {
        applyOption(option);
    }

    /**
     * The switch must run before collapseFilter, because collapsing resets expandedFilter to -1;
     * if nothing is open, no value changes but the grid still closes and the filters are
     * reapplied.
     */
    public final void applyOption(FilterOption option) {
        switch (expandedFilter) {
            case 0:
                yearValue = option.getValue();
                yearText.setText(option.getTitle());
                break;
            case 1:
                typeValue = option.getValue();
                typeText.setText(option.getTitle());
                break;
            case 2:
                areaValue = option.getValue();
                areaText.setText(option.getTitle());
                break;
            case 3:
                sortValue = option.getValue();
                sortText.setText(option.getTitle());
                break;
        }
        collapseFilter();
        applyFilters();
    }

    public final void collapseFilter() {
        expandedFilter = -1;
        filterContent.setVisibility(View.GONE);
        updateArrows(-1);
    }

    /**
     * A no-op when no grid is open, so it can be called at any time.
     */
    public void collapseIfExpanded() {
        if (expandedFilter != -1) {
            collapseFilter();
        }
    }

    /**
     * Returns null until the metadata request has succeeded.
     */
    public MovieLibraryFilterMetaBean getFilterMeta() {
        return filterMeta;
    }

    /**
     * Builds parallel label and value lists for the chosen filter, then turns them into options
     * and shows the grid; each list starts with an "all" entry whose value is the empty string.
     */
    public final void expandFilter(int filterType) {
        expandedFilter = filterType;
        updateArrows(filterType);
        filterOptions.clear();

        java.util.List<String> labels = new java.util.ArrayList<>();
        java.util.List<String> values = new java.util.ArrayList<>();

        ExtendBean extend = (currentType != null) ? currentType.getExtend() : null;
        // Statistics come from the fragment's current results when it is attached; a null here
        // turns off trimming, because isFilterAllowed lets every option through a null map.
        RecommendMoreFragment.FilterStatistics stats = null;
        if (fragment != null && fragment.isAdded()) {
            try {
                stats = fragment.buildStatistics();
            } catch (Exception e) {
                LogUtils.e("RecommendMoreActivity", "获取筛选统计信息失败", e);
            }
        }

        String currentValue = "";

        switch (filterType) {
            case 0:
                currentValue = yearValue;
                // Year source order: metadata years, then the category's comma-separated extend
                // years, then a built-in countdown of nine years plus an "earlier" entry; blank
                // and null entries are skipped.
                if (filterMeta != null && !filterMeta.getYears().isEmpty()) {
                    labels.add("全部时间");
                    values.add("");
                    for (String y : filterMeta.getYears()) {
                        String yy = (y == null) ? "" : y.trim();
                        if (!yy.isEmpty() && isFilterAllowed(stats != null ? stats.yearTags : null, yy)) {
                            labels.add(yy);
                            values.add(yy);
                        }
                    }
                } else if (extend != null && extend.getYears() != null && !extend.getYears().isEmpty()) {
                    String[] items = extend.getYears().split(",");
                    labels.add("全部时间");
                    values.add("");
                    for (String y : items) {
                        String yy = y.trim();
                        if (!yy.isEmpty() && isFilterAllowed(stats != null ? stats.yearTags : null, yy)) {
                            labels.add(yy);
                            values.add(yy);
                        }
                    }
                } else {
                    labels.add("全部时间");
                    values.add("");
                    for (int year = 2024; year >= 2016; year--) {
                        String y = String.valueOf(year);
                        if (isFilterAllowed(stats != null ? stats.yearTags : null, y)) {
                            labels.add(y);
                            values.add(y);
                        }
                    }
                    if (isFilterAllowed(stats != null ? stats.yearTags : null, "更早")) {
                        labels.add("更早");
                        values.add("更早");
                    }
                }
                break;

            case 1:
                currentValue = typeValue;
                // Metadata subcategories show their name but store their slug, falling back to the
                // name when the slug is blank, and typeValue is matched against that stored value.
                if (filterMeta != null && !filterMeta.getSubCategories().isEmpty()) {
                    labels.add("全部类型");
                    values.add("");
                    for (MovieLibraryFilterMetaBean.SubCategoryBean sub : filterMeta.getSubCategories()) {
                        String name = (sub.getName() == null) ? "" : sub.getName().trim();
                        if (name.isEmpty()) {
                            continue;
                        }
                        String slug = (sub.getSlug() == null) ? "" : sub.getSlug().trim();
                        if (slug.isEmpty()) {
                            slug = name;
                        }
                        // The statistics map is rebuilt for each subcategory with the same inputs;
                        // it is null, meaning no trimming, when none of the metadata names is
                        // marked available.
                        if (isFilterAllowed(buildFilterStatMap(stats, filterMeta), name)) {
                            labels.add(name);
                            values.add(slug);
                        }
                    }
                } else if (extend != null && extend.getTypes() != null && !extend.getTypes().isEmpty()) {
                    String[] items = extend.getTypes().split(",");
                    labels.add("全部类型");
                    values.add("");
                    for (String t : items) {
                        String tt = t.trim();
                        if (!tt.isEmpty() && isFilterAllowed(stats != null ? stats.typeTags : null, tt)) {
                            labels.add(tt);
                            values.add(tt);
                        }
                    }
                } else {
                    labels.add("全部类型");
                    values.add("");
                    String[] categories = {"动作", "喜剧", "爱情", "科幻", "恐怖", "悬疑", "剧情", "战争", "历史"};
                    for (String cat : categories) {
                        if (isFilterAllowed(stats != null ? stats.typeTags : null, cat)) {
                            labels.add(cat);
                            values.add(cat);
                        }
                    }
                }
                break;

            case 2:
                currentValue = areaValue;
                // Same three-source order as the year filter, with a built-in list of regions as
                // the last fallback.
                if (filterMeta != null && !filterMeta.getRegions().isEmpty()) {
                    labels.add("全部地区");
                    values.add("");
                    for (String region : filterMeta.getRegions()) {
                        String rr = (region == null) ? "" : region.trim();
                        if (!rr.isEmpty() && isFilterAllowed(stats != null ? stats.areaTags : null, rr)) {
                            labels.add(rr);
                            values.add(rr);
                        }
                    }
                } else if (extend != null && extend.getAreas() != null && !extend.getAreas().isEmpty()) {
                    String[] items = extend.getAreas().split(",");
                    labels.add("全部地区");
                    values.add("");
                    for (String a : items) {
                        String aa = a.trim();
                        if (!aa.isEmpty() && isFilterAllowed(stats != null ? stats.areaTags : null, aa)) {
                            labels.add(aa);
                            values.add(aa);
                        }
                    }
                } else {
                    labels.add("全部地区");
                    values.add("");
                    String[] areas = {"中国大陆", "中国香港", "中国台湾", "美国", "日本", "韩国", "英国", "法国", "德国", "其他"};
                    for (String area : areas) {
                        if (isFilterAllowed(stats != null ? stats.areaTags : null, area)) {
                            labels.add(area);
                            values.add(area);
                        }
                    }
                }
                break;

            // Sort options are fixed and never trimmed by statistics; their values are the keys
            // stored in sortValue.
            case 3:
                currentValue = sortValue;
                labels.add("最近更新");
                values.add("latest");
                labels.add("最多播放");
                values.add("hits");
                labels.add("最多收藏");
                values.add("store_num");
                labels.add("最高评分");
                values.add("score");
                break;
        }

        // An option is marked selected when its value equals the filter's stored value, so an
        // empty stored value selects the "all" entry.
        for (int i = 0; i < labels.size(); i++) {
            boolean isSelected = values.get(i).equals(currentValue);
            filterOptions.add(new FilterOption(labels.get(i), values.get(i), isSelected));
        }

        // The adapter is given the refilled shared list and redrawn in full, because the whole
        // option set changes on every expand.
        optionAdapter.setItems(filterOptions);
        optionAdapter.notifyDataSetChanged();

        filterContent.setVisibility(View.VISIBLE);
    }

    /**
     * Finds the category whose id equals typeId and keeps it as currentType for the extend-string
     * option source; a failed or empty response leaves currentType unchanged.
     */
    public final void loadTypeList() {
        CategoryApi categoryApi = ServiceLocator.INSTANCE.createJsonService(CategoryApi.class);
        if (ApiGuard.isBlocked(categoryApi)) {
            return;
        }

        categoryApi.getCategories()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3L, 3))
                .subscribe(new BaseObserver<PageResult<TypeBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        if (typeDisposable != null && !typeDisposable.isDisposed()) {
                            typeDisposable.dispose();
                        }
                        typeDisposable = d;
                    }

                    @Override
                    public void onNext(PageResult<TypeBean> result) {
                        if (result == null || !result.isSuccess()) {
                            return;
                        }
                        java.util.List<TypeBean> typeList = result.getData().getList();
                        if (typeList == null || typeList.isEmpty()) {
                            return;
                        }
                        for (TypeBean type : typeList) {
                            if (type.getTypeId() == typeId) {
                                currentType = type;
                                LogUtils.d("RecommendMoreActivity", "找到类型: " + type.getTypeName() + ", ID: " + typeId);
                                break;
                            }
                        }
                        // With no match, expandFilter uses only the metadata or the built-in
                        // lists.
                        if (currentType == null) {
                            LogUtils.w("RecommendMoreActivity", "未在 type/list 中找到 typeId=" + typeId + "，不推荐误用其它分类的 type_extend；筛选项依赖 filter-meta");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtils.e("RecommendMoreActivity", "获取类型数据失败", e);
                        ToastUtils.showShort("获取筛选选项失败");
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * The id is copied once so the request uses the same value even if typeId changes later; ids
     * of 0 or below send no request.
     */
    public final void loadFilterMeta() {
        final int menuTypeId = typeId;
        if (menuTypeId <= 0) {
            return;
        }
        CategoryApi categoryApi = ServiceLocator.INSTANCE.createJsonService(CategoryApi.class);
        if (ApiGuard.isBlocked(categoryApi)) {
            return;
        }

        categoryApi.getMovieFilterMeta(menuTypeId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3L, 3))
                .subscribe(new BaseObserver<BaseResult<MovieLibraryFilterMetaBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        if (filterDisposable != null && !filterDisposable.isDisposed()) {
                            filterDisposable.dispose();
                        }
                        filterDisposable = d;
                    }

                    @Override
                    public void onNext(BaseResult<MovieLibraryFilterMetaBean> result) {
                        // Only a successful response with data replaces filterMeta; failures keep
                        // the previous value, which may be null.
                        if (result != null && result.isSuccess() && result.getData() != null) {
                            filterMeta = result.getData();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtils.e("RecommendMoreActivity", "获取筛选项元数据失败", e);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * 构建类型维度的统计表（仅用于类型筛选）。
     * 若元数据中的子分类在统计表中均不可用，则返回 null，即不按统计过滤。
     */
    public static Map<String, Boolean> buildFilterStatMap(
            RecommendMoreFragment.FilterStatistics stats,
            MovieLibraryFilterMetaBean meta) {
        if (stats == null || stats.typeTags == null) {
            return null;
        }
        if (meta == null || meta.getSubCategories().isEmpty()) {
            return stats.typeTags;
        }
        for (MovieLibraryFilterMetaBean.SubCategoryBean sub : meta.getSubCategories()) {
            String name = (sub.getName() == null) ? "" : sub.getName().trim();
            if (!name.isEmpty() && Boolean.TRUE.equals(stats.typeTags.get(name))) {
                return stats.typeTags;
            }
        }
        return null;
    }

    /** key 为空或没有统计表时放行，否则按统计表判断是否可选 */
    public static boolean isFilterAllowed(Map<String, Boolean> statMap, String key) {
        if (key == null || key.isEmpty()) {
            return true;
        }
        if (statMap == null) {
            return true;
        }
        return Boolean.TRUE.equals(statMap.get(key));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The status bar is made transparent after the base class has set up the window.
        super.onCreate(savedInstanceState);
        BarUtils.setStatusBarColor(this, Color.TRANSPARENT);
    }

    /**
     * Disposes both network subscriptions so their callbacks no longer write to this screen's
     * fields after it is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (typeDisposable != null && !typeDisposable.isDisposed()) {
            typeDisposable.dispose();
        }
        if (filterDisposable != null && !filterDisposable.isDisposed()) {
            filterDisposable.dispose();
        }
    }


}
