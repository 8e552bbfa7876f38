package app.session

import android.content.Context

/** A short toast from any context: the screens' `showToast(message)`. */
fun Context.showToast(message: String) = ToastUtils2.showShort(this, message)

/** [ApiGuard.isBlocked] in extension form: true when the service cannot be used for a request. */
fun Any?.isBlocked(): Boolean = ApiGuard.isBlocked(this)
