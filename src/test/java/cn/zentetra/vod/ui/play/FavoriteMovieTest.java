package cn.zentetra.vod.ui.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.PlayScreens.open;
import testing.Ui;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.VodApi;
import app.session.ServiceLocator;
import cn.zentetra.vod.R;
import testing.BackendTest;

@RunWith(RobolectricTestRunner.class)
public class FavoriteMovieTest extends BackendTest {

    @Test
    public void collectButtonFavoritesTheMovie() {
        signIn("demo", "demo123");
        NewPlayActivity activity = open(102);
        Ui.await(() -> activity.findViewById(R.id.tv_detail_collect) != null);
        TextView collect = activity.findViewById(R.id.tv_detail_collect);
        collect.performClick();
        Ui.await(() -> "已收藏".contentEquals(collect.getText()));
        assertTrue(ServiceLocator.INSTANCE.createJsonService(VodApi.class)
                .getMovieFavoriteStatus(102).blockingFirst().getData().isFavorite());
    }
}
