/*
 * bindTags clears the tag container, splits the vod's genre text and adds one small label per
 * non-empty piece. When no label is added, the whole row is hidden.
 */
package app.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zentetra.vod.bean.VodBean;

/** Shows a vod's genres (its class, else its type name) as small labels in a search result row. */
public final class VodTagHelper {

    private VodTagHelper() {
    }

    public static void bindTags(Context context, View typeRow, ViewGroup typeTags, VodBean vod) {
        typeTags.removeAllViews();
        String raw = vod == null ? null : vod.getVodClass();
        // An empty or null class falls back to the type name; a null vod leaves raw null, so the
        // row is hidden.
        if (TextUtils.isEmpty(raw) && vod != null) {
            raw = vod.getTypeName();
        }
        int count = 0;
        if (raw != null) {
            // The 4 dp padding is 12 px at density 3.0. It is also used as the gap between labels.
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                    context.getResources().getDisplayMetrics());
            // Runs of comma, full-width comma, slash, "、" or space split the text: "动作,喜剧 / 科幻"
            // gives three tags. A leading separator yields an empty first piece, which is skipped.
            for (String part : raw.split("[,，/、 ]+")) {
                String tag = part.trim();
                if (tag.isEmpty()) {
                    continue;
                }
                TextView label = new TextView(context);
                label.setText(tag);
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                label.setPadding(pad, 0, pad, 0);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.rightMargin = pad;
                typeTags.addView(label, lp);
                count++;
            }
        }
        // Only labels actually added count, so text made only of separators also hides the row.
        typeRow.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
    }
}
