/*
 * Shows the growth-task tab of the task center: with a session it loads tasks from the API, and
 * without one it clears them. onViewCreated captures the host TaskCenterActivity, binds the
 * container and chest views, then refreshes. Loaded data goes through bindTaskData into the
 * counter fields and taskList, which renderTasks turns into rows built by the host. Claiming a
 * reward marks the task received locally, re-renders, asks the host for a dialog and a chest
 * reload, then reloads the whole list.
 */
package cn.zentetra.vod.ui.task;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.session.ApiGuard;
import app.session.ServiceLocator;
import app.session.UserSession;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.GrowthTaskBean;
import cn.zentetra.vod.bean.GrowthTaskCompleteBean;
import cn.zentetra.vod.ui.login.LoginActivity;
import cn.zentetra.vod.ui.settings.ProfileActivity;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.github.StormWyrm.wanandroid.base.fragment.BaseFragment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import api.VodApi;

import exception.ApiException;

import app.net.RequestSubscriber;
import app.net.callback.ApiCallback;

import java.util.List;

/**
 * 任务中心 - 成长任务 Tab
 */
public class GrowthTaskFragment extends BaseFragment {

    /**
     * Holds one row view per task; it is null until bindViews runs, and rendering and clearing
     * skip it while null.
     */
    public LinearLayout taskContainer;

    public static GrowthTaskFragment newInstance() {
        return new GrowthTaskFragment();
    }
    /**
     * These counters are filled by bindTaskData from differently named bean fields: group id,
     * growth, member days and ever-been-member.
     */
    public int signedDays = 0;
    public int points = 0;
    public int level = 0;
    public boolean allCompleted = false;
    public List<GrowthTaskBean.TaskItem> taskList;
    public View chestView;
    /**
     * Set only in onViewCreated, and only when the host is a TaskCenterActivity; while it is null,
     * no rows are rendered and a claim shows no dialog.
     */
    public TaskCenterActivity taskCenterActivity;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_growth_task;
    }

    @Override
    public void initViews() {
    }

    /**
     * On success the host shows the result dialog and reloads the chest, the local list is patched
     * and redrawn, and then loadTaskList fetches fresh data that replaces taskList.
     */
    public void claimTaskReward(int taskId) {
        VodApi api = ServiceLocator.INSTANCE.createJsonService(VodApi.class);
        if (ApiGuard.isNull(api)) return;
        RequestSubscriber.subscribeForFragment(this, api.claimGrowthTask(taskId), new ApiCallback<GrowthTaskCompleteBean>() {
            @Override
            public void onSuccess(GrowthTaskCompleteBean data) {
                if (taskCenterActivity != null) {
                    taskCenterActivity.showCompleteDialog(data);
                    taskCenterActivity.loadTaskChest();
                }
                // Only the first task with a matching id is marked, which gives immediate feedback
                // before the reload finishes.
                if (taskList != null) {
                    for (GrowthTaskBean.TaskItem task : taskList) {
                        if (task.getTaskId() == taskId) {
                            task.setIsReceived(true);
                            break;
                        }
                    }
                    renderTasks();
                    if (data.getUser() != null) {
                        // These values are overwritten again when the reload at the end of
                        // onSuccess calls bindTaskData.
                        signedDays = data.getUser().getGroupId();
                        points = data.getUser().getUserGrowth();
                        if (data.hasMemberReward()) {
                            data.getMemberReward().getRewardGroupName();
                        }
                    }
                }
                loadTaskList();
            }

            @Override
            public void onError(ApiException exception) {
                ToastUtils.showShort(exception.getMessage());
            }
        });
    }

    /**
     * On error it shows a toast and calls clearTaskViews, which resets the counters and rows but
     * keeps the old taskList.
     */
    public void loadTaskList() {
        VodApi api = ServiceLocator.INSTANCE.createJsonService(VodApi.class);
        if (ApiGuard.isNull(api)) return;
        RequestSubscriber.subscribeForFragment(this, api.getGrowthTasks(), new ApiCallback<GrowthTaskBean>() {
            @Override
            public void onSuccess(GrowthTaskBean data) {
                bindTaskData(data);
            }

            @Override
            public void onError(ApiException exception) {
                ToastUtils.showShort(exception.getMessage());
                clearTaskViews();
            }
        });
    }

    /**
     * Without a session it opens login with a slide-in animation; otherwise it opens the profile
     * screen.
     */
    public final void onUserCenterClick() {
        if (!UserSession.hasSession()) {
            ActivityUtils.startActivity(LoginActivity.class, R.anim.slide_in_right, R.anim.no_anim);
        } else {
            Intent intent = new Intent(getActivity(), ProfileActivity.class);
            startActivity(intent);
        }
    }

    public final void bindViews(View view) {
        taskContainer = view.findViewById(R.id.growth_task_container);
        chestView = view.findViewById(R.id.include_growth_task_chest);
        clearTaskViews();
    }

    public final void refreshTaskCenter() {
        if (UserSession.hasSession()) {
            loadTaskList();
            return;
        }
        clearTaskViews();
    }

    /**
     * Returns without changes when the view is missing, the fragment is detached, or the host is
     * not a TaskCenterActivity; a logged-out user gets the chest hidden instead.
     */
    public void updateChestView() {
        if (chestView == null || getActivity() == null) {
            return;
        }
        if (!UserSession.hasSession()) {
            chestView.setVisibility(View.GONE);
            return;
        }
        if (!(getActivity() instanceof TaskCenterActivity)) {
            return;
        }
        TaskCenterActivity activity = (TaskCenterActivity) getActivity();
        // The chest card is bound with the key "growth", and the host's requestClaimReward is used
        // as its claim action.
        ChestCardBinder.bindChestCard(requireActivity(), chestView, activity.getChestBean(), "growth", activity::requestClaimReward);
    }

    public final void clearTaskViews() {
        signedDays = 0;
        points = 0;
        level = 0;
        allCompleted = false;
        if (taskContainer != null) {
            taskContainer.removeAllViews();
        }
        updateChestView();
    }

    public final void bindTaskData(GrowthTaskBean data) {
        signedDays = data.getUserGroupId();
        points = data.getUserGrowth();
        level = data.getUserMemberDays();
        allCompleted = data.isHasEverBeenMember();
        taskList = data.getTasks();
        renderTasks();
        updateChestView();
    }

    /**
     * Empties the container first so that repeated calls never duplicate rows; tasks for which the
     * host returns a null view are skipped.
     */
    public final void renderTasks() {
        if (taskContainer != null) {
            taskContainer.removeAllViews();
            if (taskList != null && taskList.size() > 0 && taskCenterActivity != null) {
                for (GrowthTaskBean.TaskItem task : taskList) {
                    View taskView = taskCenterActivity.createTaskView(task);
                    if (taskView != null) {
                        taskContainer.addView(taskView);
                    }
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves attaching the view to the fragment framework.
        return inflater.inflate(R.layout.fragment_growth_task, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This must run before refreshTaskCenter, because renderTasks draws nothing without
        // taskCenterActivity.
        if (getActivity() instanceof TaskCenterActivity) {
            taskCenterActivity = (TaskCenterActivity) getActivity();
        }
        bindViews(view);
        refreshTaskCenter();
    }
}
