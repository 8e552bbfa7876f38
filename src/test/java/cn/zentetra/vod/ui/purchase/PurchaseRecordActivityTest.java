/*
 * Checks that a coin purchase, made through the app's API for a newly signed-up account, appears
 * in the purchase-records screen. Once the records load, the screen must show the movie's title
 * and the figure 30.
 */
package cn.zentetra.vod.ui.purchase;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import api.VodApi;
import app.session.ServiceLocator;
import testing.Ui;
import testing.BackendTest;
import testing.NewUser;

/** A movie bought with coins shows in the purchase records. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseRecordActivityTest extends BackendTest {

    @Test
    public void boughtMovieIsListed() {
        backend().accounts.byAccount(NewUser.signUp("buyer")).points = 100; // credited by the operator
        // The purchase blocks until its first response, so the record exists before the screen is
        // built.
        ServiceLocator.INSTANCE.createJsonService(VodApi.class).buyMoviePpvGo("109", null, null, null).blockingFirst();

        PurchaseRecordActivity a = Robolectric.buildActivity(PurchaseRecordActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        Ui.await(() -> Ui.shows(root, "暗夜孤城"));
        Ui.await(() -> Ui.shows(root, "30"));
    }
}
