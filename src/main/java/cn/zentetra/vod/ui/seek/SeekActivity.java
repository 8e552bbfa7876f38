/*
 * Runs the video search screen, which has two states. Before a search it shows history, hot
 * keywords and per-category rank lists, and typing fetches live suggestions. Submitting a search
 * loads the top-level categories, then searchNow fires one request per category in parallel and
 * fills one ViewPager2 page per category. Filtering, load-more and pull-to-refresh then work on
 * that page's stored results. Each search gets a fresh UUID in currentKeyword, and every response
 * compares its captured id against it, so a newer search or leaving search mode drops late
 * answers. Filter state is one mutable object that is saved to and restored from a per-type cache
 * when pages change.
 */
package cn.zentetra.vod.ui.seek;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewpager2.widget.ViewPager2;

import api.CategoryApi;
import api.VodApi;

import cn.zentetra.vod.App;
import cn.zentetra.vod.R;
import cn.zentetra.vod.ad.AdWebView;
import cn.zentetra.vod.base.BaseActivity;
import cn.zentetra.vod.bean.AppSearchPageConfigBean;
import cn.zentetra.vod.bean.AppTagFilterConfigBean;
import cn.zentetra.vod.bean.PageResult;
import cn.zentetra.vod.bean.SearchHotItemBean;
import cn.zentetra.vod.bean.TypeBean;
import cn.zentetra.vod.bean.VodBean;
import cn.zentetra.vod.ui.browser.BrowserActivity;
import cn.zentetra.vod.ui.home.FilterOption;
import cn.zentetra.vod.ui.home.FilterOptionBinder;
import cn.zentetra.vod.ui.login.LoginActivity;
import cn.zentetra.vod.ui.member.MembershipActivity;
import cn.zentetra.vod.ui.play.PlayActivity;
import cn.zentetra.vod.ui.rank.RankListActivity;

import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.StringUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;

import app.config.SearchConfig;
import app.config.TagConfig;
import app.config.ThemeUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.drakeet.multitype.MultiTypeAdapter;

import retry.RetryWithDelay;

import app.session.ApiGuard;
import app.session.ContentRequests;
import app.session.RetrofitManager;
import app.session.ToastUtils2;
import app.session.UserSession;

import io.reactivex.Observable;
import io.reactivex.Observer;

import app.ui.AssociateAdapter;
import cn.zentetra.vod.card.CenterLayoutManager;
import app.ui.ListDividerDecoration;
import app.ui.RequestMovieDialog;
import app.ui.SearchHotBinder;
import app.ui.SeekRankAdapter;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * All Rx observers here switch to the Android main thread before their callbacks run, so the
 * public fields below are read and written only on the main thread.
 */
public class SeekActivity extends BaseActivity {

    // ==================== 常量定义 ====================
    public static final int FIRST_PAGE = 1;
    /**
     * Matches one of three bracketed single characters, only at the very start of the string, and
     * captures the character in group 1. For example, "[热]Foo" gives group "热", and m.end() points
     * just past the closing bracket, so parseHotItems keeps "Foo" as the keyword.
     */
    public static final Pattern RANK_PREFIX_PATTERN = Pattern.compile("^\\[(热|新|荐)\\]");

    // ==================== AI 答部分引用 ====================
    public AiSearchPanel aiPanel;


    // ==================== 核心状态变量 ====================
    public String currentKeyword = "";
    public boolean searching = false;
    public boolean pendingSearch = false;
    /**
     * Holds "typeId#page" keys for load-more and pull-refresh requests that are still running, so
     * a second identical request is ignored. Keys are removed on complete, on error and on
     * dispose. A refresh always uses page 1, so it shares a key with a page-1 load-more of the
     * same category.
     */
    public final Set<String> inFlightKeys = new HashSet<>();
    /**
     * True from submitSearchText until exitSearchMode. It decides whether back leaves the results
     * view, whether typing fetches suggestions, and whether loadCategories goes on to run
     * searchNow.
     */
    public boolean searchMode = false;
    public int currentPage = FIRST_PAGE;
    /**
     * The submitted search text. Load-more, pull-refresh, local keyword sorting and the
     * missing-title request all read it. exitSearchMode resets it to null.
     */
    public String keyword;

    // 总开关：所有列表请求是否都已请求完成
    public boolean allRequestsDone;

    // ==================== 数据引用 ====================
    public SearchResultPagerAdapter resultPagerAdapter;
    public SeekRankAdapter rankAdapter;
    public AssociateAdapter associateAdapter;
    public List<TypeBean> typeList = new ArrayList<>();
    /**
     * Despite the name, this holds the type id of the selected rank tab, not its position. It
     * stays 0 until loadTypes succeeds, which keeps openRankList disabled.
     */
    public int selectedTypeIndex = 0;
    public List<VodBean> rankItems = new ArrayList<>();
    /**
     * Type id of the results page now on screen. It is -1 right after a submit and while the
     * category strip is hidden. Categories with an id of 0 or less are searched without a category
     * filter.
     */
    public int currentTypeId = -1;

    // ==================== 分类相关变量 ====================
    public AppSearchPageConfigBean pageConfig = new AppSearchPageConfigBean();
    /**
     * Its category list is also handed to resultPagerAdapter, so strip position N and pager page N
     * refer to the same category.
     */
    public SearchCategoryAdapter categoryAdapter;
    public AppTagFilterConfigBean tagConfig;

    // ==================== 热门搜索相关变量 ====================
    public List<SearchHotItemBean> hotItems;
    public MultiTypeAdapter hotAdapter;

    // ==================== 筛选相关变量 ====================
    public final VodFilterUtils.FilterState filterParams = new VodFilterUtils.FilterState();
    /**
     * Saved filter choices keyed by type id. switchType and onFilterOptionSelected write to it,
     * and each new search or exit from search mode clears it.
     */
    public final Map<Integer, VodFilterUtils.FilterState> filterParamsCache = new HashMap<>();
    /**
     * Filter options collected from the visible page's raw results. Its enabled flags decide which
     * filter buttons refreshFilterBar shows.
     */
    public VodFilterUtils.FilterOptions filterResult = new VodFilterUtils.FilterOptions();
    public MultiTypeAdapter filterOptionAdapter;
    /**
     * Index of the open filter panel: 0 region, 1 type, 2 year, 3 tag, 4 sort, and -1 when none is
     * open.
     */
    public int filterDimension = -1;

    // ==================== RxJava 相关 ====================
    public CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Holds the live-suggestion request. A new suggestion request or cancelRealtimeSearch disposes
     * the previous one.
     */
    public Disposable searchDisposable;
    public Disposable categoryDisposable;
    public Disposable typeDisposable;
    /**
     * Shared by load-more and pull-refresh. Starting either one disposes the other, and the
     * disposed chain's doOnDispose then frees its in-flight key and resets its swipe or refresh
     * indicator.
     */
    public Disposable loadMoreDisposable;
    public Disposable rankDisposable;

    // ==================== UI 组件 ====================
    public AdWebView awv_seek;
    public SeekHistoryView shv_seek;
    public TextView tv_seek_seek;
    public EditText et_seek_seek;
    public NestedScrollView nsv;
    public ViewPager2 vp_search_results;
    public AppCompatTextView tv_seek_hot_title;
    public RecyclerView rv_seek_hot;
    public ImageView iv_seek_clear_seek;
    public RecyclerView rvAssociate;
    public AppCompatTextView tv_rank_title;
    public RecyclerView rv_seek_rank;
    public RecyclerView rv_search_categories;
    public View layout_search_loading;
    public View layout_empty_result;
    public View layout_search_filter_bar;
    public LinearLayout ll_search_filter_row;
    public View ll_search_filter_content;
    public RecyclerView rv_search_filter_options;
    public LinearLayout ll_rank_category_tags;

    public View ll_search_filter_region;
    public View ll_search_filter_type;
    public View ll_search_filter_year;
    public View ll_search_filter_tag;
    public View ll_search_filter_sort;
    public TextView tv_search_filter_region;
    public TextView tv_search_filter_type;
    public TextView tv_search_filter_year;
    public TextView tv_search_filter_tag;
    public TextView tv_search_filter_sort;
    public ImageView iv_search_filter_region_arrow;
    public ImageView iv_search_filter_type_arrow;
    public ImageView iv_search_filter_year_arrow;
    public ImageView iv_search_filter_tag_arrow;
    public ImageView iv_search_filter_sort_arrow;
    public Animation loadingAnim;
    public LinearLayout ll_search_result_container;

    // ==================== ViewPager2 相关 ====================
    public int pagerPosition = 0;
    /**
     * Keeps the category strip and the filter state in step with swipes. It records the new
     * position, highlights and scrolls the strip, and resolves the page's type id. It then calls
     * switchType with the old and new ids so filters are saved and restored. If the position is
     * past the adapter's items, currentTypeId keeps its old value.
     */
    public final ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            pagerPosition = position;
            if (categoryAdapter != null) {
                categoryAdapter.setSelectedPosition(position);
                categoryAdapter.notifyDataSetChanged();
                rv_search_categories.smoothScrollToPosition(position);
            }
            int oldTypeId = currentTypeId;
            if (categoryAdapter != null && position < categoryAdapter.getItemCount()) {
                TypeBean dir = categoryAdapter.getItem(position);
                if (dir != null) {
                    currentTypeId = dir.getTypeId();
                }
            }
            switchType(oldTypeId, currentTypeId);
        }
    };

    // ==================== 初始化方法 ====================
    @Override
    public int getLayoutResID() {
        return R.layout.activity_seek;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are bound before the access checks, so finish() is reached with every field set.
        // The init calls that follow depend on order: initHotList creates hotAdapter before
        // initHot uses it, and initCategoryList creates resultPagerAdapter before the filter and
        // search code reads it.
        super.onCreate(savedInstanceState);
        bindViews();
        // 仅在需要登录态时校验：tab=login 或 vip
        String contentTab = UserSession.normalizeTab(App.contentFilter);
        // The login check applies only to the "login" and "vip" content tabs. Without a session
        // the user is sent to login and this screen closes.
        if ("login".equals(contentTab) || "vip".equals(contentTab)) {
            if (!UserSession.hasSession()) {
                ToastUtils2.showShort(this, "请登录后使用搜索");
                LoginActivity.Companion.start();
                finish();
                return;
            }
        }

        // The "vip" tab also needs VIP status. A signed-in user without it is sent to the
        // membership screen instead of searching.
        if ("vip".equals(contentTab) && !UserSession.isVip()) {
            ToastUtils2.showShort(this, "搜索功能需开通会员");
            MembershipActivity.launch();
            finish();
            return;
        }
        // History taps go through setKeywordAndSearch, so filling the field programmatically does
        // not also start a suggestion request.
        shv_seek.setOnItemClickListener((view, data) -> setKeywordAndSearch(data));

        tv_seek_seek.setOnClickListener(v -> seek());
        iv_seek_clear_seek.setOnClickListener(v -> resetSearchState());
        View ivClearHistory = findViewById(R.id.iv_seek_clear_history);
        if (ivClearHistory != null) {
            ivClearHistory.setOnClickListener(v -> clearHistory());
        }

        View rlBack = findViewById(cn.zhuzhumeiju.android.R.id.rlBack);
        if (rlBack != null) {
            rlBack.setOnClickListener(v -> back());
        }
        View llViewAllRanks = findViewById(R.id.ll_view_all_ranks);
        if (llViewAllRanks != null) {
            llViewAllRanks.setOnClickListener(v -> openRankList());
        }
        View ivRefreshHot = findViewById(R.id.iv_seek_refresh_hot);
        if (ivRefreshHot != null) {
            ivRefreshHot.setOnClickListener(v -> shuffleHotItems());
        }
        hideAdView();
        initHotList();
        initLayoutManagers();
        initCategoryList();
        initFilters();
        tintProgressBar();
        initAssociateList();

        // Hot keywords come from data cached in App. Structured items are preferred, with parsed
        // words as the fallback, and at most six are shown.
        List<SearchHotItemBean> initialHot = getHotItemsOrDefault();
        if (!initialHot.isEmpty()) {
            Log.d("SeekActivity", "初始化热门搜索，条数: " + initialHot.size());
            initHot(initialHot);
        } else {
            Log.d("SeekActivity", "无热门数据（请确保启动接口已返回 search_hot_items 或 search_hot）");
            showHotEmpty();
        }
        initRankList();
        loadTypes();
        // The order of steps matters. The clear icon follows whether the text is empty, and
        // emptying the field in search mode leaves search mode before the suppress flag is
        // checked. The one-shot suppress flag then swallows the change made by
        // setKeywordAndSearch. Only after that does a non-empty edit outside search mode fetch
        // suggestions.
        et_seek_seek.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean hasText = !TextUtils.isEmpty(s == null ? "" : s.toString().trim());

                if (iv_seek_clear_seek != null) {
                    iv_seek_clear_seek.setVisibility(hasText ? View.VISIBLE : View.GONE);
                }

                if (!hasText && searchMode) {
                    exitSearchMode();
                }

                if (suppressTextChange) {
                    suppressTextChange = false;
                    return;
                }

                if (searchMode) {
                    hideAssociateList();
                } else if (!hasText) {
                    hideAssociateList();
                } else {
                    fetchAssociateList(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The keyboard's search action runs the same path as the search button. Returning true
        // consumes the action, even when only the empty-input toast is shown.
        et_seek_seek.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String keyword = et_seek_seek.getText() == null ? "" : et_seek_seek.getText().toString().trim();
                    if (TextUtils.isEmpty(keyword)) {
                        ToastUtils2.showShort(SeekActivity.this, "请输入搜索内容");
                        return true;
                    }
                    submitSearchText(keyword);
                    return true;
                }
                return false;
            }
        });

        // Loaded last. showLoadingState checks loadingAnim for null, so a loading state shown
        // before this line simply runs without the spin.
        loadingAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_loading_anim);
    }

    @Override
    public void onDestroy() {
        // Releases the AI panel, then disposes each request holder still running. The page
        // callback is unregistered so the pager holds no reference back to this activity.
        if (aiPanel != null) aiPanel.release();
        super.onDestroy();
        cancelRealtimeSearch();
        cancelCategorySearch();
        if (loadMoreDisposable != null && !loadMoreDisposable.isDisposed()) {
            loadMoreDisposable.dispose();
        }
        if (typeDisposable != null && !typeDisposable.isDisposed()) {
            typeDisposable.dispose();
        }
        if (rankDisposable != null && !rankDisposable.isDisposed()) {
            rankDisposable.dispose();
        }
        if (categoryDisposable != null && !categoryDisposable.isDisposed()) {
            categoryDisposable.dispose();
        }
        if (vp_search_results != null) {
            vp_search_results.unregisterOnPageChangeCallback(pageChangeCallback);
        }
    }

    @Override
    public void onBackPressedSupport() {
        // In search mode, back returns to the discovery view instead of closing the screen.
        if (searchMode) {
            exitSearchMode();
        } else {
            super.onBackPressedSupport();
        }
    }

    // ==================== 初始化方法 ====================
    public final void bindViews() {
        // The AI panel reports answers through applyAiResult, which passes them to the results
        // pager adapter.
        aiPanel = new AiSearchPanel(this::applyAiResult);
        awv_seek = (AdWebView) findViewById(R.id.awvSeek);
        shv_seek = (SeekHistoryView) findViewById(R.id.shv_seek);
        tv_seek_seek = (TextView) findViewById(R.id.tv_seek_seek);
        et_seek_seek = (EditText) findViewById(R.id.et_seek_seek);
        nsv = (NestedScrollView) findViewById(R.id.nsv);
        vp_search_results = (ViewPager2) findViewById(R.id.vp_search_results);
        tv_seek_hot_title = (AppCompatTextView) findViewById(R.id.tv_seek_hot_title);
        iv_seek_clear_seek = (ImageView) findViewById(R.id.iv_seek_clear_seek);
        rvAssociate = (RecyclerView) findViewById(R.id.rvAssociate);
        tv_rank_title = (AppCompatTextView) findViewById(R.id.tv_rank_title);
        ll_rank_category_tags = (LinearLayout) findViewById(R.id.ll_rank_category_tags);
        rv_seek_rank = (RecyclerView) findViewById(R.id.rv_seek_rank);
        layout_search_loading = findViewById(R.id.layout_search_loading);
        layout_empty_result = findViewById(R.id.layout_empty_result);
        rv_seek_hot = (RecyclerView) findViewById(R.id.rv_seek_hot);
        rv_search_categories = (RecyclerView) findViewById(R.id.rv_search_categories);
        ll_search_result_container = (LinearLayout) findViewById(R.id.ll_search_result_container);

        layout_search_filter_bar = findViewById(R.id.layout_search_filter_bar);
        ll_search_filter_row = (LinearLayout) findViewById(R.id.ll_search_filter_row);
        ll_search_filter_content = findViewById(R.id.ll_search_filter_content);
        rv_search_filter_options = (RecyclerView) findViewById(R.id.rv_search_filter_options);

        ll_search_filter_region = findViewById(R.id.ll_search_filter_region);
        ll_search_filter_type = findViewById(R.id.ll_search_filter_type);
        ll_search_filter_year = findViewById(R.id.ll_search_filter_year);
        ll_search_filter_tag = findViewById(R.id.ll_search_filter_tag);
        ll_search_filter_sort = findViewById(R.id.ll_search_filter_sort);

        tv_search_filter_region = (TextView) findViewById(R.id.tv_search_filter_region);
        tv_search_filter_type = (TextView) findViewById(R.id.tv_search_filter_type);
        tv_search_filter_year = (TextView) findViewById(R.id.tv_search_filter_year);
        tv_search_filter_tag = (TextView) findViewById(R.id.tv_search_filter_tag);
        tv_search_filter_sort = (TextView) findViewById(R.id.tv_search_filter_sort);

        iv_search_filter_region_arrow = (ImageView) findViewById(R.id.iv_search_filter_region_arrow);
        iv_search_filter_type_arrow = (ImageView) findViewById(R.id.iv_search_filter_type_arrow);
        iv_search_filter_year_arrow = (ImageView) findViewById(R.id.iv_search_filter_year_arrow);
        iv_search_filter_tag_arrow = (ImageView) findViewById(R.id.iv_search_filter_tag_arrow);
        iv_search_filter_sort_arrow = (ImageView) findViewById(R.id.iv_search_filter_sort_arrow);
    }

    public final void hideAdView() {
        awv_seek.setVisibility(View.GONE);
    }

    public final void initLayoutManagers() {
        new LinearLayoutManager(getApplicationContext()).setOrientation(RecyclerView.VERTICAL);
        getResources().getDimensionPixelSize(R.dimen.dp_2);
    }

    public final void initCategoryList() {
        // Horizontal strip with 15dp side padding. CenterLayoutManager is what
        // smoothScrollToPosition uses when the selected category is brought into view.
        CenterLayoutManager categoryLayoutManager = new CenterLayoutManager(this);
        categoryLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        int lrPadding = (int) getResources().getDimensionPixelSize(R.dimen.dp_15);
        categoryLayoutManager.setHorizontalPadding(lrPadding, lrPadding);
        rv_search_categories.setLayoutManager(categoryLayoutManager);

        // Turning off change animations stops the whole strip from cross-fading each time the
        // selection calls notifyDataSetChanged.
        if (rv_search_categories.getItemAnimator() != null) {
            ((SimpleItemAnimator) rv_search_categories.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        categoryAdapter = new SearchCategoryAdapter(this);
        // A category tap only moves the pager. pageChangeCallback then does the state work, and
        // tapping the current page is skipped so no redundant switch runs.
        categoryAdapter.setOnCategorySelectedListener((position, dir) -> {
            if (position != pagerPosition) {
                vp_search_results.setCurrentItem(position, true);
            }
        });

        rv_search_categories.setAdapter(categoryAdapter);
        // The pager adapter is created here, so resultPagerAdapter exists before initFilters and
        // any search code reads it.
        initResultPager();
    }

    public final void initFilters() {
        // Reads the search page config and tag config, then applies the category strip visibility
        // before building the filter grid.
        pageConfig = SearchConfig.getPageConfig();
        tagConfig = createFilterConfig();
        updateCategoryVisibility();

        if (rv_search_filter_options != null) {
            // The filter options use a 4-column grid. The decoration is added only when none
            // exists yet, so a repeat call does not stack spacing. 10dp becomes pixels by density,
            // for example 30px at density 3.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
            rv_search_filter_options.setLayoutManager(gridLayoutManager);
            if (rv_search_filter_options.getItemDecorationCount() == 0) {
                int spanSpacing = (int) (10 * getResources().getDisplayMetrics().density);
                rv_search_filter_options.addItemDecoration(new GridSpacingItemDecoration(4, spanSpacing, true));
            }
            filterOptionAdapter = new MultiTypeAdapter();
            filterOptionAdapter.register(FilterOption.class, new FilterOptionBinder(this::onFilterOptionSelected));
            rv_search_filter_options.setAdapter(filterOptionAdapter);
        }

        if (ll_search_filter_region != null) {
            ll_search_filter_region.setOnClickListener(this::onRegionFilterClick);
        }
        if (ll_search_filter_type != null) {
            ll_search_filter_type.setOnClickListener(this::onTypeFilterClick);
        }
        if (ll_search_filter_year != null) {
            ll_search_filter_year.setOnClickListener(this::onYearFilterClick);
        }
        if (ll_search_filter_tag != null) {
            ll_search_filter_tag.setOnClickListener(this::onTagFilterClick);
        }
        if (ll_search_filter_sort != null) {
            ll_search_filter_sort.setOnClickListener(this::onSortFilterClick);
        }
        refreshFilterBar();
    }

    public final AppTagFilterConfigBean createFilterConfig() {
        return TagConfig.getTagConfig();
    }

    public final void updateCategoryVisibility() {
        if (rv_search_categories == null) {
            return;
        }
        // A missing config counts as "show". When the strip is hidden, swiping is turned off and
        // the pager is pinned to page 0. currentTypeId is set to -1 after the jump, so -1 is the
        // value that stays once any page callback has run.
        boolean isShow = pageConfig == null || pageConfig.isShowCategoryFilter();
        rv_search_categories.setVisibility(isShow ? View.VISIBLE : View.GONE);
        if (!isShow) {
            if (vp_search_results != null) {
                vp_search_results.setUserInputEnabled(false);
                vp_search_results.setCurrentItem(0, false);
                pagerPosition = 0;
                currentTypeId = -1;
            }
        } else if (vp_search_results != null) {
            vp_search_results.setUserInputEnabled(true);
        }
    }

    /**
     * SRC_IN replaces the loading image's colours with the theme's primary colour while keeping
     * its shape.
     */
    public final void tintProgressBar() {
        if (layout_search_loading == null) {
            return;
        }
        ImageView ivLoading = layout_search_loading.findViewById(R.id.progress_bar);
        if (ivLoading != null) {
            int primaryColor = ThemeUtils.getPrimaryColor(this);
            ivLoading.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Suggestion list. A tap hides it and runs a full search for the tapped title's name.
     */
    public final void initAssociateList() {
        rvAssociate.setLayoutManager(new LinearLayoutManager(this));
        associateAdapter = new AssociateAdapter();
        associateAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                VodBean vod = ((AssociateAdapter) adapter).getVod(position);
                if (vod != null) {
                    hideAssociateList();
                    setKeywordAndSearch(vod.getVodName());
                }
            }
        });
        int leftRight = getResources().getDimensionPixelSize(R.dimen.dp_15);
        int top = getResources().getDimensionPixelSize(R.dimen.dp_15);
        int dividerColor = ContextCompat.getColor(this, R.color.color_divider);
        rvAssociate.addItemDecoration(new ListDividerDecoration(this, dividerColor, leftRight, top, 1));
        rvAssociate.setAdapter(associateAdapter);
    }

    /**
     * Requests page 1 with 20 fuzzy, relevance-sorted matches for the typed text. onSubscribe
     * disposes the previous suggestion request, so only the latest keystroke's answer can arrive.
     * An empty list, a failed result or an error hides the list.
     */
    public final void fetchAssociateList(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            hideAssociateList();
            return;
        }
        VodApi vodApi = RetrofitManager.INSTANCE.create(VodApi.class);
        if (ApiGuard.isNull(vodApi)) {
            return;
        }

        vodApi.searchMovies(1, 20, keyword, 1, "relevance", "fuzzy")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3L, 3))
                .subscribe(new Observer<PageResult<VodBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        if (searchDisposable != null && !searchDisposable.isDisposed()) {
                            searchDisposable.dispose();
                            searchDisposable = null;
                        }
                        searchDisposable = d;
                    }

                    @Override
                    public void onNext(PageResult<VodBean> result) {
                        if (result != null && result.isSuccess()) {
                            // On success, getData() is read without a null check.
                            List<VodBean> items = result.getData().getList();
                            if (items == null || items.size() == 0) {
                                hideAssociateList();
                            } else {
                                showAssociate();
                                associateAdapter.setVodList(items);
                            }
                        } else {
                            hideAssociateList();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        hideAssociateList();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * bringToFront lifts the suggestion list above its sibling views so it overlays the discovery
     * content.
     */
    public final void showAssociate() {
        if (rvAssociate != null) {
            rvAssociate.setVisibility(View.VISIBLE);
            rvAssociate.bringToFront();
        }
    }

    public final void hideAssociateList() {
        if (rvAssociate != null) {
            rvAssociate.setVisibility(View.GONE);
        }
    }

    /**
     * Copies App's structured hot items and keeps the first six. When there are none, it parses
     * the plain word list instead.
     */
    public final List<SearchHotItemBean> getHotItemsOrDefault() {
        if (App.searchHotItems != null && !App.searchHotItems.isEmpty()) {
            List<SearchHotItemBean> fromItems = new ArrayList<>(App.searchHotItems);
            if (fromItems.size() > 6) {
                return new ArrayList<>(fromItems.subList(0, 6));
            }
            return fromItems;
        }
        List<String> fromWords = App.searchHotWords;
        return parseHotItems(fromWords);
    }

    /**
     * 解析词列表，支持 [热]/[新]/[荐] 前缀，最多取 6 条
     */
    public final List<SearchHotItemBean> parseHotItems(List<String> words) {
        List<SearchHotItemBean> list = new ArrayList<>();
        if (words == null) {
            return list;
        }
        for (String raw : words) {
            if (raw == null) {
                continue;
            }
            SearchHotItemBean item = new SearchHotItemBean();
            String keyword = raw;
            Matcher m = RANK_PREFIX_PATTERN.matcher(raw);
            if (m.find()) {
                String g = m.group(1);
                if ("热".equals(g)) {
                    item.setBadge("hot");
                } else if ("新".equals(g)) {
                    item.setBadge("new");
                } else if ("荐".equals(g)) {
                    item.setBadge("rec");
                }
                keyword = raw.substring(m.end());
            }
            keyword = keyword.trim();
            if (keyword.isEmpty()) {
                continue;
            }
            item.setKeyword(keyword);
            item.setLinkType("search");
            item.setLinkValue(keyword);
            list.add(item);
            if (list.size() >= 6) {
                break;
            }
        }
        return list;
    }

    /**
     * Null or empty input hides both the title and the grid; showHotEmpty relies on this. hotItems
     * is created once and bound to the adapter, then cleared and refilled in place, so the adapter
     * keeps the same list reference. hotAdapter must already exist from initHotList.
     */
    public final void initHot(List<SearchHotItemBean> hot) {
        Log.d("SeekActivity", "initHot called, size: " + (hot == null ? "null" : hot.size()));
        if (hot == null || hot.isEmpty()) {
            tv_seek_hot_title.setVisibility(View.GONE);
            rv_seek_hot.setVisibility(View.GONE);
            Log.d("SeekActivity", "热门搜索为空，隐藏相关视图");
            return;
        }
        tv_seek_hot_title.setVisibility(View.VISIBLE);
        rv_seek_hot.setVisibility(View.VISIBLE);

        if (hotItems == null) {
            hotItems = new ArrayList<>();
            hotAdapter.setItems(hotItems);
        }
        List<SearchHotItemBean> newItems = new ArrayList<>();
        if (hot.size() > 6) {
            newItems.addAll(hot.subList(0, 6));
        } else {
            newItems.addAll(hot);
        }
        hotItems.clear();
        hotItems.addAll(newItems);
        Log.d("SeekActivity", "热门搜索添加成功，数量: " + hotItems.size());
        hotAdapter.notifyDataSetChanged();
    }

    /**
     * Shuffles a full copy of the source before initHot keeps the first six. With ten cached
     * items, each refresh shows a random six of the ten, not a reordering of the same six.
     */
    public final void shuffleHotItems() {
        if (App.searchHotItems != null && !App.searchHotItems.isEmpty()) {
            List<SearchHotItemBean> source = new ArrayList<>(App.searchHotItems);
            Collections.shuffle(source);
            initHot(source);
        } else if (App.searchHotWords != null && !App.searchHotWords.isEmpty()) {
            List<String> words = new ArrayList<>(App.searchHotWords);
            Collections.shuffle(words);
            initHot(parseHotItems(words));
        } else {
            ToastUtils2.showShort(this, "暂无热门搜索，请下拉刷新或重新打开应用同步后台配置");
            showHotEmpty();
        }
    }

    public final void showHotEmpty() {
        initHot(null);
    }

    public final void initHotList() {
        hotAdapter = new MultiTypeAdapter();
        SearchHotBinder hotBinder = new SearchHotBinder();
        hotBinder.setClickListener((view, data) -> onHotItemClick(view, data));
        hotAdapter.register(SearchHotItemBean.class, hotBinder);

        // Hot keywords are laid out in two columns.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this.getApplicationContext(), 2);
        rv_seek_hot.setLayoutManager(gridLayoutManager);
        rv_seek_hot.setAdapter(hotAdapter);
    }

    private void onHotItemClick(View entity, Object data) {
        if (data instanceof SearchHotItemBean) {
            handleHotItem((SearchHotItemBean) data);
        }
    }

    public final void handleHotItem(SearchHotItemBean item) {
        if (item == null) {
            return;
        }
        String type = item.getLinkType() != null ? item.getLinkType().trim().toLowerCase(Locale.ROOT) : "search";
        String value = item.getLinkValue() != null ? item.getLinkValue().trim() : "";
        String title = item.getKeyword() != null ? item.getKeyword().trim() : "";
        if ("url".equals(type)) {
            if (TextUtils.isEmpty(value)) {
                ToastUtils2.showShort(this, "链接未配置");
                return;
            }
            String url = !value.startsWith("http://") && !value.startsWith("https://") ? "https://" + value : value;
            try {
                Intent intent = new Intent(this, BrowserActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", TextUtils.isEmpty(title) ? "详情" : title);
                startActivity(intent);
            } catch (Exception e) {
                ToastUtils2.showShort(this, "无法打开链接");
            }
            return;
        }
        if ("film_id".equals(type)) {
            if (TextUtils.isEmpty(value)) {
                ToastUtils2.showShort(this, "影片ID未配置");
                return;
            }
            try {
                // A value with no digits becomes "", and a digit string too large for an int also
                // fails. Both throw NumberFormatException, which shows the same invalid-id toast
                // as a parsed 0.
                int vodId = Integer.parseInt(value.replaceAll("[^0-9]", ""));
                if (vodId <= 0) {
                    ToastUtils2.showShort(this, "影片ID无效");
                    return;
                }
                PlayActivity.startById(vodId);
            } catch (NumberFormatException e) {
                ToastUtils2.showShort(this, "影片ID无效");
            }
            return;
        }
        if (TextUtils.isEmpty(value)) {
            value = title;
        }
        if (TextUtils.isEmpty(value)) {
            return;
        }
        setKeywordAndSearch(value);
    }

    public final void initRankList() {
        // The adapter is given rankItems itself, so loadRank changes that list in place and then
        // notifies. Nested scrolling is off so the list scrolls with the outer NestedScrollView.
        rankAdapter = new SeekRankAdapter(this, rankItems);
        rankAdapter.setOnItemClickListener((adapter, view, pos) -> onRankItemClick(adapter, view, pos));
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        rv_seek_rank.setLayoutManager(layoutManager);
        rv_seek_rank.setAdapter(rankAdapter);
        rv_seek_rank.setNestedScrollingEnabled(false);
    }

    private void onRankItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The position indexes rankItems directly, because that is the list the adapter shows.
        VodBean item = (VodBean) rankItems.get(position);
        PlayActivity.start(item);
    }

    // ==================== 数据加载方法 ====================
    public final void loadRank(int typeId) {
        // Loads the ten newest titles of one type, passed as strings "1" and "10" for page and
        // size. onSubscribe disposes any earlier rank request, so quick tab switches show only the
        // last tab. A failed or empty response keeps the list that was already shown.
        VodApi vodApi = RetrofitManager.INSTANCE.create(VodApi.class);
        if (ApiGuard.isNull(vodApi)) {
            return;
        }
        vodApi.listMoviesSorted("latest", String.valueOf(typeId), "1", "10", 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3L, 3))
                .subscribe(new Observer<PageResult<VodBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        if (rankDisposable != null && !rankDisposable.isDisposed()) {
                            rankDisposable.dispose();
                        }
                        rankDisposable = d;
                    }

                    @Override
                    public void onNext(PageResult<VodBean> result) {
                        if (result != null && result.isSuccess()) {
                            List<VodBean> items = result.getData().getList();
                            if (items != null && !items.isEmpty()) {
                                rankItems.clear();
                                rankItems.addAll(items);
                                rankAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    public final void loadTypes() {
        // Fetches all categories for the rank tabs. Only top-level entries (pid 0) with status 1
        // are kept. The first kept type becomes the selected tab and its rank list loads straight
        // away. A failed or empty response leaves the tabs unchanged.
        CategoryApi categoryApi = RetrofitManager.INSTANCE.create(CategoryApi.class);
        if (ApiGuard.isNull(categoryApi)) {
            return;
        }
        categoryApi.getCategories()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3L, 3))
                .subscribe(new Observer<PageResult<TypeBean>>() {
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
                        List<TypeBean> items = result.getData().getList();
                        if (items == null || items.isEmpty()) {
                            return;
                        }
                        final List<TypeBean> filtered = new ArrayList<>();
                        for (TypeBean movieTypeBean : items) {
                            if (movieTypeBean.getTypePid() == 0 && movieTypeBean.getTypeStatus() == 1) {
                                filtered.add(movieTypeBean);
                            }
                        }
                        if (!filtered.isEmpty()) {
                            typeList.clear();
                            typeList.addAll(filtered);
                            buildRankTabs();
                            if (!typeList.isEmpty()) {
                                selectedTypeIndex = typeList.get(0).getTypeId();
                                loadRank(selectedTypeIndex);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    public final void buildRankTabs() {
        // Rebuilds the tabs from typeList. The first tab starts selected and tinted with the
        // primary colour. The loop index is copied into a final local so the click lambda can
        // capture it.
        ll_rank_category_tags.removeAllViews();
        for (int i = 0; i < typeList.size(); i++) {
            TypeBean typeBean = typeList.get(i);
            TextView tab = (TextView) LayoutInflater.from(this)
                    .inflate(R.layout.item_rank_category_tag, ll_rank_category_tags, false);
            tab.setText(typeBean.getTypeName() + "榜");
            tab.setTextColor(i == 0 ? ThemeUtils.getPrimaryColor(this) : ContextCompat.getColor(this, R.color.color_text_primary));
            int index = i;
            tab.setOnClickListener(v -> selectRankTab(index, v));
            ll_rank_category_tags.addView(tab);
            if (i == 0) tab.setSelected(true);
        }
    }

    // ==================== UI交互方法 ====================
    private void selectRankTab(int index, View view) {
        // Selection and colour are reset on every tab, so exactly one tab ends up highlighted. The
        // clicked tab's type id is then stored and its rank list loaded.
        int primary = ThemeUtils.getPrimaryColor(this);
        for (int j = 0; j < ll_rank_category_tags.getChildCount(); j++) {
            View child = ll_rank_category_tags.getChildAt(j);
            child.setSelected(j == index);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(
                        j == index ? primary : ContextCompat.getColor(this, R.color.color_text_primary));
            }
        }
        selectedTypeIndex = typeList.get(index).getTypeId();
        loadRank(selectedTypeIndex);
    }

    public final void openRankList() {
        if (selectedTypeIndex <= 0) return;
        RankListActivity.start(this);
    }

    public final void bindVodList(List<VodBean> list) {
    }

    public final void exitSearchMode() {
        // Clearing the request id makes any category response still arriving fail searchNow's id
        // check. Requests are cancelled, the discovery view is restored, and the pager, filters
        // and cache are cleared. The text field is left as it is; resetSearchState clears it.
        currentKeyword = "";
        if (aiPanel != null) {
            aiPanel.reset("");
        }

        cancelRealtimeSearch();
        cancelCategorySearch();
        tv_seek_seek.setText(R.string.search_action);
        nsv.setVisibility(View.VISIBLE);
        ll_search_result_container.setVisibility(View.GONE);
        if (resultPagerAdapter != null) resultPagerAdapter.reset();
        hideFilterPanel();
        filterParams.reset();
        filterParamsCache.clear();
        allRequestsDone = false;
        if (layout_search_filter_bar != null) {
            layout_search_filter_bar.setVisibility(View.GONE);
        }
        showResults();
        hideLoadingState();
        hideAssociateList();
        searchMode = false;
        keyword = null;
    }

    public final void resetSearchState() {
        // Leaves search mode first, so the text watcher sees searchMode false when the field is
        // emptied and only hides suggestions.
        if (searchMode) {
            exitSearchMode();
        }
        if (et_seek_seek != null) {
            et_seek_seek.setText("");
        }
        if (iv_seek_clear_seek != null) {
            iv_seek_clear_seek.setVisibility(View.GONE);
        }
        hideAssociateList();
    }

    public final void clearHistory() {
        if (shv_seek != null) {
            shv_seek.clearHistory();
        }
    }

    // ==================== 搜索相关方法 ====================
    public final void searchNow(String keyword) {
        // A fresh id for each run. Each category observer keeps its own copy and drops its onNext
        // if currentKeyword has changed since, for example when the user submits again before the
        // first results return.
        String requestId = UUID.randomUUID().toString();
        currentKeyword = requestId;
        aiPanel.reset(requestId);

        showLoadingState();
        allRequestsDone = false;

        if (UserSession.hasSession()) {
            ContentRequests.INSTANCE.search(keyword);
        }

        if (resultPagerAdapter != null) {
            resultPagerAdapter.setKeyword(keyword);
        }
        if (resultPagerAdapter != null) {
            resultPagerAdapter.reset();
        }
        // Config is reloaded and resetAll clears filters and their cache before any request, so
        // the new results are never filtered by the previous search's choices.
        pageConfig = SearchConfig.getPageConfig();
        tagConfig = createFilterConfig();
        updateCategoryVisibility();
        resetAll();
        VodApi vodApi = RetrofitManager.INSTANCE.create(VodApi.class);
        if (ApiGuard.isNull(vodApi)) {
            return;
        }
        // With no categories loaded there is nothing to request, so the loading view is replaced
        // by the empty state at once.
        List<TypeBean> categories = categoryAdapter.getCategories();
        if (categories == null || categories.isEmpty()) {
            hideLoadingState();
            showEmptyOrResults();
            return;
        }

        // A one-element array, so the anonymous observers can share and decrement one counter. It
        // counts terminal events, not successes. With three categories, two completing and one
        // failing take it 3→2→1→0, and onAllRequestsDone runs once.
        final int[] pendingCount = {categories.size()};
        final String currentRequestId = requestId;

        for (TypeBean category : categories) {
            final int categoryId = category.getTypeId();
            final String categoryIdStr = categoryId > 0 ? String.valueOf(categoryId) : "";

            LogUtils.d("搜索参数 - 分类: " + category.getTypeName() + ", 关键词: " + keyword + ", 分类ID: " + categoryIdStr);

            Observable<PageResult<VodBean>> searchCall;
            // A positive id is searched within that category. Zero or a negative id runs the
            // unfiltered search, which also carries the session request id.
            if (categoryId > 0) {
                searchCall = vodApi.searchMoviesFiltered(FIRST_PAGE, 10, keyword, categoryId,
                        1, "relevance", requestId, getUserToken());
            } else {
                searchCall = vodApi.searchMoviesWithSession(FIRST_PAGE, 10, keyword,
                        1, "relevance", requestId, getUserToken());
            }

            searchCall.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onTerminateDetach()
                    .retryWhen(new RetryWithDelay(3L, 3))
                    .subscribe(new Observer<PageResult<VodBean>>() {

                        @Override
                        public void onSubscribe(Disposable d) {
                            // Added to the composite so cancelCategorySearch can cancel every
                            // category request of this run together.
                            disposables.add(d);
                        }

                        @Override
                        public void onNext(PageResult<VodBean> result) {
                            if (!currentRequestId.equals(currentKeyword)) {
                                return;
                            }

                            if (result != null && result.isSuccess()) {
                                List<VodBean> items = result.getData().getList();
                                // The first page is stored for its category, not appended. Only
                                // the unfiltered request starts the AI answer, using the search id
                                // the server returned. The visible page is redrawn and switched
                                // between results and empty state only when this category is the
                                // one on screen.
                                resultPagerAdapter.onResultsLoaded(categoryId, items, false);
                                if (categoryId <= 0) {
                                    aiPanel.requestSearch(requestId, result.getData().getSearchId(),
                                            keyword);
                                }
                                // 如果是当前页的结果，更新显示
                                if (categoryId == currentTypeId) {
                                    refreshResults();
                                }

                                // 如果当前分类有结果，根据筛选条件更新显示
                                if (categoryId == currentTypeId) {
                                    if (items == null || items.isEmpty()) {
                                        showEmptyOrResults();
                                    } else {
                                        showResults();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            LogUtils.e("搜索错误: " + e.getMessage());
                            pendingCount[0]--;
                            if (pendingCount[0] <= 0) {
                                onAllRequestsDone();
                            }
                        }

                        @Override
                        public void onComplete() {
                            pendingCount[0]--;
                            if (pendingCount[0] <= 0) {
                                onAllRequestsDone();
                            }
                        }
                    });
        }
    }

    public final void onAllRequestsDone() {
        // Setting the flag before refreshResults lets refreshFilterBar show the sort button, which
        // waits for every category request to finish.
        allRequestsDone = true;
        hideLoadingState();
        refreshResults();
    }

    public final void loadMoreResults(int typeId, int page) {
        // The loading state is set before the duplicate and API checks, so it is shown even when
        // the request is then skipped.
        resultPagerAdapter.setLoadingState(typeId);

        VodApi vodApi = RetrofitManager.INSTANCE.create(VodApi.class);
        if (ApiGuard.isNull(vodApi)) {
            return;
        }
        // For example, type 5 page 2 gives "5#2". A second scroll-end for the same page is ignored
        // while the first is still running.
        final String key = typeId + "#" + page;
        if (inFlightKeys.contains(key)) {
            LogUtils.d("忽略重复加载更多请求 - key: " + key);
            return;
        }
        inFlightKeys.add(key);
        
        String categoryIdStr = typeId > 0 ? String.valueOf(typeId) : "";

        Observable<PageResult<VodBean>> loadMoreCall;

        LogUtils.d("加载更多搜索参数 - 页码: " + page + ", 关键词: " + keyword + ", 分类ID: " + categoryIdStr);


        if (!StringUtils.isEmpty(categoryIdStr)) {
            // A positive type id searches within that category, and any other id searches
            // everything, matching how searchNow picked its first page.
            loadMoreCall = vodApi.searchMoviesByType(page, 10, keyword, typeId ,1, "relevance", getUserToken());
        } else {
            loadMoreCall = vodApi.searchMovies(page, 10, keyword,1, "relevance", getUserToken());
        }

        loadMoreCall.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3L, 3))
                .doOnDispose(() -> {
                    inFlightKeys.remove(key);
                    resultPagerAdapter.updateSwipeState(typeId, true);
                })
                .subscribe(new Observer<PageResult<VodBean>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        if (loadMoreDisposable != null && !loadMoreDisposable.isDisposed()) {
                            loadMoreDisposable.dispose();
                            loadMoreDisposable = null;
                        }
                        loadMoreDisposable = d;
                    }

                    @Override
                    public void onNext(PageResult<VodBean> result) {
                        if (result != null && result.isSuccess()) {
                            List<VodBean> items = result.getData().getList();
                            // The new page is appended to the stored results first, and the view
                            // then appends it only when this category is on screen; appendResults
                            // reads that stored data.
                            resultPagerAdapter.onResultsLoaded(typeId, items, true);
                            if (typeId == currentTypeId) {
                                appendResults(items);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        LogUtils.e("加载更多搜索错误: " + e.getMessage());
                        inFlightKeys.remove(key);
                    }

                    @Override
                    public void onComplete() {
                        inFlightKeys.remove(key);
                    }
                });
    }

    public final void showEmptyOrResults() {
        // The empty layout is used only for first-page results. Otherwise the current category's
        // page is put back into its loading state.
        if (currentPage == FIRST_PAGE) {
            if (vp_search_results != null) vp_search_results.setVisibility(View.GONE);
            if (layout_empty_result != null) {
                layout_empty_result.setVisibility(View.VISIBLE);
                TextView tvEmpty = layout_empty_result.findViewById(R.id.tv_empty_search_text);
                if (tvEmpty != null) {
                    String baseText = "暂无搜索结果，您可以选择";
                    String clickPart = "\"求片留言\"";
                    String fullText = baseText + clickPart;
                    SpannableString spannableString = new SpannableString(fullText);
                    // 仅高亮引号内的文字
                    int start = baseText.length() + 1;
                    int end = fullText.length() - 1;
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#4F98FF")), start, end, 33);
                    spannableString.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            openMissRequest();
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            ds.setUnderlineText(false);
                            ds.setColor(Color.parseColor("#4F98FF"));
                        }
                    }, start, end, 33);
                    tvEmpty.setText(spannableString);
                    // The ClickableSpan gets taps only through LinkMovementMethod, and the
                    // transparent highlight removes the tap background.
                    tvEmpty.setMovementMethod(LinkMovementMethod.getInstance());
                    tvEmpty.setHighlightColor(Color.TRANSPARENT);
                }
            }
            if (layout_search_loading != null) layout_search_loading.setVisibility(View.GONE);
        } else {
            if (currentTypeId >= 0 && resultPagerAdapter != null) {
                resultPagerAdapter.setLoadingState(currentTypeId);
            }
        }
    }

    public final void showLoadingState() {
        // The full-screen spinner shows only for first-page searches and hides any previous
        // empty-result view.
        if (currentPage == FIRST_PAGE) {
            if (layout_search_loading != null) {
                layout_search_loading.setVisibility(View.VISIBLE);
                ImageView ivLoading = layout_search_loading.findViewById(R.id.progress_bar);
                if (ivLoading != null && loadingAnim != null) {
                    ivLoading.startAnimation(loadingAnim);
                }
            }
            if (layout_empty_result != null) layout_empty_result.setVisibility(View.GONE);
        }
    }

    public final void hideLoadingState() {
        if (layout_search_loading != null) {
            layout_search_loading.setVisibility(View.GONE);
            ImageView ivLoading = layout_search_loading.findViewById(R.id.progress_bar);
            if (ivLoading != null) {
                ivLoading.clearAnimation();
            }
        }
        searching = false;
    }

    public final void showResults() {
        if (vp_search_results != null) vp_search_results.setVisibility(View.VISIBLE);
        if (layout_empty_result != null) layout_empty_result.setVisibility(View.GONE);
        if (layout_search_loading != null) layout_search_loading.setVisibility(View.GONE);
    }

    /**
     * One-shot flag set just before a programmatic setText. The text watcher clears it and skips
     * the suggestion fetch once.
     */
    public boolean suppressTextChange = false;

    public final void submitSearchText(String keywordText) {
        String keyword = keywordText;
        // A new id is issued even before the empty check, so any category response from an earlier
        // search is dropped from here on.
        currentKeyword = UUID.randomUUID().toString();
        if (aiPanel != null) {
            aiPanel.reset(currentKeyword);
        }

        if (TextUtils.isEmpty(keyword)) {
            ToastUtils2.showShort(this, "请输入搜索内容");
            return;
        }

        // Before loadCategories runs, the screen is put in results mode and the keyword is
        // recorded in history and stored. currentTypeId is reset to -1, and loadCategories then
        // calls searchNow.
        cancelRealtimeSearch();
        cancelCategorySearch();

        tv_seek_seek.setText(R.string.search_action);
        nsv.setVisibility(View.GONE);
        ll_search_result_container.setVisibility(View.VISIBLE);
        searchMode = true;
        hideAssociateList();

        if (!StringUtils.isEmpty(keyword)) {
            shv_seek.addHistory(keyword);
        }
        this.keyword = keyword;
        currentPage = FIRST_PAGE;
        pendingSearch = false;

        currentTypeId = -1;

        KeyboardUtils.hideSoftInput(this);
        loadCategories();
    }

    public final void loadCategories() {
        // Uses the same top-level, status-1 filter as loadTypes. The result goes into both the
        // category strip and the pager adapter, keeping positions aligned, and the pager jumps to
        // page 0 before the search starts. If the request fails, the search still runs with
        // whatever categories the adapter already holds; with none, searchNow shows the empty
        // state.
        CategoryApi categoryApi = RetrofitManager.INSTANCE.create(CategoryApi.class);
        if (ApiGuard.isNull(categoryApi)) {
            return;
        }
        categoryApi.getCategories()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3L, 3))
                .subscribe(new Observer<PageResult<TypeBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        if (categoryDisposable != null && !categoryDisposable.isDisposed()) {
                            categoryDisposable.dispose();
                        }
                        categoryDisposable = d;
                    }

                    @Override
                    public void onNext(PageResult<TypeBean> result) {
                        if (result == null || !result.isSuccess()) {
                            return;
                        }
                        List<TypeBean> items = result.getData().getList();
                        if (items == null || items.isEmpty()) {
                            return;
                        }
                        final List<TypeBean> filtered = new ArrayList<>();
                        for (TypeBean movieTypeBean : items) {
                            if (movieTypeBean.getTypePid() == 0 && movieTypeBean.getTypeStatus() == 1) {
                                filtered.add(movieTypeBean);
                            }
                        }
                        if (!filtered.isEmpty()) {
                            categoryAdapter.setCategories(filtered);
                            resultPagerAdapter.setCategories(categoryAdapter.getCategories());
                            pagerPosition = 0;
                            vp_search_results.setCurrentItem(0, false);
                            updateCategoryVisibility();

                            if (searchMode && !TextUtils.isEmpty(keyword)) {
                                LogUtils.d("分类加载完成，执行搜索：" + keyword);
                                searchNow(keyword);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        if (searchMode && !TextUtils.isEmpty(keyword)) {
                            LogUtils.d("分类加载失败，尝试直接搜索：" + keyword);
                            searchNow(keyword);
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    public final String getUserToken() {
        // Returns the search match mode from the page config. The search and load-more calls pass
        // it as their last argument.
        return SearchConfig.getPageConfig().getSearchMatchMode();
    }

    public final void cancelCategorySearch() {
        // clear() disposes every request in the composite but keeps it usable, so the next
        // searchNow can add new requests. After dispose(), new requests would be disposed as soon
        // as they were added.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.clear();
            LogUtils.d("已取消所有分类搜索请求");
        }
    }

    public final void cancelRealtimeSearch() {
        if (searchDisposable != null && !searchDisposable.isDisposed()) {
            searchDisposable.dispose();
            searchDisposable = null;
            LogUtils.d("已取消实时搜索请求");
        }
    }

    public final void setKeywordAndSearch(String keywordText) {
        if (TextUtils.isEmpty(keywordText)) {
            return;
        }
        String keyword = keywordText;
        // The flag must be set before setText, because the watcher runs during setText. The cursor
        // is then moved to the end of the inserted text.
        suppressTextChange = true;
        et_seek_seek.setText(keyword);
        et_seek_seek.setSelection(keyword.length());
        submitSearchText(keyword);
    }

    public final void seek() {
        // Trimmed text is submitted. Whitespace-only input gets the same toast as an empty field.
        String keyword = et_seek_seek.getText() == null ? "" : et_seek_seek.getText().toString().trim();
        if (TextUtils.isEmpty(keyword)) {
            ToastUtils2.showShort(this, "请输入搜索内容");
            return;
        }
        submitSearchText(keyword);
    }

    public final void back() {
        finish();
    }

    private void applyAiResult(AiSearchAdapter.AiAnswerContent content) {
        if (resultPagerAdapter != null) {
            resultPagerAdapter.setContentListener(content);
        }
    }

    private void openAiConversation(View view) {
        // Does nothing unless an AI answer is present and visible. The search id is read from the
        // clicked view's tag, and the keyword is whatever the field holds now. The answer, films
        // and title extras are added only when the answer text is non-empty.
        AiSearchAdapter.AiAnswerContent content = null;
        if (resultPagerAdapter != null) {
            content = resultPagerAdapter.getContentListener();
        }
        if (content == null || !content.visible) {
            return;
        }
        String searchId = view.getTag() instanceof String ? (String) view.getTag() : "";
        android.content.Intent intent = new android.content.Intent(this, AiConversationActivity.class);
        if (!searchId.isEmpty()) {
            intent.putExtra("searchId", searchId);
        }
        String currentKeyword = et_seek_seek != null && et_seek_seek.getText() != null
                ? et_seek_seek.getText().toString().trim()
                : "";
        intent.putExtra("keyword", currentKeyword);
        if (!TextUtils.isEmpty(content.answer)) {
            intent.putExtra("initialAnswer", content.answer);
            if (content.films != null && !content.films.isEmpty()) {
                intent.putParcelableArrayListExtra("initialFilms",
                        new ArrayList<>(content.films));
            }
            intent.putExtra("notInCatalog", content.notInCatalog);
            if (!TextUtils.isEmpty(content.recognizedTitle)) {
                intent.putExtra("recognizedTitle", content.recognizedTitle);
            }
        }
        startActivity(intent);
    }

    public final void openMissRequest() {
        // The request dialog is given a stub VodBean named after the submitted keyword.
        // createPlaceholderVod swaps a null or empty keyword for a default name.
        VodBean placeholderVod = createPlaceholderVod(keyword);
        RequestMovieDialog dialog = new RequestMovieDialog(this, placeholderVod, "search_miss");
        dialog.show();
    }

    public final VodBean createPlaceholderVod(String keywordText) {
        VodBean vod = new VodBean();
        String keyword = keywordText == null || keywordText.isEmpty() ? "未知影片" : keywordText;

        vod.setVodName(keyword);
        vod.setVodPic("");
        vod.setVodActor("");
        vod.setVodArea("");
        vod.setVodRemarks("");

        return vod;
    }

    // ==================== 筛选相关方法 ====================
    private void onRegionFilterClick(View view) {
        onFilterDimensionClick(0);
    }

    private void onTypeFilterClick(View view) {
        onFilterDimensionClick(1);
    }

    private void onYearFilterClick(View view) {
        onFilterDimensionClick(2);
    }

    private void onTagFilterClick(View view) {
        onFilterDimensionClick(3);
    }

    private void onSortFilterClick(View view) {
        onFilterDimensionClick(4);
    }

    public final void onFilterDimensionClick(int dimension) {
        // Clicking the open dimension again closes its panel, and clicking any other dimension
        // switches the panel to it.
        if (filterDimension == dimension) {
            hideFilterPanel();
        } else {
            showFilterOptions(dimension);
        }
    }

    public final void onFilterOptionSelected(FilterOption option) {
        // A null value is stored as "", meaning no restriction. An empty sort value falls back to
        // "time". The choice is copied into the cache for the current type, then the page is
        // filtered again locally without a new request.
        if (option == null || filterDimension < 0) return;

        switch (filterDimension) {
            case 0:
                filterParams.region = option.getValue() != null ? option.getValue() : "";
                break;
            case 1:
                filterParams.type = option.getValue() != null ? option.getValue() : "";
                break;
            case 2:
                filterParams.year = option.getValue() != null ? option.getValue() : "";
                break;
            case 3:
                filterParams.tagIds = option.getValue() != null ? option.getValue() : "";
                break;
            case 4:
                filterParams.sortBy = TextUtils.isEmpty(option.getValue()) ? "time" : option.getValue();
                break;
        }

        hideFilterPanel();
        filterParamsCache.put(currentTypeId, filterParams.copy());
        refreshResults();
    }

    public final void refreshFilterBar() {
        if (layout_search_filter_bar == null) {
            return;
        }

        boolean hasData = false;
        int visibleCount = 0;

        if (ll_search_filter_region != null) {
            // A dimension's button is shown only when the collected options enable it, and its
            // label comes from the current selection.
            boolean show = filterResult != null && filterResult.regionEnabled;
            ll_search_filter_region.setVisibility(show ? View.VISIBLE : View.GONE);
            hasData |= show;
            if (tv_search_filter_region != null) {
                tv_search_filter_region.setText(VodFilterUtils.getSelectedLabel(0, filterParams));
            }
        }
        if (ll_search_filter_type != null) {
            boolean show = filterResult != null && filterResult.typeEnabled;
            ll_search_filter_type.setVisibility(show ? View.VISIBLE : View.GONE);
            hasData |= show;
            if (tv_search_filter_type != null) {
                tv_search_filter_type.setText(VodFilterUtils.getSelectedLabel(1, filterParams));
            }
        }
        if (ll_search_filter_year != null) {
            boolean show = filterResult != null && filterResult.yearEnabled;
            ll_search_filter_year.setVisibility(show ? View.VISIBLE : View.GONE);
            hasData |= show;
            if (tv_search_filter_year != null) {
                tv_search_filter_year.setText(VodFilterUtils.getSelectedLabel(2, filterParams));
            }
        }
        if (ll_search_filter_tag != null) {
            boolean show = filterResult != null && filterResult.tagEnabled;
            ll_search_filter_tag.setVisibility(show ? View.VISIBLE : View.GONE);
            hasData |= show;
            if (tv_search_filter_tag != null) {
                // Looks up the selected tag's display title among the collected options. With
                // nothing selected or no match, it shows the configured tag label, or the default
                // when no config is set.
                String tagLabel = tagConfig != null ? tagConfig.getTagLabel() : "标签";
                String selectedValue = tagLabel;
                if (filterResult != null && !TextUtils.isEmpty(filterParams.tagIds)) {
                    for (FilterOption option : filterResult.tagOptions) {
                        if (option != null && TextUtils.equals(option.getValue(), filterParams.tagIds)) {
                            selectedValue = option.getTitle();
                            break;
                        }
                    }
                }
                tv_search_filter_tag.setText(selectedValue);
            }
        }
        if (ll_search_filter_sort != null) {
            // The sort button also needs every category request finished and the page config to
            // allow sorting.
            boolean show = allRequestsDone
                    && pageConfig != null
                    && pageConfig.isShowSortFilter()
                    && filterResult != null
                    && filterResult.sortEnabled;
            ll_search_filter_sort.setVisibility(show ? View.VISIBLE : View.GONE);
            hasData |= show;
            if (tv_search_filter_sort != null) {
                tv_search_filter_sort.setText(VodFilterUtils.getSelectedLabel(4, filterParams));
            }
        }

        View[] dimensionViews = {
                ll_search_filter_region,
                ll_search_filter_type,
                ll_search_filter_year,
                ll_search_filter_tag,
                ll_search_filter_sort
        };

        for (View view : dimensionViews) {
            if (view != null && view.getVisibility() == View.VISIBLE) {
                visibleCount++;
            }
        }

        // The bar appears only when at least four dimensions are visible; the widths are then
        // shared equally. Region, type, year and tag visible with sort still waiting gives 4, so
        // the bar shows. If tag is also disabled, the count is 3, so the bar hides and any open
        // panel closes.
        boolean shouldUseEqualWeight = hasData && visibleCount >= 4;

        if (shouldUseEqualWeight) {
            for (View view : dimensionViews) {
                if (view != null) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
                    if (lp != null) {
                        lp.width = 0;
                        lp.weight = 1.0f;
                        view.setLayoutParams(lp);
                    }
                }
            }
            if (ll_search_filter_row != null) {
                ll_search_filter_row.setGravity(Gravity.CENTER_VERTICAL);
            }
        }

        // 至少 4 个维度可见时才显示筛选栏
        layout_search_filter_bar.setVisibility(shouldUseEqualWeight ? View.VISIBLE : View.GONE);
        if (!shouldUseEqualWeight) {
            hideFilterPanel();
        }
    }

    public final void showFilterOptions(int dimension) {
        // Records the dimension, flips its arrow up, and fills the grid with options built from
        // the collected results and the current selection.
        if (ll_search_filter_content == null || filterOptionAdapter == null) {
            return;
        }

        filterDimension = dimension;
        updateArrows(dimension);

        String tagLabel = tagConfig != null ? tagConfig.getTagLabel() : "标签";
        List<FilterOption> options = VodFilterUtils.buildFilterOptionsWithLabel(dimension, filterResult, filterParams, tagLabel);
        filterOptionAdapter.setItems(options);
        filterOptionAdapter.notifyDataSetChanged();
        ll_search_filter_content.setVisibility(View.VISIBLE);
    }

    public final void updateArrows(int dimension) {
        setArrowIcon(iv_search_filter_region_arrow, dimension == 0);
        setArrowIcon(iv_search_filter_type_arrow, dimension == 1);
        setArrowIcon(iv_search_filter_year_arrow, dimension == 2);
        setArrowIcon(iv_search_filter_tag_arrow, dimension == 3);
        setArrowIcon(iv_search_filter_sort_arrow, dimension == 4);
    }

    public final void setArrowIcon(ImageView arrowIcon, boolean up) {
        if (arrowIcon == null) {
            return;
        }
        arrowIcon.setImageResource(up ? R.drawable.ic_filter_arrow_up : R.drawable.ic_filter_arrow_down);
    }

    public final void hideFilterPanel() {
        // Setting the dimension back to -1 lets the next click on any button open its panel.
        filterDimension = -1;
        if (ll_search_filter_content != null) {
            ll_search_filter_content.setVisibility(View.GONE);
        }
        updateArrows(-1);
    }

    public final void resetAll() {
        // Clears the current filters and the per-type cache, then redraws from the stored results.
        hideFilterPanel();
        filterParams.reset();
        filterParamsCache.clear();
        refreshResults();
    }

    public final void initResultPager() {
        // One offscreen page on each side is kept built, so swiping to a neighbouring category
        // shows its list straight away.
        vp_search_results.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL); // 水平滑动
        vp_search_results.setOffscreenPageLimit(1); // 预加载相邻页面，提升体验

        // 初始化分页适配器
        resultPagerAdapter = new SearchResultPagerAdapter(this);
        resultPagerAdapter.setPager(vp_search_results);
        resultPagerAdapter.setItemActionListener(this::playVodItem);
        resultPagerAdapter.setItemClickListener(this::onVodItemClick);
        resultPagerAdapter.setClickListener(this::openAiConversation);
        // 设置滚动到底部回调（分页加载更多）
        resultPagerAdapter.setLoadMoreListener(this::onScrollEnd);
        resultPagerAdapter.setRefreshListener(this::onPullRefresh);
        resultPagerAdapter.setScrollListener(this::onPagerScrolled);

        vp_search_results.setAdapter(resultPagerAdapter);
        vp_search_results.registerOnPageChangeCallback(pageChangeCallback);
    }

    private void onScrollEnd(int categoryId, int page) {
        loadMoreResults(categoryId, page);
    }

    private void playVodItem(View view, Object data) {
        if (data instanceof VodBean) {
            VodBean vod = (VodBean) data;
            PlayActivity.start(vod); // 核心：跳转播放页，传递必要参数
        }
    }

    private void onPagerScrolled(int position, int positionOffsetPixels) {
        // A non-zero pixel offset means a swipe is under way, so an open filter panel is closed.
        if (positionOffsetPixels != 0 && filterDimension >= 0) {
            // 正在横向滑动时，收起筛选菜单
            hideFilterPanel();
        }
    }

    private void onVodItemClick(View view, Object data) {
        if (data instanceof VodBean) {
            VodBean vod = (VodBean) data;
            // Clicks are reported to the AI panel before playback. The action listener in
            // playVodItem starts playback without reporting.
            aiPanel.reportClick(vod.getVodId());
            PlayActivity.start(vod); // 核心：跳转播放页，传递必要参数
        }
    }

    public final void onPullRefresh(int categoryId) {
        // Without a keyword or adapter, the refresh indicator is stopped at once so it does not
        // keep spinning.
        if (TextUtils.isEmpty(keyword) || resultPagerAdapter == null) {
            if (resultPagerAdapter != null) {
                resultPagerAdapter.finishRefresh(categoryId);
            }
            return;
        }
        hideFilterPanel();

        VodApi vodApi = RetrofitManager.INSTANCE.create(VodApi.class);
        if (ApiGuard.isNull(vodApi)) {
            resultPagerAdapter.finishRefresh(categoryId);
            return;
        }

        final int refreshCategoryId = categoryId;
        // Refresh always reloads page 1. For example, category 3 gives "3#1", so a refresh already
        // running for it makes a second pull a no-op.
        final String key = refreshCategoryId + "#1"; // 刷新页固定为第 1 页

        if (inFlightKeys.contains(key)) {
            LogUtils.d("忽略重复下拉刷新请求 - key: " + key);
            return;
        }
        inFlightKeys.add(key);

        String categoryIdStr = refreshCategoryId > 0 ? String.valueOf(refreshCategoryId) : "";

        Observable<PageResult<VodBean>> refreshCall;
        if (!StringUtils.isEmpty(categoryIdStr)) {
            refreshCall = vodApi.searchMoviesByType(
                    FIRST_PAGE,
                    10,
                    keyword,
                    refreshCategoryId,
                    1,
                    "relevance",
                    getUserToken()
            );
        } else {
            refreshCall = vodApi.searchMovies(
                    FIRST_PAGE,
                    10,
                    keyword,
                    1,
                    "relevance",
                    getUserToken()
            );
        }

        LogUtils.d("下拉增量刷新 - 关键词: " + keyword + ", 分类ID: " + refreshCategoryId);

        refreshCall.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3L, 3))
                .doOnDispose(() -> {
                    inFlightKeys.remove(key);
                    resultPagerAdapter.finishRefresh(refreshCategoryId);
                })
                .subscribe(new Observer<PageResult<VodBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Uses the same holder as load-more, so starting a refresh cancels a
                        // pending load-more, whose doOnDispose then frees its key.
                        if (loadMoreDisposable != null && !loadMoreDisposable.isDisposed()) {
                            loadMoreDisposable.dispose();
                        }
                        loadMoreDisposable = d;
                    }

                    @Override
                    public void onNext(PageResult<VodBean> result) {
                        // A failed or null result replaces the category's stored results with an
                        // empty list. On success the list is used as returned. For the visible
                        // category, filter options are recalculated, choices that no longer apply
                        // are cleared, and the filtered list is applied and scrolled to the top.
                        List<VodBean> refreshItems = new ArrayList<>();
                        if (result != null && result.isSuccess() && result.getData() != null) {
                            refreshItems = result.getData().getList();
                        }

                        resultPagerAdapter.setTypeResults(refreshCategoryId, refreshItems);
                        if (refreshCategoryId == currentTypeId) {
                            List<VodBean> rawItems = resultPagerAdapter.getItemsCopy(refreshCategoryId);
                            filterResult = VodFilterUtils.collectFilterOptions(rawItems, pageConfig, tagConfig);
                            VodFilterUtils.resetInvalidFilters(filterParams, pageConfig, filterResult);
                            refreshFilterBar();
                            List<VodBean> filteredItems = VodFilterUtils.filterAndSortMoviesByKeyword(rawItems, filterParams, keyword);
                            resultPagerAdapter.applyPageData(
                                    refreshCategoryId,
                                    filteredItems,
                                    false,
                                    false
                            );
                            resultPagerAdapter.scrollToTop(refreshCategoryId);
                            if (filteredItems != null && !filteredItems.isEmpty()) {
                                showResults();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        LogUtils.e("下拉增量刷新错误: " + e.getMessage());
                        inFlightKeys.remove(key);
                        resultPagerAdapter.finishRefresh(refreshCategoryId);
                    }

                    @Override
                    public void onComplete() {
                        inFlightKeys.remove(key);
                        resultPagerAdapter.finishRefresh(refreshCategoryId);
                    }
                });
    }

    public final void switchType(int oldTypeId, int newTypeId) {
        // filterParams is one shared mutable object, so a copy is saved under the old type id. The
        // new type then gets its cached copy or a reset state. For example: set a year on type 1,
        // swipe to type 2 (fresh filters), swipe back, and the year is restored.
        hideFilterPanel();
        filterParamsCache.put(oldTypeId, filterParams.copy());

        VodFilterUtils.FilterState cachedState = filterParamsCache.get(newTypeId);
        if (cachedState != null) {
            filterParams.copyFrom(cachedState);
        } else {
            filterParams.reset();
        }

        refreshResults();
    }

    public final void refreshResults() {
        if (resultPagerAdapter == null) return;

        // Everything is derived again from a copy of the page's raw results on each call, so
        // filtering never changes the stored data. Choices missing from the new options are reset
        // before the list is filtered.
        List<VodBean> rawItems = resultPagerAdapter.getItemsCopy(currentTypeId);
        filterResult = VodFilterUtils.collectFilterOptions(rawItems, pageConfig, tagConfig);
        VodFilterUtils.resetInvalidFilters(filterParams, pageConfig, filterResult);
        refreshFilterBar();

        List<VodBean> filtered = VodFilterUtils.filterAndSortMoviesByKeyword(rawItems, filterParams, keyword);
        resultPagerAdapter.updatePage(currentTypeId, filtered, false);

        // The pager is shown whenever raw results exist, even if the filters leave nothing. When
        // both lists are empty the visible state is left unchanged.
        if (filtered.isEmpty() && rawItems != null && !rawItems.isEmpty()) {
            showResults();
        } else if (!filtered.isEmpty()) {
            showResults();
        }
    }

    public final void appendResults(List<VodBean> items) {
        if (resultPagerAdapter == null) return;

        // Filter options come from the full stored list, which onResultsLoaded has already
        // extended with the new page. Only the new items are filtered and appended to the view.
        List<VodBean> rawItems = resultPagerAdapter.getItemsCopy(currentTypeId);
        filterResult = VodFilterUtils.collectFilterOptions(rawItems, pageConfig, tagConfig);
        VodFilterUtils.resetInvalidFilters(filterParams, pageConfig, filterResult);
        refreshFilterBar();

        List<VodBean> filtered = VodFilterUtils.filterAndSortMoviesByKeyword(items == null ? java.util.Collections.emptyList() : items, filterParams, keyword);
        resultPagerAdapter.updatePage(currentTypeId, filtered, true);
        if (!filtered.isEmpty() || (rawItems != null && !rawItems.isEmpty())) {
            showResults();
        }
    }

    /**
     * Adds spacing between grid items. With includeEdge, outer edges also get the full spacing and
     * every column ends up the same width.
     */
    public static class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
        public final int spanCount;
        public final int spacing;
        public final boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                   @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            // A view with no adapter position, for example one being removed, gets no offset.
            if (position < 0) {
                return;
            }

            // Integer division spreads the spacing across columns. With 4 spans and 30px: columns
            // 0–3 get left 30, 23, 15, 8 and right 7, 15, 22, 30. Adjacent right+left pairs add to
            // 30, for example 7+23. Only the first row gets top spacing, and every item gets
            // bottom spacing.
            int column = position % spanCount;
            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;
                if (position < spanCount) {
                    outRect.top = spacing;
                }
                outRect.bottom = spacing;
            } else {
                // Without edges, the first column's left and the last column's right are 0. The
                // top spacing goes only to rows after the first, so it separates rows but adds
                // nothing above the grid.
                outRect.left = column * spacing / spanCount;
                outRect.right = spacing - (column + 1) * spacing / spanCount;
                if (position >= spanCount) {
                    outRect.top = spacing;
                }
            }
        }
    }
}
