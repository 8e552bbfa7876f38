/*
 * Casting screen activity that supplies its layout and hides the status bar as a side effect of
 * that layout lookup.
 */
package cn.zentetra.vod.ui.play;

import cn.zentetra.vod.R;
import cn.zentetra.vod.base.BaseActivity;

import com.blankj.utilcode.util.BarUtils;

public final class CastScreenActivity extends BaseActivity {

    @Override
    public int getLayoutResID() {
        // 隐藏状态栏
        BarUtils.setStatusBarVisibility(this, false);
        return R.layout.activity_cast_screen;
    }

}
