/*
 * Shows one topic: a header with title, cover, description, movie count and a favorite button,
 * above a three-column grid of its movies. loadDetail fills the header and replaces the grid, and
 * loadMore appends later pages. Both pass their movies to showMovies, which skips repeats by vod
 * id, updates the count and empty text and decides whether load-more stays enabled. page, pageSize
 * and total carry paging state from one answer to the next. loading and favoriteBusy stop a second
 * request of the same kind from starting while one is pending.
 */
package cn.zentetra.vod.ui.specialtopic;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.TopicDetailApi;
import api.VodApi;

import app.net.RequestSubscriber;
import app.net.callback.ApiCallback;
import app.session.ApiGuard;
import app.session.ImageLoader;
import app.session.ServiceLocator;

import cn.zentetra.vod.R;
import cn.zentetra.vod.base.BaseActivity;
import cn.zentetra.vod.bean.SpecialtTopicBean;
import cn.zentetra.vod.bean.TopicDetailBean;
import cn.zentetra.vod.bean.TopicDetailGoData;
import cn.zentetra.vod.bean.TopicGoMetaBean;
import cn.zentetra.vod.bean.VodBean;
import cn.zentetra.vod.netservice.dto.MovieFavoriteStatusData;
import cn.zentetra.vod.ui.home.LatestMovieGridBinder;
import cn.zentetra.vod.ui.home.RecommendMoreFragment;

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
 * 专题详情：头部（标题、封面、简介、收藏）和专题内的影片（分页加载）。
 *
 * Started with the topic id as a String under "topicid" (start/launch, JPushHelper) or as an int
 * under "topic_id" (NotificationHelper, InAppMessageManager); both are read.
 *
 * The first page and the header come from TopicDetailApi (content/topic/{id}/detail without paging,
 * so the server's own page length applies). Later pages come from VodApi.goTopicDetail with that
 * same length as pageSize, so pages line up; load-more stops at the total, on a short or empty page.
 */
public class TopicDetailActivity extends BaseActivity {

    public static final String EXTRA_TOPIC_ID = "topicid";
    public static final String EXTRA_TOPIC_ID_INT = "topic_id";
    /** Page length used until the first answer says how many items a page holds. */
    public static final int DEFAULT_PAGE_SIZE = 50;

    public SmartRefreshLayout refreshLayout;
    public RecyclerView recyclerView;
    public ImageView coverView;
    public TextView titleView;
    public TextView screenTitleView;
    public TextView descView;
    public TextView countView;
    public TextView favoriteView;
    public TextView emptyView;

    public MultiTypeAdapter adapter;
    public LatestMovieGridBinder movieBinder;
    /**
     * Given to the adapter in initView; showMovies changes this list and then notifies the
     * adapter.
     */
    public final List<Object> items = new ArrayList<>();
    /**
     * Vod ids already in items. Only positive ids are recorded, so movies with an id of 0 or below
     * are never treated as repeats.
     */
    public final Set<Integer> shownIds = new HashSet<>();

    public String topicId;
    /**
     * loadDetail resets this to 1, and loadMore advances it only after a successful answer, so a
     * failed page is asked for again on the next load-more.
     */
    public int page = 1;
    /**
     * Taken from the first page's length so later pages line up: if the detail call returns 24
     * movies, page 2 is requested with pageSize 24 and covers movies 25 to 48.
     */
    public int pageSize = DEFAULT_PAGE_SIZE;
    /** Movies in the topic as the server counts them; 0 while unknown. */
    public long total = 0;
    /**
     * Set by both loads; loadMore returns early while it is true, so no two page requests overlap.
     */
    public boolean loading = false;
    public boolean favorite = false;
    /**
     * True while an add or remove request is pending; toggleFavorite ignores taps until the answer
     * arrives.
     */
    public boolean favoriteBusy = false;

    public static void start(Context context, String topicId) {
        Intent intent = new Intent(context, TopicDetailActivity.class);
        intent.putExtra(EXTRA_TOPIC_ID, topicId);
        // A context that is not an Activity cannot run the slide transition and needs the new-task
        // flag to start an activity, so that path skips the animation.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        }
        // Slides in from the right like the topic list it is opened from.
        ActivityUtils.startActivity(intent, R.anim.slide_in_right, R.anim.no_anim);
    }

    public static void start(Context context, int topicId) {
        start(context, String.valueOf(topicId));
    }

    /** Same as start; the name the Kotlin callers use. */
    public static void launch(Context context, String topicId) {
        start(context, topicId);
    }

    @Override
    public int getLayoutResID() {
        return R.layout.activity_topic_detail;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so any setup the base class runs during onCreate already
        // sees the id.
        topicId = readTopicId(getIntent());
        super.onCreate(savedInstanceState);
        BarUtils.setStatusBarColor(this, Color.TRANSPARENT);
    }

    /**
     * "topicid" (String) wins over "topic_id" (int, or a String when a sender put one). Blank, zero
     * or negative ids give null.
     */
    public static String readTopicId(Intent intent) {
        if (intent == null || intent.getExtras() == null) {
            return null;
        }
        Bundle extras = intent.getExtras();
        String id = null;
        // extras.get returns the raw value whatever its type, so String.valueOf turns an int 7 and
        // a String " 7 " alike into "7".
        Object value = extras.get(EXTRA_TOPIC_ID);
        if (value == null) {
            value = extras.get(EXTRA_TOPIC_ID_INT);
        }
        if (value != null) {
            id = String.valueOf(value).trim();
        }
        // Rejects "", "0" and "-3". Non-numeric text such as "abc" passes here and is stopped only
        // by parseId in the paged and favorite calls.
        if (TextUtils.isEmpty(id) || "0".equals(id) || id.startsWith("-")) {
            return null;
        }
        return id;
    }

    @Override
    public void initView() {
        super.initView();
        // The bar is transparent, so its icon colour follows the theme: light mode asks for dark
        // icons and night mode for light ones.
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        BarUtils.setStatusBarLightMode(this, currentNightMode != Configuration.UI_MODE_NIGHT_YES);

        // Sizes a spacer to the status bar height so the content under the transparent bar starts
        // below it. This is skipped when the height comes back as 0 or the view has no layout
        // params.
        View statusBarView = findViewById(R.id.v_status_bar);
        if (statusBarView != null) {
            int statusBarHeight = BarUtils.getStatusBarHeight();
            ViewGroup.LayoutParams params = statusBarView.getLayoutParams();
            if (statusBarHeight > 0 && params != null) {
                params.height = statusBarHeight;
                statusBarView.setLayoutParams(params);
            }
        }

        refreshLayout = findViewById(R.id.refreshLayout);
        recyclerView = findViewById(R.id.rv_topic_detail_movies);
        coverView = findViewById(R.id.iv_topic_detail_cover);
        titleView = findViewById(R.id.tv_topic_detail_title);
        screenTitleView = findViewById(R.id.tv_screen_title);
        descView = findViewById(R.id.tv_topic_detail_desc);
        countView = findViewById(R.id.tv_topic_detail_count);
        favoriteView = findViewById(R.id.tv_topic_detail_favorite);
        emptyView = findViewById(R.id.tv_topic_detail_empty);

        screenTitleView.setText(R.string.topic_detail_title);

        adapter = new MultiTypeAdapter();
        // A tap opens the movie in the player, as in the "more" lists.
        movieBinder = new LatestMovieGridBinder(RecommendMoreFragment::openVod);
        adapter.register(VodBean.class, movieBinder);
        adapter.setItems(items);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(adapter);
        // Load-more starts off; showMovies turns it on only once a page suggests more movies
        // exist.
        refreshLayout.setEnableLoadMore(false);
    }

    @Override
    public void initListener() {
        super.initListener();
        findViewById(R.id.rlBack).setOnClickListener(v -> finish());
        favoriteView.setOnClickListener(v -> toggleFavorite());
        // Pull-to-refresh goes back to page 1 through loadDetail, which replaces the grid.
        refreshLayout.setOnRefreshListener(layout -> loadDetail());
        refreshLayout.setOnLoadMoreListener(layout -> loadMore());
    }

    @Override
    public void initData() {
        super.initData();
        // readTopicId gave null for a missing or invalid id, and nothing can be loaded without
        // one, so the screen closes.
        if (topicId == null) {
            ToastUtils.showShort(R.string.topic_detail_missing);
            finish();
            return;
        }
        loadDetail();
        loadFavoriteState();
    }

    /** Header and first page. */
    public final void loadDetail() {
        TopicDetailApi api = ServiceLocator.INSTANCE.createJsonService(TopicDetailApi.class);
        // If the service cannot be created, only the refresh indicator is stopped as failed.
        if (ApiGuard.isUnavailable(api)) {
            refreshLayout.finishRefresh(false);
            return;
        }
        loading = true;
        RequestSubscriber.subscribeForActivity(this, api.getTopicDetail(topicId), new ApiCallback<TopicDetailBean>() {
            @Override
            public void onSuccess(TopicDetailBean data) {
                loading = false;
                refreshLayout.finishRefresh();
                // A null body shows an empty grid rather than an error.
                if (data == null) {
                    showMovies(Collections.emptyList(), true);
                    return;
                }
                bindHeader(data.getTopic());
                List<VodBean> list = data.getList() != null ? data.getList() : Collections.emptyList();
                page = 1;
                // Only a non-empty first page sets the page length; an empty one keeps the earlier
                // value or 50.
                if (!list.isEmpty()) {
                    pageSize = list.size();
                }
                // A topic that reports no count leaves total as it was, so showMovies relies on
                // page length alone while total is 0.
                if (data.getTopic() != null && data.getTopic().getVideoCount() > 0) {
                    total = data.getTopic().getVideoCount();
                }
                showMovies(list, true);
            }

            @Override
            public void onError(ApiException e) {
                loading = false;
                refreshLayout.finishRefresh(false);
                ToastUtils.showShort(e.getErrorMessage());
                // The failure text appears only on an empty grid; a failed refresh over loaded
                // movies keeps them.
                if (items.isEmpty()) {
                    emptyView.setText(R.string.load_failed);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /** The next page, through the paged detail call. */
    public final void loadMore() {
        if (loading) {
            return;
        }
        VodApi api = ServiceLocator.INSTANCE.createJsonService(VodApi.class);
        // The paged call needs a numeric id, and parseId returns -1 for non-numeric text, which
        // stops the call here.
        long id = parseId(topicId);
        if (ApiGuard.isUnavailable(api) || id <= 0) {
            refreshLayout.finishLoadMore(false);
            return;
        }
        loading = true;
        // Captured so page moves forward only when the answer succeeds.
        final int nextPage = page + 1;
        RequestSubscriber.subscribeForActivity(this, api.goTopicDetail(id, nextPage, pageSize), new ApiCallback<TopicDetailGoData>() {
            @Override
            public void onSuccess(TopicDetailGoData data) {
                loading = false;
                page = nextPage;
                if (data != null && data.getTotal() > 0) {
                    total = data.getTotal();
                }
                if (data != null && items.isEmpty()) {
                    bindMeta(data.getTopic());
                }
                // A null body or list is treated as an empty page, which adds nothing and so turns
                // load-more off in showMovies.
                List<VodBean> list = data != null && data.getList() != null ? data.getList() : Collections.emptyList();
                refreshLayout.finishLoadMore();
                showMovies(list, false);
            }

            @Override
            public void onError(ApiException e) {
                loading = false;
                refreshLayout.finishLoadMore(false);
                ToastUtils.showShort(e.getErrorMessage());
            }
        });
    }

    /**
     * reset replaces the list. Movies already shown are skipped, so overlapping pages add nothing
     * twice. Load-more stays on while a full page came back and the total is not reached.
     */
    public final void showMovies(List<VodBean> list, boolean reset) {
        if (reset) {
            items.clear();
            shownIds.clear();
        }
        int added = 0;
        for (VodBean vod : list) {
            if (vod == null) {
                continue;
            }
            if (vod.getVodId() > 0 && !shownIds.add(vod.getVodId())) {
                continue;
            }
            items.add(vod);
            added++;
        }
        adapter.notifyDataSetChanged();
        // Load-more stays on only when this answer added new movies, came back at least a full
        // page long and the total is not reached. With pageSize 24 and total 60, two pages give 48
        // items, which is below 60, so it stays on; a third page of 12 is short and turns it off.
        boolean more = added > 0 && list.size() >= pageSize && (total <= 0 || items.size() < total);
        refreshLayout.setEnableLoadMore(more);
        // The larger of the server's total and the listed movies, so the count never reads below
        // what is visible.
        long count = Math.max(total, items.size());
        countView.setText(getString(R.string.topic_detail_count, count));
        // Set on every call, which replaces the failure text onError may have left.
        emptyView.setText(R.string.topic_detail_empty);
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public final void bindHeader(SpecialtTopicBean topic) {
        if (topic == null) {
            return;
        }
        titleView.setText(topic.getName());
        if (!TextUtils.isEmpty(topic.getName())) {
            screenTitleView.setText(topic.getName());
        }
        String desc = topic.getIntro();
        // The HTML content, flattened to plain text, is used only when there is no intro.
        if (TextUtils.isEmpty(desc) && !TextUtils.isEmpty(topic.getContent())) {
            // content is HTML text of the topic.
            desc = Html.fromHtml(topic.getContent()).toString().trim();
        }
        descView.setText(TextUtils.isEmpty(desc) ? getString(R.string.topic_detail_no_desc) : desc);
        ImageLoader.load(this, coverView, topic.getImage(), R.drawable.topica);
    }

    /** Header from the paged call, used when the first call brought no movies. */
    public final void bindMeta(TopicGoMetaBean meta) {
        // Meta without a title counts as absent, and the header is left unchanged.
        if (meta == null || TextUtils.isEmpty(meta.getTitle())) {
            return;
        }
        titleView.setText(meta.getTitle());
        screenTitleView.setText(meta.getTitle());
        if (!TextUtils.isEmpty(meta.getDescription())) {
            descView.setText(meta.getDescription());
        }
        if (!TextUtils.isEmpty(meta.getCover())) {
            ImageLoader.load(this, coverView, meta.getCover(), R.drawable.topica);
        }
    }

    public final void loadFavoriteState() {
        VodApi api = ServiceLocator.INSTANCE.createJsonService(VodApi.class);
        // The favorite calls take an int id; parseId's -1 for a bad id stops both calls below.
        int id = (int) parseId(topicId);
        if (ApiGuard.isUnavailable(api) || id <= 0) {
            return;
        }
        RequestSubscriber.subscribeForActivity(this, api.getTopicFavoriteStatus(id), new ApiCallback<MovieFavoriteStatusData>() {
            @Override
            public void onSuccess(MovieFavoriteStatusData data) {
                // A null body counts as not favorited.
                favorite = data != null && data.isFavorite();
                bindFavorite();
            }

            @Override
            public void onError(ApiException e) {
                // Signed out or unknown: shown as not favorited.
                favorite = false;
                bindFavorite();
            }
        });
    }

    public final void toggleFavorite() {
        VodApi api = ServiceLocator.INSTANCE.createJsonService(VodApi.class);
        int id = (int) parseId(topicId);
        if (favoriteBusy || ApiGuard.isUnavailable(api) || id <= 0) {
            return;
        }
        favoriteBusy = true;
        // The target state is fixed at tap time, and favorite changes only after the server
        // confirms it.
        final boolean adding = !favorite;
        RequestSubscriber.subscribeForActivity(this,
                adding ? api.goAddTopicFavorite(id, Collections.emptyMap()) : api.deleteTopicFavorite(id),
                new ApiCallback<Object>() {
                    @Override
                    public void onSuccess(Object data) {
                        favoriteBusy = false;
                        favorite = adding;
                        bindFavorite();
                        ToastUtils.showShort(adding ? R.string.topic_detail_favorite_added : R.string.topic_detail_favorite_removed);
                    }

                    @Override
                    public void onError(ApiException e) {
                        // favorite keeps its old value, so the button still shows the state from
                        // before the tap.
                        favoriteBusy = false;
                        ToastUtils.showShort(e.getErrorMessage());
                    }
                });
    }

    public final void bindFavorite() {
        favoriteView.setText(favorite ? R.string.topic_detail_favorited : R.string.topic_detail_favorite);
        // The selected state lets the button's background and colour reflect the favorite state
        // alongside the text.
        favoriteView.setSelected(favorite);
    }

    /**
     * Returns -1 for null, empty or non-numeric text; the callers here treat any id of 0 or below
     * as no id.
     */
    public static long parseId(String id) {
        if (TextUtils.isEmpty(id)) {
            return -1;
        }
        try {
            return Long.parseLong(id.trim());
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    @Override
    public void onDestroy() {
        // The null check covers a destroy that happens before initView set the binder.
        if (movieBinder != null) {
            movieBinder.unregister2();
        }
        super.onDestroy();
    }
}
