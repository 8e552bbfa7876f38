/*
 * Renders the signed-in user's growth screen: a header with avatar, background and membership
 * expiry, the current growth value and tier, progress toward the next tier, a bar chart of the
 * configured tiers, and a paged list of growth log entries. initView binds views, requests the
 * profile and, when a session exists, the first log page; onResume requests the profile again. A
 * profile response becomes userInfo, and updateUserInfo redraws everything from it, asking
 * GrowthLevelMatcher for the tier list and the match. Paging shares page, hasMore, isRequesting
 * and isLoadingMore between loadGrowthRecords, loadMoreGrowthRecords and the footer click handler.
 */
package cn.zentetra.vod.ui.growth;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.VodApi;

import app.net.callback.ApiCallback;

import cn.zentetra.vod.App;
import cn.zentetra.vod.R;
import cn.zentetra.vod.base.BaseActivity;
import cn.zentetra.vod.bean.GrowthLogBean;
import cn.zentetra.vod.bean.StartBean;
import cn.zentetra.vod.bean.UcUserProfileBean;
import cn.zentetra.vod.bean.UserInfoBean;

import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;

import app.api.ApiConfig;

import androidx.annotation.NonNull;

import exception.ApiException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.config.MemberGroupManager;

import app.net.RequestSubscriber;

import org.greenrobot.eventbus.Subscribe;

import app.session.ApiGuard;
import app.session.GrowthLevelMatcher;
import app.session.RetrofitManager;
import app.session.UserInfoConverter;
import app.session.UserSession;

public class GrowthActivity extends BaseActivity {

    public TextView currentGrowthText;
    public TextView currentLevelText;
    public TextView nextLevelText;
    public ImageView currentLevelIcon;
    public ProgressBar levelProgress;

    public RecyclerView recordList;

    public ImageView avatarView;
    public ImageView headerBackgroundView;
    public TextView usernameText;
    public TextView memberExpireText;
    public LinearLayout levelChart;
    public RecordAdapter recordAdapter;
    public UserInfoBean userInfo;

    public LinearLayout loadMoreLayout;
    public ProgressBar loadMoreProgress;
    public TextView loadMoreText;
    public TextView loadMoreEndText;

    /**
     * Used both as the request size and to decide hasMore from the server's total.
     */
    public static final int PAGE_SIZE = 10; // 每页加载数量
    /**
     * Accumulated rows across all loaded pages; this same list is handed to the adapter through
     * setRecords.
     */
    public List<GrowthRecord> records = new ArrayList<>();

    /** 来自配置的会员成长档位 */
    public List<StartBean.MemberGroupGrowthLevelItem> growthLevels = new ArrayList<>();
    /**
     * One-based page last requested. loadMoreGrowthRecords increments it before the request and
     * rolls it back on error.
     */
    public int page = 1;
    /**
     * True only while a load-more request is showing its spinner; set through setLoadingState.
     */
    public boolean isLoadingMore = false;
    /**
     * Stays true until a response shows total <= page * PAGE_SIZE or returns an empty list.
     */
    public boolean hasMore = true;
    /**
     * Shared by both loaders so a first-page load and a load-more never overlap.
     */
    public boolean isRequesting = false;
    /**
     * Lets the first page load exactly once, either from initView or from the first profile
     * response.
     */
    public boolean isFirstLoad = true;

    /** 会员组等级：优先取用户自身的，否则取所属分组的 */
    public static int getPersonalLevel(UserInfoBean u) {
        // The user's own groupId wins when positive; otherwise the nested group's id is used. For
        // example, groupId 0 with group id 3 gives 3, and neither present gives 0. u must not be
        // null.
        if (u.getGroupId() > 0) {
            return u.getGroupId();
        }
        if (u.getGroup() != null && u.getGroup().getId() > 0) {
            return u.getGroup().getId();
        }
        return 0;
    }

    /**
     * 柱体高度：首档固定 20，其余按 (下标 / 末档下标)^1.5 × 400 + 20 递增。
     */
    public final int getBarHeight(int levelIndex) {
        if (growthLevels.isEmpty()) {
            return 20;
        }
        if (levelIndex == 0) {
            return 20; // 首档固定高度
        }
        // Index of the last tier. For 5 tiers this is 4, so index 2 gives t = 0.5 and 20 + 0.3536
        // * 400 = 161, and index 4 gives 420. buildLevelChart uses the result unscaled as a pixel
        // height.
        int levelSize = growthLevels.size() - 1;
        int hDp;
        if (levelSize <= 0) {
            hDp = 20;
        } else {
            double t = (double) levelIndex / (double) levelSize; // 1→1.0
            double p = 1.5;
            hDp = (int) (20 + Math.pow(t, p) * 400);
        }
        return hDp;
    }

    /** 档位名称，为空时用「档位N」 */
    public static String getTierLabel(StartBean.MemberGroupGrowthLevelItem tier, int index) {
        // A trimmed, non-blank name is returned as is; null or blank at index 2 yields 档位3.
        String tn = tier.getName();
        if (tn != null && !tn.trim().isEmpty()) {
            return tn.trim();
        }
        return "档位" + (index + 1);
    }

    /** {@link GrowthLevelMatcher.GrowthMatch} 无档位时下标为负，按 0 处理 */
    public static int getMatchIndex(GrowthLevelMatcher.GrowthMatch match) {
        int i = match.getMatchedIndex();
        return i >= 0 ? i : 0;
    }

    /**
     * Color.parseColor throws IllegalArgumentException on unknown formats. Null, empty or
     * unparseable input all fall back to gray 0xFFAAAAAA.
     */
    public final void applyTierColor(TextView tv, String hex) {
        if (!StringUtils.isEmpty(hex)) {
            try {
                tv.setTextColor(Color.parseColor(hex.trim()));
                return;
            } catch (IllegalArgumentException ignored) {
            }
        }
        tv.setTextColor(0xFFAAAAAA);
    }

    /**
     * Rebuilds the chart from growthLevels, which updateUserInfo must fill first. With no tiers it
     * shows a single hint TextView instead.
     */
    public final void buildLevelChart() {
        levelChart.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);

        if (growthLevels.isEmpty()) {
            TextView info = new TextView(this);
            info.setText("暂无等级档位配置（请在后台为该会员组配置成长等级）");
            info.setTextColor(0xFF999999);
            info.setPadding(8, 8, 8, 8);
            info.setTextSize(12);
            levelChart.addView(info);
            return;
        }

        for (int i = 0; i < growthLevels.size(); i++) {
            StartBean.MemberGroupGrowthLevelItem tier = growthLevels.get(i);
            // Inflated against levelChart without attaching, so the layout params are the parent's
            // type until addView.
            View item = inflater.inflate(R.layout.item_level_bar, levelChart, false);

            TextView levelView = item.findViewById(R.id.tv_level_value);
            levelView.setText(getTierLabel(tier, i));

            View bar = item.findViewById(R.id.v_level_bar);
            int barHeight = getBarHeight(i);
            ViewGroup.LayoutParams lp = bar.getLayoutParams();
            lp.height = barHeight;
            bar.setLayoutParams(lp);

            ImageView marker = item.findViewById(R.id.iv_current_marker);
            // The marker's bottom margin equals the bar height, which sits the marker on top of
            // its bar; the cast requires the marker's parent to be a FrameLayout.
            FrameLayout.LayoutParams markerLp = (FrameLayout.LayoutParams) marker.getLayoutParams();
            markerLp.bottomMargin = barHeight;
            marker.setLayoutParams(markerLp);

            TextView requiredView = item.findViewById(R.id.tv_growth_required);
            // Shows the tier's raw min and max growth, for example 100-299.
            requiredView.setText(tier.getMinGrowth() + "-" + tier.getMaxGrowth());

            levelChart.addView(item);
            // The tier index stored as the tag is how updateCurrentMarker finds the current tier's
            // item.
            item.setTag(i);
        }
    }

    /**
     * Restarts paging from page one and replaces the list. It does nothing without a session or
     * while another page request is running.
     */
    public final void loadGrowthRecords() {
        if (!UserSession.hasSession() || this.isRequesting) {
            return;
        }
        this.isRequesting = true;

        VodApi vodApi = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
        if (ApiGuard.isUnavailable(vodApi)) {
            this.isRequesting = false;
            return;
        }
        // Resetting before the request means a fresh load discards earlier pages even if the
        // request later fails.
        this.page = 1;
        this.records.clear();
        // Keeps the footer visible only if hasMore is still true from earlier state, with the
        // spinner hidden.
        setLoadingState(false);
        this.loadMoreEndText.setVisibility(View.GONE);
        RequestSubscriber.subscribeForActivity(this,vodApi.getGrowthLog(this.page, PAGE_SIZE, null, null, null),
                new ApiCallback<GrowthLogBean>() {
            @Override
            public void onSuccess(GrowthLogBean data) {
                isRequesting = false;

                if (data != null && data.getList() != null && !data.getList().isEmpty()) {
                    List<GrowthRecord> newRecords = toGrowthRecords(data.getList());
                    records.addAll(newRecords);
                    recordAdapter.setRecords(records);
                    // 总数大于已加载条数时还有更多
                    hasMore = data.getTotal() > page * PAGE_SIZE;
                    updateLoadMoreState();
                } else {
                    // An empty first page clears the list and puts the no-records message into the
                    // end label.
                    recordAdapter.setRecords(new ArrayList<>());
                    hasMore = false;
                    updateLoadMoreState();
                    loadMoreEndText.setText(R.string.no_growth_records);
                    loadMoreEndText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(ApiException e) {
                // The flag is cleared so a retry is possible; page and hasMore are left as they
                // were.
                isRequesting = false;
                ToastUtils.showShort("获取成长值记录失败：" + e.getMessage());
            }
        });
    }

    /**
     * Has no in-flight guard, so every call, including each onResume, issues a new profile
     * request.
     */
    public final void loadUserProfile() {
        VodApi vodApi = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
        if (ApiGuard.isUnavailable(vodApi)) {
            return;
        }
        RequestSubscriber.subscribeForActivity(this,vodApi.getUserProfile(),
                new ApiCallback<UcUserProfileBean>() {
            @Override
            public void onSuccess(UcUserProfileBean data) {
                userInfo = UserInfoConverter.toUserInfo(data);
                updateUserInfo();
                // This only fires while isFirstLoad is still true, meaning initView did not start
                // the first page itself.
                if (isFirstLoad) {
                    if (records.isEmpty() && UserSession.hasSession()) {
                        isFirstLoad = false;
                        loadGrowthRecords();
                    }
                }
            }

            @Override
            public void onError(ApiException e) {
                ToastUtils.showShort("获取用户信息失败：" + e.getMessage());
            }
        });
    }

    /**
     * Appends the next page. It is skipped without a session, while a spinner is showing, after
     * the last page, or while any page request runs.
     */
    public final void loadMoreGrowthRecords() {
        if (!UserSession.hasSession() || this.isLoadingMore || !this.hasMore || this.isRequesting) {
            return;
        }
        this.isRequesting = true;

        VodApi vodApi = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
        if (ApiGuard.isUnavailable(vodApi)) {
            this.isRequesting = false;
            return;
        }
        // Incremented before the request so it asks for the next page; onError decrements it so a
        // retry asks for the same page again.
        this.page++;
        setLoadingState(true);

        RequestSubscriber.subscribeForActivity(this,vodApi.getGrowthLog(this.page, PAGE_SIZE, null, null, null),
                new ApiCallback<GrowthLogBean>() {
            @Override
            public void onSuccess(GrowthLogBean data) {
                setLoadingState(false);
                isRequesting = false;

                if (data != null && data.getList() != null && !data.getList().isEmpty()) {
                    List<GrowthRecord> newRecords = toGrowthRecords(data.getList());
                    records.addAll(newRecords);
                    recordAdapter.setRecords(records);
                    hasMore = data.getTotal() > page * PAGE_SIZE;
                    updateLoadMoreState();
                } else {
                    // An empty page ends paging but keeps the rows already shown.
                    hasMore = false;
                    updateLoadMoreState();
                }
            }

            @Override
            public void onError(ApiException e) {
                setLoadingState(false);
                isRequesting = false;
                ToastUtils.showShort("获取更多记录失败：" + e.getMessage());
                page--;
            }
        });
    }

    /**
     * Converts server log items into display rows. Items with zero points are dropped, the title
     * is the type text or else the remarks, and glogTime is treated as seconds and multiplied by
     * 1000 for Date.
     */
    public final List<GrowthRecord> toGrowthRecords(List<GrowthLogBean.GrowthLogItem> growthLogItems) {
        List<GrowthRecord> records = new ArrayList<>();
        // The formatter uses the device locale and is created once per call.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        
        for (GrowthLogBean.GrowthLogItem item : growthLogItems) {
            // 跳过数量为0的记录
            if (item.getGlogPoints() == 0) {
                continue;
            }
            
            // 获取标题，优先使用title，如果为空则使用name
            String title = StringUtils.isEmpty(item.getGlogTypeText()) ? item.getGlogRemarks() : item.getGlogTypeText();

            // 格式化事件时间
            String time = df.format(new Date(item.getGlogTime() * 1000L));
            
            // 确定它的正负：直接以流水的count为准
            String sign = "";
            // With 5 points, change 1 gives "+5" and change -1 gives "-5". Any other change value
            // uses prefix plus display text when a prefix exists; otherwise the sign comes from
            // the value, so -3 gives "-3".
            if (item.getPointsChange() == 1) {
                // direct = 1 为增加，添加+号
                sign = "+" + item.getGlogPoints();
            } else if (item.getPointsChange() == -1) {
                // direct = -1 为减少，添加-号
                sign = "-" + Math.abs(item.getGlogPoints());
            } else {
                // 其他情况直接使用原始值
                if (!StringUtils.isEmpty(item.getGlogPointsPrefix())) {
                    sign = item.getGlogPointsPrefix() + item.getGlogPointsDisplay();
                } else {
                    sign = item.getGlogPoints() > 0 ? "+" + item.getGlogPoints() : String.valueOf(item.getGlogPoints());
                }
            }
            
            records.add(new GrowthRecord(title, time, sign));
        }
        
        return records;
    }

    /**
     * When more remain, the footer shows its "click to load more" state; otherwise the footer is
     * hidden and the end label appears with whatever text it currently holds.
     */
    public final void updateLoadMoreState() {
        if (this.hasMore) {
            setLoadingState(false);
            this.loadMoreEndText.setVisibility(View.GONE);
        } else {
            this.loadMoreLayout.setVisibility(View.GONE);
            this.loadMoreEndText.setVisibility(View.VISIBLE);
        }
    }

    public final void updateUserInfo() {
        final int overridePersonalLevel;
        // Nothing is drawn until a profile response has set userInfo.
        if (this.userInfo == null) {
            return;
        }
        this.usernameText.setText(this.userInfo.getUsername());
        if (!StringUtils.isEmpty(this.userInfo.getAvatar())) {
            String avatarPath = this.userInfo.getAvatar();
            // Relative paths are joined to the remote base URL with a slash; absolute http(s) URLs
            // are used as is.
            if (!avatarPath.startsWith("http://") && !avatarPath.startsWith("https://")) {
                String base = ApiConfig.getRemoteBaseUrl();
                avatarPath = base + "/" + avatarPath;
            }
            Glide.with(this).load(avatarPath).apply(new com.bumptech.glide.request.RequestOptions().circleCrop()).into(this.avatarView);
        }

        // If the profile has no header background, the session's cached user is tried next. With
        // neither, the view is cleared from Glide and emptied so a previous image does not remain.
        String bgPath = this.userInfo.getHeaderStyle() != null ? this.userInfo.getHeaderStyle().getBackgroundImage() : "";
        if (StringUtils.isEmpty(bgPath) && UserSession.getUserInfo() != null
                && UserSession.getUserInfo().getHeaderStyle() != null) {
            bgPath = UserSession.getUserInfo().getHeaderStyle().getBackgroundImage();
        }
        if (!StringUtils.isEmpty(bgPath)) {
            String bgUrl;
            if (bgPath.startsWith("http://") || bgPath.startsWith("https://")) {
                bgUrl = bgPath;
            } else {
                String base = ApiConfig.getRemoteBaseUrl();
                bgUrl = base + "/" + bgPath;
            }
            Glide.with(this).load(bgUrl).centerCrop().into(this.headerBackgroundView);
        } else {
            Glide.with(this).clear(this.headerBackgroundView);
            this.headerBackgroundView.setImageDrawable(null);
        }

        int personalLevel = getPersonalLevel(this.userInfo);
        long deadline = this.userInfo.getExpireTime();
        // expireTime is in seconds. A positive value shows the date; otherwise a VIP level shows
        // permanent membership and anything else shows regular user.
        if (deadline > 0) {
            String exp = TimeUtils.millis2String(deadline * 1000L, "yyyy-MM-dd");
            this.memberExpireText.setText(getString(R.string.member_expire_date_fmt, exp));
        } else if (MemberGroupManager.isVipLevel(personalLevel)) {
            this.memberExpireText.setText(R.string.member_expire_permanent);
        } else {
            this.memberExpireText.setText(R.string.regular_user);
        }

        overridePersonalLevel = personalLevel;
        // Growth arrives as text. Commas are stripped and the float is truncated, so "1,234.7"
        // gives 1234; a parse failure leaves cur at 0.
        int cur = 0;
        try {
            String sps = this.userInfo.getGrowth();
            if (sps == null) {
                sps = "0";
            }
            cur = (int) Float.parseFloat(sps.replace(",", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.currentGrowthText.setText(getString(R.string.current_growth_fmt, cur));

        // The tier list is copied for this level and the chart is rebuilt before the marker is
        // placed, because updateCurrentMarker searches the new items' tags.
        growthLevels = new ArrayList<>(GrowthLevelMatcher.getGrowthLevels(overridePersonalLevel));
        levelChart.removeAllViews();
        buildLevelChart();

        GrowthLevelMatcher.GrowthMatch gm =
                GrowthLevelMatcher.findGrowthMatch(overridePersonalLevel, cur);
        // A negative match, meaning below the lowest tier, still marks the first bar.
        int levelIndex = getMatchIndex(gm);
        updateCurrentMarker(levelIndex);

        StartBean.MemberGroupGrowthLevelItem my = gm.getCurrent();
        StartBean.MemberGroupGrowthLevelItem next = gm.getNext();
        applyTierColor(this.currentLevelText, my != null ? my.getColor() : null);
        // Checked in order: no tiers at all, a matched current tier, below the lowest tier (its
        // hint or a "not yet reached" message), and finally a dash.
        if (gm.getSorted().isEmpty()) {
            this.currentLevelText.setText("暂无档位配置（请同步最新启动包）");
        } else if (my != null) {
            this.currentLevelText.setText(getString(R.string.current_tier_fmt, my.getName()));
        } else if (gm.getMatchedIndex() < 0) {
            StartBean.MemberGroupGrowthLevelItem lowest =
                    gm.getSorted().get(0);
            String floorHint = lowest.getHint();
            if (!StringUtils.isEmpty(floorHint)) {
                this.currentLevelText.setText(floorHint);
            } else {
                this.currentLevelText.setText(
                        "暂未达成「" + lowest.getName() + "」");
            }
        } else {
            this.currentLevelText.setText("当前档位: —");
        }

        // When there is no current tier, the next tier's icon is shown; with neither, the built-in
        // level icon is used.
        StartBean.MemberGroupGrowthLevelItem disp = my != null ? my : gm.getNext();
        if (disp != null && !StringUtils.isEmpty(disp.getIcon())) {
            String ip = disp.getIcon().trim();
            if (!ip.startsWith("http://") && !ip.startsWith("https://")) {
                String base = ApiConfig.getRemoteBaseUrl();
                ip = base + "/" + ip;
            }
            Glide.with(this).load(ip).apply(new com.bumptech.glide.request.RequestOptions().fitCenter())
                    .into(this.currentLevelIcon);
        } else {
            this.currentLevelIcon.setImageResource(R.drawable.ic_level_1);
        }

        // No next tier means the top tier is reached, so the bar is full.
        if (next == null) {
            this.nextLevelText.setText(R.string.highest_tier_reached);
            this.levelProgress.setProgress(100);
        } else {
            int need = (int) next.getMinGrowth();
            int nextLack = Math.max(0, need - cur);
            this.nextLevelText.setText(getString(R.string.next_tier_fmt, next.getName(), nextLack));

            // Progress runs from the current tier's minimum to the next tier's minimum. With min
            // 100, next 300 and cur 180, the result is 80 / 200 = 40%. Below the first tier the
            // floor is 0, so need 50 and cur 20 give 40%. The range is kept at least 1 to avoid
            // division by zero, and the result is clamped to 0..100.
            int myMin =
                    (gm.getMatchedIndex() < 0 || my == null) ? 0 : (int) my.getMinGrowth();
            float range = Math.max(1, need - myMin);
            float done = cur - myMin;
            int pct = (int) (done * 100f / range);
            pct = Math.max(0, Math.min(100, pct));
            this.levelProgress.setProgress(pct);
        }
    }

    /**
     * Hides every marker, then shows the one whose item tag equals currentLevel. Children without
     * a marker, such as the empty-state hint, are skipped by the null checks.
     */
    public final void updateCurrentMarker(int currentLevel) {
        for (int i = 0; i < levelChart.getChildCount(); i++) {
            View item = levelChart.getChildAt(i);
            ImageView marker = item.findViewById(R.id.iv_current_marker);
            if (marker != null) {
                marker.setVisibility(View.INVISIBLE);
            }
        }

        for (int i = 0; i < levelChart.getChildCount(); i++) {
            View item = levelChart.getChildAt(i);
            Object t = item.getTag();
            if (t instanceof Integer && ((Integer) t) == currentLevel) {
                ImageView marker = item.findViewById(R.id.iv_current_marker);
                if (marker != null) {
                    marker.setVisibility(View.VISIBLE);
                }
                break;
            }
        }
    }

    @Override
    public boolean isUseEventBus() {
        return true;
    }

    /**
     * Redraws from the stored userInfo field; the event's own object is not read.
     */
    @Subscribe
    public void onUserInfoChanged(UserInfoBean userInfo) {
        updateUserInfo();
    }

    @Override
    public void onResume() {
        // The profile is requested on every resume, so returning from another screen refreshes the
        // header and tiers.
        super.onResume();
        // 恢复页面时刷新用户信息（例如从其他页面返回）
        loadUserProfile();
    }

    @Override
    public void initView() {
        super.initView();
        // Sizes the top spacer to the system status bar height.
        int statusBarHeight = getStatusBarHeight(this);
        View statusBar = findViewById(R.id.status_bar);
        ViewGroup.LayoutParams params = statusBar.getLayoutParams();
        params.height = statusBarHeight;
        statusBar.setLayoutParams(params);
        
        this.currentGrowthText = (TextView) findViewById(R.id.tv_current_growth);
        this.currentLevelText = (TextView) findViewById(R.id.tv_current_level_text);
        this.nextLevelText = (TextView) findViewById(R.id.tv_next_level);
        this.currentLevelIcon = (ImageView) findViewById(R.id.iv_current_level);
        this.levelProgress = (ProgressBar) findViewById(R.id.progress_level);
        this.avatarView = (ImageView) findViewById(R.id.iv_user_avatar);
        this.headerBackgroundView = (ImageView) findViewById(R.id.iv_user_header_background);
        this.usernameText = (TextView) findViewById(R.id.tv_username);
        this.memberExpireText = (TextView) findViewById(R.id.tv_member_expire);
        this.levelChart = (LinearLayout) findViewById(R.id.ll_level_chart);
        
        this.recordList = (RecyclerView) findViewById(R.id.rv_growth_record);
        this.recordList.setLayoutManager(new LinearLayoutManager(this));
        this.recordList.setNestedScrollingEnabled(false); // 禁用RecyclerView的嵌套滑动，直接滚动整个页面
        this.recordAdapter = new RecordAdapter();
        this.recordList.setAdapter(this.recordAdapter);
        
        this.loadMoreLayout = (LinearLayout) findViewById(R.id.ll_load_more);
        this.loadMoreProgress = (ProgressBar) findViewById(R.id.progress_load_more);
        this.loadMoreText = (TextView) findViewById(R.id.tv_load_more);
        this.loadMoreEndText = (TextView) findViewById(R.id.tv_load_more_end);
        
        // 先获取用户信息，然后加载成长值记录
        loadUserProfile();
        
        // With a session, the first page is started here and isFirstLoad is cleared. Without one,
        // the screen shows a login toast and closes.
        if (UserSession.hasSession() && this.isFirstLoad) {
            this.isFirstLoad = false;
            loadGrowthRecords();
        } else if (!UserSession.hasSession()) {
            ToastUtils.showShort("请先登录");
            finish();
        }
    }

    @Override
    public void initListener() {
        super.initListener();
        // The back button closes the screen.
        findViewById(cn.zhuzhumeiju.android.R.id.iv_back).setOnClickListener(v -> finish());
        findViewById(R.id.iv_help).setOnClickListener(v -> showHelpDialog());
        
        // The click is ignored while loading or after the last page; loadMoreGrowthRecords applies
        // its own further guards.
        this.loadMoreLayout.setOnClickListener(v -> {
            if (this.hasMore && !this.isLoadingMore) {
                loadMoreGrowthRecords();
            }
        });
    }
    
    public final void showHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent because the dialog supplies the container.
        View dialogView = inflater.inflate(R.layout.dialog_help_info, null);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        
        // 设置对话框内容
        TextView tvDialogTitle = dialogView.findViewById(R.id.tv_dialog_title);
        TextView tvDialogContent = dialogView.findViewById(R.id.tv_dialog_content);
        Button btnDialogConfirm = dialogView.findViewById(R.id.btn_dialog_confirm);
        ImageView ivDialogClose = dialogView.findViewById(R.id.iv_dialog_close);
        
        tvDialogTitle.setText("成长值说明");
        tvDialogContent.setText(
            "成长值是用户在平台活跃度的重要指标，通过成长值可以提升会员等级，享受更多特权。\n\n" +
            "获取成长值方式：\n" +
            "1. 每日签到：每天可获得1-3成长值\n" +
            "2. 完成任务：每个任务可获得1-10成长值\n" +
            "3. 观看视频：每30分钟可获得1成长值\n" +
            "4. 评论视频：每条评论可获得1成长值\n" +
            "5. 分享视频：每次分享可获得2成长值\n\n" +
            "成长值用途：\n" +
            "1. 提升会员等级\n" +
            "2. 解锁专属特权\n" +
            "3. 获得尊贵身份标识"
        );
        
        // The confirm button and the close icon both just dismiss the dialog.
        btnDialogConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        
        ivDialogClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        
        dialog.show();
    }
    
    /**
     * The footer stays visible while loading or while more pages remain. For example,
     * loading=false with hasMore=false hides it, and loading=true shows the spinner and the
     * loading text.
     */
    public final void setLoadingState(boolean loading) {
        this.isLoadingMore = loading;
        this.loadMoreLayout.setVisibility(loading || this.hasMore ? View.VISIBLE : View.GONE);
        this.loadMoreProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        this.loadMoreText.setText(getString(loading ? R.string.loading_more_dots : R.string.click_to_load_more));
    }
    
    public final int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        // Reads the platform's status_bar_height dimension; if that resource is not found, the
        // result is 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    @Override
    public int getLayoutResID() {
        return R.layout.activity_growth_new;
    }

    public static void start() {
        // Started from the application context, which requires FLAG_ACTIVITY_NEW_TASK.
        Intent intent = new Intent(App.getWeakInstance(), GrowthActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getWeakInstance().startActivity(intent);
    }
    
    /**
     * Display-ready strings for one log row; amount already carries its sign.
     */
    public static class GrowthRecord {
        public String title;
        public String time;
        public String amount;
        
        public GrowthRecord(String title, String time, String amount) {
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
     * Shows GrowthRecord rows and colors each amount by its leading sign.
     */
    public class RecordAdapter extends RecyclerView.Adapter<RecordViewHolder> {
        public List<GrowthRecord> records = new ArrayList<>();
        
        @Override
        @NonNull
        public RecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_growth_record_new, parent, false);
            return new RecordViewHolder(view);
        }
        
        @Override
        public void onBindViewHolder(@NonNull RecordViewHolder holder, int position) {
            GrowthRecord record = records.get(position);
            holder.titleView.setText(record.getTitle());
            holder.timeView.setText(record.getTime());
            holder.amountView.setText(record.getAmount());
            
            // 根据正负设置颜色
            if (record.getAmount().startsWith("-")) {
                holder.amountView.setTextColor(getResources().getColor(android.R.color.holo_red_light));
            } else if (record.getAmount().startsWith("+")) {
                holder.amountView.setTextColor(getResources().getColor(android.R.color.holo_green_light));
            } else {
                holder.amountView.setTextColor(getResources().getColor(android.R.color.white));
            }
        }
        
        @Override
        public int getItemCount() {
            return records.size();
        }
        
        /**
         * Keeps the passed list by reference and rebinds everything, so later changes to that list
         * appear only after another notify.
         */
        public void setRecords(List<GrowthRecord> records) {
            this.records = records;
            notifyDataSetChanged();
        }
    }
    
    /**
     * Caches the three text views of one record row.
     */
    public static class RecordViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView timeView;
        public TextView amountView;
        
        public RecordViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_growth_title);
            timeView = itemView.findViewById(R.id.tv_growth_time);
            amountView = itemView.findViewById(R.id.tv_growth_amount);
        }
    }
}
