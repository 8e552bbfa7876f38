/*
 * Buys a background with points balance. The test signs up a user, sets that account's points to
 * 30 on the backend, and opens background settings from Settings. It waits until the third row
 * offers a purchase, then buys that row through the confirm dialog. It then checks that the row
 * becomes the current background and that the backend balance has dropped to 10.
 */
package cn.zentetra.vod.ui.user;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import api.VodApi;
import app.session.ServiceLocator;
import cn.zentetra.vod.R;
import cn.zentetra.vod.ui.settings.SettingsActivity;
import testing.BackendTest;
import testing.Shell;
import testing.NewUser;
import testing.Ui;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSettingsActivityTest extends BackendTest {

    /**
     * Returns the action button text of the row at the given adapter position, or an empty string
     * while that row has no view holder yet, so polling can start before the list is laid out.
     */
    private static String actionOf(RecyclerView list, int position) {
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        return row == null ? "" : ((TextView) row.itemView.findViewById(R.id.btn_bg_action)).getText().toString();
    }

    @Test
    public void aBackgroundNotOwnedIsBoughtWithTheBalanceThenInUse() {
        String name = NewUser.signUp("background");
        // The points are set directly on the backend account record, bypassing the app.
        backend().accounts.byAccount(name).points = 30; // credited by the operator
        SettingsActivity settings = Shell.tapOpens(Shell.mine(Shell.main()), R.id.llSettings, SettingsActivity.class);
        BackgroundSettingsActivity a = Shell.tapOpens(settings, R.id.rl_background_settings, BackgroundSettingsActivity.class);
        RecyclerView list = a.findViewById(R.id.rv_backgrounds);
        // Position 2 is the third row; seeing the buy label there means the list has loaded and
        // that background is not owned.
        Ui.await(() -> "购买".equals(actionOf(list, 2)));
        View wave = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("海浪", ((TextView) wave.findViewById(R.id.tv_bg_name)).getText().toString());

        Ui.tap(wave.findViewById(R.id.btn_bg_action));
        Ui.tap(((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btn_dialog_confirm));
        TextView current = a.findViewById(R.id.tv_current_bg_name);
        // The test waits for both the header name and the row's in-use label, since the two update
        // separately.
        Ui.await(() -> "海浪".contentEquals(current.getText()) && "当前选用".equals(actionOf(list, 2)));
        // Starting from 30 points and ending at 10 means this background cost 20.
        assertEquals(10L, ServiceLocator.INSTANCE.createJsonService(VodApi.class).getUserProfile().blockingFirst().getData().getPoints());
    }
}
