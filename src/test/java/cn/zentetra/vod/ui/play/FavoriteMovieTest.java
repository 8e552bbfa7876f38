/*
 * Checks the collect button on movie 102's play screen against the backend. The movie is made a
 * favourite through the API first, so the button must load showing 已收藏. Two taps then toggle it to
 * 收藏 and back, and getMovieFavoriteStatus confirms each change on the server.
 */
package cn.zentetra.vod.ui.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testing.PlayScreens.open;
import testing.Ui;

import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.VodApi;
import app.session.ServiceLocator;
import cn.zentetra.vod.R;
import testing.BackendTest;
import testing.NewUser;

@RunWith(RobolectricTestRunner.class)
public class FavoriteMovieTest extends BackendTest {

    @Test
    public void collectButtonFavoritesTheMovie() {
        NewUser.signUp("collect");
        VodApi api = ServiceLocator.INSTANCE.createJsonService(VodApi.class);
        api.goAddFavorite(102, Collections.emptyMap()).blockingFirst(); // already a favourite, so the loaded state shows
        NewPlayActivity activity = open(102);
        // The button and its text both load later, so the lookup repeats until the view exists and
        // shows the favourite state.
        Ui.await(() -> activity.findViewById(R.id.tv_detail_collect) != null
                && "已收藏".contentEquals(((TextView) activity.findViewById(R.id.tv_detail_collect)).getText()));
        TextView collect = activity.findViewById(R.id.tv_detail_collect);
        Ui.tap(collect);
        Ui.await(() -> "收藏".contentEquals(collect.getText()));
        // The server is asked right after the text changes, so the label must switch only once the
        // removal is stored.
        assertFalse(api.getMovieFavoriteStatus(102).blockingFirst().getData().isFavorite());
        Ui.tap(collect);
        Ui.await(() -> "已收藏".contentEquals(collect.getText()));
        assertTrue(api.getMovieFavoriteStatus(102).blockingFirst().getData().isFavorite());
    }
}
