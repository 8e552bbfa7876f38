/*
 * Declares a screen that only inflates activity_filtrate through BaseActivity and adds no
 * behaviour of its own in onCreate.
 */
package cn.zentetra.vod.ui.filtrate;

import android.os.Bundle;

import cn.zentetra.vod.R;
import cn.zentetra.vod.base.BaseActivity;

public class FiltrateActivity extends BaseActivity {
    @Override
    public int getLayoutResID() {
        return R.layout.activity_filtrate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
