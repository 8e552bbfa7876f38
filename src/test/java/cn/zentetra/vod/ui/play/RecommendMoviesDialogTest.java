package cn.zentetra.vod.ui.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static testing.PlayScreens.open;
import testing.Ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.zentetra.vod.R;
import cn.zentetra.vod.bean.VodBean;
import testing.BackendTest;

@RunWith(RobolectricTestRunner.class)
public class RecommendMoviesDialogTest extends BackendTest {

    @Test
    public void relatedMovieOpensInThePlayer() {
        NewPlayActivity activity = open(104);
        RecyclerView related = activity.findViewById(R.id.rv_detail_recommend);
        Ui.await(() -> related.getAdapter() != null && !((VideoDetailFragment.ItemAdapter) related.getAdapter()).getData().isEmpty());
        activity.findViewById(R.id.tv_detail_recommend_more).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView grid = dialog.findViewById(R.id.rv_recommend_movies);
        Ui.await(() -> grid.getChildCount() > 0);
        VodBean first = ((VideoDetailFragment.ItemAdapter) related.getAdapter()).getItem(0);
        grid.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(first.getVodId(), ((VodBean) next.getParcelableExtra("KEY_VOD")).getVodId());
    }
}
