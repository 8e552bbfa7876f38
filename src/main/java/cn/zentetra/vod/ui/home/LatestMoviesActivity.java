/*
 * Shows a pager of video categories as tabs, either as a plain list of top-level categories or,
 * when the intent carries a category id above zero, that category followed by its children.
 * initView binds the views, reads the intent once, creates the adapter and styles the tabs;
 * initData then picks a loading path from hasTypeId, so it must run after initView has set that
 * flag and pagerAdapter. Each path fetches categories, filters and sorts them, and may pass them
 * through HomeDataLoader before rebuilding the tabs on the main thread, keeping the unprocessed
 * list if that step fails. The shared types list is cleared and refilled on every rebuild;
 * requestDisposable and childDisposable hold the running fetch and processing subscriptions until
 * onDestroy disposes them.
 */
package cn.zentetra.vod.ui.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import app.session.ApiGuard;
import app.session.RetrofitManager;

import cn.zentetra.vod.R;
import cn.zentetra.vod.base.BaseActivity;
import cn.zentetra.vod.bean.PageResult;
import cn.zentetra.vod.bean.TypeBean;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.BarUtils;
import com.google.android.material.tabs.TabLayout;

import api.CategoryApi;
import api.VodApi;

import java.util.ArrayList;
import java.util.List;

import app.config.ThemeUtils;

import observer.BaseObserver;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import retry.RetryWithDelay;
import io.reactivex.disposables.Disposable;

/**
 * 最新上架列表页（Activity 容器）
 */
public class LatestMoviesActivity extends BaseActivity {

    /**
     * Intent extra keys: launchWithType writes them and readIntent reads them.
     */
    public static final String EXTRA_TYPE_ID = "type_id";
    public static final String EXTRA_TYPE_NAME = "type_name";

    public TabLayout tabLayout;
    public ViewPager viewPager;
    public TypePagerAdapter pagerAdapter;
    /**
     * Tab data shared by every load path; each rebuild clears it, refills it and hands this same
     * instance to pagerAdapter.setTypes.
     */
    public List<TypeBean> types = new ArrayList<>();
    /**
     * Subscription to the HomeDataLoader step; disposeChildRequest cancels the previous one before
     * a new one is stored here.
     */
    public Disposable childDisposable;

    public RelativeLayout backLayout;
    public TextView titleView;

    /**
     * Zero means no parent category; readIntent overwrites it with the extra, defaulting to 0.
     */
    public int typeId = 0;
    public String typeName = "最新上架";
    /**
     * True only when the intent's id is above zero, e.g. an extra of -3 or a missing extra gives
     * false and the top-level path.
     */
    public boolean hasTypeId = false;
    /**
     * Makes readIntent run at most once, so later calls keep the values first read.
     */
    public boolean intentRead = false;
    /**
     * Current category fetch; each new onSubscribe disposes the previous one before replacing it.
     */
    public Disposable requestDisposable;


    /**
     * Starts the screen with no extras, so readIntent leaves typeId at 0 and typeName null, which
     * selects the top-level category path.
     */
    public static void launch(Context context) {
        ActivityUtils.startActivity(new Intent(context, LatestMoviesActivity.class),
                R.anim.slide_in_right, R.anim.no_anim);
    }

    /**
     * An id of 0 or less still leads to the top-level path, since hasTypeId needs a positive id.
     */
    public static void launchWithType(Context context, int typeId, String typeName) {
        Intent intent = new Intent(context, LatestMoviesActivity.class);
        intent.putExtra(EXTRA_TYPE_ID, typeId);
        intent.putExtra(EXTRA_TYPE_NAME, typeName);
        ActivityUtils.startActivity(intent, R.anim.slide_in_right, R.anim.no_anim);
    }

    @Override
    public int getLayoutResID() {
        return R.layout.activity_latest_movies;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the transparent status bar is applied to the window
        // BaseActivity set up.
        BarUtils.setStatusBarColor(this, Color.TRANSPARENT);
    }

    @Override
    public void initView() {
        super.initView();

        bindViews();
        // Must come before the title and adapter are set, as both depend on typeName and
        // hasTypeId.
        readIntent();
        // A custom title is shown only for a non-null, non-empty name that differs from the
        // default literal; after launch(), typeName is null, so the string resource is used.
        if (typeName != null && !typeName.isEmpty() && !"最新上架".equals(typeName)) {
            titleView.setText(typeName);
        } else {
            titleView.setText(R.string.latest_releases);
        }

        if (backLayout != null) {
            backLayout.setOnClickListener(this::onBackClick);
        }

        // The adapter gets no categories here; each load path supplies them later through
        // setTypes.
        pagerAdapter = new TypePagerAdapter(getSupportFragmentManager(), hasTypeId );
        viewPager.setAdapter(pagerAdapter);

        // Links tabs to pages now; every later rebuild calls this again after setTypes so the tabs
        // match the new adapter data.
        tabLayout.setupWithViewPager(viewPager);

        // 使用主题色
        tabLayout.setTabTextColors(
                ContextCompat.getColor(this, R.color.color_text_secondary),
                ThemeUtils.getAccentColor(this)
        );

        // A zero-height indicator hides the underline, leaving the accent text color as the only
        // sign of the selected tab.
        tabLayout.setSelectedTabIndicatorHeight(0);
        tabLayout.setPadding(0, 5, 0, 3);

        if (hasTypeId) {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        } else {
            // 首次设置为 FIXED 模式，后续数据加载完成后由 updateTabMode() 动态调整
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        }
    }

    public final void back() {
        finish();
    }

    public final void bindViews() {
        backLayout = findViewById(cn.zhuzhumeiju.android.R.id.rlBack);
        titleView = findViewById(R.id.tv_screen_title);
        tabLayout = findViewById(R.id.latest_movies_tab_layout);
        viewPager = findViewById(R.id.latest_movies_view_pager);
    }

    /**
     * getStringExtra gives null when the extra is absent, so typeName becomes null after a plain
     * launch.
     */
    public final void readIntent() {
        if (intentRead) {
            return;
        }
        typeId = getIntent().getIntExtra(EXTRA_TYPE_ID, 0);
        typeName = getIntent().getStringExtra(EXTRA_TYPE_NAME);
        hasTypeId = typeId > 0;
        intentRead = true;
    }

    private void onBackClick(View view) {
        back();
    }

    @Override
    public void finish() {
        // The closing slide is applied after finish, matching the slide-in that both launch
        // methods use.
        super.finish();
        overridePendingTransition(0, R.anim.slide_out_right);
    }

    @Override
    public void onDestroy() {
        // Both subscriptions are disposed before super.onDestroy so no callback touches the views
        // after teardown.
        disposeChildRequest();
        // 释放加载数据 Observer
        if (requestDisposable != null && !requestDisposable.isDisposed()) {
            requestDisposable.dispose();
            requestDisposable = null;
        }

        super.onDestroy();
    }

    @Override
    public void initData() {
        super.initData();
        // With a positive id only that category's children are loaded; otherwise the top-level
        // categories are.
        if (hasTypeId) {
            loadTypes();
        } else {
            // 无 typeId 时，先加载分类数据获取分类列表
            loadCategoryTypes();
        }
    }

    /**
     * 加载分类类型 - 从 CategoryApi 获取分类，显示顶级分类（pid=0）作为 Tab
     */
    public final void loadCategoryTypes() {
        CategoryApi categoryApi = RetrofitManager.INSTANCE.createJsonService(CategoryApi.class);
        // Without the service nothing is requested and the tabs stay as initView left them.
        if (ApiGuard.isMissing(categoryApi)) {
            return;
        }
        categoryApi.getRootCategories()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()  // 终止时解除引用，防内存泄漏
                .retryWhen(new RetryWithDelay(3L, 3))
                .subscribe(new BaseObserver<PageResult<TypeBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Disposes any fetch still running so only the latest response rebuilds
                        // the tabs.
                        if (requestDisposable != null && !requestDisposable.isDisposed()) {
                            requestDisposable.dispose();
                        }
                        requestDisposable = d;
                    }

                    @Override
                    public void onNext(PageResult<TypeBean> typeBeanPageResult) {
                        // An unsuccessful result returns without touching the tabs.
                        if (typeBeanPageResult == null || !typeBeanPageResult.isSuccess()) {
                            return;
                        }
                        List<TypeBean> allTypes = typeBeanPageResult.getData().getList();
                        // With no categories the screen still gets one tab, an all-categories
                        // entry with id 0.
                        if (allTypes == null || allTypes.isEmpty()) {
                            // 无分类数据时只显示"全部" Tab
                            types.clear();
                            TypeBean allTab = new TypeBean();
                            allTab.setId(0);
                            allTab.setPid(0);
                            allTab.setName("全部");
                            allTab.setAlias("全库");
                            types.add(allTab);
                            pagerAdapter.setTypes(types);
                            tabLayout.setupWithViewPager(viewPager);
                            updateTabMode();
                            viewPager.setCurrentItem(0);
                            return;
                        }

                        // 只取顶级分类（pid=0），按 sort 排序
                        java.util.List<TypeBean> rootTypes = new java.util.ArrayList<>();
                        for (TypeBean t : allTypes) {
                            // Null entries are skipped and only pid 0 kept, e.g. pids [0, 3, 0]
                            // give two top-level types.
                            if (t != null && t.getPid() == 0) rootTypes.add(t);
                        }
                        // Ascending by sort value; Collections.sort is stable, so entries with
                        // equal values keep the server order.
                        java.util.Collections.sort(rootTypes, (a, b) -> Integer.compare(a.getSort(), b.getSort()));

                        // 在最左侧手动添加"全部" Tab（id=0, pid=0）
                        final TypeBean allTab = new TypeBean();
                        allTab.setId(0);
                        allTab.setPid(0);
                        allTab.setName("全部");
                        allTab.setAlias("全库");

                        // 通过 VodApi 处理分类列表后再显示
                        VodApi vodApi = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
                        if (!ApiGuard.isMissing(vodApi)) {
                            // Cancels a processing step left from an earlier response so two
                            // results cannot both rebuild the tabs.
                            disposeChildRequest();  // 取消上一次的子请求
                            childDisposable = HomeDataLoader.loadParentTypes(vodApi, rootTypes)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(enriched -> {
                                                // 使用处理后的数据
                                                try {
                                                    // Any exception from rebuilding is swallowed,
                                                    // leaving the previous tabs in place.
                                                    replaceWithBean(allTab, enriched);
                                                } catch (Exception ignored) {}
                                            },
                                            e -> {
                                                // 降级：使用原始数据
                                                e.printStackTrace();
                                                try {
                                                    // When processing fails the sorted, unprocessed
                                                    // top-level list is shown instead.
                                                    replaceWithBean(allTab, rootTypes);
                                                } catch (Exception ignored) {}
                                            });
                        } else {
                            try {
                                this.replaceWithBean(allTab, rootTypes);
                            } catch (Exception e) {}
                        }
                    }

                    // Puts the all tab first and the given list after it, e.g. roots A (sort 2)
                    // and B (sort 1) unprocessed give [all, B, A]; uses updateTabMode, so the tab
                    // count decides the layout.
                    private void replaceWithBean(TypeBean allTab, java.util.List<TypeBean> type) throws Exception {
                        types.clear();
                        types.add(allTab);   // "全部" Tab 放第一位
                        types.addAll(type);  // 之后是分类列表
                        pagerAdapter.setTypes(types);
                        tabLayout.setupWithViewPager(viewPager);
                        updateTabMode();
                        if (!types.isEmpty()) {
                            viewPager.setCurrentItem(0);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Reached after retryWhen gives up; it only logs, so no fallback tab is
                        // added on this path.
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * For an id of 0 or less it shows a single tab with id 0 and makes no request; otherwise it
     * fetches all categories and keeps the children of typeId.
     */
    public final void loadTypes() {
        types.clear();
        if (typeId <= 0) {
            TypeBean allType = new TypeBean();
            allType.setId(0);
            allType.setPid(0);
            // Uses the intent's name unless it is null or the default literal, then the string
            // resource.
            allType.setName(typeName != null && !"最新上架".equals(typeName) ? typeName : getString(R.string.latest_releases));
            allType.setAlias("全部");
            types.add(allType);
            refreshTabs();
            return;
        }
        CategoryApi categoryApi =  RetrofitManager.INSTANCE.createJsonService(CategoryApi.class);
        if (ApiGuard.isMissing(categoryApi)) {
            // Without the service the screen falls back to the single parent tab.
            loadDefaultTypes();
            return;
        }
        categoryApi.getCategories().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()  // 终止时解除引用，防内存泄漏
                .retryWhen(new RetryWithDelay(3L, 3))
                .subscribe(new BaseObserver<PageResult<TypeBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        if (requestDisposable != null && !requestDisposable.isDisposed()) {
                            requestDisposable.dispose();
                        }
                        requestDisposable = d;
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // Any failure after retries falls back to the single parent tab.
                        loadDefaultTypes();
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onNext(PageResult<TypeBean> pageResult) {
                        if (pageResult == null || !pageResult.isSuccess()) {
                            loadDefaultTypes();
                            return;
                        }

                        List<TypeBean> rawTypes = pageResult.getData().getList();
                        if (rawTypes == null || rawTypes.isEmpty()) {
                            loadDefaultTypes();
                            return;
                        }

                        types.clear();
                        // 第一个位置：传入的父分类
                        TypeBean allType = new TypeBean();
                        // The leading tab carries typeId itself, unlike the top-level path whose
                        // first tab has id 0.
                        allType.setId(typeId);
                        allType.setPid(0);
                        allType.setName(typeName != null && !"最新上架".equals(typeName) ? typeName : getString(R.string.latest_releases));
                        allType.setAlias("全部");
                        types.add(allType);

                        // 提取父分类ID对应的子分类，限制10条
                        List<TypeBean> subTypes = new ArrayList<>();
                        for (TypeBean item : rawTypes) {
                            // Direct children only: an item is kept when its pid equals typeId.
                            if (item.getPid() == typeId) {
                                subTypes.add(item);
                            }
                        }
                        java.util.Collections.sort(subTypes, (a, b) -> Integer.compare(a.getSort(), b.getSort()));
                        List<TypeBean> limitSubTypes = new ArrayList<>();
                        for (TypeBean item : subTypes) {
                            // Caps children at ten after sorting, e.g. 14 children leave the ten
                            // with the lowest sort values.
                            if (limitSubTypes.size() >= 10) break;
                            limitSubTypes.add(item);
                        }

                        // Captured before the async step because both replace methods clear types
                        // before re-adding this first tab.
                        final TypeBean rootTypeForReplace = types.get(0);

                        // 通过 VodApi 处理子分类列表后再显示
                        VodApi vodApi = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
                        if (!ApiGuard.isMissing(vodApi)) {
                            disposeChildRequest();  // 取消上一次的子请求
                            // On success the processed list is shown; on error the capped,
                            // unprocessed list is used with the same parent tab first.
                            childDisposable = HomeDataLoader.loadChildTypes(vodApi, typeId, limitSubTypes)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                    (List<TypeBean> enriched) -> replaceWithRanks(rootTypeForReplace, enriched),
                                    e -> replaceWithRanksOnError(rootTypeForReplace, limitSubTypes, e)
                                );
                        } else {
                            types.clear();
                            types.add(rootTypeForReplace);
                            for (TypeBean item : limitSubTypes) {
                                // Builds fresh beans holding only id, name, pid forced to typeId
                                // and alias equal to name; no other fields of the fetched item are
                                // copied.
                                TypeBean subType = new TypeBean();
                                subType.setId(item.getId());
                                subType.setPid(typeId);  // 固定为父分类 ID
                                subType.setName(item.getName());
                                subType.setAlias(item.getName());  // alias 使用 name
                                types.add(subType);
                            }
                            refreshTabs();
                        }
                    }

                    // Copies the processed list the same way as the fallback; no ten-item cap is
                    // applied again here.
                    private void replaceWithRanks(TypeBean rootType, List<TypeBean> enriched) throws Exception {
                        types.clear();
                        types.add(rootType);  // 根/父"全部" Tab
                        for (TypeBean item : enriched) {
                            TypeBean subType = new TypeBean();
                            subType.setId(item.getId());
                            subType.setPid(typeId);
                            subType.setName(item.getName());
                            subType.setAlias(item.getName());
                            types.add(subType);
                        }
                        refreshTabs();
                    }

                    // Logs the processing error, then shows the capped list that was sent to
                    // processing.
                    private void replaceWithRanksOnError(TypeBean rootType, List<TypeBean> limit, Throwable error) throws Exception {
                        error.printStackTrace();
                        types.clear();
                        types.add(rootType);
                        for (TypeBean item : limit) {
                            TypeBean subType = new TypeBean();
                            subType.setId(item.getId());
                            subType.setPid(typeId);
                            subType.setName(item.getName());
                            subType.setAlias(item.getName());
                            types.add(subType);
                        }
                        refreshTabs();
                    }
                });
    }

    /**
     * Shows one tab carrying typeId and the display name, used when the child categories cannot be
     * fetched or are empty.
     */
    public final void loadDefaultTypes() {
        types.clear();
        TypeBean allType = new TypeBean();
        allType.setId(typeId);
        allType.setPid(0);
        allType.setName(typeName != null && !"最新上架".equals(typeName) ? typeName : getString(R.string.latest_releases));
        allType.setAlias("全部");
        types.add(allType);
        refreshTabs();
    }

    /**
     * 超过 5 个 Tab：MODE_SCROLLABLE + 靠左显示
     * 其余情况：MODE_FIXED + 均分填满
     */
    public final void updateTabMode() {
        // The child-category path keeps the scrollable, centered layout set in initView and
        // refreshTabs.
        if (hasTypeId) {
            return;  // hasTypeId 分支已在 initView 中正确设置，跳过
        }
        // More than five tabs scroll from the start, e.g. the all tab plus five roots makes six;
        // five or fewer share the width.
        if (types.size() > 5) {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            tabLayout.setTabGravity(TabLayout.GRAVITY_START);
        } else {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            // The TabLayout's first child holds the tab views; width 0 with weight 1 gives each
            // tab an equal share of the row.
            ViewGroup tabMenuView = (ViewGroup) tabLayout.getChildAt(0);
            if (tabMenuView != null) {
                for (int t = 0; t < tabMenuView.getChildCount(); t++) {
                    View tabView = tabMenuView.getChildAt(t);
                    if (tabView != null) {
                        LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(
                                0,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                1.0f
                        );
                        tabView.setLayoutParams(tabParams);
                    }
                }
            }
        }
    }

    /**
     * Unlike updateTabMode, this chooses the layout from hasTypeId alone, whatever the tab count,
     * then selects the first page.
     */
    public final void refreshTabs() {
        pagerAdapter.setTypes(types);
        tabLayout.setupWithViewPager(viewPager);
        // 有 typeId 时可滚动居中显示，否则固定模式均分填满
        if (hasTypeId) {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        } else {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            // 通过 LinearLayout.LayoutParams 均分每个 Tab 的宽度
            ViewGroup tabMenuView = (ViewGroup) tabLayout.getChildAt(0);
            for (int t = 0; t < tabMenuView.getChildCount(); t++) {
                View tabView = tabMenuView.getChildAt(t);
                if (tabView != null) {
                    // 设置 LinearLayout.LayoutParams，weight=1 均分剩余空间
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            0,  // 非 wrap_content，由 weight 控制宽度
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1.0f  // weight = 1，所有 Tab 均分
                    );
                    tabView.setLayoutParams(params);
                }
            }
        }
        // Selecting page 0 only when tabs exist avoids moving a pager with no pages.
        if (!types.isEmpty()) {
            viewPager.setCurrentItem(0);
        }
    }

    /**
     * Clears the field after disposing so a later check sees no child request running.
     */
    public final void disposeChildRequest() {
        if (childDisposable != null && !childDisposable.isDisposed()) {
            childDisposable.dispose();
            childDisposable = null;
        }
    }
}
