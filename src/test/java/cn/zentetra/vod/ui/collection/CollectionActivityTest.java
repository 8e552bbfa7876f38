package cn.zentetra.vod.ui.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import java.util.Collections;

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

/** Mine → favourites lists the favourite movies page by page; edit, select and delete remove one on the server, and paging goes on after. */
@RunWith(RobolectricTestRunner.class)
public class CollectionActivityTest extends BackendTest {

    @Test
    public void favouriteMovieIsListedAndDeleted() {
        NewUser.signUp("fav");
        MainActivity main = Shell.main();
        VodApi api = ServiceLocator.INSTANCE.createJsonService(VodApi.class);
        for (int id = 112; id >= 101; id--) api.goAddFavorite(id, Collections.emptyMap()).blockingFirst(); // two pages, 星际远航 first
        Ui.tap(Shell.mine(main).findViewById(R.id.llCollect));
        CollectionActivity a = Shell.next(CollectionActivity.class);
        View list = a.findViewById(R.id.vpCollection);
        Ui.await(() -> Ui.shows(list, "星际远航") && list.getHeight() > 0);
        Ui.settle(); // the screen loads the list twice at start (its page and selectTab's reload)
        RecyclerView rows = a.findViewById(R.id.rvPage);
        pullUp(rows, 12);
        pullUp(rows, 12); // an empty page: no more data
        rows.scrollBy(0, -100000);

        TextView edit = a.findViewById(R.id.tvEdit);
        assertEquals(a.getString(R.string.edit), edit.getText().toString());
        Ui.tap(edit);
        Ui.tap(a.findViewById(R.id.tvSelect));
        Ui.tap(edit);
        Ui.tap(edit); // edit again: nothing selected, the plain label
        TextView delete = a.findViewById(R.id.tvSelectCount);
        assertEquals(a.getString(R.string.delete), delete.getText().toString());
        Ui.tapText(list, "星际远航");
        Ui.tap(delete);
        Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm));
        Ui.await(() -> !Ui.shows(list, "星际远航") && rows.getAdapter().getItemCount() == 10); // the list is reloaded from page 1
        assertFalse(api.getMovieFavoriteStatus(101).blockingFirst().getData().isFavorite());
        pullUp(rows, 11); // page 2 loads again after the reload
    }

    /** Pulls the list up from its end as a finger does, and waits for it to hold the given number of rows. */
    private static void pullUp(RecyclerView rows, int count) {
        SmartRefreshLayout layout = (SmartRefreshLayout) rows.getParent();
        rows.scrollBy(0, 100000);
        float x = layout.getWidth() / 2f, y = layout.getHeight() - 10;
        for (int i = 0; i < 4; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x, y - i * 300, 0));
        }
        Ui.await(() -> rows.getAdapter().getItemCount() == count && layout.getState() == RefreshState.None);
    }
}
