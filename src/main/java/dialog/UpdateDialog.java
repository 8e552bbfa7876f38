/*
 * Shows a blocking update dialog in one static call: the server's message, or a default text when
 * it is empty, and a single button. The button tries to open the reconnect address in a browser
 * and then passes that same address to the listener.
 */
package dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * The update-required dialog: shows the error message, and its update button opens the reconnect
 * address in the browser before telling the listener.
 */
public class UpdateDialog extends AlertDialog {

    public interface UpdateClickListener {
        void onUpdateClick(String reconnectUrl);
    }

    protected UpdateDialog(Context context) {
        super(context);
    }

    /**
     * Builds the dialog and shows it.
     */
    public static UpdateDialog create(final Context context, final String reconnectUrl, String errorMsg,
                                      final UpdateClickListener listener) {
        UpdateDialog dialog = new UpdateDialog(context);
        dialog.setTitle("需要更新");
        dialog.setMessage(TextUtils.isEmpty(errorMsg) ? "当前版本需要更新" : errorMsg);
        // Back and outside taps do not close the dialog, so the button is the only way out;
        // pressing an AlertDialog button also dismisses it.
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (!TextUtils.isEmpty(reconnectUrl)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(reconnectUrl));
                        // The context passed in may not be an Activity, and starting an activity
                        // from a non-Activity context needs a new task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Log.w("UpdateDialog", "open " + reconnectUrl + " failed", e);
                    }
                }
                // The listener runs whether or not a browser opened, and also when the address is
                // empty.
                if (listener != null) {
                    listener.onUpdateClick(reconnectUrl);
                }
            }
        });
        dialog.show();
        return dialog;
    }
}
