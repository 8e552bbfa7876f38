package app.session

import android.content.Context
import android.widget.Toast

/**
 * The Int overloads treat the number as a string resource id, so an Int argument always picks the
 * resource variant, never its decimal text.
 */
object ToastUtils2 {

    /**
     * 显示长时间Toast
     * @param context 上下文
     * @param message 消息内容
     */
    @JvmStatic
    fun showLong(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    /**
     * 显示长时间Toast（资源ID）
     * @param context 上下文
     * @param resId 消息内容资源ID
     */
    @JvmStatic
    fun showLong(context: Context, resId: Int) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show()
    }

    /**
     * 显示短时间Toast
     * @param context 上下文
     * @param message 消息内容
     */
    @JvmStatic
    fun showShort(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * 显示短时间Toast（资源ID）
     * @param context 上下文
     * @param resId 消息内容资源ID
     */
    @JvmStatic
    fun showShort(context: Context, resId: Int) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()
    }
}
