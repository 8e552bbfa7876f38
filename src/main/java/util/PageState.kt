package util

import android.content.res.Configuration
import androidx.core.content.ContextCompat
import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import com.blankj.utilcode.util.BarUtils

/**
 * Sets up a content page's status bar before its views are bound: the page colour behind the bar,
 * with dark icons in day mode and light icons in night mode.
 */
fun BaseActivity.initPageState() {
    val night = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    BarUtils.setStatusBarColor(this, if (night) android.graphics.Color.BLACK else ContextCompat.getColor(this, R.color.white))
    BarUtils.setStatusBarLightMode(this, !night)
}
