/*
 * Signs in, opens the service hub and taps its community-group entry, which must start the group
 * activity. That activity, built from the intent, must list a group with its number. The first
 * row's three buttons are then tapped in order. Copy puts the number on the clipboard, open-link
 * starts an activity with the group's join address, and the QR button shows a dialog whose image
 * is visible and whose close button dismisses it.
 */
package cn.zentetra.vod.ui.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.zentetra.vod.R;
import testing.Ui;
import testing.BackendTest;

/** The service hub opens the community groups, which list the backend's groups: copy the number, open the link, show the QR code. */
@RunWith(RobolectricTestRunner.class)
public class ServiceManageActivityTest extends BackendTest {

    @Test
    public void hubOpensCommunityGroupsWithQrCode() {
        signIn("demo", "demo123");
        ServiceManageActivity hub = Robolectric.buildActivity(ServiceManageActivity.class).setup().get();
        // A plain performClick is enough because the hub is checked only for the intent it starts.
        hub.findViewById(R.id.llCommunityGroup).performClick();
        Intent next = shadowOf(hub).getNextStartedActivity();
        assertEquals(CommunityGroupActivity.class.getName(), next.getComponent().getClassName());

        CommunityGroupActivity groups = Robolectric.buildActivity(CommunityGroupActivity.class, next).setup().get();
        RecyclerView list = groups.findViewById(R.id.rvGroups);
        Ui.await(() -> Ui.shows(list, "影迷交流群"));
        assertTrue(Ui.shows(list, "100000001"));
        // Uses the first laid-out row, the one the copy and link assertions expect to hold number
        // 100000001.
        View row = list.getChildAt(0);
        Ui.tap(row.findViewById(R.id.btn_copy_number));
        ClipboardManager clip = groups.getSystemService(ClipboardManager.class);
        assertEquals("100000001", clip.getPrimaryClip().getItemAt(0).getText().toString());
        Ui.tap(row.findViewById(R.id.btn_open_link));
        assertEquals("https://groups.example/join/100000001", shadowOf(groups).getNextStartedActivity().getDataString());
        Ui.tap(row.findViewById(R.id.btn_view_qr_code));
        // The QR button is the last thing tapped, so the latest dialog is taken as the one it
        // opened.
        Dialog qr = ShadowDialog.getLatestDialog();
        Ui.await(qr::isShowing);
        assertEquals(View.VISIBLE, qr.findViewById(R.id.iv_qr_code).getVisibility());
        Ui.tap(qr.findViewById(R.id.iv_qr_close));
        // Checked at once with no wait, so the close button must dismiss the dialog within its
        // click.
        assertFalse(qr.isShowing());
    }
}
