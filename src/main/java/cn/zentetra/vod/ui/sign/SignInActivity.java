/*
 * Runs a weekly sign-in screen: it loads the user's sign status, month calendar and reward tiers
 * from WeeklySignApi, lets the user sign in for today and claim tier rewards, and reloads after
 * each action. initView builds the views and calls loadSignInfo. That call caches the response in
 * signInfo, and refreshSignInfo spreads it over the header, the calendar and a sorted rules list
 * that the adapter shares by reference. signIn and claimReward each send a request, show a result
 * dialog on success and then call loadSignInfo again. Every request runs on the io scheduler and
 * delivers results on the main thread, so callbacks can touch views directly. Weekdays are
 * numbered Monday 1 to Sunday 7.
 */
package cn.zentetra.vod.ui.sign;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.session.DrawableUtil;
import app.session.RetrofitManager;
import app.session.UserSession;

import api.WeeklySignApi;

import app.config.ConfigStore2;

import cn.zentetra.vod.App;
import cn.zentetra.vod.R;
import cn.zentetra.vod.base.BaseActivity;
import cn.zentetra.vod.bean.ClaimRewardBean;
import cn.zentetra.vod.bean.SignInfoBean;
import cn.zentetra.vod.bean.SignResultBean;

import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import io.reactivex.Observer;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.Disposable;

public class SignInActivity extends BaseActivity {

    /**
     * Created in code rather than from the layout, and given the month sign data again on every
     * refresh.
     */
    public SignCalendarView signCalendar;
    public TextView tvTitle;
    public TextView tvSubtitle;
    public TextView tvStatus;
    public Button btnSign;
    public RecyclerView rvRules;
    public SignRuleAdapter adapter;
    /**
     * The same list instance is passed to the adapter and read by the help dialog, so clearing and
     * refilling it changes what both of them see.
     */
    public List<SignInfoBean.SignRule> rules = new ArrayList<>();
    /**
     * Holds the last successful response, and stays null until the first load succeeds. Until then
     * the already-signed guard in signIn cannot trigger.
     */
    public SignInfoBean.SignInfoData signInfo;

    @Override
    public int getLayoutResID() {
        return R.layout.activity_sign_in;
    }

    @Override
    public void initView() {
        super.initView();
        // This must run before anything else here, because btnSign is styled below and
        // initListener attaches its click handler.
        bindViews();

        // 设置状态栏高度
        int statusBarHeight = getStatusBarHeight(this);
        View statusBar = findViewById(R.id.status_bar);
        ViewGroup.LayoutParams params = statusBar.getLayoutParams();
        params.height = statusBarHeight;
        statusBar.setLayoutParams(params);

        // 初始化日历
        LinearLayout calendarContainer = findViewById(R.id.calendar_container);
        signCalendar = new SignCalendarView(this);
        calendarContainer.addView(signCalendar);

        // 初始化规则列表
        rvRules = findViewById(R.id.rv_sign_rules);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        rvRules.setLayoutManager(layoutManager);
        // With nested scrolling off, the list does not take scroll gestures for itself when it
        // sits inside a scrolling parent.
        rvRules.setNestedScrollingEnabled(false);
        adapter = new SignRuleAdapter(this);
        rvRules.setAdapter(adapter);

        DrawableUtil.applyButtonStyle(btnSign, 18.0F);

        // 加载签到数据
        if (UserSession.hasSession()) {
            loadSignInfo();
        } else {
            ToastUtils.showShort("请先登录");
            finish();
        }
    }

    @Override
    public void initListener() {
        // These listeners need btnSign, which bindViews assigns during initView.
        super.initListener();
        findViewById(cn.zhuzhumeiju.android.R.id.iv_back).setOnClickListener(v -> finish());
        findViewById(R.id.iv_help).setOnClickListener(v -> showHelpDialog());
        btnSign.setOnClickListener(v -> signIn());
    }

    public final void bindViews() {
        tvTitle = findViewById(R.id.tv_sign_title);
        tvSubtitle = findViewById(R.id.tv_sign_subtitle);
        tvStatus = findViewById(R.id.tv_sign_status);
        btnSign = findViewById(R.id.btn_sign);
    }

    public final void loadSignInfo() {
        // The request runs on the io thread and the callbacks run on the main thread, so onNext
        // can update views and call refreshSignInfo directly.
        RetrofitManager.INSTANCE.createJsonService(WeeklySignApi.class)
                .getSignInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SignInfoBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {}

                    @Override
                    public void onNext(SignInfoBean signInfoBean) {
                        // Only codes 0 and 200 count as success. Any other code shows the server's
                        // message and leaves the screen and signInfo unchanged.
                        if (checkSuccessCode(signInfoBean.getCode())) {
                            signInfo = signInfoBean.getData();
                            refreshSignInfo(signInfo);
                        } else {
                            ToastUtils.showShort(signInfoBean.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Network and parsing failures end up here. The message is appended to a
                        // fixed prefix, and nothing on screen is reset.
                        ToastUtils.showShort("获取签到信息失败：" + e.getMessage());
                    }

                    @Override
                    public void onComplete() {}
                });
    }

    public final void refreshSignInfo(SignInfoBean.SignInfoData signInfoData) {
        // Each section updates only when its part of the response is non-null. If the status is
        // missing, the sign button keeps its previous state and text.
        SignInfoBean.SignStatus signStatus = signInfoData.getSignStatus();
        
        if (signStatus != null) {
            int continuousDays = signStatus.getContinueDays();
            tvStatus.setText(StringUtils.getString(R.string.continuous_sign_in_days_fmt, continuousDays));
            
            boolean isSigned = signStatus.isTodaySigned();
            // A disabled button, together with the guard at the top of signIn, keeps a second sign
            // request from being sent on the same day.
            if (isSigned) {
                btnSign.setEnabled(false);
                btnSign.setText(R.string.sign_today_done);
            } else {
                btnSign.setEnabled(true);
                btnSign.setText(R.string.sign_in_now);
            }
        }
        
        SignInfoBean.SignConfig signConfig = signInfoData.getSignConfig();
        if (signConfig != null) {
            tvTitle.setText(signConfig.getTitle());
            tvSubtitle.setText(signConfig.getInfo());
        }
        
        // The month sign data goes to the calendar as it is, without a null check here.
        signCalendar.setSignData(signInfoData.getMonthSigns());
        
        List<SignInfoBean.SignRule> signRules = signInfoData.getSignRules();
        // A null or empty rules list keeps the previous tiers on screen, because the shared list
        // is only cleared when there is something to replace it with.
        if (signRules != null && signRules.size() > 0) {
            this.rules.clear();
            this.rules.addAll(signRules);
            // 按天数排序规则
            Collections.sort(this.rules, new Comparator<SignInfoBean.SignRule>() {
                @Override
                public int compare(SignInfoBean.SignRule rule1, SignInfoBean.SignRule rule2) {
                    return rule1.getDays() - rule2.getDays();
                }
            });
            // The adapter uses these two values to choose between the claim button and the
            // progress state. Continuous days fall back to 0 when there is no status, and the
            // weekday comes from the server or from the device clock.
            int continuousDays = signStatus != null ? signStatus.getContinueDays() : 0;
            int weekday = resolveWeekday(signStatus);
            adapter.updateRules(this.rules, continuousDays, weekday);
        }
    }
    
    public final void signIn() {
        // This check uses the cached signInfo rather than asking the server, so it only blocks a
        // repeat after at least one successful load.
        if (signInfo != null && signInfo.getSignStatus() != null && signInfo.getSignStatus().isTodaySigned()) {
            ToastUtils.showShort("今天已经签到过了");
            return;
        }

        // The session is checked again because it may have ended while the screen was open.
        if (!UserSession.hasSession()) {
            ToastUtils.showShort("请先登录后再签到");
            return;
        }

        RetrofitManager.INSTANCE.createJsonService(WeeklySignApi.class)
                .signWeekly()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SignResultBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {}

                    @Override
                    public void onNext(SignResultBean signResultBean) {
                        if (checkSuccessCode(signResultBean.getCode())) {
                            // The dialog shows first, and the reload then disables the button and
                            // updates the calendar and tier states to match the new sign.
                            showSignSuccessDialog(signResultBean.getData());
                            loadSignInfo();
                        } else {
                            ToastUtils.showShort(signResultBean.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showShort(getString(R.string.sign_in_failed_prefix, e.getMessage()));
                    }

                    @Override
                    public void onComplete() {}
                });
    }
    
    public final void showSignSuccessDialog(SignResultBean.SignResultData signResultData) {
        // Builds a title-less dialog that wraps its content. The transparent window background
        // lets the layout's own background shape show through.
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_sign_success);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // copyFrom keeps the window's existing attributes, so only the width and height are
        // overridden.
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // 设置连续签到天数
        TextView tvContinueDays = dialog.findViewById(R.id.tv_continue_days);
        // signResultData is dereferenced without a null check, so a success response must carry
        // data.
        tvContinueDays.setText(StringUtils.getString(R.string.continuous_sign_in_days_fmt, signResultData.getContinueDays()));

        // 获取所有需要设置主色的视图
        TextView tvBasePoints = dialog.findViewById(R.id.tv_base_points);
        TextView tvBaseGrowth = dialog.findViewById(R.id.tv_base_growth);
        TextView tvExtraInfo = dialog.findViewById(R.id.tv_extra_info);
        TextView tvVipInfo = dialog.findViewById(R.id.tv_vip_info);
        Button btnConfirm = dialog.findViewById(R.id.btn_confirm);

        // 设置主色
        int primaryColor = DrawableUtil.getPrimaryColor(this);
        tvBasePoints.setTextColor(primaryColor);
        tvBaseGrowth.setTextColor(primaryColor);
        tvExtraInfo.setTextColor(primaryColor);
        tvVipInfo.setTextColor(primaryColor);
        DrawableUtil.applyButtonStyle(btnConfirm, 18.0F);

        // 设置奖励信息
        SignResultBean.RewardDetail reward = signResultData.getReward();
        // When the reward is null, the points and growth views keep whatever text and visibility
        // the layout declares.
        if (reward != null) {
            if (reward.getPoints() > 0) {
                tvBasePoints.setVisibility(View.VISIBLE);
                tvBasePoints.setText("+" + reward.getPoints() + "金币");
            } else {
                tvBasePoints.setVisibility(View.GONE);
            }

            if (reward.getGrowth() > 0) {
                tvBaseGrowth.setVisibility(View.VISIBLE);
                tvBaseGrowth.setText("+" + reward.getGrowth() + "成长值");
            } else {
                tvBaseGrowth.setVisibility(View.GONE);
            }

            // 处理额外奖励
            LinearLayout llExtraReward = dialog.findViewById(R.id.ll_extra_reward);
            LinearLayout llVipReward = dialog.findViewById(R.id.ll_vip_reward);

            // The extra and VIP rows are only switched to visible here and never hidden, so in
            // every other case they keep the layout's default visibility.
            if (reward.hasExtraReward()) {
                // 检查是否包含额外奖励信息
                boolean hasExtraInfo = reward.getExtraPoints() > 0 || reward.getExtraGrowth() > 0;
                if (hasExtraInfo) {
                    llExtraReward.setVisibility(View.VISIBLE);
                    StringBuilder extraBuilder = new StringBuilder();
                    if (reward.getExtraPoints() > 0) {
                        extraBuilder.append("+").append(reward.getExtraPoints()).append("金币 ");
                    }
                    if (reward.getExtraGrowth() > 0) {
                        extraBuilder.append("+").append(reward.getExtraGrowth()).append("成长值");
                    }
                    if (reward.getDescription() != null && !reward.getDescription().isEmpty()) {
                        extraBuilder.append("(").append(reward.getDescription()).append(")");
                    }
                    tvExtraInfo.setText(extraBuilder.toString());
                }

                // The group name and the day count are joined with a space. A group of 3 days
                // shows the name followed by " 3天".
                if (reward.getGroupDays() > 0) {
                    llVipReward.setVisibility(View.VISIBLE);
                    tvVipInfo.setText(reward.getGroupName() + " " + reward.getGroupDays() + "天");
                }
            }
        }

        // 确认按钮点击事件
        btnConfirm.setOnClickListener(v -> {
            dialog.dismiss();
        });

        // 关闭按钮点击事件
        ImageView ivClose = dialog.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(v -> {
            dialog.dismiss();
        });

        // Being cancelable, the dialog also closes with the back key, in addition to the two
        // buttons.
        dialog.setCancelable(true);
        dialog.show();
    }

    public final void showClaimRewardDialog(ClaimRewardBean.RewardData rewardData) {
        // A null reward payload shows no dialog at all. The caller only passes data when at least
        // one reward value is positive.
        if (rewardData == null) {
            return;
        }
        
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reuses the sign-success layout. The title line shows the claim message instead of the
        // continuous-day count, and the extra-reward row is hidden further down.
        dialog.setContentView(R.layout.dialog_sign_success);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // 设置标题和描述
        TextView tvContinueDays = dialog.findViewById(R.id.tv_continue_days);
        // An empty or null server message falls back to a fixed description string.
        if (rewardData.getMessage() != null && !rewardData.getMessage().isEmpty()) {
            tvContinueDays.setText(rewardData.getMessage());
        } else {
            tvContinueDays.setText(R.string.reward_description);
        }

        // 获取所有需要设置主色的视图
        TextView tvBasePoints = dialog.findViewById(R.id.tv_base_points);
        TextView tvBaseGrowth = dialog.findViewById(R.id.tv_base_growth);
        TextView tvVipInfo = dialog.findViewById(R.id.tv_vip_info);
        Button btnConfirm = dialog.findViewById(R.id.btn_confirm);

        // 设置主色
        int primaryColor = DrawableUtil.getPrimaryColor(this);
        tvBasePoints.setTextColor(primaryColor);
        tvBaseGrowth.setTextColor(primaryColor);
        tvVipInfo.setTextColor(primaryColor);
        DrawableUtil.applyButtonStyle(btnConfirm, 18.0F);

        // 设置奖励信息
        ClaimRewardBean.RewardDetail reward = rewardData.getReward();
        if (reward != null) {
            if (reward.getPoints() > 0) {
                tvBasePoints.setVisibility(View.VISIBLE);
                tvBasePoints.setText("+" + reward.getPoints() + "金币");
            } else {
                tvBasePoints.setVisibility(View.GONE);
            }

            if (reward.getGrowth() > 0) {
                tvBaseGrowth.setVisibility(View.VISIBLE);
                tvBaseGrowth.setText("+" + reward.getGrowth() + "成长值");
            } else {
                tvBaseGrowth.setVisibility(View.GONE);
            }

            // 处理VIP奖励
            LinearLayout llVipReward = dialog.findViewById(R.id.ll_vip_reward);
            if (reward.getGroupDays() > 0) {
                llVipReward.setVisibility(View.VISIBLE);
                tvVipInfo.setText(reward.getGroupName() + " " + reward.getGroupDays() + "天");
            } else {
                llVipReward.setVisibility(View.GONE);
            }
        } else {
            // When the detail is missing, zero amounts are shown explicitly. Visibility is left as
            // the layout sets it.
            tvBasePoints.setText("+0金币");
            tvBaseGrowth.setText("+0成长值");
        }

        // 隐藏额外奖励部分
        LinearLayout llExtraReward = dialog.findViewById(R.id.ll_extra_reward);
        // The extra row is always hidden because claim rewards carry no extra or bonus fields in
        // this code.
        llExtraReward.setVisibility(View.GONE);

        // 确认按钮点击事件
        btnConfirm.setOnClickListener(v -> {
            dialog.dismiss();
        });

        // 关闭按钮点击事件
        ImageView ivClose = dialog.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(v -> {
            dialog.dismiss();
        });

        dialog.setCancelable(true);
        dialog.show();
    }

    // 领取奖励
    public final void claimReward(int days) {
        // 显示加载状态
        ToastUtils.showShort(R.string.claiming_reward);
        
        // 调用领取奖励接口
        RetrofitManager.INSTANCE.createJsonService(WeeklySignApi.class)
                .claimWeeklySignReward(days)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ClaimRewardBean>() {
                    // The claimReward request identifies the tier by its day count, the same value
                    // the adapter reads from rule.getDays(). The toast above appears before the
                    // request is sent.
                    @Override
                    public void onSubscribe(Disposable d) {}

                    @Override
                    public void onNext(ClaimRewardBean claimRewardBean) {
                        if (checkSuccessCode(claimRewardBean.getCode())) {
                            ClaimRewardBean.RewardData rewardData = claimRewardBean.getData();
                            // A missing data object or a missing message falls back to the generic
                            // claim-success string, so the toast always has text.
                            String message = rewardData != null && rewardData.getMessage() != null 
                                    ? rewardData.getMessage() 
                                    : getString(R.string.claim_success);
                            
                            // 检查是否有奖励，如果有奖励才显示对话框
                            ClaimRewardBean.RewardDetail reward = rewardData != null ? rewardData.getReward() : null;
                            // The dialog appears only if at least one of points, growth or group
                            // days is positive. For example, points 0, growth 0 and groupDays 3
                            // still show it.
                            boolean hasRewards = reward != null && 
                                (reward.getPoints() > 0 || 
                                 reward.getGrowth() > 0 || 
                                 reward.getGroupDays() > 0);
                            
                            if (hasRewards) {
                                ToastUtils.showShort(message);
                                // 显示领取奖励成功弹窗
                                showRewardDialog(SignInActivity.this, rewardData);
                            } else {
                                ToastUtils.showShort(message);
                            }
                            // 刷新签到信息
                            reloadSignInfo(SignInActivity.this);
                        } else {
                            ToastUtils.showShort(claimRewardBean.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showShort(getString(R.string.claim_failed_prefix, e.getMessage()));
                    }

                    @Override
                    public void onComplete() {}
                });
    }

    // 档位适配器
    public class SignRuleAdapter extends RecyclerView.Adapter<SignRuleViewHolder> {
        /**
         * Holds the list handed over by updateRules, which is the activity's shared rules list.
         * currentDays and weekday stay as they were set by the last update.
         */
        public List<SignInfoBean.SignRule> rules = new ArrayList<>();
        public int currentDays = 0;
        public int weekday = 1;
        public Context context;

        public SignRuleAdapter(Context context) {
            this.context = context;
        }

        public void updateRules(List<SignInfoBean.SignRule> rules, int currentDays, int weekday) {
            this.rules = rules;
            this.currentDays = currentDays;
            // A weekday outside 1 to 7 becomes 1. For example, 0 or 9 both make the progress bars
            // show a single day.
            this.weekday = weekday >= 1 && weekday <= 7 ? weekday : 1;
            notifyDataSetChanged();
        }

        @Override
        public SignRuleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflating with attachToRoot false lets the RecyclerView add the item view itself
            // while the parent's layout params still apply.
            View view = inflater.inflate(R.layout.item_sign_rule, parent, false);
            return new SignRuleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SignRuleViewHolder holder, int position) {
            SignInfoBean.SignRule rule = rules.get(position);
            holder.tvDays.setText(StringUtils.getString(R.string.weekly_sign_day_fmt, rule.getDays()));
            
            // 构建奖励文本
            StringBuilder rewardText = new StringBuilder("奖励");
            if (rule.getRewardPoints() > 0) {
                rewardText.append(rule.getRewardPoints()).append("金币");
            }
            if (rule.getRewardGrowth() > 0) {
                if (rule.getRewardPoints() > 0) {
                    rewardText.append("+");
                }
                rewardText.append(rule.getRewardGrowth()).append("成长值");
            }
            if (rule.getGroupDays() > 0) {
                if (rule.getRewardPoints() > 0 || rule.getRewardGrowth() > 0) {
                    rewardText.append("+");
                }
                rewardText.append(rule.getGroupName()).append(rule.getGroupDays()).append("天");
            }
            holder.tvReward.setText(rewardText.toString());
            // The progress drawable and button style are applied again on every bind, so recycled
            // holders always get the current styling.
            holder.progressBar.setProgressDrawable(DrawableUtil.createProgressDrawable(context, 2.0F));
            DrawableUtil.applyButtonStyle(holder.btnClaim, 15.0F);

            // 处理领取逻辑
            String status = rule.getStatus();
            // A status sent by the server decides the row. The local calculation in the else
            // branch only runs when the status is null.
            if (status != null) {
                switch (status) {
                    case "claimed":
                        holder.tvStatus.setText(R.string.claimed);
                        holder.tvStatus.setBackgroundResource(R.drawable.bg_reward_status);
                        holder.tvStatus.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                        holder.tvStatus.setVisibility(View.VISIBLE);
                        holder.btnClaim.setVisibility(View.GONE);
                        break;
                    case "can_claim":
                        holder.tvStatus.setVisibility(View.GONE);
                        holder.btnClaim.setVisibility(View.VISIBLE);
                        // The listener is reset on each bind and captures this row's day count, so
                        // a recycled holder never claims the tier it showed before.
                        holder.btnClaim.setOnClickListener(v -> {
                            claimReward(rule.getDays());
                        });
                        break;
                    case "in_progress":
                    // Any unrecognised status string falls through to the in-progress handling,
                    // which shows either the not-signed or the in-progress label depending on the
                    // weekday.
                    default:
                        bindRuleItem(context, holder, rule, weekday);
                        break;
                }
            } else {
                // Without a server status, a reached tier looks claimed, and a tier whose days are
                // covered by the continuous streak offers the claim button.
                if (rule.isReached()) {
                    holder.tvStatus.setText(R.string.claimed);
                    holder.tvStatus.setBackgroundResource(R.drawable.bg_reward_status);
                    holder.tvStatus.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                    holder.tvStatus.setVisibility(View.VISIBLE);
                    holder.btnClaim.setVisibility(View.GONE);
                } else if (currentDays >= rule.getDays()) {
                    holder.tvStatus.setVisibility(View.GONE);
                    holder.btnClaim.setVisibility(View.VISIBLE);
                    holder.btnClaim.setOnClickListener(v -> {
                        claimReward(rule.getDays());
                    });
                } else {
                    bindRuleItem(context, holder, rule, weekday);
                }
            }

            // The maximum is never below 1, so a tier with 0 days still has a usable bar.
            int progressMax = Math.max(1, rule.getDays());
            holder.progressBar.setMax(progressMax);
            // Only a claimed tier fills the bar. Otherwise the bar shows the weekday capped at the
            // tier length. Example: a 5-day tier shows 3 of 5 on Wednesday, and on Saturday it
            // shows 5 of 5 even if unclaimed.
            boolean progressDone = "claimed".equals(status) || (status == null && rule.isReached());
            if (progressDone) {
                holder.progressBar.setProgress(progressMax);
            } else {
                holder.progressBar.setProgress(Math.min(weekday, progressMax));
            }
        }

        @Override
        public int getItemCount() {
            return rules.size();
        }
    }

    /**
     * Looks up the row's five views once, so binds can reuse them without further searches.
     */
    public static class SignRuleViewHolder extends RecyclerView.ViewHolder {
        public TextView tvDays;
        public TextView tvReward;
        public TextView tvStatus;
        public Button btnClaim;
        public ProgressBar progressBar;

        public SignRuleViewHolder(View itemView) {
            super(itemView);
            tvDays = itemView.findViewById(R.id.tv_days);
            tvReward = itemView.findViewById(R.id.tv_reward);
            tvStatus = itemView.findViewById(R.id.tv_status);
            btnClaim = itemView.findViewById(R.id.btn_claim_reward);
            progressBar = itemView.findViewById(R.id.progress_bar);
        }
    }

    /**
     * Returns 0 when the platform has no status_bar_height dimen, since getIdentifier then returns
     * 0.
     */
    public final int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public final void showHelpDialog() {
        // The help dialog's view is inflated without a parent, and the view is given to the
        // builder before any of its children are looked up.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_help_info, null);
        AlertDialog dialog = builder.setView(dialogView).create();

        TextView tvDialogTitle = dialogView.findViewById(R.id.tv_dialog_title);
        TextView tvDialogContent = dialogView.findViewById(R.id.tv_dialog_content);
        Button btnDialogConfirm = dialogView.findViewById(R.id.btn_dialog_confirm);
        DrawableUtil.applyButtonStyle(btnDialogConfirm, 15.0F);
        
        ImageView ivDialogClose = dialogView.findViewById(R.id.iv_dialog_close);

        // An empty configured title falls back to a fixed one.
        String helpTitle = ConfigStore2.getString("signHelpTitle");
        if(helpTitle.isEmpty()) {
            helpTitle = "签到说明";
        }
        tvDialogTitle.setText(helpTitle);
        
        // When no help text is configured, a default text is built. It lists one line per tier
        // from the activity's sorted rules, or a generic line if no rules have loaded yet.
        String helpText = ConfigStore2.getString("signHelpText");
        if(helpText.isEmpty()) {
            StringBuilder defaultHelpText = new StringBuilder();
            defaultHelpText.append("?????\n\n");
            defaultHelpText.append("1. ?????????????????????????????7????????\n");
            defaultHelpText.append("2. ??????????1?7?????????+?????\n");
            
            // 显示签到规则
            if (rules != null && !rules.isEmpty()) {
                for (int i = 0; i < rules.size(); i++) {
                    SignInfoBean.SignRule rule = rules.get(i);
                    defaultHelpText.append("   ? ?").append(rule.getDays()).append("?????????");
                    if (rule.getRewardPoints() > 0) {
                        defaultHelpText.append("????").append(rule.getRewardPoints()).append("??");
                    }
                    if (rule.getRewardGrowth() > 0) {
                        defaultHelpText.append(" ").append(rule.getRewardGrowth()).append("???");
                    }
                    if (rule.getGroupDays() > 0) {
                        defaultHelpText.append(" ").append(rule.getGroupName()).append(rule.getGroupDays()).append("?");
                    }
                    defaultHelpText.append("\n");
                }
            } else {
                defaultHelpText.append("   ? ???????????7??????????\n");
            }
            
            defaultHelpText.append("\n3. ?? VIP ?????????????????????????\n");
            defaultHelpText.append("4. ??????????????\n");
            defaultHelpText.append("5. ????????????");
            
            helpText = defaultHelpText.toString();
        }
        tvDialogContent.setText(helpText);

        btnDialogConfirm.setOnClickListener(v -> {
            dialog.dismiss();
        });

        ivDialogClose.setOnClickListener(v -> {
            dialog.dismiss();
        });

        dialog.show();
    }

    public static boolean isSuccessCode(int code) {
        // Both 0 and 200 are accepted as success codes, and every other value counts as failure.
        return code == 0 || code == 200;
    }

    /**
     * Delegates to isSuccessCode and adds no rule of its own.
     */
    public static boolean checkSuccessCode(int code) {
        return isSuccessCode(code);
    }

    public static int resolveWeekday(SignInfoBean.SignStatus status) {
        // The server's weekday is used only when it lies in 1 to 7. Otherwise the device clock
        // decides.
        if (status != null && status.getWeekdayToday() >= 1 && status.getWeekdayToday() <= 7) {
            return status.getWeekdayToday();
        }
        return getMondayBasedWeekday(Calendar.getInstance());
    }

    // 周一为1，周日为7
    public static int getMondayBasedWeekday(Calendar calendar) {
        // Calendar counts Sunday as 1 and Saturday as 7. Shifting down by one and mapping Sunday
        // to 7 gives Monday 1 through Sunday 7. For example, Wednesday, which is 4, becomes 3.
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        return day == Calendar.SUNDAY ? 7 : day - 1;
    }

    public static boolean isRulePassed(int ruleDays, int weekday) {
        // The tier days are clamped to 1 to 7, and an invalid weekday is replaced by today's.
        // Example: ruleDays 3 on weekday 5 has passed, while ruleDays 0 becomes 1 and has passed
        // from Tuesday on.
        ruleDays = ruleDays < 1 ? 1 : Math.min(ruleDays, 7);
        weekday = weekday < 1 || weekday > 7 ? getMondayBasedWeekday(Calendar.getInstance()) : weekday;
        return weekday > ruleDays;
    }

    public static void bindRuleItem(Context context, SignRuleViewHolder holder, SignInfoBean.SignRule rule, int weekday) {
        updateRuleStatus(context, holder, rule, weekday);
    }

    /**
     * A tier whose day has passed gets a grey not-signed label, and any other tier gets a rounded
     * in-progress badge with white text.
     */
    public static void updateRuleStatus(Context context, SignRuleViewHolder holder, SignInfoBean.SignRule rule, int weekday) {
        if (isRulePassed(rule.getDays(), weekday)) {
            holder.tvStatus.setText(R.string.not_signed_in);
            holder.tvStatus.setBackgroundResource(R.drawable.bg_reward_status);
            holder.tvStatus.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
        } else {
            holder.tvStatus.setText(R.string.in_progress);
            holder.tvStatus.setBackground(DrawableUtil.createRoundedBackground(context, 15.0F));
            holder.tvStatus.setTextColor(context.getResources().getColor(R.color.white));
        }
        // Both outcomes show the label and hide the claim button, so a recycled holder never keeps
        // a stale button.
        holder.tvStatus.setVisibility(View.VISIBLE);
        holder.btnClaim.setVisibility(View.GONE);
    }

    /**
     * These static helpers only forward to the activity's instance methods or fields. The claim
     * callback uses reloadSignInfo and showRewardDialog.
     */
    public static void reloadSignInfo(SignInActivity activity) {
        activity.loadSignInfo();
    }

    public static void showHelp(SignInActivity activity) {
        activity.showHelpDialog();
    }

    public static void doSignIn(SignInActivity activity) {
        activity.signIn();
    }

    public static void showSignResult(SignInActivity activity, SignResultBean.SignResultData data) {
        activity.showSignSuccessDialog(data);
    }

    public static SignInfoBean.SignInfoData getSignInfo(SignInActivity activity) {
        return activity.signInfo;
    }

    /**
     * Stores the data and returns the same reference it was given.
     */
    public static SignInfoBean.SignInfoData setSignInfo(SignInActivity activity, SignInfoBean.SignInfoData data) {
        activity.signInfo = data;
        return data;
    }

    public static void updateSignInfo(SignInActivity activity, SignInfoBean.SignInfoData data) {
        activity.refreshSignInfo(data);
    }

    public static void dispatchClaim(SignInActivity activity, int days) {
        activity.claimReward(days);
    }

    public static void showRewardDialog(SignInActivity activity, ClaimRewardBean.RewardData data) {
        activity.showClaimRewardDialog(data);
    }

    public static void startSignInActivity() {
        // An Activity started from the application context needs FLAG_ACTIVITY_NEW_TASK, because
        // that context has no task of its own.
        Intent intent = new Intent(App.getWeakInstance(), SignInActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getWeakInstance().startActivity(intent);
    }
}
