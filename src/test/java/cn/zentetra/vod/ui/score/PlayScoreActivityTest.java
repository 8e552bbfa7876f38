/*
 * Reports watch progress for movie 104 through the API as a new user, then opens the watch-history
 * screen from the Mine tab and waits for the movie's title. The row holding that title is then
 * tapped with a raw down/up touch pair sent to the list, which must start the player activity
 * class.
 */
package cn.zentetra.vod.ui.score;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.VodApi;
import app.session.ServiceLocator;
import cn.zentetra.vod.MainActivity;
import cn.zentetra.vod.R;
import cn.zentetra.vod.ui.play.PlayActivity;
import testing.BackendTest;
import testing.NewUser;
import testing.Shell;
import testing.Ui;

/** Mine → watch history lists the saved progress, and tapping the row opens the movie. */
@RunWith(RobolectricTestRunner.class)
public class PlayScoreActivityTest extends BackendTest {

    @Test
    public void historyRowOpensTheMovie() {
        NewUser.signUp("history");
        MainActivity main = Shell.main();
        Map<String, Object> progress = new HashMap<>();
        // 600 of 6000 seconds, that is a tenth of the movie watched.
        progress.put("progressSeconds", 600);
        progress.put("durationSeconds", 6000);
        ServiceLocator.INSTANCE.createJsonService(VodApi.class).reportMoviePlayProgress(104L, progress).blockingFirst();
        Ui.tap(Shell.mine(main).findViewById(R.id.llPlayScore));
        PlayScoreActivity a = Shell.next(PlayScoreActivity.class);
        RecyclerView list = a.findViewById(R.id.rvPlayScore);
        Ui.await(() -> Ui.shows(list, "山河故梦"));

        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            // If several children show the title, the last one wins. If none does, row stays null
            // and the assertion below throws.
            if (Ui.shows(list.getChildAt(i), "山河故梦")) row = list.getChildAt(i);
        }
        assertTrue(row.isShown() && row.getWidth() > 0 && row.getHeight() > 0);
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        // The down and up go to the list itself, 50 ms apart, at the row's centre. getX and getY
        // are relative to the list, so the tap reaches the list's own touch handling rather than a
        // click on the row.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(PlayActivity.playerClass().getName(), Ui.awaitStarted().getComponent().getClassName());
    }
}
