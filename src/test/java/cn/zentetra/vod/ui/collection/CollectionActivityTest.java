package cn.zentetra.vod.ui.collection;

import static org.junit.Assert.assertFalse;

import android.view.View;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import api.VodApi;
import app.session.ServiceLocator;
import cn.zentetra.vod.R;
import testing.Await;
import testing.BackendTest;
import testing.NewUser;
import testing.Views;

/** Job 35: favorite movies and topics, and removing favorites. */
@RunWith(RobolectricTestRunner.class)
public class CollectionActivityTest extends BackendTest {

    @Test
    public void listsFavoriteMoviesAndTopicsAndDeletesMovies() {
        NewUser.signUp("fav");
        VodApi api = ServiceLocator.INSTANCE.createJsonService(VodApi.class);
        api.goAddFavorite(101, Collections.emptyMap()).blockingFirst();
        api.goAddTopicFavorite(1, Collections.emptyMap()).blockingFirst();

        CollectionActivity a = Robolectric.buildActivity(CollectionActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        Await.until("favorite movie", () -> Views.showsText(root, "星际远航"));

        a.findViewById(R.id.tvEdit).performClick();
        a.findViewById(R.id.tvSelect).performClick();
        a.findViewById(R.id.tvSelectCount).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        Await.until("movie removed", () -> !Views.showsText(root, "星际远航"));
        assertFalse(api.getMovieFavoriteStatus(101).blockingFirst().getData().isFavorite());

        a.findViewById(R.id.tab_topics).performClick();
        Await.until("favorite topic", () -> Views.showsText(root, "高分必看"));
    }
}
