/*
 * Shows a three-column grid of movies for a home category card. initData shows the card's movies
 * from the intent, works out a category id and requests page 1. loadPage then fetches pages of
 * PAGE_SIZE from the movie list, newest first. The items list backs the adapter directly, and
 * shownIds keeps each positive movie id only once across the card's movies and every page. page
 * and loading track the last page loaded and whether a request is in flight, and the load-more
 * listener checks them before it asks for the next page.
 */
package cn.zentetra.vod.ui.home;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.VodApi;

import app.net.RequestSubscriber;
import app.net.callback.ApiCallback;
import app.session.ApiGuard;
import app.session.ServiceLocator;

import cn.zentetra.vod.R;
import cn.zentetra.vod.base.BaseActivity;
import cn.zentetra.vod.bean.Page;
import cn.zentetra.vod.bean.TypeBean;
import cn.zentetra.vod.bean.VodBean;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import exception.ApiException;

import me.drakeet.multitype.MultiTypeAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 首页分类区块的「更多」列表。
 *
 * Opened from a card's "more" on a home category page (HomeOtherChildFragment) with the card's
 * movies and title. The card's movies show at once; the list is then paged through the movie list
 * API (content/movie/list, newest first) in the category those movies belong to, with pull to
 * refresh and load-more. When the movies name no common category, the list pages over all
 * categories.
 */
public class HomeFristMoreActivity extends BaseActivity {

    public static final String EXTRA_MOVIES = "vod_list";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_TYPE_ID = "type_id";
    /**
     * This is also the threshold for more pages: a page shorter than this turns load-more off.
     */
    public static final int PAGE_SIZE = 18;

    public SmartRefreshLayout refreshLayout;
    public RecyclerView recyclerView;
    public TextView titleView;
    public TextView emptyView;

    public MultiTypeAdapter adapter;
    public LatestMovieGridBinder movieBinder;
    /**
     * This same list instance is given to the adapter, so it is changed in place and followed by a
     * notify call.
     */
    public final List<Object> items = new ArrayList<>();
    /**
     * Holds the ids of movies in items. Movies with an id of 0 or less are never recorded, so they
     * can appear more than once.
     */
    public final Set<Integer> shownIds = new HashSet<>();

    public String title;
    /** Category the pages are fetched from; 0 = all categories. */
    public int typeId;
    /**
     * page changes only in onSuccess, so a failed load-more asks for the same target again next
     * time.
     */
    public int page = 1;
    public boolean loading = false;

    /** Opens the list over the top activity (the caller passes no Context). */
    public static void start(ArrayList<VodBean> movies, String title) {
        start(movies, title, 0);
    }

    /** typeId 0 takes the category from the movies. */
    public static void start(ArrayList<VodBean> movies, String title, int typeId) {
        Intent intent = new Intent(com.blankj.utilcode.util.Utils.getApp(), HomeFristMoreActivity.class);
        // A null list is replaced with an empty one, so initData always finds the extra when the
        // screen is opened this way.
        intent.putParcelableArrayListExtra(EXTRA_MOVIES, movies != null ? movies : new ArrayList<>());
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_TYPE_ID, typeId);
        ActivityUtils.startActivity(intent, R.anim.slide_in_right, R.anim.no_anim);
    }

    @Override
    public int getLayoutResID() {
        return R.layout.activity_home_frist_more;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BarUtils.setStatusBarColor(this, Color.TRANSPARENT);
    }

    @Override
    public void initView() {
        super.initView();
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // The status bar gets dark icons in day mode and light ones in night mode.
        BarUtils.setStatusBarLightMode(this, currentNightMode != Configuration.UI_MODE_NIGHT_YES);

        View statusBarView = findViewById(R.id.v_status_bar);
        if (statusBarView != null) {
            int statusBarHeight = BarUtils.getStatusBarHeight();
            ViewGroup.LayoutParams params = statusBarView.getLayoutParams();
            // A zero height or missing layout params leaves the layout's own height in place.
            if (statusBarHeight > 0 && params != null) {
                params.height = statusBarHeight;
                statusBarView.setLayoutParams(params);
            }
        }

        refreshLayout = findViewById(R.id.refreshLayout);
        recyclerView = findViewById(R.id.rv_home_more);
        titleView = findViewById(R.id.tv_screen_title);
        emptyView = findViewById(R.id.tv_home_more_empty);

        adapter = new MultiTypeAdapter();
        // A tap opens the movie in the player, as in the "more" lists.
        movieBinder = new LatestMovieGridBinder(RecommendMoreFragment::openVod);
        adapter.register(VodBean.class, movieBinder);
        adapter.setItems(items);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void initListener() {
        super.initListener();
        findViewById(R.id.rlBack).setOnClickListener(v -> finish());
        // A refresh always asks for page 1, which replaces the list in showMovies.
        refreshLayout.setOnRefreshListener(layout -> loadPage(1));
        refreshLayout.setOnLoadMoreListener(layout -> {
            // While a request is in flight, the load-more spinner is closed at once instead of
            // starting a second request.
            if (!loading) {
                loadPage(page + 1);
            } else {
                layout.finishLoadMore();
            }
        });
    }

    @Override
    public void initData() {
        super.initData();
        Intent intent = getIntent();
        title = intent.getStringExtra(EXTRA_TITLE);
        titleView.setText(TextUtils.isEmpty(title) ? getString(R.string.home_more_title) : title);
        ArrayList<VodBean> movies = intent.getParcelableArrayListExtra(EXTRA_MOVIES);
        typeId = intent.getIntExtra(EXTRA_TYPE_ID, 0);
        // A positive id passed to start wins. An id of 0 or less falls back to the category the
        // card's movies share, which may itself be 0, meaning all categories.
        if (typeId <= 0) {
            typeId = commonTypeId(movies);
        }
        // The card's own movies first, so the screen is not empty while page 1 loads.
        if (movies != null && !movies.isEmpty()) {
            showMovies(movies, true, false);
        }
        loadPage(1);
    }

    /**
     * The category shared by all the movies: their own type when they all have the same one, else
     * the parent type when they all share that, else 0.
     */
    public static int commonTypeId(List<VodBean> movies) {
        if (movies == null || movies.isEmpty()) {
            return 0;
        }
        int own = -1;
        int parent = -1;
        for (VodBean vod : movies) {
            if (vod == null) {
                continue;
            }
            int t = vod.getTypeId();
            // A movie without a typeId takes the id of its type object, when it has one.
            if (t <= 0 && vod.getType() != null) {
                t = vod.getType().getId();
            }
            // own and parent start at -1 and take the first movie's value. On the first mismatch
            // they become 0 and stay 0. Example: type ids 5, 5, 7 give own 0; if all three share
            // parent 2, the result is 2.
            own = own == -1 ? t : (own == t ? own : 0);
            TypeBean type = vod.getType();
            int p = type != null ? type.getParentTypeId() : 0;
            parent = parent == -1 ? p : (parent == p ? parent : 0);
        }
        if (own > 0) {
            return own;
        }
        // A parent of 0, or -1 left over when every entry was null, gives 0.
        return Math.max(parent, 0);
    }

    public final void loadPage(final int target) {
        VodApi api = ServiceLocator.INSTANCE.createJsonService(VodApi.class);
        // With no usable API both spinners close as failed, and loading is not set.
        if (ApiGuard.isUnavailable(api)) {
            refreshLayout.finishRefresh(false);
            refreshLayout.finishLoadMore(false);
            return;
        }
        loading = true;
        // Each call sends the current typeId and the target page with the latest order, and leaves
        // the other filters null.
        RequestSubscriber.subscribeForActivity(this,
                api.listMoviesFiltered(typeId, target, PAGE_SIZE, null, null, null, null, null, "latest"),
                new ApiCallback<Page<VodBean>>() {
                    @Override
                    public void onSuccess(Page<VodBean> data) {
                        loading = false;
                        // Since page advances only here, the next load-more asks for target + 1.
                        page = target;
                        List<VodBean> list = data != null && data.getList() != null ? data.getList() : Collections.emptyList();
                        int total = data != null ? data.getTotal() : 0;
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                        showMovies(list, target == 1, true);
                        // More pages are assumed when the page was full and either the total is
                        // unknown (0 or less) or target × PAGE_SIZE is below it. With a total of
                        // 40, page 2 gives 36 < 40 and load-more stays on, while page 3 gives 54
                        // and turns it off. The long cast keeps the product from overflowing.
                        boolean more = list.size() >= PAGE_SIZE && (total <= 0 || (long) target * PAGE_SIZE < total);
                        refreshLayout.setEnableLoadMore(more);
                    }

                    @Override
                    public void onError(ApiException e) {
                        loading = false;
                        refreshLayout.finishRefresh(false);
                        refreshLayout.finishLoadMore(false);
                        ToastUtils.showShort(e.getErrorMessage());
                        // The failure text is shown only when nothing is on screen; otherwise the
                        // earlier movies stay visible.
                        if (items.isEmpty()) {
                            emptyView.setText(R.string.load_failed);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * reset replaces the list, except that an empty first page leaves the card's movies in place.
     * Movies already shown are skipped.
     */
    public final void showMovies(List<VodBean> list, boolean reset, boolean fromServer) {
        // On a reset the list and the seen ids are cleared, except when the server's page came
        // back empty; then the card's movies stay on screen.
        if (reset && !(fromServer && list.isEmpty())) {
            items.clear();
            shownIds.clear();
        }
        for (VodBean vod : list) {
            if (vod == null) {
                continue;
            }
            // Set.add returns false for an id already seen, so repeats between the card's movies
            // and the server pages, or between two pages, are dropped.
            if (vod.getVodId() > 0 && !shownIds.add(vod.getVodId())) {
                continue;
            }
            items.add(vod);
        }
        adapter.notifyDataSetChanged();
        // The empty text is set again here because onError may have swapped in the failure
        // message.
        emptyView.setText(R.string.home_more_empty);
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroy() {
        if (movieBinder != null) {
            // The null check covers a destroy that comes before initView has created the binder.
            movieBinder.unregister2();
        }
        super.onDestroy();
    }
}
