/*
 * Applies the app's primary color to login form widgets, reading it from AppThemeManager on every
 * call. Checkbox, cursor, handle and text tints use that color directly. Button and surface
 * backgrounds are new rounded GradientDrawables built from a color and a corner radius in dp. The
 * object holds no state, so a theme change takes effect the next time a method is called.
 */
package app.login

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView

import app.config.AppThemeManager

import cn.zentetra.vod.R

object ThemeStyler {

    /**
     * 勾选按钮主题色
     */
    fun tintCheckBox(button: CompoundButton) {
        val color = AppThemeManager.getPrimaryColor(button.context)
        // State sets are matched top-down, so checked always wins, even when disabled. A disabled
        // unchecked box gets #555555, and the empty last set catches every remaining state with
        // #888888.
        button.buttonTintList = android.content.res.ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_checked),
                intArrayOf(-android.R.attr.state_enabled),
                intArrayOf(),
            ),
            intArrayOf(
                color,
                Color.parseColor("#555555"),
                Color.parseColor("#888888"),
            ),
        )
    }

    /**
     * EditText 光标+手柄全着色主题色
     */
    fun tintEditText(editText: EditText) {
        val stateList = ColorStateList.valueOf(AppThemeManager.getPrimaryColor(editText.context))
        // Each tint is skipped where its getter returns null, leaving that drawable untinted.
        editText.textCursorDrawable?.setTintList(stateList)
        editText.textSelectHandle?.setTintList(stateList)
        editText.textSelectHandleLeft?.setTintList(stateList)
        editText.textSelectHandleRight?.setTintList(stateList)
    }

    fun tintEditTexts(vararg editTexts: EditText) {
        editTexts.forEach { tintEditText(it) }
    }

    fun setRoundedBackground(view: View) {
        // Surfaces use the login_surface color resource rather than the theme color.
        view.background = createSurfaceDrawable(view.context, 28f)
    }

    /**
     * Gives the same result as applyFilledButtonStyle: a 28dp primary-color background with white
     * text.
     */
    fun applyRoundedButtonStyle(view: TextView) {
        view.background = createThemeDrawable(view.context, 28f)
        view.setTextColor(Color.WHITE)
    }

    /**
     * 文字/按钮文字着色为主题色
     */
    fun tintText(view: TextView) {
        view.setTextColor(AppThemeManager.getPrimaryColor(view.context))
    }

    /**
     * 主题色填充色按钮文字纯白
     */
    fun applyFilledButtonStyle(view: TextView) {
        view.background = createThemeDrawable(view.context, 28f)
        view.setTextColor(Color.WHITE)
    }

    private fun createSurfaceDrawable(context: Context, radiusDp: Float): GradientDrawable =
        createRoundedDrawable(context, context.getColor(R.color.login_surface), radiusDp)

    fun createThemeDrawable(context: Context, radiusDp: Float): GradientDrawable =
        createRoundedDrawable(context, AppThemeManager.getPrimaryColor(context), radiusDp)

    private fun createRoundedDrawable(
        context: Context,
        color: Int,
        radiusDp: Float,
    ): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(color)
        // The radius is converted from dp to pixels, so 28dp at density 3.0 gives an 84px corner.
        cornerRadius = radiusDp * context.resources.displayMetrics.density
    }
}
