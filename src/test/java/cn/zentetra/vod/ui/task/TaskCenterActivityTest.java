package cn.zentetra.vod.ui.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import api.VodApi;
import app.session.ServiceLocator;
import cn.zentetra.vod.MainActivity;
import cn.zentetra.vod.R;
import testing.BackendTest;
import testing.NewUser;
import testing.Shell;
import testing.Ui;

/**
 * The task center from Mine shows the daily and growth chests and daily tasks; a done growth task is claimed under
 * its own kind and the growth chest counts it at once; a daily chest pays its coins and its count and claim start over the next day.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskCenterActivityTest extends BackendTest {

    @Test
    public void showsChestsAndClaimsAGrowthTask() {
        NewUser.signUp("task");
        MainActivity main = Shell.main();
        ServiceLocator.INSTANCE.createJsonService(VodApi.class)
                .postMovieCommentMap(101, Collections.singletonMap("content", "好看 T13")).blockingFirst();
        Ui.tap(Shell.mine(main).findViewById(R.id.ll_gift_card));
        TaskCenterActivity a = Shell.next(TaskCenterActivity.class);
        Ui.await(() -> a.findViewById(R.id.include_daily_task_chest) != null && a.findViewById(R.id.include_daily_task_chest).isShown());
        ViewGroup daily = a.findViewById(R.id.include_daily_task_chest).findViewById(R.id.ll_fragment_task_chest_list);
        assertEquals(3, daily.getChildCount());

        Ui.tap(((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(1).view);
        GrowthTaskFragment growth = (GrowthTaskFragment) a.fragments.get(1);
        Ui.await(() -> growth.taskContainer != null && Ui.shows(growth.taskContainer, "首次评论")
                && a.findViewById(R.id.include_growth_task_chest) != null && a.findViewById(R.id.include_growth_task_chest).isShown());
        Ui.settle(); // the tab loads its tasks on select and on view creation, and each load rebuilds the rows
        View comment = null;
        for (int i = 0; i < growth.taskContainer.getChildCount(); i++) {
            if (Ui.shows(growth.taskContainer.getChildAt(i), "首次评论")) comment = growth.taskContainer.getChildAt(i);
        }
        Ui.tap(comment.findViewById(R.id.btn_complete_task));
        Ui.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_title) != null);
        assertEquals(a.getString(R.string.task_completed_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_title)).getText().toString());
        TextView total = a.findViewById(R.id.include_growth_task_chest).findViewById(R.id.tv_fragment_chest_total);
        Ui.await(() -> "2".contentEquals(total.getText())); // the comment and its claimed growth task
    }

    /** The first daily chest's button as now bound (the row is rebuilt on each load), once it reads the text. */
    private static Button firstDailyChest(TaskCenterActivity a, String text) {
        BooleanSupplier reads = () -> {
            View card = a.findViewById(R.id.include_daily_task_chest);
            ViewGroup list = card == null ? null : card.findViewById(R.id.ll_fragment_task_chest_list);
            return list != null && list.getChildCount() > 0
                    && text.contentEquals(((Button) list.getChildAt(0).findViewById(R.id.btn_chest_action)).getText());
        };
        Ui.await(reads);
        Ui.settle(); // the chest is loaded on create, on resume and with the daily tasks
        Ui.await(reads);
        ViewGroup list = a.findViewById(R.id.include_daily_task_chest).findViewById(R.id.ll_fragment_task_chest_list);
        return list.getChildAt(0).findViewById(R.id.btn_chest_action);
    }

    @Test
    public void dailyChestPaysItsCoinsAndStartsOverTheNextDay() {
        NewUser.signUp("chest");
        MainActivity main = Shell.mine(Shell.main());
        VodApi api = ServiceLocator.INSTANCE.createJsonService(VodApi.class);
        api.postMovieCommentMap(101, Collections.singletonMap("content", "好看 T32")).blockingFirst();
        api.postDailyTaskShareLog(Collections.singletonMap("vodId", 101)).blockingFirst();
        api.postDailyTaskSearchLog(Collections.singletonMap("keyword", "山河")).blockingFirst();
        api.claimGrowthTask(3).blockingFirst(); // 首次评论: a growth task claimed today counts today only
        Ui.tap(main.findViewById(R.id.ll_gift_card));
        TaskCenterActivity a = Shell.next(TaskCenterActivity.class);
        Ui.tap(firstDailyChest(a, "领取"));
        Ui.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_content) != null);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_content)).getText().toString().contains("金币 +5"));

        backend().setDaysAhead(1);
        try {
            Ui.tap(main.findViewById(R.id.ll_gift_card));
            TaskCenterActivity next = Shell.next(TaskCenterActivity.class);
            firstDailyChest(next, "未达成");
            assertEquals("0", ((TextView) next.findViewById(R.id.include_daily_task_chest).findViewById(R.id.tv_fragment_chest_total)).getText().toString());
        } finally {
            backend().setDaysAhead(0);
        }
    }
}
