/*
 * Shows the signed-in user's daily tasks and sends each task button to the screen where that task
 * can be done. After the view is created, bindViews looks up every widget and puts the screen into
 * its empty state. initListener then wires the buttons, and refreshOnLogin either fetches the
 * tasks or keeps the empty state when there is no session. A successful fetch goes to renderTasks,
 * which shows only tasks whose status is "1", records each done flag, fills in the overall
 * progress, recolors the reward texts and binds the chest card of a TaskCenterActivity host.
 * loadDailyTasks and its callback share the loading flag, so a new request is not started while
 * one is pending.
 */
package cn.zentetra.vod.ui.task;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import app.session.ApiGuard;
import app.session.DrawableUtil;
import app.session.RetrofitManager;
import app.session.UserSession;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.TaskBean;
import cn.zentetra.vod.ui.login.LoginActivity;
import cn.zentetra.vod.ui.sign.SignInActivity;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.github.StormWyrm.wanandroid.base.fragment.BaseFragment;

import api.VodApi;

import exception.ApiException;

import app.net.RequestSubscriber;
import app.net.callback.ApiCallback;

/**
 * Every view field is filled by bindViews and stays null when the layout lacks that id, which is
 * why each use below checks for null first.
 */
public class DailyTaskFragment extends BaseFragment {

    public ProgressBar progressBar;
    public TextView progressText;
    public TextView progressDescText;
    public CardView signContainer;
    public CardView watchContainer;
    public CardView commentContainer;
    public CardView danmuContainer;
    public CardView shareContainer;
    public CardView markContainer;
    public Button signButton;
    public Button watchButton;
    public Button commentButton;
    public Button danmuButton;
    public Button shareButton;
    public Button markButton;

    public TextView signTitleText;
    public TextView signDescText;
    public TextView watchTitleText;
    public TextView watchDescText;
    public TextView watchProgressText;
    public TextView commentTitleText;
    public TextView commentDescText;
    public TextView danmuTitleText;
    public TextView danmuDescText;
    public TextView shareTitleText;
    public TextView shareDescText;
    public TextView markTitleText;
    public TextView markDescText;

    public TextView signRewardText;
    public TextView watchRewardText;
    public TextView commentRewardText;
    public TextView danmuRewardText;
    public TextView shareRewardText;
    public TextView markRewardText;
    /**
     * Included chest card; bindChestSection either hides it or hands it to ChestCardBinder.
     */
    public View chestView;

    public CardView favoriteContainer;
    public CardView searchContainer;
    public Button favoriteButton;
    public Button searchButton;
    public TextView favoriteTitleText;
    public TextView favoriteDescText;
    public TextView searchTitleText;
    public TextView searchDescText;
    public TextView favoriteRewardText;
    public TextView searchRewardText;

    /**
     * Done flags hold the finished value from the last rendered bean. A flag is updated only when
     * its task is active and its button is bound, so a task that turns inactive keeps its old
     * flag.
     */
    public boolean signDone = false;
    public boolean watchDone = false;
    public boolean commentDone = false;
    public boolean danmuDone = false;
    public boolean shareDone = false;
    public boolean markDone = false;
    public boolean favoriteDone = false;
    public boolean searchDone = false;
    /**
     * Last finished value seen for the comment and danmu tasks: -1 means not seen yet or inactive
     * at the last render, 0 pending, 1 done. renderTasks compares against it to show a completion
     * toast on the change from pending to done.
     */
    public int lastCommentState = -1;
    public int lastDanmuState = -1;
    /**
     * Required watch time in minutes, taken from the last rendered bean; 30 is used whenever the
     * server sends zero or a negative value.
     */
    public int watchMinutes = 30;
    /**
     * Set by loadDailyTasks just before subscribing and cleared by both callbacks; while it is
     * true, further loadDailyTasks calls return at once.
     */
    public boolean loading = false;

    /**
     * Takes no arguments; nothing in the fragment reads an arguments bundle.
     */
    public static DailyTaskFragment newInstance() {
        return new DailyTaskFragment();
    }

    @Override
    public int getLayoutId() {
        // Same layout that onCreateView inflates directly.
        return R.layout.fragment_daily_task;
    }

    @Override
    public void initListener() {
        // The sign handler is static and ignores its view, so it is passed as a static method
        // reference. The other handlers are instance methods because they read watchMinutes or
        // finish the host activity.
        if (signButton != null) signButton.setOnClickListener(DailyTaskFragment::onSignClick);
        if (watchButton != null) watchButton.setOnClickListener(this::onWatchClick);
        if (commentButton != null) commentButton.setOnClickListener(this::onCommentClick);
        if (danmuButton != null) danmuButton.setOnClickListener(this::onDanmuClick);
        if (favoriteButton != null) favoriteButton.setOnClickListener(this::onFavoriteClick);
        if (searchButton != null) searchButton.setOnClickListener(this::onSearchClick);
        if (shareButton != null) shareButton.setOnClickListener(this::onShareClick);
        if (markButton != null) markButton.setOnClickListener(this::onRateClick);
    }

    /**
     * Without a session, every task button opens the login screen with a slide-in animation. With
     * a session, this handler opens the sign-in screen and never finishes the host activity.
     */
    public static void onSignClick(View v) {
        if (!UserSession.hasSession()) {
            ActivityUtils.startActivity(LoginActivity.class, R.anim.slide_in_right, R.anim.no_anim);
        } else {
            ActivityUtils.startActivity(SignInActivity.class);
        }
    }

    private void onWatchClick(View v) {
        if (!UserSession.hasSession()) {
            ActivityUtils.startActivity(LoginActivity.class, R.anim.slide_in_right, R.anim.no_anim);
        } else {
            // Uses the same 30-minute default as renderTasks, so the toast never shows a zero or
            // negative minute count.
            int min = watchMinutes > 0 ? watchMinutes : 30;
            ToastUtils.showShort("请观看视频累计" + min + "分钟即可完成任务");
            // The host is closed so the user lands on the screen below it; getActivity returns
            // null once the fragment is detached, hence the check.
            if (getActivity() != null) getActivity().finish();
        }
    }

    private void onCommentClick(View v) {
        if (!UserSession.hasSession()) {
            ActivityUtils.startActivity(LoginActivity.class, R.anim.slide_in_right, R.anim.no_anim);
        } else {
            ToastUtils.showShort("请在视频播放页面评论视频即可完成任务");
            if (getActivity() != null) getActivity().finish();
        }
    }

    private void onDanmuClick(View v) {
        if (!UserSession.hasSession()) {
            ActivityUtils.startActivity(LoginActivity.class, R.anim.slide_in_right, R.anim.no_anim);
        } else {
            // Starts the main activity first, then finishes the host only when the host is not the
            // main activity itself.
            ActivityUtils.startActivity(cn.zentetra.vod.MainActivity.class);
            if (getActivity() != null && !(getActivity() instanceof cn.zentetra.vod.MainActivity)) {
                getActivity().finish();
            }
            ToastUtils.showShort("已返回首页，请进入视频播放页面发送弹幕完成任务");
        }
    }

    private void onFavoriteClick(View v) {
        if (!UserSession.hasSession()) {
            ActivityUtils.startActivity(LoginActivity.class, R.anim.slide_in_right, R.anim.no_anim);
        } else {
            // Same return-to-main flow as the danmu handler; only the toast text differs.
            ActivityUtils.startActivity(cn.zentetra.vod.MainActivity.class);
            if (getActivity() != null && !(getActivity() instanceof cn.zentetra.vod.MainActivity)) {
                getActivity().finish();
            }
            ToastUtils.showShort("已返回首页，请打开影片详情页点击「收藏」完成任务");
        }
    }

    private void onSearchClick(View v) {
        if (!UserSession.hasSession()) {
            ActivityUtils.startActivity(LoginActivity.class, R.anim.slide_in_right, R.anim.no_anim);
        } else {
            // Opens the search screen directly; the host is still kept open when it is the main
            // activity.
            ActivityUtils.startActivity(cn.zentetra.vod.ui.seek.SeekActivity.class);
            if (getActivity() != null && !(getActivity() instanceof cn.zentetra.vod.MainActivity)) {
                getActivity().finish();
            }
            ToastUtils.showShort("请输入关键词搜索影片以完成任务");
        }
    }

    private void onShareClick(View v) {
        if (!UserSession.hasSession()) {
            ActivityUtils.startActivity(LoginActivity.class, R.anim.slide_in_right, R.anim.no_anim);
        } else {
            ActivityUtils.startActivity(cn.zentetra.vod.MainActivity.class);
            if (getActivity() != null && !(getActivity() instanceof cn.zentetra.vod.MainActivity)) {
                getActivity().finish();
            }
            ToastUtils.showShort("已返回首页，请打开影片详情页点击「分享」完成任务");
        }
    }

    private void onRateClick(View v) {
        if (!UserSession.hasSession()) {
            ActivityUtils.startActivity(LoginActivity.class, R.anim.slide_in_right, R.anim.no_anim);
        } else {
            ToastUtils.showShort("请在视频详情页为影片评分即可完成任务");
            if (getActivity() != null) getActivity().finish();
        }
    }

    /**
     * Server text replaces the layout's text only when it is non-blank, so a null or blank title
     * or info leaves whatever the view already shows. Values are trimmed before display.
     */
    public static void setTitleAndDesc(TextView title, TextView desc, String t, String d) {
        if (title != null && t != null && !t.trim().isEmpty()) title.setText(t.trim());
        if (desc != null && d != null && !d.trim().isEmpty()) desc.setText(d.trim());
    }

    /**
     * Builds the reward label from string amounts and skips any part that is not a positive
     * integer. Example: "10" and "5" give "+10金币 · +5成长值"; "0" and "5" give "+5成长值" with no
     * separator; null and "x" give the fixed fallback text.
     */
    public static String formatReward(String points, String growth) {
        int p = parseIntOrZero(points);
        int g = parseIntOrZero(growth);
        StringBuilder s = new StringBuilder();
        if (p > 0) s.append("+").append(p).append("金币");
        if (g > 0) {
            if (s.length() > 0) s.append(" · ");
            s.append("+").append(g).append("成长值");
        }
        if (s.length() == 0) return "奖励以后台配置为准";
        return s.toString();
    }

    /**
     * Null and empty input map to 0 directly. Other input is trimmed and parsed, and anything
     * non-numeric or outside int range also yields 0: " 12 " gives 12, "1.5" gives 0. Negative
     * numbers come back as they are, and formatReward then skips them.
     */
    public static int parseIntOrZero(String s) {
        if (s == null || s.isEmpty()) return 0;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Paints the reward labels and the watch progress label in the theme color and replaces the
     * progress bar drawable. It returns early when the fragment is not attached, because
     * requireContext would throw.
     */
    public final void applyTextColors() {
        if (getContext() == null) return;
        int tc = DrawableUtil.getThemeColor(requireContext());
        TextView[] rewards = {
                signRewardText, watchRewardText, watchProgressText,
                commentRewardText, danmuRewardText, markRewardText,
                favoriteRewardText, searchRewardText,
                shareRewardText
        };
        for (TextView tv : rewards) {
            if (tv != null) tv.setTextColor(tc);
        }
        if (progressBar != null) {
            progressBar.setProgressDrawable(DrawableUtil.createProgressDrawable(requireContext(), 5f));
        }
    }

    /**
     * Finished tasks get the gray disabled background and open tasks a themed background with the
     * given corner radius. The button must be non-null; every caller checks this before calling.
     */
    public final void styleButton(Button button, boolean done, int radius) {
        if (getContext() == null) return;
        button.setBackground(done
                ? getResources().getDrawable(R.drawable.bg_button_gray_disabled)
                : DrawableUtil.createButtonBackground(requireContext(), radius));
    }

    /**
     * These static helpers forward to instance methods on the given fragment; loadDailyTasks'
     * callback calls them with DailyTaskFragment.this.
     */
    public static void applyTaskBean(DailyTaskFragment f, TaskBean bean) {
        f.renderTasks(bean);
    }

    /**
     * Returns the value it stores so it can be used inside an expression; the callbacks ignore the
     * result.
     */
    public static boolean setLoading(DailyTaskFragment f, boolean v) {
        f.loading = v;
        return v;
    }

    public static void resetProgressOf(DailyTaskFragment f) {
        f.resetProgress();
    }

    public static void hideContainersOf(DailyTaskFragment f) {
        f.hideAllContainers();
    }

    /**
     * Forwards a chest claim to the host activity; bindChestSection passes this as the card's
     * claim callback.
     */
    public static void claimChestFor(cn.zentetra.vod.ui.task.TaskCenterActivity activity, int boxId) {
        activity.claimReward(boxId);
    }

    /**
     * Returns without a request when one is already pending or when the service cannot be created.
     * In the second case loading stays false, so a later call can try again.
     */
    public void loadDailyTasks() {
        if (loading) return;
        VodApi api = RetrofitManager.INSTANCE.createJsonService(VodApi.class);
        if (ApiGuard.isNull(api)) {
            return;
        }
        // Set before subscribing so that a second call made before the response arrives stops at
        // the guard.
        loading = true;
        RequestSubscriber.subscribeForFragment(this, api.getDailyTasks(), new ApiCallback<TaskBean>() {
            @Override
            public void onSuccess(TaskBean data) {
                // Both callbacks clear loading first, so the next refresh can start a new request
                // whether this one succeeded or failed.
                setLoading(DailyTaskFragment.this, false);
                applyTaskBean(DailyTaskFragment.this, data);
            }

            @Override
            public void onError(ApiException e) {
                setLoading(DailyTaskFragment.this, false);
                ToastUtils.showShort(e.getMessage());
                // On failure the screen falls back to the same empty state as when logged out,
                // with zero progress and no task cards; the chest card is left as it was.
                resetProgressOf(DailyTaskFragment.this);
                hideContainersOf(DailyTaskFragment.this);
            }
        });
    }

    /**
     * Uses GONE rather than INVISIBLE so hidden cards take no space. renderTasks calls this first
     * so that tasks disabled since the last render disappear.
     */
    public final void hideAllContainers() {
        if (signContainer != null) signContainer.setVisibility(View.GONE);
        if (watchContainer != null) watchContainer.setVisibility(View.GONE);
        if (commentContainer != null) commentContainer.setVisibility(View.GONE);
        if (danmuContainer != null) danmuContainer.setVisibility(View.GONE);
        if (shareContainer != null) shareContainer.setVisibility(View.GONE);
        if (markContainer != null) markContainer.setVisibility(View.GONE);
        if (favoriteContainer != null) favoriteContainer.setVisibility(View.GONE);
        if (searchContainer != null) searchContainer.setVisibility(View.GONE);
    }

    /**
     * Any lookup may return null when the id is absent from the layout. After the lookups the
     * screen is put into its empty state (zero progress, themed colors, no cards), so nothing
     * stale shows before data arrives.
     */
    public final void bindViews(View root) {
        progressBar = root.findViewById(R.id.progress_bar);
        progressText = root.findViewById(R.id.tv_progress);
        progressDescText = root.findViewById(R.id.tv_progress_desc);

        signContainer = root.findViewById(R.id.task_sign_container);
        watchContainer = root.findViewById(R.id.task_watch_container);
        commentContainer = root.findViewById(R.id.task_comment_container);
        danmuContainer = root.findViewById(R.id.task_danmu_container);
        shareContainer = root.findViewById(R.id.task_share_container);
        markContainer = root.findViewById(R.id.task_mark_container);
        favoriteContainer = root.findViewById(R.id.task_favorite_container);
        searchContainer = root.findViewById(R.id.task_search_container);

        signButton = root.findViewById(R.id.btn_task_sign);
        watchButton = root.findViewById(R.id.btn_task_watch);
        commentButton = root.findViewById(R.id.btn_task_comment);
        danmuButton = root.findViewById(R.id.btn_task_danmu);
        shareButton = root.findViewById(R.id.btn_task_share);
        markButton = root.findViewById(R.id.btn_task_mark);
        favoriteButton = root.findViewById(R.id.btn_task_favorite);
        searchButton = root.findViewById(R.id.btn_task_search);

        signRewardText = root.findViewById(R.id.tv_sign_reward);
        watchRewardText = root.findViewById(R.id.tv_watch_reward);
        commentRewardText = root.findViewById(R.id.tv_comment_reward);
        danmuRewardText = root.findViewById(R.id.tv_danmu_reward);
        shareRewardText = root.findViewById(R.id.tv_share_reward);
        markRewardText = root.findViewById(R.id.tv_mark_reward);
        favoriteRewardText = root.findViewById(R.id.tv_favorite_reward);
        searchRewardText = root.findViewById(R.id.tv_search_reward);

        signTitleText = root.findViewById(R.id.tv_task_sign_title);
        signDescText = root.findViewById(R.id.tv_task_sign_desc);
        watchTitleText = root.findViewById(R.id.tv_task_watch_title);
        watchDescText = root.findViewById(R.id.tv_task_watch_desc);
        watchProgressText = root.findViewById(R.id.tv_task_watch_progress);
        commentTitleText = root.findViewById(R.id.tv_task_comment_title);
        commentDescText = root.findViewById(R.id.tv_task_comment_desc);
        danmuTitleText = root.findViewById(R.id.tv_task_danmu_title);
        danmuDescText = root.findViewById(R.id.tv_task_danmu_desc);
        shareTitleText = root.findViewById(R.id.tv_task_share_title);
        shareDescText = root.findViewById(R.id.tv_task_share_desc);
        markTitleText = root.findViewById(R.id.tv_task_mark_title);
        markDescText = root.findViewById(R.id.tv_task_mark_desc);
        favoriteTitleText = root.findViewById(R.id.tv_task_favorite_title);
        favoriteDescText = root.findViewById(R.id.tv_task_favorite_desc);
        searchTitleText = root.findViewById(R.id.tv_task_search_title);
        searchDescText = root.findViewById(R.id.tv_task_search_desc);

        chestView = root.findViewById(R.id.include_daily_task_chest);
        resetProgress();
        applyTextColors();
        hideAllContainers();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the fragment manager attaches the
        // returned view itself.
        return inflater.inflate(R.layout.fragment_daily_task, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: views must be bound before listeners are set, and both before
        // refreshOnLogin, whose callbacks write to the views.
        bindViews(view);
        initListener();
        refreshOnLogin();
    }

    /**
     * Without a session this shows the empty state instead of making a request.
     */
    public final void refreshOnLogin() {
        if (UserSession.hasSession()) {
            loadDailyTasks();
        } else {
            resetProgress();
            hideAllContainers();
        }
    }

    /**
     * Exits without touching the chest when its view is missing or the fragment is detached, and
     * hides it when logged out. It binds the card only when the host is a TaskCenterActivity,
     * using that activity's chest data and the string "daily", and routes claims back to the
     * activity.
     */
    public void bindChestSection() {
        if (chestView == null || getActivity() == null) {
            return;
        }
        if (!UserSession.hasSession()) {
            chestView.setVisibility(View.GONE);
            return;
        }
        if (!(getActivity() instanceof cn.zentetra.vod.ui.task.TaskCenterActivity)) {
            return;
        }
        cn.zentetra.vod.ui.task.TaskCenterActivity tc =
                (cn.zentetra.vod.ui.task.TaskCenterActivity) getActivity();
        ChestCardBinder.bindChestCard(requireActivity(), chestView, tc.getChestBean(),
                "daily", boxId -> claimChestFor(tc, boxId));
    }

    /**
     * Empty state used at startup, after logout, on request failure and when no task is active.
     */
    public final void resetProgress() {
        if (progressBar != null) progressBar.setProgress(0);
        if (progressText != null) progressText.setText("0/0");
        if (progressDescText != null) {
            progressDescText.setText("今日暂无已启用的每日任务，具体以管理后台配置为准。");
        }
    }

    /**
     * The bean must be non-null, since its getters are called without a check. Tasks are handled
     * in a fixed order, each only when its status is exactly the string "1". Each active task
     * raises activeCount, and each finished task whose button is bound raises doneCount.
     */
    public final void renderTasks(TaskBean bean) {
        hideAllContainers();
        int activeCount = 0;
        int doneCount = 0;

        if (bean.getSign() != null && "1".equals(bean.getSign().getStatus())) {
            activeCount++;
            if (signContainer != null) signContainer.setVisibility(View.VISIBLE);
            setTitleAndDesc(signTitleText, signDescText, bean.getSign().getTitle(), bean.getSign().getInfo());
            if (signRewardText != null && bean.getSign().getReward() != null) {
                signRewardText.setText(formatReward(bean.getSign().getReward().getPoints(),
                        bean.getSign().getReward().getGrowth()));
            }
            if (signButton != null) {
                // finished is compared with 1, so any other value, including 0, shows the task as
                // open with its button enabled.
                signDone = bean.getSign().getFinished() == 1;
                signButton.setText(signDone ? "已完成" : "去签到");
                signButton.setEnabled(!signDone);
                styleButton(signButton, signDone, 15);
                if (signDone) doneCount++;
            }
        }

        if (bean.getView30m() != null && "1".equals(bean.getView30m().getStatus())) {
            activeCount++;
            if (watchContainer != null) watchContainer.setVisibility(View.VISIBLE);
            TaskBean.View30mBean v = bean.getView30m();
            // watchMinutes and required apply the same 30-minute default; for example, minutes 0
            // with 12 watched shows "进度：12/30分钟".
            watchMinutes = v.getMinutes() > 0 ? v.getMinutes() : 30;
            setTitleAndDesc(watchTitleText, watchDescText, v.getTitle(), v.getInfo());
            int completed = v.getWatchedMinutes();
            int required = v.getMinutes() > 0 ? v.getMinutes() : 30;
            if (watchProgressText != null) {
                watchProgressText.setText("进度：" + completed + "/" + required + "分钟");
            }
            if (watchRewardText != null && v.getReward() != null) {
                watchRewardText.setText(formatReward(v.getReward().getPoints(), v.getReward().getGrowth()));
            }
            if (watchButton != null) {
                watchDone = bean.getView30m().getFinished() == 1;
                watchButton.setText(watchDone ? "已完成" : "去观看");
                watchButton.setEnabled(!watchDone);
                styleButton(watchButton, watchDone, 15);
                if (watchDone) doneCount++;
            }
        }

        if (bean.getComment() != null && "1".equals(bean.getComment().getStatus())) {
            activeCount++;
            if (commentContainer != null) commentContainer.setVisibility(View.VISIBLE);
            setTitleAndDesc(commentTitleText, commentDescText, bean.getComment().getTitle(),
                    bean.getComment().getInfo());
            if (commentRewardText != null && bean.getComment().getReward() != null) {
                commentRewardText.setText(formatReward(bean.getComment().getReward().getPoints(),
                        bean.getComment().getReward().getGrowth()));
            }
            int state = bean.getComment().getFinished();
            // Announce completion only when a previous refresh saw the task still pending
            if (lastCommentState >= 0 && lastCommentState == 0 && state == 1) {
                ToastUtils.showShort("评论任务已完成");
            }
            // Stored after the check so the next render compares against this one. A render with 0
            // followed by one with 1 shows the toast, while a first render that already has 1 does
            // not.
            lastCommentState = state;
            if (commentButton != null) {
                commentDone = state == 1;
                commentButton.setText(commentDone ? "已完成" : "去评论");
                commentButton.setEnabled(!commentDone);
                styleButton(commentButton, commentDone, 15);
                if (commentDone) doneCount++;
            }
        } else {
            // Reset to -1 while the task is inactive, so if it comes back already finished, no
            // completion toast is shown.
            lastCommentState = -1;
        }

        if (bean.getDanmu() != null && "1".equals(bean.getDanmu().getStatus())) {
            activeCount++;
            if (danmuContainer != null) danmuContainer.setVisibility(View.VISIBLE);
            setTitleAndDesc(danmuTitleText, danmuDescText, bean.getDanmu().getTitle(), bean.getDanmu().getInfo());
            if (danmuRewardText != null && bean.getDanmu().getReward() != null) {
                danmuRewardText.setText(formatReward(bean.getDanmu().getReward().getPoints(),
                        bean.getDanmu().getReward().getGrowth()));
            }
            int state = bean.getDanmu().getFinished();
            // Announce completion only when a previous refresh saw the task still pending
            if (lastDanmuState >= 0 && lastDanmuState == 0 && state == 1) {
                ToastUtils.showShort("弹幕任务已完成");
            }
            lastDanmuState = state;
            if (danmuButton != null) {
                danmuDone = state == 1;
                danmuButton.setText(danmuDone ? "已完成" : "去发送");
                danmuButton.setEnabled(!danmuDone);
                styleButton(danmuButton, danmuDone, 15);
                if (danmuDone) doneCount++;
            }
        } else {
            // Same reset as for the comment task.
            lastDanmuState = -1;
        }

        // Unlike comment and danmu, the mark, favorite, search and share tasks keep no previous
        // state, so their completion is never announced here.
        if (bean.getMark() != null && "1".equals(bean.getMark().getStatus())) {
            activeCount++;
            if (markContainer != null) markContainer.setVisibility(View.VISIBLE);
            setTitleAndDesc(markTitleText, markDescText, bean.getMark().getTitle(), bean.getMark().getInfo());
            if (markRewardText != null && bean.getMark().getReward() != null) {
                markRewardText.setText(formatReward(bean.getMark().getReward().getPoints(),
                        bean.getMark().getReward().getGrowth()));
            }
            if (markButton != null) {
                markDone = bean.getMark().getFinished() == 1;
                markButton.setText(markDone ? "已完成" : "去评分");
                markButton.setEnabled(!markDone);
                styleButton(markButton, markDone, 15);
                if (markDone) doneCount++;
            }
        }

        if (bean.getFavorite() != null && "1".equals(bean.getFavorite().getStatus())) {
            activeCount++;
            if (favoriteContainer != null) favoriteContainer.setVisibility(View.VISIBLE);
            setTitleAndDesc(favoriteTitleText, favoriteDescText, bean.getFavorite().getTitle(),
                    bean.getFavorite().getInfo());
            if (favoriteRewardText != null && bean.getFavorite().getReward() != null) {
                favoriteRewardText.setText(formatReward(bean.getFavorite().getReward().getPoints(),
                        bean.getFavorite().getReward().getGrowth()));
            }
            if (favoriteButton != null) {
                favoriteDone = bean.getFavorite().getFinished() == 1;
                favoriteButton.setText(favoriteDone ? "已完成" : "去收藏");
                favoriteButton.setEnabled(!favoriteDone);
                styleButton(favoriteButton, favoriteDone, 15);
                if (favoriteDone) doneCount++;
            }
        }

        if (bean.getSearch() != null && "1".equals(bean.getSearch().getStatus())) {
            activeCount++;
            if (searchContainer != null) searchContainer.setVisibility(View.VISIBLE);
            setTitleAndDesc(searchTitleText, searchDescText, bean.getSearch().getTitle(),
                    bean.getSearch().getInfo());
            if (searchRewardText != null && bean.getSearch().getReward() != null) {
                searchRewardText.setText(formatReward(bean.getSearch().getReward().getPoints(),
                        bean.getSearch().getReward().getGrowth()));
            }
            if (searchButton != null) {
                searchDone = bean.getSearch().getFinished() == 1;
                searchButton.setText(searchDone ? "已完成" : "去搜索");
                searchButton.setEnabled(!searchDone);
                styleButton(searchButton, searchDone, 15);
                if (searchDone) doneCount++;
            }
        }

        if (bean.getShare() != null && "1".equals(bean.getShare().getStatus())) {
            activeCount++;
            if (shareContainer != null) shareContainer.setVisibility(View.VISIBLE);
            setTitleAndDesc(shareTitleText, shareDescText, bean.getShare().getTitle(), bean.getShare().getInfo());
            if (shareRewardText != null && bean.getShare().getReward() != null) {
                shareRewardText.setText(formatReward(bean.getShare().getReward().getPoints(),
                        bean.getShare().getReward().getGrowth()));
            }
            if (shareButton != null) {
                shareDone = bean.getShare().getFinished() == 1;
                shareButton.setText(shareDone ? "已完成" : "去分享");
                shareButton.setEnabled(!shareDone);
                styleButton(shareButton, shareDone, 15);
                if (shareDone) doneCount++;
            }
        }

        // The percentage uses integer division: 2 of 3 done gives 200 / 3 = 66 and the text "2/3".
        // With no active task the division is skipped and the empty state is shown instead.
        if (activeCount > 0) {
            if (progressBar != null) progressBar.setProgress(doneCount * 100 / activeCount);
            if (progressText != null) progressText.setText(doneCount + "/" + activeCount);
            if (progressDescText != null) {
                progressDescText.setText("今日完成任务" + doneCount + "/" + activeCount
                        + "个，再接再厉！");
            }
        } else {
            resetProgress();
        }
        // Colors are reapplied after the texts are set, and the chest is bound last so it matches
        // the current session and host.
        applyTextColors();
        bindChestSection();
    }
}
