/*
 * Shows all topics in a two-column grid with pull-to-refresh and paged load-more, and opens a
 * topic's detail screen on tap. initData and onRefresh load page 1 and replace the list, while
 * onLoadMore advances page and appends to it. Every request goes through loadTopics, which keeps
 * only the newest subscription in disposable and clears the loading flag when the stream fails or
 * completes. topicList is shared by reference with the adapter, so each change to it is followed
 * by notifyDataSetChanged.
 */
package cn.zentetra.vod.ui.specialtopic;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.session.ApiGuard;
import app.session.ApiHolder;

import butterknife.BindView;
import butterknife.OnClick;

import api.TopicApi;

import cn.zentetra.vod.R;
import cn.zentetra.vod.base.BaseActivity;
import cn.zentetra.vod.bean.PageResult;
import cn.zentetra.vod.bean.SpecialtTopicBean;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.BarUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import retry.RetryWithDelay;

import observer.BaseObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * 专题头部跳列表
 */
public class TopicListActivity extends BaseActivity {

    @BindView(R.id.rvTopicList)
    RecyclerView recyclerView;
    @BindView(cn.zhuzhumeiju.android.R.id.refreshLayout)
    SmartRefreshLayout refreshLayout;
    @BindView(cn.zhuzhumeiju.android.R.id.rlBack)
    RelativeLayout rlBack;
    @BindView(R.id.tv_screen_title)
    TextView titleTextView;

    public TopicGridAdapter adapter;
    /**
     * This is the same list object passed to TopicGridAdapter, so changes made here are what the
     * grid shows.
     */
    public List<SpecialtTopicBean> topicList = new ArrayList<>();
    /**
     * page is the next page number to request, starting at 1. pageSize also works as the threshold
     * for detecting the last page.
     */
    public int page = 1;
    public int pageSize = 12;
    public Disposable disposable;
    /**
     * onLoadMore sets this before a request, and onError or onComplete clears it, so a second
     * load-more while one is running is ignored.
     */
    public boolean loading = false;

    /**
     * context is used only to build the Intent; the launch goes through ActivityUtils with
     * slide_in_right as the enter animation.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, TopicListActivity.class);
        ActivityUtils.startActivity(intent, R.anim.slide_in_right, R.anim.no_anim); // 使用右侧进入动画
    }

    @Override
    public int getLayoutResID() {
        return R.layout.activity_topic_list;
    }
    @Override
    public void initData() {
        super.initData();
        // Resets to page 1 so the first load always starts from the beginning.
        page = 1;
        loadTopics(true);
    }

    @Override
    public void initView() {
        super.initView();

        // 适配黑夜模式：根据系统主题设置状态栏亮色模式
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // uiMode is masked to read only the night bits. In night mode, setStatusBarLightMode
        // receives false; otherwise it receives true.
        boolean isNightMode = currentNightMode == Configuration.UI_MODE_NIGHT_YES;
        BarUtils.setStatusBarLightMode(this, !isNightMode);

        // 设置状态栏高度
        View statusBarView = findViewById(R.id.v_status_bar);
        // Sizes the placeholder view to the real status bar height, since onCreate makes that bar
        // transparent. A missing view or a zero height leaves the layout unchanged.
        if (statusBarView != null) {
            int statusBarHeight = BarUtils.getStatusBarHeight();
            if (statusBarHeight > 0) {
                ViewGroup.LayoutParams params = statusBarView.getLayoutParams();
                if (params != null) {
                    params.height = statusBarHeight;
                    statusBarView.setLayoutParams(params);
                }
            }
        }

        refreshLayout.setOnRefreshListener(layout -> onRefresh(layout));
        refreshLayout.setOnLoadMoreListener(layout -> onLoadMore(layout));

        // 设置适配器
        adapter = new TopicGridAdapter(topicList);
        // The lambda's adapter parameter shadows the field. onItemClick checks the position
        // against topicList itself.
        adapter.setOnItemClickListener((adapter, view, position) -> onItemClick(adapter, view, position));

        // 设置RecyclerView，每行2个项
        androidx.recyclerview.widget.GridLayoutManager gridLayoutManager = new androidx.recyclerview.widget.GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(gridLayoutManager);

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置状态栏为透明
        BarUtils.setStatusBarColor(this, Color.TRANSPARENT);
    }

    /**
     * When the API is unavailable, both the refresh and load-more indicators are stopped at once
     * and no request is sent.
     */
    public final void loadTopics(boolean isRefresh) {
        TopicApi api = ApiHolder.topicApi();
        if (ApiGuard.isUnavailable(api)) {
            if (refreshLayout != null) {
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
            }
            return;
        }
        // The request runs on the IO scheduler, and results arrive on the main thread, where the
        // adapter and refresh layout are touched. onTerminateDetach drops the observer reference
        // once the stream ends, and RetryWithDelay handles resubscription on failure before
        // onError is reached.
        api.getAllTopics(page, pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .retryWhen(new RetryWithDelay(3L, 3))
                .subscribe(new BaseObserver<PageResult<SpecialtTopicBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // A new subscription disposes any earlier one that is still running, so
                        // only the newest request can change the list. onDestroy disposes
                        // whichever one is left.
                        if (disposable != null && !disposable.isDisposed()) {
                            disposable.dispose();
                            disposable = null;
                        }
                        disposable = d;
                    }

                    @Override
                    public void onNext(PageResult<SpecialtTopicBean> result) {
                        // A null or unsuccessful result changes nothing in the list.
                        if (result != null && result.isSuccess()) {
                            List<SpecialtTopicBean> moviePage = result.getData().getList();
                            if (null != moviePage && !moviePage.isEmpty()) {
                                // A refresh clears the old topics only after a non-empty page has
                                // arrived, so they stay visible until replacement data exists.
                                if (isRefresh) {
                                    topicList.clear();
                                }
                                topicList.addAll(moviePage);
                                adapter.notifyDataSetChanged();

                                // A short page means no more data. With pageSize 12, a page of 7
                                // disables load-more, while a full page of 12 keeps it enabled
                                // even if the next page turns out empty.
                                if (moviePage.size() < pageSize) {
                                    refreshLayout.setEnableLoadMore(false);
                                } else {
                                    refreshLayout.setEnableLoadMore(true);
                                }
                            } else if (isRefresh) {
                                // An empty first page empties the grid and disables load-more; an
                                // empty later page changes nothing.
                                topicList.clear();
                                adapter.notifyDataSetChanged();
                                refreshLayout.setEnableLoadMore(false);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        if (refreshLayout != null) {
                            // Passing false ends both indicators in their failed state.
                            refreshLayout.finishRefresh(false);
                            refreshLayout.finishLoadMore(false);
                        }
                        // A failed load-more asks for the same page again next time.
                        if (!isRefresh) {
                            page--;
                        }
                        loading = false;
                    }

                    @Override
                    public void onComplete() {
                        if (refreshLayout != null) {
                            refreshLayout.finishRefresh();
                            refreshLayout.finishLoadMore();
                        }
                        loading = false;
                    }
                });
    }

    public final void onRefresh(com.scwang.smartrefresh.layout.api.RefreshLayout layout) {
        // A refresh resets to page 1 whatever the loading flag is, and it does not set that flag.
        page = 1;
        loadTopics(true);
    }

    public final void onLoadMore(com.scwang.smartrefresh.layout.api.RefreshLayout layout) {
        // page is incremented before the request; onError rolls it back if the request fails.
        if (!loading) {
            loading = true;
            page++;
            loadTopics(false);
        }
    }

    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Positions outside topicList are ignored. Otherwise the topic's id opens
        // TopicDetailActivity.
        if (position >= 0 && position < topicList.size()) {
            SpecialtTopicBean topic = topicList.get(position);
            TopicDetailActivity.start(this, topic.getId());
        }
    }

    @OnClick(2131297729)
    public void back() {
        // 关闭当前页面
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes the last request so its callbacks cannot reach the adapter or refresh layout
        // after the activity is destroyed.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            disposable = null;
        }
    }
}
