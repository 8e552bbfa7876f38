package cn.zentetra.vod.ui.task;

import static org.junit.Assert.assertTrue;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.zentetra.vod.R;
import testing.Ui;
import testing.BackendTest;

/** Job 32: task center with daily tasks, growth tasks and chests from the backend. */
@RunWith(RobolectricTestRunner.class)
public class TaskCenterActivityTest extends BackendTest {

    @Test
    public void showsDailyTasksChestsAndGrowthTasks() {
        signIn("demo", "demo123");
        TaskCenterActivity a = Robolectric.buildActivity(TaskCenterActivity.class).setup().get();
        Ui.await(() -> a.findViewById(R.id.task_sign_container) != null
                && a.findViewById(R.id.task_sign_container).isShown());
        Ui.await(() -> a.chestBean != null);

        ((ViewPager2) a.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        GrowthTaskFragment growth = (GrowthTaskFragment) a.fragments.get(1);
        Ui.await(() -> growth.taskContainer != null && growth.taskContainer.getChildCount() > 0);
        assertTrue(growth.taskList.size() > 0);
    }
}
