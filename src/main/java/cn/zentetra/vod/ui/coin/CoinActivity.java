/*
 * Shows the user's coin balance, a paged coin history and up to three cards for trading coins for
 * membership time. Each onResume fetches the profile and the storefront's exchange rules through
 * VodApi, plus the first history page when there is a session, and the callbacks fill the shared
 * fields and views. The activity's records list is handed to the adapter, and the page, hasMore,
 * loadingMore and refreshing flags decide when paging calls may run. An exchange goes from the
 * card click to a local balance check, a confirm dialog and the server request, then reloads all
 * three data sources.
 */
package cn.zentetra.vod.ui.coin;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;

import api.VodApi;

import app.config.ConfigStore2;
import app.config.MemberGroupManager;
import app.net.RequestSubscriber;
import app.net.callback.ApiCallback;
import exception.ApiException;
import app.session.ApiGuard;
import app.session.DrawableUtil;
import app.session.RetrofitManager;
import app.session.UserInfoConverter;
import app.session.UserSession;

import cn.zentetra.vod.App;
import cn.zentetra.vod.R;
import cn.zentetra.vod.base.BaseActivity;
import cn.zentetra.vod.bean.LoginBean;
import cn.zentetra.vod.bean.PointsLogBean;
import cn.zentetra.vod.bean.StartBean;
import cn.zentetra.vod.bean.UcPayStorefrontBean;
import cn.zentetra.vod.bean.UcUserProfileBean;
import cn.zentetra.vod.bean.UserInfoBean;
import cn.zentetra.vod.ui.task.TaskCenterActivity;

import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Points activity for displaying point information, records, and exchange options.
 */
public class CoinActivity extends BaseActivity {
    private TextView coinCountText;
    private RecyclerView recyclerView;
    private RecordAdapter adapter;
    private LinearLayout loadMoreLayout;
    private ProgressBar loadMoreProgress;
    private TextView loadMoreText;
    private TextView loadMoreEndText;
    private TextView vipTitle1;
    private TextView vipTitle2;
    private TextView vipTitle3;
    private TextView vipGroup1;
    private TextView vipGroup2;
    private TextView vipGroup3;
    private TextView vipPrice1;
    private TextView vipPrice2;
    private TextView vipPrice3;
    private Button exchangeButton1;
    private Button exchangeButton2;
    private Button exchangeButton3;
    private TextView exchangeHint;
    private LinearLayout exchangeSection;
    private CardView exchangeCard1;
    private CardView exchangeCard2;
    private CardView exchangeCard3;
    /**
     * Accumulated history rows for every page loaded so far; after a successful load the adapter
     * holds this same list instance, which is why loadRecords must notify the adapter right after
     * clearing it.
     */
    private final List<CoinRecord> records = new ArrayList<>();
    private UserInfoBean userInfo;
    /**
     * 1-based page number of the last history page requested; loadRecords resets it to 1, loadMore
     * increments it before the call and decrements it again on error.
     */
    private int page = 1;
    private static final int PAGE_SIZE = 10;
    /**
     * Paging guards: loadingMore is true while a next-page request is in flight, hasMore turns
     * false once the server total is reached, and refreshing blocks a second first-page load from
     * overlapping the first.
     */
    private boolean loadingMore = false;
    private boolean hasMore = true;
    private boolean refreshing = false;
    /**
     * Parallel arrays indexed by exchange card slot 0–2, filled from the first three storefront
     * rules and zeroed by resetRuleData; a ruleId of 0 marks an empty slot that onExchangeClicked
     * ignores.
     */
    private final long[] ruleIds = {0L, 0L, 0L};
    private final int[] coinCosts = {0, 0, 0};
    private final long[] groupIds = {0L, 0L, 0L};
    private final int[] durationDays = {0, 0, 0};
    /**
     * Default label kept in a slot until a rule supplies a resolved group name.
     */
    private final String[] groupNames = {"VIP会员", "VIP会员", "VIP会员"};

    @Override
    public int getLayoutResID() {
        return R.layout.activity_coin;
    }

    /**
     * Returns 0 when the platform has no status_bar_height dimension, which collapses the spacer
     * view in initView.
     */
    private int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void initListener() {
        super.initListener();
        
        // Setup back button
        findViewById(cn.zhuzhumeiju.android.R.id.iv_back).setOnClickListener(v -> finish());

        // Setup help button
        findViewById(R.id.iv_help).setOnClickListener(v -> {
            showHelpDialog();
        });

        // Setup get coins button
        findViewById(R.id.btn_get_coins).setOnClickListener(v -> {
            // 跳转到赚金币页面
            TaskCenterActivity.start();
        });

        // Each button passes its fixed slot index, so card N always reads slot N of the rule
        // arrays.
        exchangeButton1.setOnClickListener(v -> onExchangeClicked(0));
        exchangeButton2.setOnClickListener(v -> onExchangeClicked(1));
        exchangeButton3.setOnClickListener(v -> onExchangeClicked(2));
        
        // Setup view all button
        findViewById(R.id.tv_view_all).setOnClickListener(v -> {
            // Paging history only makes sense with a session; without one the list shows
            // placeholder rows.
            if (!UserSession.hasSession()) {
                ToastUtils.showShort("请先登录");
                return;
            }
            // Shows the end toast both when every record is already loaded and while a page
            // request is still running.
            if (hasMore && !loadingMore) {
                loadMore();
            } else {
                ToastUtils.showShort("没有更多记录了");
            }
        });

        // Setup load more button
        loadMoreLayout.setOnClickListener(v -> {
            if (hasMore && !loadingMore) {
                loadMore();
            }
        });
    }

    @Override
    public void initView() {
        super.initView();
        // Sizes the status_bar spacer view to the system status bar height so the content starts
        // below it.
        int statusBarHeight = getStatusBarHeight(this);
        View statusBar = findViewById(R.id.status_bar);
        ViewGroup.LayoutParams layoutParams = statusBar.getLayoutParams();
        layoutParams.height = statusBarHeight;
        statusBar.setLayoutParams(layoutParams);
        
        // Initialize coin count text
        coinCountText = findViewById(R.id.tv_coin_count);
        
        // Initialize RecyclerView
        recyclerView = findViewById(R.id.rv_coin_record);
        // Creates the adapter with its own empty list; it switches to the shared records list only
        // on the first successful load.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecordAdapter();
        recyclerView.setAdapter(adapter);
        
        // Initialize load more layout
        loadMoreLayout = findViewById(R.id.ll_load_more);
        loadMoreProgress = findViewById(R.id.progress_load_more);
        loadMoreText = findViewById(R.id.tv_load_more);
        loadMoreEndText = findViewById(R.id.tv_load_more_end);

        // Initialize VIP exchange titles
        vipTitle1 = findViewById(R.id.tv_vip_title_1);
        vipTitle2 = findViewById(R.id.tv_vip_title_2);
        vipTitle3 = findViewById(R.id.tv_vip_title_3);
        vipGroup1 = findViewById(R.id.tv_vip_group_1);
        vipGroup2 = findViewById(R.id.tv_vip_group_2);
        vipGroup3 = findViewById(R.id.tv_vip_group_3);
        vipPrice1 = findViewById(R.id.tv_vip_price_1);
        vipPrice2 = findViewById(R.id.tv_vip_price_2);
        vipPrice3 = findViewById(R.id.tv_vip_price_3);

        // Initialize exchange buttons and section
        exchangeButton1 = findViewById(R.id.btn_exchange_1);
        exchangeButton2 = findViewById(R.id.btn_exchange_2);
        exchangeButton3 = findViewById(R.id.btn_exchange_3);
        exchangeSection = findViewById(R.id.ll_coin_exchange_section);
        exchangeCard1 = findViewById(R.id.card_exchange_1);
        exchangeCard2 = findViewById(R.id.card_exchange_2);
        exchangeCard3 = findViewById(R.id.card_exchange_3);
        exchangeHint = findViewById(R.id.tv_coin_exchange_hint);
        
    }

    @Override
    public boolean isUseEventBus() {
        return true;
    }

    @Override
    public void onResume() {
        // Reloads on every resume so the balance, rules and history reflect changes made on other
        // screens, such as earning coins in the task center.
        super.onResume();
        // Refresh user data
        loadUserProfile();
        loadExchangeRules();
        
        // Load data based on login state
        if (UserSession.hasSession()) {
            loadRecords();
        } else {
            // Show placeholder data when not logged in
            adapter.updateRecords(buildPlaceholderRecords());
        }
    }
    /**
     * Redraws the balance from the userInfo field set by loadUserProfile; the posted bean itself
     * is not read.
     */
    @Subscribe
    public void onUserInfoChanged(UserInfoBean userInfo) {
        updateCoinCount();
    }
    
    /**
     * Update coin count display
     */
    private void updateCoinCount() {
        // Does nothing until the first profile response arrives, leaving the layout's own coin
        // text in place.
        if (userInfo != null) {
            coinCountText.setText(String.valueOf(userInfo.getCoins()));
            updateExchangeHint();
        }
    }
    
    /**
     * Update load more view state
     */
    private void updateLoadMoreView() {
        // With more pages left it shows the load-more row in its idle state; otherwise it hides
        // the row and shows the end-of-list text.
        if (hasMore) {
            setLoadingMore(false);
            loadMoreEndText.setVisibility(View.GONE);
        } else {
            loadMoreLayout.setVisibility(View.GONE);
            loadMoreEndText.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * CoinRecord class
     */
   public static class CoinRecord {
        private String title;
        private String time;
        private String amount;
        
        /**
         * Immutable display row; amount is a preformatted signed string whose first character the
         * adapter uses to choose the text color.
         */
        public CoinRecord(String title, String time, String amount) {
            this.title = title;
            this.time = time;
            this.amount = amount;
        }
        
        public String getTitle() {
            return title;
        }
        
        public String getTime() {
            return time;
        }
        
        public String getAmount() {
            return amount;
        }
    }
    
    /**
     * Record adapter
     */
   private class RecordAdapter extends RecyclerView.Adapter<RecordViewHolder> {
        /**
         * Replaced wholesale by updateRecords rather than copied, so it may be the activity's
         * records list or a fresh empty list.
         */
        private List<CoinRecord> records = new ArrayList<>();
        
        @NonNull
        @Override
        public RecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_coin_record, parent, false);
            return new RecordViewHolder(view);
        }
        
        @Override
        public void onBindViewHolder(@NonNull RecordViewHolder holder, int position) {
            CoinRecord record = records.get(position);
            holder.titleView.setText(record.getTitle());
            holder.timeView.setText(record.getTime());
            holder.amountView.setText(record.getAmount());
            
            // Set color based on amount
            if (record.getAmount().startsWith("-")) {
                holder.amountView.setTextColor(getResources().getColor(android.R.color.holo_red_light));
            } else if (record.getAmount().startsWith("+")) {
                holder.amountView.setTextColor(getResources().getColor(android.R.color.holo_green_light));
            } else {
                holder.amountView.setTextColor(getResources().getColor(android.R.color.holo_orange_dark));
            }
        }
        
        @Override
        public int getItemCount() {
            return records.size();
        }
        
        public void updateRecords(List<CoinRecord> records) {
            // Keeps a reference to the caller's list instead of copying it, then redraws every
            // row.
            this.records = records;
            notifyDataSetChanged();
        }
    }
    
    /**
     * Record view holder
     */
   private static class RecordViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView timeView;
        public TextView amountView;
        
        public RecordViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_record_title);
            timeView = itemView.findViewById(R.id.tv_record_time);
            amountView = itemView.findViewById(R.id.tv_record_coin);
        }
    }
    
    /**
     * Adds an extra note only when the user's current group ranks at least as high as the target
     * but is a different group. For example, current level 2 against a target at level 1 gives the
     * longer text; the same group, or an unknown level on either side, gives the short one.
     */
    private String buildExchangeDescription(long targetGroupId, String targetGroupName, int durationDays) {
        // A null or blank group name falls back to a generic target-group label.
        String targetName = targetGroupName == null || targetGroupName.trim().isEmpty() ?
                "目标会员组" : targetGroupName;
        if (hasEqualOrHigherLevel(targetGroupId) && getCurrentGroupId() != (int) targetGroupId) {
            return "当前会员组为 " + getGroupName(getCurrentGroupId()) +
                    "，等级不低于目标组。\n" +
                    "兑换后只增加 " + targetName + " 的 " + durationDays + " 天时长，不会增加当前会员组或其他会员组时长。";
        }
        return "兑换后只增加 " + targetName + " 的 " + durationDays + " 天时长，不会增加其他会员组时长。";
    }

    private void loadRecords() {
        // Needs a session, and skips the call while an earlier refresh is still pending.
        if (!UserSession.hasSession() || refreshing) return;
        refreshing = true;
        
        VodApi api = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
        // Clears the flag on this early return, since no callback would ever clear it.
        if (ApiGuard.isApiMissing(api)) {
            refreshing = false;
            return;
        }
        
        // Resets paging state and empties the list before the request, so the view shows no stale
        // rows while page 1 loads.
        page = 1;
        records.clear();
        adapter.notifyDataSetChanged();
        setLoadingMore(false);
        loadMoreEndText.setVisibility(View.GONE);

        RequestSubscriber.subscribeForActivity(this,
                api.getPointsLog(page, PAGE_SIZE, null, null, null),
                new ApiCallback<PointsLogBean>() {
                    @Override
                    public void onSuccess(PointsLogBean data) {
                        refreshing = false;
                        if (data != null && data.getList() != null && !data.getList().isEmpty()) {
                            List<CoinRecord> parsed = parseRecordItems(data.getList());
                            records.addAll(parsed);
                            adapter.updateRecords(records);
                            // More pages exist while the reported total exceeds the rows requested
                            // so far; for a total of 25 with PAGE_SIZE 10, page 1 gives 25 > 10,
                            // so true.
                            hasMore = data.getTotal() > page * PAGE_SIZE;
                            updateLoadMoreView();
                        } else {
                            // An empty or missing list hands the adapter a fresh empty list and
                            // ends paging.
                            adapter.updateRecords(new ArrayList<>());
                            hasMore = false;
                            updateLoadMoreView();
                            ToastUtils.showShort("暂无金币记录");
                        }
                    }

                    @Override
                    public void onError(ApiException e) {
                        refreshing = false;
                        ToastUtils.showShort("获取金币记录失败：" + e.getMessage());
                        // On error hasMore and the load-more row are left unchanged; only the rows
                        // are emptied.
                        adapter.updateRecords(new ArrayList<>());
                    }
                }
        );
    }

    private List<CoinRecord> parseRecordItems(List<PointsLogBean.PointsLogItem> pointsLogItems) {
        List<CoinRecord> result = new ArrayList<>();
        // Builds one formatter per call because SimpleDateFormat is not thread-safe, so it is not
        // shared as a field.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

        for (PointsLogBean.PointsLogItem item : pointsLogItems) {
            // 过滤掉金币数为 0 的记录
            if (item.getPlogPoints() == 0) continue;

            // 优先使用备注作为标题，如果为空则使用类型文本
            String title = item.getPlogTypeText();
            // The remark wins over the type text whenever it is non-empty, so the title is the
            // type text only when the remark is null or "".
            if (!StringUtils.isEmpty(item.getPlogRemarks())) {
                title = item.getPlogRemarks();
            }

            // plogTime is in seconds and Date expects milliseconds, so 1700000000 becomes
            // 1700000000000L; the long literal keeps the multiplication from overflowing int.
            String time = dateFormat.format(new Date(item.getPlogTime() * 1000L));
            
            // 根据 pointsChange 判断是收入还是支出，然后设置相应的金额前缀
            // pointsChange: 1=增加, -1=消耗, 其他值按金额正负处理
            String amountStr;
            // A pointsChange of 1 forces "+" and -1 forces "-" using the absolute value, so -1
            // with either 5 or -5 points shows "-5". Any other code follows the number's own sign:
            // 7 becomes "+7" and -3 stays "-3".
            if (item.getPointsChange() == 1) {
                // 收入，添加 + 号
                amountStr = "+" + item.getPlogPoints();
            } else if (item.getPointsChange() == -1) {
                // 支出，添加 - 号
                amountStr = "-" + Math.abs(item.getPlogPoints());
            } else {
                // 其他情况，如果金额为正添加 + 号
                if (item.getPlogPoints() > 0) {
                    amountStr = "+" + item.getPlogPoints();
                } else {
                    amountStr = String.valueOf(item.getPlogPoints());
                }
            }
            result.add(new CoinRecord(title, time, amountStr));
        }

        return result;
    }

    /**
     * Fixed sample rows shown to signed-out users; they are not server data and are never merged
     * into records.
     */
    private List<CoinRecord> buildPlaceholderRecords() {
        List<CoinRecord> list = new ArrayList<>();
        list.add(new CoinRecord("??????", "2023-06-15 08:30", "+10"));
        list.add(new CoinRecord("??????", "2023-06-14 20:15", "+20"));
        list.add(new CoinRecord("????????", "2023-06-14 18:45", "+10"));
        list.add(new CoinRecord("????????", "2023-06-13 12:30", "+10"));
        list.add(new CoinRecord("??7???", "2023-06-10 09:25", "-1200"));
        return list;
    }

    /**
     * Runs without a session check, so a signed-out user may see the failure toast on each resume.
     */
    private void loadUserProfile() {
        VodApi api = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
        if (ApiGuard.isApiMissing(api)) {
            return;
        }

        RequestSubscriber.subscribeForActivity(this,
                api.getUserProfile(),
                new ApiCallback<UcUserProfileBean>() {
                    @Override
                    public void onSuccess(UcUserProfileBean data) {
                        // Converts the profile into the UserInfoBean that the balance, hint and
                        // level checks all read.
                        userInfo = UserInfoConverter.toUserInfo(data);
                        updateCoinCount();
                    }

                    @Override
                    public void onError(ApiException e) {
                        ToastUtils.showShort("获取用户信息失败：" + e.getMessage());
                    }
                }
        );
    }

    /**
     * Any missing API, disabled feature, empty rule list or error hides the whole exchange
     * section.
     */
    private void loadExchangeRules() {
        VodApi api = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
        if (ApiGuard.isApiMissing(api)) {
            if (exchangeSection != null) exchangeSection.setVisibility(View.GONE);
            return;
        }

        RequestSubscriber.subscribeForActivity(this,
                api.getPayStorefront(),
                new ApiCallback<UcPayStorefrontBean>() {
                    @Override
                    public void onSuccess(UcPayStorefrontBean data) {
                        // Clears every slot and hides all cards first, so slots not filled by this
                        // response stay empty and their buttons stay disabled.
                        resetRuleData();
                        if (data == null || data.getCoinExchange() == null || !data.getCoinExchange().isEnabled()) {
                            if (exchangeSection != null) exchangeSection.setVisibility(View.GONE);
                            return;
                        }

                        List<UcPayStorefrontBean.CoinExchangeRule> rules = data.getCoinExchange().getRules();
                        if (rules == null || rules.isEmpty()) {
                            if (exchangeSection != null) exchangeSection.setVisibility(View.GONE);
                            return;
                        }

                        if (exchangeSection != null) exchangeSection.setVisibility(View.VISIBLE);
                        
                        // 手动获取每个Card和TextView的引用
                        CardView[] cards = {exchangeCard1, exchangeCard2, exchangeCard3};
                        TextView[] titles = {vipTitle1, vipTitle2, vipTitle3};
                        TextView[] groups = {vipGroup1, vipGroup2, vipGroup3};
                        TextView[] prices = {vipPrice1, vipPrice2, vipPrice3};
                        Button[] buttons = {exchangeButton1, exchangeButton2, exchangeButton3};
                        
                        // Only three cards exist: 5 rules fill slots 0–2 and ignore the rest,
                        // while 2 rules leave slot 2 hidden from the reset.
                        int count = Math.min(rules.size(), 3);
                        
                        for (int i = 0; i < count; i++) {
                            UcPayStorefrontBean.CoinExchangeRule rule = rules.get(i);
                            ruleIds[i] = rule.getId();
                            coinCosts[i] = rule.getCoinCost();
                            groupIds[i] = rule.getMemberGroupId();
                            durationDays[i] = rule.getDurationDays();
                            groupNames[i] = getGroupName(rule.getMemberGroupId());
                            
                            // 设置标题
                            String displayTitle = rule.getDisplayTitle();
                            // A blank title becomes a generic "N days" label; a given title
                            // without the day character gets the duration appended, so "Gold" with
                            // 30 days becomes "Gold · 30天".
                            if (displayTitle == null || displayTitle.trim().isEmpty()) {
                                displayTitle = "会员 " + rule.getDurationDays() + " 天";
                            } else if (rule.getDurationDays() > 0 && !displayTitle.contains("天")) {
                                displayTitle = displayTitle + " · " + rule.getDurationDays() + "天";
                            }
                            titles[i].setText(displayTitle);
                            groups[i].setText("目标会员组：" + groupNames[i]);
                            prices[i].setText(rule.getCoinCost() + "金币");
                            
                            // 显示卡片
                            cards[i].setVisibility(View.VISIBLE);
                            buttons[i].setEnabled(true);
                        }
                        // The hint depends on userInfo, which may arrive before or after this
                        // response, so both callbacks refresh it.
                        updateExchangeHint();
                    }

                    @Override
                    public void onError(ApiException e) {
                        if (exchangeSection != null) exchangeSection.setVisibility(View.GONE);
                    }
                }
        );
    }

    private void resetRuleData() {
        for (int i = 0; i < ruleIds.length; i++) {
            ruleIds[i] = 0L;
            coinCosts[i] = 0;
            groupIds[i] = 0L;
            durationDays[i] = 0;
            groupNames[i] = "VIP会员";
        }
        // Null checks cover a callback arriving before initView has bound the views; one check per
        // group assumes all three cards or buttons are bound together.
        if (exchangeCard1 != null) {
            exchangeCard1.setVisibility(View.GONE);
            exchangeCard2.setVisibility(View.GONE);
            exchangeCard3.setVisibility(View.GONE);
        }
        if (exchangeButton1 != null) {
            exchangeButton1.setEnabled(false);
            exchangeButton2.setEnabled(false);
            exchangeButton3.setEnabled(false);
        }
    }

    private void updateExchangeHint() {
        if (exchangeHint == null) return;
        int currentGroupId = getCurrentGroupId();
        // A current group id of 0 means there is no profile or member info yet, so the generic
        // hint is shown.
        if (currentGroupId > 0) {
            exchangeHint.setText("当前会员组：" + getGroupName(currentGroupId) +
                    "。兑换只增加所选目标会员组时长，不会增加其他会员组时长");
        } else {
            exchangeHint.setText("金币兑换只增加所选目标会员组时长，不会增加其他会员组时长");
        }
    }

    private int getCurrentGroupId() {
        // Returns 0 when the profile or its member info is not loaded yet; getMemberGroupLevel and
        // getGroupName treat 0 as no group.
        if (userInfo == null || userInfo.getMemberInfo() == null) {
            return 0;
        }
        return userInfo.getMemberInfo().getMemberGroupId();
    }

    private boolean hasEqualOrHigherLevel(long targetGroupId) {
        int currentLevel = getMemberGroupLevel(getCurrentGroupId());
        int targetLevel = getMemberGroupLevel(targetGroupId);
        // Integer.MIN_VALUE stands for unknown level, and any unknown side makes the result false.
        return currentLevel != Integer.MIN_VALUE
                && targetLevel != Integer.MIN_VALUE
                && currentLevel >= targetLevel;
    }

    private int getMemberGroupLevel(long groupId) {
        // Caps ids above the int range so the int fallbacks below cannot wrap to negative values.
        int safeGroupId = groupId > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) groupId;
        StartBean config = App.startBean;
        if (config != null && config.getMemberGroups() != null) {
            // Levels configured in the startup data take precedence, matched against the full long
            // id.
            for (StartBean.MemberGroupItem item : config.getMemberGroups()) {
                if (item != null && item.getGroupId() == groupId) {
                    return item.getLevel();
                }
            }
        }
        // Fallback when the id is not configured: group 4 is level 2, group 3 is level 1, any
        // other positive id is level 0, and 0 or negative ids are unknown.
        if (safeGroupId == 4) return 2;
        if (safeGroupId == 3) return 1;
        return safeGroupId > 0 ? 0 : Integer.MIN_VALUE;
    }

    private String getGroupName(long groupId) {
        int safeGroupId = groupId > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) groupId;
        // A configured non-blank name is used trimmed; otherwise the VIP/SVIP checks, then a name
        // built from the numeric id, then a generic label for ids of 0 or less.
        String configuredName = MemberGroupManager.getLevelName(safeGroupId);
        if (configuredName != null && !configuredName.trim().isEmpty()) {
            return configuredName.trim();
        }
        if (MemberGroupManager.isSvipGroup(safeGroupId)) return "SVIP会员";
        if (MemberGroupManager.isVipOnly(safeGroupId)) return "VIP会员";
        return safeGroupId > 0 ? "会员组" + safeGroupId : "会员";
    }

    private void confirmExchange(long ruleId, String vipName, int coinCost, long targetGroupId, String targetGroupName, int durationDays) {
        if (!UserSession.hasSession()) {
            ToastUtils.showShort("请先登录");
            return;
        }
        // Without a loaded profile the local balance check is skipped and the server decides.
        if (userInfo != null && userInfo.getCoins() < coinCost) {
            showInsufficientCoinsDialog(userInfo.getCoins(), coinCost);
            return;
        }
        showExchangeConfirmDialog(vipName, String.valueOf(coinCost), ruleId, targetGroupId, targetGroupName, durationDays);
    }

    private void onExchangeClicked(int index) {
        // Guards the fixed three-slot arrays; an unfilled slot has ruleId 0 and the click does
        // nothing.
        if (index < 0 || index > 2) return;
        long ruleId = ruleIds[index];
        if (ruleId <= 0) return;
        
        // 会员名称取自对应卡片的标题
        TextView[] titles = {vipTitle1, vipTitle2, vipTitle3};
        // Uses the card title as shown on screen, which already includes any appended duration.
        String vipName = titles[index].getText().toString();
        
        confirmExchange(ruleId, vipName, coinCosts[index], groupIds[index], groupNames[index], durationDays[index]);
    }

    private void requestExchange(long ruleId, String targetGroupName, int durationDays, long targetGroupId, int coinCost) {
        VodApi api = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
        if (ApiGuard.isApiMissing(api)) {
            return;
        }

        // 显示加载中对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Non-cancelable progress dialog, so only a callback can close it.
        View loadingView = LayoutInflater.from(this).inflate(R.layout.dialog_loading, null);
        TextView loadingText = loadingView.findViewById(R.id.tv_loading_text);
        loadingText.setText("兑换中...");
        
        AlertDialog dialog = builder.setView(loadingView)
                .setCancelable(false)
                .create();
        dialog.show();

        Map<String, Object> params = new HashMap<>();
        // Only the rule id is sent; the other arguments serve the messages shown afterwards.
        params.put("ruleId", ruleId);

        RequestSubscriber.subscribeForActivity(this,
                api.userPayCoinExchange(params),
                new ApiCallback<Object>() {
                    @Override
                    public void onSuccess(Object data) {
                        dialog.dismiss();
                        ToastUtils.showShort("兑换成功");
                        // Posts a LoginBean on the default EventBus after a successful exchange,
                        // then reloads the balance, history and rules.
                        EventBus.getDefault().post(new LoginBean());
                        loadUserProfile();
                        loadRecords();
                        loadExchangeRules();
                        showExchangeSuccessDialog("兑换成功，已增加 " + targetGroupName + " " + durationDays + " 天时长。\n\n"
                                + buildExchangeDescription(targetGroupId, targetGroupName, durationDays));
                    }

                    @Override
                    public void onError(ApiException e) {
                        dialog.dismiss();
                        String message = e.getMessage();
                        // Error text containing the words for insufficient or for coins opens the
                        // insufficient-coins dialog; any other error shows a toast.
                        if (message != null && (message.contains("不足") || message.contains("金币"))) {
                            // Passes -1 when no profile is loaded, which makes the dialog omit the
                            // available-coins line.
                            showInsufficientCoinsDialog(userInfo == null ? -1 : userInfo.getCoins(), coinCost);
                        } else {
                            ToastUtils.showShort("兑换失败：" + message);
                        }
                    }
                }
        );
    }
    
    /**
     * 显示兑换确认对话框
     */
    private void showExchangeConfirmDialog(String vipName, String coinCost, long ruleId, long targetGroupId, String targetGroupName, int durationDays) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_help_info, null);
        AlertDialog dialog = builder.setView(dialogView).create();
        
        TextView titleView = dialogView.findViewById(R.id.tv_dialog_title);
        TextView contentView = dialogView.findViewById(R.id.tv_dialog_content);
        Button confirmButton = dialogView.findViewById(R.id.btn_dialog_confirm);
        ImageView closeButton = dialogView.findViewById(R.id.iv_dialog_close);
        
        // 设置弹窗标题和内容
        titleView.setText("兑换确认");
        // Repeats the target group and duration so the user sees which group gains time before the
        // request is sent.
        contentView.setText("确定使用 " + coinCost + " 金币兑换 " + targetGroupName + "「" + vipName + "」吗？\n\n" + buildExchangeDescription(targetGroupId, targetGroupName, durationDays));
        
        // 设置按钮文本
        confirmButton.setText("确认兑换");
        
        // 设置确认按钮点击事件
        confirmButton.setOnClickListener(v -> {
            dialog.dismiss();
            // coinCost came from String.valueOf(int) in confirmExchange, so parseInt restores the
            // same number.
            requestExchange(ruleId, targetGroupName, durationDays, targetGroupId, Integer.parseInt(coinCost));
        });
        
        // 设置关闭按钮点击事件
        closeButton.setOnClickListener(v -> {
            dialog.dismiss();
        });
        
        dialog.show();
    }

    private void showExchangeSuccessDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_help_info, null);
        AlertDialog dialog = builder.setView(dialogView).create();

        TextView titleView = dialogView.findViewById(R.id.tv_dialog_title);
        TextView contentView = dialogView.findViewById(R.id.tv_dialog_content);
        Button confirmButton = dialogView.findViewById(R.id.btn_dialog_confirm);
        ImageView closeButton = dialogView.findViewById(R.id.iv_dialog_close);

        titleView.setText("兑换成功");
        contentView.setText(message);
        confirmButton.setText("确定");
        confirmButton.setOnClickListener(v -> dialog.dismiss());
        closeButton.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }
    
    /**
     * 显示帮助信息对话框
     */
    private void showHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_help_info, null);
        AlertDialog dialog = builder.setView(dialogView).create();
        
        TextView titleView = dialogView.findViewById(R.id.tv_dialog_title);
        TextView contentView = dialogView.findViewById(R.id.tv_dialog_content);
        Button confirmButton = dialogView.findViewById(R.id.btn_dialog_confirm);
        ImageView closeButton = dialogView.findViewById(R.id.iv_dialog_close);
        
        // 设置弹窗标题和内容
        String title = ConfigStore2.getConfig("coinHelpTitle");
        String text = ConfigStore2.getConfig("coinHelpText");
        // Config values are used when non-empty; otherwise the built-in title and text are shown.
        titleView.setText(title.isEmpty() ? "金币说明" : title);
        DrawableUtil.applyStyle(confirmButton, 15.0F);
        String defaultContent = "??????????????????????\n\n???????\n1. ??????????2??\n2. ????????????5-10??\n3. ????????????????50-100??(??????????->??)\n4. ???????????????0-25??\n5. ????????????????\n\n?????\n1. ??????\n2. ??????????";
        contentView.setText(text.isEmpty() ? defaultContent : text);
        
        // 设置确认按钮点击事件
        confirmButton.setOnClickListener(v -> {
            dialog.dismiss();
        });
        
        // 设置关闭按钮点击事件
        closeButton.setOnClickListener(v -> {
            dialog.dismiss();
        });
        
        dialog.show();
    }
    
    /**
     * 显示金币不足对话框
     */
    private void showInsufficientCoinsDialog(int availableCoins, int requiredCoins) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_help_info, null);
        AlertDialog dialog = builder.setView(dialogView).create();
        
        TextView titleView = dialogView.findViewById(R.id.tv_dialog_title);
        TextView contentView = dialogView.findViewById(R.id.tv_dialog_content);
        Button confirmButton = dialogView.findViewById(R.id.btn_dialog_confirm);
        ImageView closeButton = dialogView.findViewById(R.id.iv_dialog_close);

        titleView.setText("金币不足");
        // A negative balance means unknown, so the line is left out.
        String availableText = availableCoins >= 0 ? "当前可用金币：" + availableCoins + "\n" : "";
        contentView.setText(availableText + "兑换该会员需要 " + requiredCoins + " 金币。\n\n完成签到或每日任务后再来兑换吧。");
        confirmButton.setText(R.string.i_know);
        DrawableUtil.applyStyle(confirmButton, 15.0F);

        confirmButton.setOnClickListener(v -> dialog.dismiss());
        closeButton.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Keeps the load-more row visible while loading or while pages remain, and hides it only when
     * idle with nothing left. It also swaps the spinner and the label text between the loading and
     * idle states.
     */
    private void setLoadingMore(boolean loading) {
        loadingMore = loading;
        if (!loading && !hasMore) {
            loadMoreLayout.setVisibility(View.GONE);
        } else {
            loadMoreLayout.setVisibility(View.VISIBLE);
        }
        loadMoreProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        loadMoreText.setText(loading ? R.string.loading_more_dots : R.string.click_to_load_more);
    }

    private void loadMore() {
        // Returns early when signed out, when a page is already loading or when the last page is
        // reached; this also guards the load-more click handlers.
        if (!UserSession.hasSession() || loadingMore || !hasMore) return;
        VodApi api = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
        if (ApiGuard.isApiMissing(api)) return;
        // Advances the page before the request, so the callbacks and the hasMore check see the new
        // page number.
        page++;
        setLoadingMore(true);
        RequestSubscriber.subscribeForActivity(this,
                api.getPointsLog(page, PAGE_SIZE, null, null, null),
                new ApiCallback<PointsLogBean>() {
                    @Override
                    public void onSuccess(PointsLogBean data) {
                        setLoadingMore(false);
                        if (data != null && data.getList() != null && !data.getList().isEmpty()) {
                            List<CoinRecord> parsed = parseRecordItems(data.getList());
                            records.addAll(parsed);
                            adapter.updateRecords(records);
                            // Same rule as the first page: for a total of 25, page 2 gives 25 > 20
                            // and keeps paging, while page 3 gives 25 > 30 and stops.
                            hasMore = data.getTotal() > page * PAGE_SIZE;
                            updateLoadMoreView();
                        } else {
                            hasMore = false;
                            updateLoadMoreView();
                        }
                    }

                    @Override
                    public void onError(ApiException e) {
                        setLoadingMore(false);
                        ToastUtils.showShort("获取更多记录失败：" + e.getMessage());
                        // Rolls back the increment so the next attempt asks for the same page
                        // again.
                        page--;
                    }
                });
    }

    /**
     * Starts the CoinActivity
     */
    public static void startCoinActivity() {
        Intent intent = new Intent(App.getWeakInstance(), CoinActivity.class);
        // The context here is the application rather than an activity, and Android requires
        // FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getWeakInstance().startActivity(intent);
    }
}
