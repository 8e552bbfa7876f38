package cn.zentetra.vod.ui.member;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import api.VodApi;
import app.net.RequestSubscriber;
import app.net.callback.ApiCallback;
import app.session.ApiGuard;
import app.session.ServiceLocator;
import app.session.ToastUtils2;
import app.session.UserInfoConverter;
import app.session.UserSession;
import cn.zentetra.vod.R;
import cn.zentetra.vod.base.BaseActivity;
import cn.zentetra.vod.bean.PayChannelBean;
import cn.zentetra.vod.bean.PayVipPackageBean;
import cn.zentetra.vod.bean.UcPayCreateOrderRespBean;
import cn.zentetra.vod.bean.UcPayOrderStatusRespBean;
import cn.zentetra.vod.bean.UcPayStorefrontBean;
import cn.zentetra.vod.bean.UcUserProfileBean;
import cn.zentetra.vod.ui.pay.PayFragment;
import exception.ApiException;

/**
 * VIP 会员中心（商城）：套餐列表、支付渠道、下单与订单状态，下方嵌入 {@link PayFragment}（卡密兑换）。
 *
 * The storefront (user-center/user/pay/storefront) fills the package list and the channel choice.
 * Buying creates an order (user-center/user/pay/order/create), opens its pay URL outside the app,
 * and then only reads the order's status (user-center/user/pay/order/status): a few polls after
 * the order is made and one each time the screen comes back. Nothing here marks an order paid;
 * the status shown is the server's.
 */
public class MembershipActivity extends BaseActivity {

    /** Status codes of user-center/user/pay/order/status, as VipOrderHistoryActivity reads them. */
    public static final int ORDER_UNPAID = 0;
    public static final int ORDER_PAID = 1;

    private static final long POLL_INTERVAL_MS = 3000L;
    private static final int POLL_MAX = 20;

    public RecyclerView rvPackages;
    public VipPackageAdapter packageAdapter;
    public RadioGroup rgChannels;
    public TextView tvVipStatus;
    public TextView tvSelectedPrice;
    public TextView tvOrderStatus;
    public TextView tvEmpty;
    public Button btnBuy;

    public final List<PayChannelBean> channels = new ArrayList<>();
    public PayChannelBean selectedChannel;
    /** The last order made here; its status is read again on resume. Null before any order. */
    public String pendingOrderNo;
    public int pendingOrderStatus = -1;
    public boolean rechargeEnabled = true;
    private boolean creatingOrder;
    private int pollCount;
    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (pendingOrderNo == null || pendingOrderStatus != ORDER_UNPAID) return;
            if (pollCount >= POLL_MAX) return;
            pollCount++;
            queryOrderStatus(pendingOrderNo, true);
        }
    };

    /** Opens the membership page from wherever the app is (the top activity, else the app context). */
    public static void launch() {
        Activity top = null;
        try {
            top = ActivityUtils.getTopActivity();
        } catch (Exception ignored) {
        }
        Context context = top != null ? top : Utils.getApp();
        launch(context);
    }

    /** Same as {@link #launch()}; HomeFragment looks this one up by name. */
    public static void start() {
        launch();
    }

    public static void launch(Context context) {
        Intent intent = new Intent(context, MembershipActivity.class);
        // A membership page already on top is reused (PayFragment inside it launches it too).
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public int getLayoutResID() {
        return R.layout.activity_membership;
    }

    @Override
    public void initView() {
        super.initView();
        View statusBar = findViewById(R.id.status_bar);
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            ViewGroup.LayoutParams lp = statusBar.getLayoutParams();
            lp.height = getResources().getDimensionPixelSize(resId);
            statusBar.setLayoutParams(lp);
        }
        tvVipStatus = findViewById(R.id.tv_vip_status);
        rvPackages = findViewById(R.id.rv_packages);
        rgChannels = findViewById(R.id.rg_channels);
        tvSelectedPrice = findViewById(R.id.tv_selected_price);
        tvOrderStatus = findViewById(R.id.tv_order_status);
        tvEmpty = findViewById(R.id.tv_membership_empty);
        btnBuy = findViewById(R.id.btn_buy_vip);

        rvPackages.setLayoutManager(new LinearLayoutManager(this));
        packageAdapter = new VipPackageAdapter();
        packageAdapter.setListener(pkg -> updateSelectedPrice());
        rvPackages.setAdapter(packageAdapter);

        if (getSupportFragmentManager().findFragmentById(R.id.pay_fragment_container) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.pay_fragment_container, new PayFragment())
                    .commitNow();
        }
    }

    @Override
    public void initListener() {
        super.initListener();
        RelativeLayout rlBack = findViewById(R.id.rlBack);
        rlBack.setOnClickListener(v -> finish());
        findViewById(R.id.tv_order_history).setOnClickListener(v -> openOrderHistory());
        btnBuy.setOnClickListener(v -> buySelectedPackage());
        tvOrderStatus.setOnClickListener(v -> {
            if (pendingOrderNo != null) queryOrderStatus(pendingOrderNo, false);
        });
        rgChannels.setOnCheckedChangeListener((group, checkedId) -> {
            View checked = group.findViewById(checkedId);
            Object tag = checked != null ? checked.getTag() : null;
            selectedChannel = tag instanceof PayChannelBean ? (PayChannelBean) tag : null;
        });
    }

    /**
     * Opens VipOrderHistoryActivity. Started by class name (same as VipOrderHistoryActivity.start)
     * so this screen builds while that one does not compile yet.
     */
    public final void openOrderHistory() {
        Intent intent = new Intent();
        intent.setClassName(this, "cn.zentetra.vod.ui.member.VipOrderHistoryActivity");
        try {
            startActivity(intent);
        } catch (Exception e) {
            ToastUtils2.showShort(this, getString(R.string.membership_order_history_unavailable));
        }
    }

    @Override
    public void initData() {
        super.initData();
        showVipStatus();
        loadStorefront();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        loadStorefront();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showVipStatus();
        // Back from the pay page: read the order's state again (it is never set from here).
        if (pendingOrderNo != null && pendingOrderStatus == ORDER_UNPAID) {
            queryOrderStatus(pendingOrderNo, false);
        }
    }

    @Override
    protected void onDestroy() {
        pollHandler.removeCallbacks(pollRunnable);
        if (packageAdapter != null) packageAdapter.stopCountdown();
        super.onDestroy();
    }

    public final void showVipStatus() {
        if (tvVipStatus == null) return;
        if (!UserSession.hasSession()) {
            tvVipStatus.setText(R.string.membership_status_guest);
        } else if (UserSession.isVip()) {
            tvVipStatus.setText(R.string.membership_status_vip);
        } else {
            tvVipStatus.setText(R.string.membership_status_normal);
        }
    }

    public final void loadStorefront() {
        VodApi api = ServiceLocator.INSTANCE.createJsonService(VodApi.class);
        if (ApiGuard.isUnavailable(api)) return;
        RequestSubscriber.subscribeForActivity(this, api.getPayStorefront(), new ApiCallback<UcPayStorefrontBean>() {
            @Override
            public void onSuccess(UcPayStorefrontBean data) {
                applyStorefront(data);
            }

            @Override
            public void onError(ApiException e) {
                applyStorefront(null);
                ToastUtils2.showShort(MembershipActivity.this, getString(R.string.membership_load_failed));
            }
        });
    }

    public final void applyStorefront(UcPayStorefrontBean bean) {
        List<PayVipPackageBean> packages = bean != null ? bean.getVipList() : null;
        packageAdapter.setPackages(packages);
        packageAdapter.startCountdown();
        boolean empty = packages == null || packages.isEmpty();
        tvEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        rvPackages.setVisibility(empty ? View.GONE : View.VISIBLE);

        UcPayStorefrontBean.Setting setting = bean != null ? bean.getSetting() : null;
        // Only an explicit "off" from the server disables buying, like PayFragment's card switch.
        rechargeEnabled = setting == null || setting.isRechargeEnabled();

        channels.clear();
        rgChannels.removeAllViews();
        selectedChannel = null;
        if (bean != null && bean.getChannels() != null) {
            for (PayChannelBean channel : bean.getChannels()) {
                if (channel != null && !TextUtils.isEmpty(channel.getChannelCode())) channels.add(channel);
            }
        }
        for (int i = 0; i < channels.size(); i++) {
            PayChannelBean channel = channels.get(i);
            RadioButton rb = new RadioButton(this);
            rb.setId(View.generateViewId());
            String name = channel.getDisplayName();
            rb.setText(TextUtils.isEmpty(name) ? channel.getChannelCode() : name);
            rb.setTag(channel);
            rgChannels.addView(rb);
            if (i == 0) rb.setChecked(true);
        }
        if (!channels.isEmpty()) selectedChannel = channels.get(0);
        rgChannels.setVisibility(channels.isEmpty() ? View.GONE : View.VISIBLE);

        boolean canBuy = rechargeEnabled && !empty;
        btnBuy.setEnabled(canBuy);
        btnBuy.setText(rechargeEnabled ? R.string.membership_buy_now : R.string.membership_recharge_closed);
        updateSelectedPrice();
    }

    public final void updateSelectedPrice() {
        PayVipPackageBean pkg = packageAdapter.getSelectedPackage();
        if (pkg == null) {
            tvSelectedPrice.setText("");
            return;
        }
        tvSelectedPrice.setText(String.format(Locale.getDefault(), "%s  ¥%.2f",
                pkg.getDisplayName() != null ? pkg.getDisplayName() : "", pkg.getEffectivePriceCny()));
    }

    public final void buySelectedPackage() {
        if (!UserSession.hasSession()) {
            ToastUtils2.showShort(this, getString(R.string.membership_login_first));
            Intent login = new Intent();
            login.setClassName(this, "cn.zentetra.vod.ui.login.LoginActivity");
            try {
                startActivity(login);
            } catch (Exception ignored) {
            }
            return;
        }
        if (!rechargeEnabled) {
            ToastUtils2.showShort(this, getString(R.string.membership_recharge_closed));
            return;
        }
        PayVipPackageBean pkg = packageAdapter.getSelectedPackage();
        if (pkg == null) {
            ToastUtils2.showShort(this, getString(R.string.membership_choose_package));
            return;
        }
        if (creatingOrder) return;
        VodApi api = ServiceLocator.INSTANCE.createJsonService(VodApi.class);
        if (ApiGuard.isUnavailable(api)) return;

        Map<String, Object> body = new HashMap<>();
        body.put("bizType", "vip");
        body.put("packageId", pkg.getId());
        if (selectedChannel != null) {
            body.put("channelCode", selectedChannel.getChannelCode());
        }
        body.put("platform", "android");
        creatingOrder = true;
        btnBuy.setEnabled(false);
        RequestSubscriber.subscribeForActivity(this, api.createPayOrder(body), new ApiCallback<UcPayCreateOrderRespBean>() {
            @Override
            public void onSuccess(UcPayCreateOrderRespBean data) {
                creatingOrder = false;
                btnBuy.setEnabled(rechargeEnabled);
                onOrderCreated(data);
            }

            @Override
            public void onError(ApiException e) {
                creatingOrder = false;
                btnBuy.setEnabled(rechargeEnabled);
                String msg = e.getMessage();
                ToastUtils2.showShort(MembershipActivity.this,
                        TextUtils.isEmpty(msg) ? getString(R.string.membership_order_failed) : msg);
            }
        });
    }

    public final void onOrderCreated(UcPayCreateOrderRespBean data) {
        if (data == null || TextUtils.isEmpty(data.getOrderNo())) {
            ToastUtils2.showShort(this, getString(R.string.membership_order_failed));
            return;
        }
        pendingOrderNo = data.getOrderNo();
        showOrderStatus(ORDER_UNPAID);
        String payUrl = data.getPayUrl();
        if (!TextUtils.isEmpty(payUrl)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(payUrl)));
            } catch (Exception e) {
                ToastUtils2.showShort(this, getString(R.string.membership_open_pay_failed));
            }
        }
        pollCount = 0;
        pollHandler.removeCallbacks(pollRunnable);
        pollHandler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
    }

    /** Reads an order's status from the server; {@code fromPoll} schedules the next poll while unpaid. */
    public final void queryOrderStatus(String orderNo, boolean fromPoll) {
        VodApi api = ServiceLocator.INSTANCE.createJsonService(VodApi.class);
        if (ApiGuard.isUnavailable(api)) return;
        RequestSubscriber.subscribeForActivity(this, api.getPayOrderStatus(orderNo), new ApiCallback<UcPayOrderStatusRespBean>() {
            @Override
            public void onSuccess(UcPayOrderStatusRespBean data) {
                if (!orderNo.equals(pendingOrderNo) || data == null) return;
                showOrderStatus(data.getStatus());
                if (data.getStatus() == ORDER_PAID) {
                    pollHandler.removeCallbacks(pollRunnable);
                    ToastUtils2.showShort(MembershipActivity.this, getString(R.string.membership_order_paid));
                    // The status is read from the profile, which is loaded again now that VIP is granted.
                    RequestSubscriber.subscribeForActivity(MembershipActivity.this, api.getUserProfile(), new ApiCallback<UcUserProfileBean>() {
                        @Override
                        public void onSuccess(UcUserProfileBean profile) {
                            UserSession.setUserInfo(UserInfoConverter.toUserInfo(profile));
                            showVipStatus();
                        }

                        @Override
                        public void onError(ApiException e) {
                        }
                    });
                } else if (fromPoll && data.getStatus() == ORDER_UNPAID) {
                    pollHandler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
                }
            }

            @Override
            public void onError(ApiException e) {
                if (fromPoll) pollHandler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
            }
        });
    }

    public final void showOrderStatus(int status) {
        pendingOrderStatus = status;
        int text;
        if (status == ORDER_PAID) {
            text = R.string.membership_order_status_paid;
        } else if (status == ORDER_UNPAID) {
            text = R.string.membership_order_status_unpaid;
        } else {
            text = R.string.membership_order_status_closed;
        }
        tvOrderStatus.setVisibility(View.VISIBLE);
        tvOrderStatus.setText(getString(text, pendingOrderNo != null ? pendingOrderNo : ""));
    }
}
