/*
 * Finds, stores and supplies an invite code for registration. resolveIfNeeded runs only when there
 * is no session, no stored code and no request in flight. It posts device details plus any code
 * found on the clipboard, saves the returned code and passes it to the callback. Stored codes live
 * in their own preferences file through SPUtils and pass through normalizeCode on every save and
 * read. resolveRegisterCode later picks a typed code over the stored one, and prefillInviteInput
 * copies the stored code into an empty field.
 */
package app.session

import android.annotation.SuppressLint
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.widget.EditText
import api.VodApi
import cn.zentetra.vod.bean.BaseResult
import com.blankj.utilcode.util.SPUtils
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

object InviteCodeManager {
    private const val PREFS_NAME = "invite_install"
    private const val PENDING_CODE_KEY = "pending_invite_code"
    private const val LOG_TAG = "InviteInstall"

    /**
     * Set by compareAndSet before a request and cleared on block, error or completion, so
     * overlapping calls to resolveIfNeeded return without invoking the callback.
     */
    private val resolving = AtomicBoolean(false)
    /**
     * Matches word-bounded runs of 4 to 32 uppercase letters or digits; normalizeCode applies it
     * to uppercased text.
     */
    private val codePattern: Regex = Regex("\\b[A-Z0-9]{4,32}\\b")

    @JvmStatic
    fun prefillInviteInput(text: EditText?) {
        val code = getPendingCode()
        // A non-empty field is left alone, so a code the user typed is never replaced.
        if (text == null || code.isEmpty() || text.text?.length ?: 0 > 0) {
            return
        }
        text.setText(code)
        text.setSelection(code.length)
        Log.d(LOG_TAG, "prefilled invite input with pending code")
    }

    @JvmStatic
    fun getPendingCode(): String {
        return normalizeCode(SPUtils.getInstance(PREFS_NAME).getString(PENDING_CODE_KEY, ""))
    }

    @JvmStatic
    fun clearPendingCode() {
        SPUtils.getInstance(PREFS_NAME).remove(PENDING_CODE_KEY)
        Log.d(LOG_TAG, "cleared pending invite code")
    }

    @JvmStatic
    @JvmOverloads
    fun resolveIfNeeded(context: Context, callback: ((String) -> Unit)? = null) {
        Log.d(LOG_TAG, "resolveIfNeeded called")
        if (UserSession.hasSession()) {
            Log.d(LOG_TAG, "skip resolve: user already logged in")
            return
        }
        val pendingCode = getPendingCode()
        if (pendingCode.isNotEmpty()) {
            Log.d(LOG_TAG, "skip resolve: pending invite code already exists")
            // A stored code short-circuits the request, so the server is only asked until a code
            // has been saved.
            callback?.invoke(pendingCode)
            return
        }
        if (!resolving.compareAndSet(false, true)) {
            Log.d(LOG_TAG, "skip resolve: resolving in progress")
            return
        }

       val api = RetrofitManager.createJsonService(VodApi::class.java)
        // No observer exists on this path, so the flag must be released here, or every later call
        // would be skipped.
        if (ApiGuard.isBlocked(api)) {
            Log.w(LOG_TAG, "skip resolve: blocked by AgainstCheatUtil")
            resolving.set(false)
            return
        }
        val clipboardCode = readClipboardCode(context)

        // linkedMapOf keeps the body in insertion order; oaid is always sent empty.
        val body = linkedMapOf(
            "device_id" to DeviceInfo2.getDeviceFingerprint(context),
            "oaid" to "",
            "android_id" to readAndroidId(context),
            "brand" to DeviceInfo2.getBrand(),
            "model" to DeviceInfo2.getModel(),
            "os_version" to DeviceInfo2.getOsVersion(),
            "clipboard_code" to clipboardCode,
            "platform" to "android"
        )
        Log.d(
            LOG_TAG,
            "resolve request: device_id=${body["device_id"]}, android_id=${body["android_id"]}, brand=${body["brand"]}, model=${body["model"]}, clipboard_code=${clipboardCode}"
        )
        api.resolveInviteInstall(body)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(object : io.reactivex.Observer<BaseResult<Map<String, Any?>>> {
                override fun onSubscribe(d: io.reactivex.disposables.Disposable) = Unit

                override fun onNext(res: BaseResult<Map<String, Any?>>) {
                    Log.d(LOG_TAG, "resolve response: success=${res.isSuccess}, msg=${res.msg}")
                    // A failed result stores nothing; resolving is still cleared in onComplete.
                    if (!res.isSuccess) {
                        return
                    }
                    val data = res.data ?: emptyMap()
                    val resolvedCode = normalizeCode(data["invite_code"]?.toString())
                    val matchedBy = data["matched_by"]?.toString().orEmpty()
                    if (resolvedCode.isNotEmpty()) {
                        savePendingCode(resolvedCode)
                        Log.d(LOG_TAG, "resolved invite code: code=$resolvedCode, matched_by=$matchedBy")
                        callback?.invoke(resolvedCode)
                    } else {
                        Log.d(LOG_TAG, "resolve completed without invite code, matched_by=$matchedBy")
                    }
                }

                override fun onError(e: Throwable) {
                    Log.e(LOG_TAG, "resolve request failed", e)
                    resolving.set(false)
                }

                override fun onComplete() {
                    Log.d(LOG_TAG, "resolve request complete")
                    resolving.set(false)
                }
            })
    }

    @JvmStatic
    fun resolveRegisterCode(manualCode: String?, useStoredCode: Boolean): String {
        // A typed code wins; for example " ab12 " becomes "AB12".
        val normalizedManual = normalizeCode(manualCode)
        if (normalizedManual.isNotEmpty()) {
            Log.d(LOG_TAG, "register uses manual invite code")
            return normalizedManual
        }
        // With no typed code and useStoredCode false, the result is empty.
        val storedCode = if (useStoredCode) getPendingCode() else ""
        if (storedCode.isNotEmpty()) {
            Log.d(LOG_TAG, "register uses stored pending invite code")
        }
        return storedCode
    }

    @JvmStatic
    fun savePendingCode(code: String?) {
        val normalized = normalizeCode(code)
        // Input that normalizes to empty keeps any code already stored.
        if (normalized.isEmpty()) {
            return
        }
        SPUtils.getInstance(PREFS_NAME).put(PENDING_CODE_KEY, normalized)
        Log.d(LOG_TAG, "saved pending invite code: $normalized")
    }

    @SuppressLint("HardwareIds")
    private fun readAndroidId(context: Context): String {
        return runCatching {
            // A failing lookup or a null id becomes an empty string.
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        }.getOrDefault("")
    }

    /**
     * Tries three forms in turn. First, the whole trimmed text uppercased, if it is 4 to 32
     * letters or digits ("ab12" gives "AB12"). Next, a ref query parameter when the text parses as
     * a link. Last, the first code-like token that contains a digit, so "code: ABCDE 9XK42" gives
     * "9XK42", because CODE and ABCDE have no digit.
     */
    private fun normalizeCode(code: String?): String {
        val trimmed = code?.trim().orEmpty()
        if (trimmed.isEmpty()) {
            return ""
        }
        val upper = trimmed.uppercase(Locale.ROOT)
        if (upper.matches(Regex("^[A-Z0-9]{4,32}$"))) {
            return upper
        }
        extractRefCode(trimmed)?.let { return it }
        // fall back to the first code-like token that contains a digit
        return codePattern.findAll(trimmed.uppercase(Locale.ROOT))
            .map { it.value }
            .firstOrNull { candidate -> candidate.any { ch -> ch.isDigit() } }
            .orEmpty()
    }

    private fun extractRefCode(raw: String?): String? {
        return runCatching {
            // getQueryParameter throws on opaque URIs; runCatching turns that into null, so
            // normalizeCode moves on to the token search.
            Uri.parse(raw).getQueryParameter("ref")?.let { normalizeCode(it) }
        }.getOrNull()
    }

    private fun readClipboardCode(context: Context): String {
        return runCatching {
            // runCatching is inline, so these returns leave readClipboardCode directly with an
            // empty code.
            val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return ""
            if (!manager.hasPrimaryClip()) {
                Log.d(LOG_TAG, "clipboard has no primary clip")
                return ""
            }
            val primaryClip = manager.primaryClip ?: return ""
            // Only the first clip item is read, and coerceToText turns non-text items into text.
            val rawText = primaryClip.getItemAt(0)?.coerceToText(context)?.toString()
            val normalized = normalizeCode(rawText)
            Log.d(LOG_TAG, "clipboard invite code read: $normalized")
            normalized
        }.getOrElse {
            Log.w(LOG_TAG, "clipboard invite code read failed")
            ""
        }
    }
}
