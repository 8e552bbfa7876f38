package cn.zentetra.vod.ui.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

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

/** Job 35: Mine → favourites lists the favourite movie; edit, select all and delete remove it on the server. */
@RunWith(RobolectricTestRunner.class)
public class CollectionActivityTest extends BackendTest {

    @Test
    public void favouriteMovieIsListedAndDeleted() {
        NewUser.signUp("fav");
        MainActivity main = Shell.main();
        VodApi api = ServiceLocator.INSTANCE.createJsonService(VodApi.class);
        api.goAddFavorite(101, Collections.emptyMap()).blockingFirst();
        Ui.tap(Shell.mine(main).findViewById(R.id.llCollect));
        CollectionActivity a = Shell.next(CollectionActivity.class);
        View list = a.findViewById(R.id.vpCollection);
        Ui.await(() -> Ui.shows(list, "星际远航") && list.getHeight() > 0);
        long shown = System.currentTimeMillis();
        // The screen loads the list twice at start (its page and selectTab's reload); a user taps after both.
        Ui.await(() -> System.currentTimeMillis() - shown > 500);

        TextView edit = a.findViewById(R.id.tvEdit);
        assertEquals(a.getString(R.string.edit), edit.getText().toString());
        Ui.tap(edit);
        Ui.tap(a.findViewById(R.id.tvSelect));
        Ui.tap(a.findViewById(R.id.tvSelectCount));
        Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm));
        Ui.await(() -> !Ui.shows(list, "星际远航"));
        assertFalse(api.getMovieFavoriteStatus(101).blockingFirst().getData().isFavorite());
    }
}
