/*
 * Hosts a two-page task screen, with daily tasks at index 0 and growth tasks at index 1, and owns
 * the chest state that both pages draw. initView builds the fragment list, adapter and tab
 * mediator, then loads chests. Page switches, onResume and chest claims reload data. Chest loads
 * and claims write chestBean and then call refreshFragments, which pushes the state into each
 * fragment; fragments read it back through getChestBean. createTaskView and showCompleteDialog
 * build growth-task rows and reward dialogs, and route claim clicks back to the page selected at
 * click time.
 */
package cn.zentetra.vod.ui.task;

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
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.config.ConfigStore2;
import app.net.RequestSubscriber;
import app.net.callback.ApiCallback;
import app.session.ApiGuard;
import app.session.DrawableUtil;
import app.session.RetrofitManager;
import app.session.UserSession;

import androidx.annotation.NonNull;

import api.VodApi;

import cn.zentetra.vod.App;
import cn.zentetra.vod.R;
import cn.zentetra.vod.base.BaseActivity;
import cn.zentetra.vod.bean.GrowthTaskBean;
import cn.zentetra.vod.bean.GrowthTaskCompleteBean;
import cn.zentetra.vod.bean.TaskChestBean;
import cn.zentetra.vod.ui.login.LoginActivity;
import cn.zentetra.vod.ui.settings.ProfileActivity;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import exception.ApiException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 任务中心
 */
public class TaskCenterActivity extends BaseActivity {

    /**
     * Read again inside the claim click handlers in createTaskView, where getCurrentItem picks the
     * fragment that should handle the claim.
     */
    public ViewPager2 viewPager;
    public TabLayout tabLayout;

    /**
     * Indexed by tab position, so its order must match the order of fragments: 0 is daily tasks, 1
     * is growth tasks.
     */
    public String[] tabTitles;
    /**
     * Position order is relied on by the adapter, the page callback, onResume and the claim
     * handlers, which use index 0 as daily and index 1 as growth. It stays null until
     * initFragments runs.
     */
    public List<Fragment> fragments;

    /**
     * Shared chest state. It is null when there is no session, no service, or a failed load.
     * markChestClaimed edits it in place until the next loadTaskChest replaces it.
     */
    public TaskChestBean chestBean;

    /**
     * Starts from the application context rather than an activity, which is why
     * FLAG_ACTIVITY_NEW_TASK is set on the intent.
     */
    public static void start() {
        Intent intent = new Intent(App.getWeakInstance(), TaskCenterActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getWeakInstance().startActivity(intent);
    }

    @Override
    public int getLayoutResID() {
        return R.layout.activity_task_center;
    }

    /**
     * Order matters here: tabTitles and fragments must exist before the adapter and mediator are
     * attached, because getItemCount reads fragments.size() and setTabText reads tabTitles.
     */
    @Override
    public void initView() {
        super.initView();

        // 设置状态栏占位高度
        int statusBarHeight = getStatusBarHeight(this);
        // The placeholder view is resized to the system status bar height so content starts below
        // it. If the dimension is not found, the height becomes 0.
        View statusBar = findViewById(R.id.status_bar);
        ViewGroup.LayoutParams params = statusBar.getLayoutParams();
        params.height = statusBarHeight;
        statusBar.setLayoutParams(params);

        viewPager = findViewById(R.id.view_pager);
        tabLayout = findViewById(R.id.tab_layout);

        tabTitles = new String[]{
                getString(R.string.daily_tasks),
                getString(R.string.growth_tasks)
        };

        // 2. 初始化 Fragment
        initFragments();
        // 3. 设置适配器
        viewPager.setSaveEnabled(false);
        // The adapter hands out the instances already held in fragments, so refreshFragments and
        // onResume call into the same objects the pager displays.
        viewPager.setAdapter(new TaskPagerAdapter(this));
        // 4. 绑定 TabLayout 与 ViewPager
        new TabLayoutMediator(tabLayout, viewPager,
                this::setTabText
        ).attach();

        // 5. 设置 Tab 选中颜色为主题色
        initTabColors();
        // 6. 获取成长宝箱信息
        loadTaskChest();
        // 7. 设置页面切换监听器
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            // Runs only for a logged-in user. It first redraws the chest section on both pages,
            // then reloads the list of the page just shown: position 0 reloads daily tasks,
            // position 1 reloads the growth list.
            @Override
            public void onPageSelected(int position) {
                if (!UserSession.hasSession()){
                    return;
                }

                // Guards the fragments.get calls below.
                if(fragments==null) return;
                // 刷新所有fragment的宝箱view
                refreshFragments();
                if (position == 0) {
                    // 每日任务页面
                    Fragment fragment = fragments.get(0);
                    if (fragment instanceof DailyTaskFragment) {
                        ((DailyTaskFragment) fragment).loadDailyTasks();
                    }
                } else if (position == 1) {
                    // 成长任务页面
                    Fragment fragment = fragments.get(1);
                    if (fragment instanceof GrowthTaskFragment) {
                        ((GrowthTaskFragment) fragment).loadTaskList();
                    }
                }
                
            }
        });
    }

    /**
     * The back icon closes this screen; the help icon opens the help dialog built from config.
     */
    @Override
    public void initListener() {
        super.initListener();
        // 返回按钮
        findViewById(cn.zhuzhumeiju.android.R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 帮助按钮
        findViewById(R.id.iv_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpDialog();
            }
        });
    }

    /**
     * 获取状态栏高度
     */
    public final int getStatusBarHeight(Context context) {
        // Looks up the platform's "status_bar_height" dimen by name. getIdentifier returns 0 when
        // the name is missing, so the result stays 0.
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * 初始化 Fragment
     */
    public final void initFragments() {
        // Creates new fragment instances on every call. The add order here defines which tab each
        // fragment sits under.
        fragments = new ArrayList<>();
        fragments.add(DailyTaskFragment.newInstance()); // 每日任务
        fragments.add(GrowthTaskFragment.newInstance()); // 成长任务
    }

    /**
     * ViewPager2 适配器
     */
    public class TaskPagerAdapter extends FragmentStateAdapter {

        /**
         * Inner, non-static class, so it reads the outer fragments list directly.
         */
        public TaskPagerAdapter(FragmentActivity activity) {
            super(activity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Returns the prebuilt fragment at this position instead of constructing one.
            return fragments.get(position);
        }

        @Override
        public int getItemCount() {
            // Follows the fragments list, so there are two pages while both fragments are present.
            return fragments.size();
        }
    }

    /**
     * 设置 Tab 文字
     */
    private void setTabText(TabLayout.Tab tab, int position) {
        // Called by TabLayoutMediator once per tab. For example, position 1 gets the growth_tasks
        // string.
        tab.setText(tabTitles[position]);
    }

    /**
     * 初始化 Tab 颜色为主题色
     */
    public final void initTabColors() {
        // 选中指示器及文字颜色：使用主题色
        int indicatorColor = DrawableUtil.getThemeColor(this);

        // 未选中文字颜色
        int unselectedTextColor = ContextCompat.getColor(this, R.color.gray_999);

        // 设置指示器颜色
        tabLayout.setSelectedTabIndicatorColor(indicatorColor);

        // 设置文字颜色
        tabLayout.setTabTextColors(unselectedTextColor, indicatorColor);

    }

    /**
     * 加载成长宝箱数据
     */
    public final void loadTaskChest() {
        // Without a session, no request is sent. The chest state is cleared and both pages redraw
        // so they drop any chest they were showing.
        if (!UserSession.hasSession()) {
            chestBean = null;
            // 刷新所有fragment的宝箱view
            refreshFragments();
            return;
        }

        // A null service is treated like a missing session: state is cleared and the pages redraw.
        VodApi service = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
        if (ApiGuard.isNull(service)) {
            chestBean = null;
            refreshFragments();
            return;
        }

        // The request is bound to this activity through subscribeForActivity. Both the success and
        // error callbacks end with refreshFragments, so the pages redraw whichever way the request
        // finishes.
        RequestSubscriber.subscribeForActivity(this, service.getTaskChests(), new ApiCallback<TaskChestBean>() {
            @Override
            public void onSuccess(TaskChestBean data) {
                chestBean = data;
                // 刷新所有fragment的宝箱view
                refreshFragments();
            }

            @Override
            public void onError(ApiException e) {
                // The server message is shown, then the old chest data is discarded instead of
                // being left on screen.
                ToastUtils.showShort(e.getMessage());
                chestBean = null;
                // 刷新所有fragment的宝箱view
                refreshFragments();
            }
        });
    }

    /**
     * 刷新所有Fragment
     */
    public final void refreshFragments() {
        // Does nothing before initFragments has run. Each fragment type has its own redraw method;
        // any other fragment type is skipped.
        if (fragments == null) return;
        for (Fragment fragment : fragments) {
            if (fragment instanceof DailyTaskFragment) {
                ((DailyTaskFragment) fragment).bindChestSection();
            } else if (fragment instanceof GrowthTaskFragment) {
                ((GrowthTaskFragment) fragment).updateChestView();
            }
        }
    }

    /**
     * 领取宝箱奖励
     */
    public final void claimReward(final int chestId) {
        // Without a session, opens the login screen with a slide-in animation and sends no
        // request.
        if (!UserSession.hasSession()) {
            ActivityUtils.startActivity(LoginActivity.class, R.anim.slide_in_right, R.anim.no_anim);
            return;
        }

        VodApi service = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
        // Returns with no message when the service cannot be created.
        if (ApiGuard.isNull(service)) return;
        RequestSubscriber.subscribeForActivity(this, service.claimTaskChest(chestId), new ApiCallback<GrowthTaskCompleteBean>() {
            @Override
            public void onSuccess(GrowthTaskCompleteBean data) {
                // Marks the chest locally and redraws first, so the chest button changes at once.
                // The dialog is then shown, and loadTaskChest replaces chestBean with server
                // state. For example, claiming chest 3 flips it to claimed before the reload
                // returns.
                markChestClaimed(chestId);
                refreshFragments();
                // 显示奖励弹窗
                showCompleteDialog(data);
                // 重新加载宝箱数据以获取最新状态
                loadTaskChest();

            }

            @Override
            public void onError(ApiException e) {
                // On failure only a toast is shown. chestBean is untouched, so the chest stays
                // claimable on screen.
                ToastUtils.showShort(e.getMessage());
            }
        });
    }

    /**
     * 领取宝箱奖励
     */
    public void requestClaimReward(int chestId) {
        // Public, overridable entry point that simply delegates to claimReward.
        claimReward(chestId);
    }

    /**
     * Linear search by id. The first match gets claimed=true and canClaim=false, and the loop
     * stops. Null entries are skipped. Nothing happens if the bean or its list is null or if the
     * id is absent.
     */
    public final void markChestClaimed(int chestId) {
        if (chestBean == null || chestBean.getChests() == null) return;
        for (TaskChestBean.ChestItem chest : chestBean.getChests()) {
            if (chest != null && chest.getId() == chestId) {
                chest.setClaimed(true);
                chest.setCanClaim(false);
                return;
            }
        }
    }

    /**
     * Fragments pull chest data through this getter after refreshFragments; the value may be null.
     */
    public TaskChestBean getChestBean() {
        return chestBean;
    }

    @Override
    public void onResume() {
        // With a session and fragments present, reloads both task lists and the chests, then
        // returns early. Otherwise it falls through to clear the chest state. Because onResume
        // also runs on return from the login or profile screens opened here, those trips refresh
        // the data.
        super.onResume();
        // 只有在已登录状态下才刷新数据
        if (UserSession.hasSession()) {
            // 刷新当前页面数据
            if (fragments != null && !fragments.isEmpty()) {
                // ViewPager2是从0开始的，获取第一个Fragment（每日任务）
                Fragment dailyFragment = fragments.get(0);
                
                // 如果是每日任务Fragment，刷新数据
                if (dailyFragment instanceof DailyTaskFragment) {
                    ((DailyTaskFragment) dailyFragment).loadDailyTasks();
                }
                
                // 刷新成长任务页面
                if (fragments.size() > 1) {
                    // The size check above keeps this index 1 lookup within bounds.
                    Fragment growthFragment = fragments.get(1);
                    if (growthFragment instanceof GrowthTaskFragment) {
                        ((GrowthTaskFragment) growthFragment).loadTaskList();
                    }
                }
                // 刷新宝箱数据
                loadTaskChest();
                return;
            }
        }
        // 未登录或没有Fragment，清空宝箱数据并刷新fragment显示
        chestBean = null;
        // Reached when logged out or when fragments are missing, so the pages redraw with no
        // chest.
        refreshFragments();
    }


    /**
     * 打开个人资料页面
     */
    public final void openProfile() {
        // 检查登录状态
        if (!UserSession.hasSession()) {
            // Same login redirect as claimReward: the profile screen is not opened without a
            // session.
            ActivityUtils.startActivity(LoginActivity.class, R.anim.slide_in_right, R.anim.no_anim);
            return;
        }

        // Standard start from this activity; onResume re-fetches tasks when the user comes back.
        Intent intent = new Intent(this, ProfileActivity.class);
        startActivity(intent);
    }

    /**
     * 显示帮助弹窗
     */
    public final void showHelpDialog() {
        // Builds a themed dialog from a custom layout; its views are looked up on the inflated
        // view, not the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_help_info, null);
        AlertDialog dialog = builder.setView(view).create();
        
        TextView tvDialogTitle = view.findViewById(R.id.tv_dialog_title);
        TextView tvDialogContent = view.findViewById(R.id.tv_dialog_content);
        Button btnConfirm = view.findViewById(R.id.btn_dialog_confirm);
        ImageView ivClose = view.findViewById(R.id.iv_dialog_close);
        
        // 设置主题色背景
        DrawableUtil.applyThemeBackground(btnConfirm, 15.0F);
        
        // 从配置中获取帮助信息，如果为空则使用默认值
        String helpTitle = ConfigStore2.getValue("taskHelpTitle");
        // Uses the configured "taskHelpTitle", falling back to the literal title when the stored
        // value is empty.
        tvDialogTitle.setText(helpTitle.isEmpty() ? "任务说明" : helpTitle);
        
        String helpText = ConfigStore2.getValue("taskHelpText");
        String defaultText = "???????\n\n?????\n1. ????????????????????????????????????\n2. ???????????????????????????????\n3. ???????????????\n4. ???????????????\n5. ?????????????????????????\n\n?????\n1. ????????????????????\n2. ?????????????????????\n3. ??????????????????\n4. ??????????????????????\n5. ?????????????????\n\n?????????????????????????????????????????????";
        // The body follows the same rule, using the built-in defaultText when "taskHelpText" is
        // empty.
        tvDialogContent.setText(helpText.isEmpty() ? defaultText : helpText);
        
        // Both the confirm button and the close icon only dismiss the dialog.
        btnConfirm.setOnClickListener(v -> dialog.dismiss());
        ivClose.setOnClickListener(v -> dialog.dismiss());
        
        dialog.show();
    }

    /**
     * 判断任务是否可领取奖励
     */
    public final boolean canClaim(GrowthTaskBean.TaskItem task) {
        // A task counts as claimable exactly when it is completed; no other field is consulted.
        return task.isCompleted();
    }

    /**
     * 格式化时间戳
     */
    public final String formatDate(long timeMillis) {
        // Builds a new formatter on each call, with day precision, the default locale and the
        // device time zone. Input is in milliseconds, which is why showCompleteDialog multiplies
        // seconds by 1000.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return sdf.format(new Date(timeMillis));
    }

    public final String getFieldLabel(String fieldName) {
        // Maps profile field keys from the server to display labels, for example "user_email" to
        // 邮箱. Unknown keys are returned unchanged.
        switch (fieldName) {
            case "user_nick_name":
                return "昵称";
            case "user_portrait":
                return "头像";
            case "user_email":
                return "邮箱";
            case "user_phone":
                return "手机号";
            default:
                return fieldName;
        }
    }

    /**
     * 创建任务视图
     */
    public View createTaskView(final GrowthTaskBean.TaskItem task) {
        // Inflated without a parent, so layout params are set at the end. The caller receives a
        // detached row to add to its own container.
        View view = LayoutInflater.from(this).inflate(R.layout.item_growth_task, null);
        
        ImageView ivTaskIcon = view.findViewById(R.id.iv_task_icon);
        TextView tvTaskName = view.findViewById(R.id.tv_task_name);
        TextView tvTaskDesc = view.findViewById(R.id.tv_task_desc);
        TextView tvPointsReward = view.findViewById(R.id.tv_points_reward);
        TextView tvGrowthReward = view.findViewById(R.id.tv_growth_reward);
        TextView tvSeparator1 = view.findViewById(R.id.tv_reward_separator1);
        TextView tvSeparator2 = view.findViewById(R.id.tv_reward_separator2);
        TextView tvMemberReward = view.findViewById(R.id.tv_member_reward);
        Button btnActionButton = view.findViewById(R.id.btn_complete_task);

        // 完善个人信息进度卡片
        LinearLayout llProfileProgress = view.findViewById(R.id.ll_profile_progress);
        TextView tvProfileProgress = view.findViewById(R.id.tv_profile_progress);
        ProgressBar pbProfileProgress = view.findViewById(R.id.pb_profile_progress);
        TextView tvProfileUncompleted = view.findViewById(R.id.tv_profile_uncompleted);
        
        // The reward texts and the unfinished-fields hint all take the current theme color.
        int themeColor = DrawableUtil.getThemeColor(this);
        tvPointsReward.setTextColor(themeColor);
        tvGrowthReward.setTextColor(themeColor);
        tvMemberReward.setTextColor(themeColor);
        tvProfileUncompleted.setTextColor(themeColor);
        
        // 设置主题色的进度条drawable
        pbProfileProgress.setProgressDrawable(DrawableUtil.createProgressDrawable(this, 2.0F));
        
        // 设置任务信息
        tvTaskName.setText(task.getTaskName());
        // A null description becomes empty. When progress applies, a line is appended: for
        // example, desc "看视频", progress 3, target 10 gives "看视频\n进度：3 / 10".
        String taskDesc = task.getTaskDesc() != null ? task.getTaskDesc() : "";
        if (shouldShowProgress(task)) {
            taskDesc = taskDesc + "\n进度：" + task.getCurrentProgress() + " / " + task.getConditionValue();
        }
        tvTaskDesc.setText(taskDesc);
        
        // 判断是否有奖励并设置样式
        boolean hasPointsReward = task.getRewardPoints() > 0;
        // Points and growth count as rewards only when positive; the member reward depends on
        // hasRewardGroup instead.
        boolean hasGrowthReward = task.getRewardGrowth() > 0;
        boolean hasMemberReward = task.hasRewardGroup();
        
        // 设置金币奖励（较大样式，主题色）
        if (hasPointsReward) {
            tvPointsReward.setText("+" + task.getRewardPoints() + " 金币");
            tvPointsReward.setVisibility(View.VISIBLE);
        } else {
            tvPointsReward.setVisibility(View.GONE);
        }
        
        // 设置成长值奖励（较大样式，主题色）
        if (hasGrowthReward) {
            tvGrowthReward.setText("+" + task.getRewardGrowth() + " 成长值");
            tvGrowthReward.setVisibility(View.VISIBLE);
        } else {
            tvGrowthReward.setVisibility(View.GONE);
        }
        
        // 设置第一个分隔符
        if (hasPointsReward && hasGrowthReward) {
            // The first separator appears only between points and growth, so it needs both.
            tvSeparator1.setVisibility(View.VISIBLE);
        } else {
            tvSeparator1.setVisibility(View.GONE);
        }
        
        // 设置会员奖励（较小样式，主题色）
        if (hasMemberReward) {
            // Concatenates group name, days and 天 with no spacing; name "Gold" and 7 days give
            // "Gold7天".
            String memberText = task.getRewardGroupName() + task.getRewardGroupDays() + "天";
            tvMemberReward.setText(memberText);
            tvMemberReward.setVisibility(View.VISIBLE);
            
            // 设置第二个分隔符
            if (hasPointsReward || hasGrowthReward) {
                // The second separator sits before the member reward only if at least one of
                // points or growth is visible.
                tvSeparator2.setVisibility(View.VISIBLE);
            } else {
                tvSeparator2.setVisibility(View.GONE);
            }
        } else {
            tvMemberReward.setVisibility(View.GONE);
            tvSeparator2.setVisibility(View.GONE);
        }
        
        // 设置进度卡片
        if (task.getConditionType() == 5) {
            // 完成资料类型，显示进度卡片
            llProfileProgress.setVisibility(View.VISIBLE);
            // The percentage drives both the bar and the label; 60 sets progress 60 and shows
            // "60%".
            int percentage = task.getProfileCompletionPercentage();
            pbProfileProgress.setProgress(percentage);
            tvProfileProgress.setText(percentage + "%");
            
            // 显示未完善信息
            if (task.getProfileFieldsUncompleted() != null && task.getProfileFieldsUncompleted().size() > 0) {
                // Labels are joined with 、 only between items. For example, [user_email,
                // user_phone] gives "未完善：邮箱、手机号".
                StringBuilder uncompletedText = new StringBuilder("未完善：");
                for (int j = 0; j < task.getProfileFieldsUncompleted().size(); j++) {
                    String field = task.getProfileFieldsUncompleted().get(j);
                    uncompletedText.append(getFieldLabel(field));
                    if (j < task.getProfileFieldsUncompleted().size() - 1) {
                        uncompletedText.append("、");
                    }
                }
                tvProfileUncompleted.setText(uncompletedText.toString());
            } else {
                tvProfileUncompleted.setVisibility(View.GONE);
            }
        } else {
            llProfileProgress.setVisibility(View.GONE);
        }
        
        // 设置图标（根据任务类型使用不同图标）
        switch (task.getConditionType()) {
            // Condition types map to four icons. Types 1, 15–17 and any unlisted type, including
            // 0, share the coin icon.
            case 1:
                ivTaskIcon.setImageResource(R.drawable.ic_growth_coin_new);
                break;
            case 2:
                ivTaskIcon.setImageResource(R.drawable.ic_growth_growth_new);
                break;
            case 3: // 会员开通
                ivTaskIcon.setImageResource(R.drawable.ic_growth_member_new);
                break;
            case 4:
                ivTaskIcon.setImageResource(R.drawable.ic_growth_duration_new);
                break;
            case 5: // 完成用户资料
                ivTaskIcon.setImageResource(R.drawable.ic_growth_profile_new);
                break;
            case 6: // 绑定手机号
            case 7: // 绑定邮箱
                ivTaskIcon.setImageResource(R.drawable.ic_growth_profile_new);
                break;
            case 8:
                ivTaskIcon.setImageResource(R.drawable.ic_growth_duration_new);
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                ivTaskIcon.setImageResource(R.drawable.ic_growth_growth_new);
                break;
            case 15:
            case 16:
            case 17:
                ivTaskIcon.setImageResource(R.drawable.ic_growth_coin_new);
                break;
            default:
                ivTaskIcon.setImageResource(R.drawable.ic_growth_coin_new);
        }

        // 根据任务状态设置按钮
        if (task.isReceived()) {
            // 已领取
            btnActionButton.setText(R.string.claimed);
            // Branch precedence runs: received, completed, canClaim, profile types 5–7, then not
            // achieved. So a received task always shows a disabled gray button, whatever its other
            // flags.
            btnActionButton.setEnabled(false);
            btnActionButton.setBackgroundResource(R.drawable.bg_button_gray_disabled);
        } else if (task.isCompleted()) {
            // 已完成但还没领取奖励
            btnActionButton.setText(R.string.claim_reward);
            btnActionButton.setEnabled(true);
            DrawableUtil.applyThemeBackground(btnActionButton, 15.0F);
            // taskId is captured for the lambda. The target fragment is chosen from the pager
            // position at click time, and the click is handled only when that page is a
            // GrowthTaskFragment.
            final int taskId = task.getTaskId();
            btnActionButton.setOnClickListener(v -> {
                // 找到当前选中的Fragment并调用其claimTaskReward方法
                Fragment currentFragment = fragments.get(viewPager.getCurrentItem());
                if (currentFragment instanceof GrowthTaskFragment) {
                    ((GrowthTaskFragment) currentFragment).claimTaskReward(taskId);
                }
            });
        } else if (canClaim(task)) {
            // 可领取奖励
            btnActionButton.setText(R.string.claim_reward);
            btnActionButton.setEnabled(true);
            DrawableUtil.applyThemeBackground(btnActionButton, 15.0F);
            // Same claim wiring as the completed branch above.
            final int taskId = task.getTaskId();
            btnActionButton.setOnClickListener(v -> {
                // 找到当前选中的Fragment并调用其claimTaskReward方法
                Fragment currentFragment = fragments.get(viewPager.getCurrentItem());
                if (currentFragment instanceof GrowthTaskFragment) {
                    ((GrowthTaskFragment) currentFragment).claimTaskReward(taskId);
                }
            });
        } else if (task.getConditionType() == 5 || task.getConditionType() == 6 || task.getConditionType() == 7) {
            // 完善资料、绑定手机号、绑定邮箱等需要跳转操作的任务类型，显示"前往完成"按钮
            btnActionButton.setText(R.string.go_complete_profile);
            btnActionButton.setEnabled(true);
            DrawableUtil.applyThemeBackground(btnActionButton, 15.0F);
            // Routes profile, phone and email tasks to openProfile, which redirects to login when
            // there is no session.
            btnActionButton.setOnClickListener(v -> openProfile());
        } else {
            // 未达成
            btnActionButton.setText(R.string.not_achieved);
            // Any other unfinished task gets a disabled gray button with no click handler.
            btnActionButton.setEnabled(false);
            btnActionButton.setBackgroundResource(R.drawable.bg_button_gray_disabled);
        }
        
        // 设置布局参数
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // A 10dp bottom margin converted to pixels; at density 3.0 this gives 30px.
        layoutParams.setMargins(0, 0, 0, (int) (10 * getResources().getDisplayMetrics().density));
        view.setLayoutParams(layoutParams);
        
        return view;
    }

    /**
     * 显示任务完成弹窗
     */
    public void showCompleteDialog(GrowthTaskCompleteBean completeBean) {
        // The title depends on the condition type of taskInfo: types 3–7 get their own text, while
        // other types or a null taskInfo get task_completed_title.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_task_complete, null);
        AlertDialog dialog = builder.setView(view).create();
        
        TextView tvDialogTitle = view.findViewById(R.id.tv_dialog_title);
        TextView tvDialogContent = view.findViewById(R.id.tv_dialog_content);
        TextView tvDialogMemberTitle = view.findViewById(R.id.tv_dialog_member_title);
        TextView tvDialogMemberContent = view.findViewById(R.id.tv_dialog_member_content);
        Button btnConfirm = view.findViewById(R.id.btn_dialog_confirm);
        ImageView ivClose = view.findViewById(R.id.iv_dialog_close);
        
        // 设置主题色背景
        DrawableUtil.applyThemeBackground(btnConfirm, 15.0F);
        
        // 设置会员奖励内容标题颜色为主题色
        tvDialogMemberTitle.setTextColor(DrawableUtil.getThemeColor(this));
        
        // 根据任务类型设置标题
        if (completeBean.getTaskInfo() != null) {
            switch (completeBean.getTaskInfo().getConditionType()) {
                case 3: // 会员开通
                    tvDialogTitle.setText("会员开通成功");
                    break;
                case 4: // 忠实会员
                    tvDialogTitle.setText("忠实会员奖励");
                    break;
                case 5: // 完成资料
                    tvDialogTitle.setText("资料完善成功");
                    break;
                case 6: // 绑定手机
                    tvDialogTitle.setText("绑定手机成功");
                    break;
                case 7: // 绑定邮箱
                    tvDialogTitle.setText("绑定邮箱成功");
                    break;
                default:
                    tvDialogTitle.setText(R.string.task_completed_title);
                    break;
            }
        } else {
            tvDialogTitle.setText(R.string.task_completed_title);
        }
        
        // 设置完成奖励内容
        StringBuilder content = new StringBuilder(getString(R.string.task_completed_congrats));
        // Each reward line is added only when positive. Points 50 and growth 0 give the congrats
        // text plus "\n金币 +50".
        if (completeBean.getRewardPoints() > 0) {
            content.append("\n金币 +").append(completeBean.getRewardPoints());
        }
        if (completeBean.getRewardGrowth() > 0) {
            content.append("\n成长值 +").append(completeBean.getRewardGrowth());
        }
        tvDialogContent.setText(content.toString());
        
        // 显示会员奖励内容
        if (completeBean.hasMemberReward()) {
            // The member section is shown only when hasMemberReward is true; otherwise both member
            // views are hidden.
            GrowthTaskCompleteBean.MemberReward memberReward = completeBean.getMemberReward();
            tvDialogMemberTitle.setVisibility(View.VISIBLE);
            tvDialogMemberContent.setVisibility(View.VISIBLE);
            
            StringBuilder memberContent = new StringBuilder();
            // 根据任务类型和会员奖励状态显示不同的内容
            if (completeBean.getTaskInfo() != null && completeBean.getTaskInfo().getConditionType() == 3) { // 会员开通
                // Type 3 gives an opened message. Type 4 gives an extension message if extended,
                // else a thank-you. Other types use upgraded first, then extended.
                memberContent.append("恭喜您成功开通").append(memberReward.getActualGroupName()).append("！");
            } else if (completeBean.getTaskInfo() != null && completeBean.getTaskInfo().getConditionType() == 4) { // 忠实会员
                // 忠实会员奖励，显示延长信息或感谢信息
                if (memberReward.isExtended()) {
                    memberContent.append("您的").append(memberReward.getActualGroupName()).append("有效期已延长").append(memberReward.getRewardGroupDays()).append("天！");
                } else {
                    memberContent.append("感谢您长期使用我们的会员服务！");
                }
            } else {
                // 其他任务类型的会员奖励
                if (memberReward.isUpgraded()) {
                    // If the reward is neither upgraded nor extended, only the validity line below
                    // is written.
                    memberContent.append("恭喜您成为").append(memberReward.getActualGroupName()).append("！");
                } else if (memberReward.isExtended()) {
                    memberContent.append("您的").append(memberReward.getActualGroupName()).append("有效期已延长").append(memberReward.getRewardGroupDays()).append("天！");
                }
            }
            
            if (memberReward.getEndTime() > 0L) {
                // endTime is in seconds and is scaled by 1000 before formatting. A value of 0 or
                // below is shown as 永久有效.
                memberContent.append("\n有效期至：").append(formatDate(memberReward.getEndTime() * 1000L));
            } else {
                memberContent.append("\n永久有效");
            }
            tvDialogMemberContent.setText(memberContent.toString());
        } else {
            tvDialogMemberTitle.setVisibility(View.GONE);
            tvDialogMemberContent.setVisibility(View.GONE);
        }
        
        // As in the help dialog, both controls just dismiss.
        btnConfirm.setOnClickListener(v -> dialog.dismiss());
        ivClose.setOnClickListener(v -> dialog.dismiss());
        
        dialog.show();
    }

    /**
     * 判断任务是否显示进度
     */
    public final boolean shouldShowProgress(GrowthTaskBean.TaskItem task) {
        // A target of 0 or less never shows progress, whatever the type.
        if (task.getConditionValue() <= 0) {
            return false;
        }
        int conditionType = task.getConditionType();
        // 完成资料及绑定手机/邮箱类型不在描述中显示进度
        if (conditionType == 5 || conditionType == 6 || conditionType == 7) {
            return false;
        }
        // Types 0, 1–4 and 8–17 show progress; types 5–7 were excluded above, and any other type
        // returns false. For example, type 9 with target 5 gives true, and type 18 gives false.
        if (conditionType >= 1 && conditionType <= 4) {
            return true;
        }
        if (conditionType >= 8 && conditionType <= 17) {
            return true;
        }
        if (conditionType == 0) {
            return true;
        }
        return false;
    }

    public final void showToast(String message) {
        // Thin wrapper so fragments can show a short toast through this activity.
        ToastUtils.showShort(message);
    }
}
