/*
 * Shows VIP payment orders as a paged list with pull-to-refresh. onCreate wires the views and
 * listeners and then requests page 1. Later pages are requested by the scroll listener when the
 * last row comes into view, and a swipe restarts from page 1. Each page comes from
 * VodApi.ucPayOrderList on an io thread and is delivered on the main thread. It is converted from
 * UcPayOrderListBean items into VipOrderBean.VipOrderItem rows and handed to OrderAdapter. The
 * scroll listener, the refresh listener and the response callbacks all read and update the shared
 * fields currentPage, isLoading, hasMore and loadDisposable, all on the main thread.
 */
package cn.zentetra.vod.ui.member;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import adapter.OrderAdapter;

import api.VodApi;

import cn.zentetra.vod.R;
import cn.zentetra.vod.base.BaseActivity;
import cn.zentetra.vod.bean.BaseResult;
import cn.zentetra.vod.bean.UcPayOrderListBean;
import cn.zentetra.vod.bean.VipOrderBean;

import app.config.ThemeUtils;

import app.session.ApiGuard;
import app.session.ServiceLocator;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class VipOrderHistoryActivity extends BaseActivity {

    public RecyclerView recyclerView;
    public LinearLayout emptyView;
    public ImageView backButton;
    public SwipeRefreshLayout swipeRefreshLayout;
    public ProgressBar progressBar;
    public OrderAdapter adapter;

    /**
     * Next page number to request. It starts at 1 and a refresh resets it to 1. It only advances
     * after a response that carries data, so a failed page is requested again on the next scroll.
     */
    public int currentPage = 1;
    /**
     * True while a request is outstanding; it stops the scroll listener and loadOrders from
     * starting a second request.
     */
    public boolean isLoading = false;
    /**
     * Set in onSubscribe so that a refresh can dispose a request that is still in flight.
     */
    private Disposable loadDisposable;
    /**
     * Becomes false once a page comes back shorter than PAGE_SIZE, which stops the scroll listener
     * from requesting more pages until a refresh sets it back to true.
     */
    public boolean hasMore = true;
    public static final int PAGE_SIZE = 20;

    public static void start(Context context) {
        Intent intent = new Intent(context, VipOrderHistoryActivity.class);
        context.startActivity(intent);
    }

    @Override
    public int getLayoutResID() {
        return R.layout.activity_vip_order_history;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initListener();
        loadOrders(true);
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. getIdentifier returns 0 when no
     * such resource exists, and then 0 is returned, so the status bar spacer gets no height.
     */
    public final int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    @Override
    public void initView() {
        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        recyclerView = findViewById(R.id.recycler_view);
        emptyView = findViewById(R.id.layout_empty);
        progressBar = findViewById(R.id.progress_bar);
        backButton = findViewById(cn.zhuzhumeiju.android.R.id.iv_back);

        // 状态栏适配
        int statusBarHeight = getStatusBarHeight(this);
        // The layout's status_bar view is resized to the measured height so that the content below
        // starts under the system status bar.
        View statusBarView = findViewById(R.id.status_bar);
        ViewGroup.LayoutParams params = statusBarView.getLayoutParams();
        params.height = statusBarHeight;
        statusBarView.setLayoutParams(params);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new OrderAdapter();
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout.setColorSchemeColors(ThemeUtils.getSwipeColors(this));
    }

    @Override
    public void initListener() {
        backButton.setOnClickListener(this::onBackClick);
        swipeRefreshLayout.setOnRefreshListener(this::onRefresh);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                    // onScrolled fires many times per gesture, so no load starts while one is in
                    // flight or after the last short page.
                    if (!isLoading && hasMore) {
                        // Checks that the last visible row has reached the end of the data. For
                        // example, with the first visible row at 15, 5 rows on screen and 20
                        // items, 15 + 5 >= 20 requests the next page. findFirstVisibleItemPosition
                        // returns -1 when nothing is shown, and the second check excludes that
                        // case.
                        if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                                && firstVisibleItemPosition >= 0) {
                            loadNextPage();
                        }
                    }
                }
            }
        });
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onRefresh() {
        loadOrders(true);
    }

    /**
     * isRefresh replaces the list; otherwise the page is appended. isLoading keeps one request in
     * flight, so a page load made during a load returns without requesting, while a refresh
     * cancels the load in flight.
     */
    public final void loadOrders(boolean isRefresh) {
        // A refresh disposes the request in flight and clears isLoading, so the check below lets
        // the new page-1 request through; the disposed observer no longer delivers, so old and new
        // results can't mix.
        if (isRefresh) {
            currentPage = 1;
            hasMore = true;
            if (isLoading && loadDisposable != null) {
                loadDisposable.dispose();
                isLoading = false;
            }
        }

        // A non-refresh call made while a request is running returns here with no effect.
        if (isLoading) return;
        isLoading = true;

        // Only a refresh shows the progress bar; appended pages load without it.
        if (isRefresh) {
            progressBar.setVisibility(View.VISIBLE);
        }

        VodApi vodApi = ServiceLocator.INSTANCE.createJsonService(VodApi.class);
        // When the service can't be used, the loading flag and both indicators are reset so the
        // screen doesn't stay in a loading state and a later scroll or swipe can retry.
        if (ApiGuard.isUnavailable(vodApi)) {
            isLoading = false;
            swipeRefreshLayout.setRefreshing(false);
            progressBar.setVisibility(View.GONE);
            return;
        }

        vodApi.ucPayOrderList(currentPage, PAGE_SIZE, "vip")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseResult<UcPayOrderListBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        loadDisposable = d;
                    }

                    @Override
                    public void onNext(BaseResult<UcPayOrderListBean> result) {
                        // The flag and indicators are cleared before the data check, so a response
                        // without data still ends loading but leaves currentPage and the list
                        // unchanged.
                        isLoading = false;
                        swipeRefreshLayout.setRefreshing(false);
                        progressBar.setVisibility(View.GONE);

                        if (result != null && result.getData() != null) {
                            UcPayOrderListBean data = result.getData();
                            List<VipOrderBean.VipOrderItem> newOrders = convertOrders(data.getList());

                            if (newOrders == null) {
                                newOrders = new java.util.ArrayList<>();
                            }

                            // A full page means more may follow: 20 rows keeps hasMore true, while
                            // 7 rows marks the end.
                            hasMore = newOrders.size() >= PAGE_SIZE;

                            // isRefresh is captured from the call, so a refresh replaces the whole
                            // list and a next page is appended to it.
                            if (isRefresh) {
                                adapter.setData(newOrders);
                            } else {
                                adapter.addData(newOrders);
                            }

                            // After merging, the empty view replaces the list only when the
                            // adapter holds no rows at all.
                            if (adapter.getItemCount() == 0) {
                                emptyView.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            } else {
                                emptyView.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                            }

                            currentPage++;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the rows already shown stay visible, and the empty view
                        // appears only when nothing was loaded before; the error message is shown
                        // as a toast.
                        isLoading = false;
                        swipeRefreshLayout.setRefreshing(false);
                        progressBar.setVisibility(View.GONE);
                        if (adapter.getItemCount() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }
                        Toast.makeText(VipOrderHistoryActivity.this, "加载失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Maps each server order item field by field into the row type that OrderAdapter displays. A
     * null list gives an empty list, and a missing subject falls back to a default package name.
     * Duration is always set to 0 and remarks to "".
     */
    public final List<VipOrderBean.VipOrderItem> convertOrders(List<UcPayOrderListBean.Item> orders) {
        List<VipOrderBean.VipOrderItem> result = new java.util.ArrayList<>();
        if (orders == null) return result;
        for (UcPayOrderListBean.Item item : orders) {
            VipOrderBean.VipOrderItem vipItem = new VipOrderBean.VipOrderItem();
            vipItem.setOrderCode(item.getOrderNo());
            vipItem.setOrderStatus(item.getStatus());
            vipItem.setOrderStatusText(statusText(item.getStatus()));
            vipItem.setPackageName(item.getSubject() != null ? item.getSubject() : "会员充值");
            vipItem.setPackageDuration(0);
            vipItem.setOrderPrice(formatAmount(item.getAmountTotal()));
            vipItem.setOrderTimeFormat(formatTime(item.getCreatedAt()));
            vipItem.setOrderPayTimeFormat(formatTime(item.getPaidAt()));
            vipItem.setOrderPayType(item.getPaymentMethod());
            vipItem.setOrderRemarks("");
            result.add(vipItem);
        }
        return result;
    }

    /**
     * Formats with two decimals in the device locale, e.g. 30 becomes "30.00", or "30,00" where
     * the locale uses a comma separator.
     */
    public final String formatAmount(double amount) {
        return String.format(java.util.Locale.getDefault(), "%.2f", amount);
    }

    /**
     * Status 1 maps to paid and 0 to awaiting payment; every other value, negatives included, maps
     * to closed.
     */
    public final String statusText(int status) {
        if (status == 1) return "已支付";
        if (status == 0) return "待支付";
        return "已关闭";
    }

    public final void loadNextPage() {
        loadOrders(false);
    }

    /**
     * Turns an ISO-style timestamp into display form by replacing every "T" with a space and
     * removing each "+08:00"; any other offset stays in the text. Null or empty input gives "".
     */
    public final String formatTime(String time) {
        if (time == null || time.isEmpty()) return "";
        return time.replace("T", " ").replace("+08:00", "");
    }
}
