/*
 * Shows a comma-separated string as a horizontally scrolling row of clickable TextViews inside one
 * LinearLayout. Each label is tagged with its raw piece of text. Clicks go through this view's own
 * View.OnClickListener, which passes that tag to the custom OnClickListener. A text size set
 * before rendering applies to that rendering only and is then reset to 0, which means the TextView
 * default size.
 */
package cn.zentetra.av.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zentetra.av.R;

import com.blankj.utilcode.util.ConvertUtils;

public class SortVodView extends HorizontalScrollView implements View.OnClickListener {

    private OnClickListener onClickListener;
    private LinearLayout linearLayout;
    private String[] strings;
    private int textSize = 0;

    public SortVodView(Context context) {
        this(context, null);
    }

    public SortVodView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SortVodView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        linearLayout = new LinearLayout(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(layoutParams);
        addView(linearLayout);
    }

    public void setData(String data, int textSize) {
        // Null or empty data returns early, so the previous labels stay and the size is not
        // stored.
        if ("".equals(data) || data == null) return;
        setTextSize(textSize);
        linearLayout.removeAllViews();
        this.strings = data.split(",");
        readData();
    }

    public void setData(String data) {
        if ("".equals(data) || data == null) return;
        linearLayout.removeAllViews();
        // String.split drops trailing empty pieces, so "A,B," gives two labels. A string of only
        // commas gives none, and the row is left empty.
        this.strings = data.split(",");
        readData();
    }

    private void readData() {
        if (strings.length <= 0) return;

        // Builds separators into the text. For example, "A,B,C" gives the labels "A .", " B ." and
        // " C", tagged "A", "B" and "C".
        for (int i = 0; i < strings.length; i++) {
            TextView textView = new TextView(getContext());
            if (textSize != 0) {
                // ConvertUtils.sp2px turns the sp value into pixels, so the size is set in the
                // pixel unit.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ConvertUtils.sp2px(textSize));
            }
            textView.setTag(R.id.sortVodData, strings[i]);
            textView.setOnClickListener(this);
            if (i != 0) {
                textView.setText(" ");
            }
            if (i != strings.length - 1) {
                textView.append(strings[i] + " .");
            } else {
                textView.append(strings[i]);
            }
            linearLayout.addView(textView);
        }
        // The text size applies to one rendering only
        textSize = 0;
    }

    public interface OnClickListener {
        void onClick(View view, String data);
    }

    @Override
    public void onClick(View v) {
        // The tag is the raw piece of text with no spaces or dots, stored when the label was
        // built.
        String data = (String) v.getTag(R.id.sortVodData);
        if (onClickListener != null) {
            onClickListener.onClick(v, data);
        }
    }

    /**
     * This overloads View.setOnClickListener with the custom listener type. It does not replace
     * the click handling on the child labels.
     */
    public void setOnClickListener(SortVodView.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Takes effect at the next setData rendering, and is then cleared.
     */
    public void setTextSize(int sp) {
        this.textSize = sp;
    }

}
