/*
 * Applies window-level status bar, full-screen and orientation settings to a given Activity, and
 * reads the status bar height from system resources. It keeps no per-Activity state, so callers
 * pass the Activity on every call. Each status bar and full-screen setter acts only when its
 * Boolean is true, while orientation acts on both values. A single lazily created instance is
 * shared through getInstance.
 */
package app.session

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity

class ScreenManager(
) {

  companion object {
    /**
     * 日志标签。
     */
    const val TAG = "ScreenManager"

    /**
     * 获取Instance（不存在时创建）。
     *
     * 返回值：屏幕管理器。
     */
    @JvmStatic
    @Synchronized
    fun getInstance(): ScreenManager? {
      // The method is synchronized, so concurrent first calls create only one instance, and the
      // returned value is never null despite the nullable type.
      if(instance == null) {
        instance = ScreenManager()
      }
      return instance
    }

    /**
     * 单例实例。
     */
    private  var instance: ScreenManager? = null
  }

  /**
   * 获取状态栏高度（像素），取不到时返回 0。
   */
  fun getStatusBarHeight(context: Context): Int {
    // Looks up the platform's status_bar_height dimen by name. An id of 0 means not found, so 0 is
    // returned.
    val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (resourceId > 0) {
      context.resources.getDimensionPixelSize(resourceId)
    } else 0
  }
/**
 * 设置Light状态栏。
 *
 * @param isLightStatusBar  Boolean（布尔值：true/false）。
 * @param mActivity Activity（Activity（页面容器）实例对象）。
 *
 * @return 是否已设置。
 */
  fun setLightStatusBar(isLightStatusBar: Boolean, mActivity: Activity): Boolean {
    //亮色模式（可选）
    if (isLightStatusBar) {
      // The translucent flags are cleared because the window only draws statusBarColor when
      // FLAG_TRANSLUCENT_STATUS is off and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is on.
      val window: Window = mActivity.window
      window.clearFlags(
              WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                      or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
      )
      window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE //1280
      // 由窗口绘制系统栏背景
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
      // 白色状态栏
      window.statusBarColor = Color.WHITE
      // 状态栏图标改为深色
      mActivity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN //9216

      // Returns true only when the light style was applied; false means the window was not
      // touched.
      return true
    } else {
      return false
    }
  }
/**
 * 设置TransparentStatus状态栏。
 *
 * @param isStatusBarTransparent  Boolean（布尔值：true/false）。
 * @param mActivity Activity（Activity（页面容器）实例对象）。
 *
 */
  fun setTransparentStatusBar(isStatusBarTransparent: Boolean, mActivity: Activity){
    if (isStatusBarTransparent) {
      val window: Window = mActivity.window
      window.clearFlags(
              WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                      or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
      )
      // Layout-fullscreen with layout-stable lets content extend under the transparent bar, so
      // layouts may need getStatusBarHeight as top padding.
      window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE //1280
      // 由窗口绘制系统栏背景
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
      window.statusBarColor = Color.TRANSPARENT
    }
  }
/**
 * 设置StatusBarColor2状态栏。
 *
 * @param isStatusBarTransparent  Boolean（布尔值：true/false）。
 * @param statusBarTransparent  Int（颜色资源 id）。
 * @param mActivity Activity（Activity（页面容器）实例对象）。
 *
 */
  fun setStatusBarColor2(isStatusBarTransparent: Boolean, statusBarTransparent: Int, mActivity: Activity) {
    if (isStatusBarTransparent) {
      // 由窗口绘制系统栏背景
      mActivity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
      // The parameter is a color resource id, resolved with the theme-less getColor. When the flag
      // is false the window is left unchanged.
      mActivity.window.statusBarColor = mActivity.resources.getColor(statusBarTransparent)
    }
  }
/**
 * 设置FullScreen。
 *
 * @param isFullScreen  Boolean（布尔值：true/false）。
 * @param mActivity AppCompatActivity（页面容器实例）。
 *
 */
  fun setFullScreen(isFullScreen: Boolean, mActivity: AppCompatActivity) {
    // requestWindowFeature only takes effect before content is set, so this must be called early
    // in onCreate, before setContentView.
    if (isFullScreen) {
      // 设置全屏
      mActivity.window.setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN
      )
      // 隐藏标题栏
      mActivity.requestWindowFeature(Window.FEATURE_NO_TITLE)
    }
  }
/**
 * 设置LockedOrientation。
 *
 * @param isLockedOrientation  Boolean（布尔值：true/false）。
 * @param mActivity AppCompatActivity（页面容器实例）。
 *
 * true 锁定竖屏，false 切换为横屏。
 */
  fun setLockedOrientation(isLockedOrientation: Boolean, mActivity: AppCompatActivity) {
    // Both branches set a fixed orientation, so this method cannot return the Activity to
    // sensor-driven rotation.
    if (!isLockedOrientation) {
      mActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    } else {
      mActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
  }

}
