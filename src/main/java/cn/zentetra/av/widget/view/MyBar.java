/*
 * A ConstraintLayout subclass that adds no behaviour. It offers the three standard constructors so
 * it can be built in code or inflated from XML.
 */
package cn.zentetra.av.widget.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public class MyBar extends ConstraintLayout {
    public MyBar(Context context) {
        super(context);
    }

    public MyBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
