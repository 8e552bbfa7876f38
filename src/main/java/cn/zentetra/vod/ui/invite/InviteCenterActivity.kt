/*
 * Drives an invite screen whose loaders each fetch one server map (share info, binding flags, rule
 * text, reset config, invitee reward config) and copy it into fields and views on success. Click
 * handlers read those same fields, so copy, bind and reset act on whatever the last successful
 * load stored; before any load they fall back to empty strings and the default flags. Binding and
 * resetting both go through a confirm dialog before the request is sent. A successful bind reloads
 * share info and flags and may then show a reward dialog built from the cached invitee reward
 * config.
 */
package cn.zentetra.vod.ui.invite

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.net.RequestSubscriber
import app.net.callback.ApiCallback
import app.net.callback.LoadingSubscriber
import app.session.ApiGuard
import app.session.RetrofitManager
import app.session.ShareImageHelper
import app.session.ToastUtils2
import api.VodApi
import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.ui.share.ShareActivity
import com.blankj.utilcode.util.ThreadUtils
import exception.ApiException

class InviteCenterActivity : BaseActivity(), View.OnClickListener {

    /**
     * Set from share info, and the code is replaced after a reset; null until loaded, and copy
     * clicks turn null into an empty string, which produces the empty-text toast.
     */
    private var inviteCode: String? = null
    private var inviteUrl: String? = null
    /**
     * Raw server map read for "enabled" and "cost"; while null the reset button stays hidden and a
     * reset click is refused.
     */
    private var regenerateConfig: Map<String, Any?>? = null
    /**
     * Read for "enabled" and "days" only by showRewardDialog; if it is still null when a bind
     * succeeds, no reward dialog appears.
     */
    private var inviteeRewardConfig: Map<String, Any?>? = null
    /**
     * These defaults leave the bind area visible and binding allowed until loadInviteFlags
     * replaces them.
     */
    private var hasInviter = false
    private var hasInvited = false
    private var bindExpired = false
    /**
     * Checked only in the bind click; the bind area's visibility depends on hasInviter and
     * bindExpired alone.
     */
    private var canBind = true

    override fun getLayoutResID(): Int {
        return R.layout.activity_invite_center
    }

    override fun initData() {
        super.initData()
        // Forwards to the web invite page and closes this screen.
        startActivity(Intent(this, InviteWebActivity::class.java))
        overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim)
        finish()
    }

    override fun initView() {
        super.initView()
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_records).setOnClickListener(this)
        findViewById<TextView>(R.id.btnCopyCode).setOnClickListener(this)
        findViewById<TextView>(R.id.btnCopyLink).setOnClickListener(this)
        findViewById<TextView>(R.id.btnBindInline).setOnClickListener(this)
        findViewById<TextView>(R.id.btnRegenerateCode).setOnClickListener(this)
    }

    /**
     * Also refreshes the reset button, because hasInvited, which is set in the same flag load,
     * decides whether that button shows.
     */
    private fun updateBindArea() {
        findViewById<LinearLayout>(R.id.llBindArea)?.visibility =
            if (!hasInviter && !bindExpired) View.VISIBLE else View.GONE
        updateRegenerateButton()
    }

    /**
     * The button is hidden when the config is missing, when "enabled" is not a Boolean true, or
     * when the user has invited someone. The cost is truncated for the label: 50.0 shows as 50,
     * and 9.9 shows as 9.
     */
    private fun updateRegenerateButton() {
        val config = regenerateConfig
        val enabled = (config?.get("enabled") as? Boolean) ?: false
        val cost = (config?.get("cost") as? Number) ?: 0

        if (!enabled || hasInvited) {
            findViewById<TextView>(R.id.btnRegenerateCode).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.btnRegenerateCode).visibility = View.VISIBLE
            findViewById<TextView>(R.id.btnRegenerateCode).text = "重置邀请码 (${cost.toInt()}金币)"
        }
    }

    /**
     * The clicked view is matched by comparing it with views looked up by id, so a view with no
     * branch here does nothing.
     */
    override fun onClick(v: View?) {
        when (v) {
            findViewById<ImageView>(R.id.iv_back)    -> finish()
            findViewById<TextView>(R.id.tv_records)  -> startActivity(Intent(this, MyInviteListActivity::class.java))
            findViewById<TextView>(R.id.btnCopyCode) -> copyToClipboard(inviteCode ?: "")
            findViewById<TextView>(R.id.btnCopyLink) -> {
                copyToClipboard(inviteUrl ?: "")
                Log.i("InviteCenter", "copy invite_url: ${inviteUrl ?: ""}")
            }
            findViewById<TextView>(R.id.btnBindInline) -> {
                // The input is trimmed, so a field holding only spaces counts as empty.
                val code = findViewById<EditText>(R.id.etInviteCode).text?.toString()?.trim() ?: ""
                // The order of checks decides which message wins: an already bound user gets the
                // "already bound" toast even with an empty field, and an expired user gets the
                // expiry toast before the empty-input check runs.
                if (hasInviter) {
                    ToastUtils2.showShort(this, "您已绑定过邀请码")
                    return
                }
                if (bindExpired || !canBind) {
                    ToastUtils2.showShort(this, "已超过可绑定时间，无法绑定邀请码")
                    return
                }
                if (code.isEmpty()) {
                    ToastUtils2.showShort(this, getString(R.string.invite_empty_text))
                    return
                }
                showBindConfirmDialog(code)
            }
            findViewById<TextView>(R.id.btnRegenerateCode) -> confirmRegenerate()
        }
    }

    /**
     * Covers both an unloaded field, which callers pass as "", and an empty string returned by the
     * server.
     */
    private fun copyToClipboard(text: String) {
        if (text.isEmpty()) {
            ToastUtils2.showShort(this, getString(R.string.invite_empty_text))
            return
        }
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("text", text))
        ToastUtils2.showShort(this, getString(R.string.copy_success))
    }

    /**
     * "enabled" must be a real Boolean true. The cost is truncated the same way as the button
     * label, so the dialog and the label show the same number.
     */
    private fun confirmRegenerate() {
        val config = regenerateConfig
        val enabled = (config?.get("enabled") as? Boolean) ?: false
        val cost = (config?.get("cost") as? Number) ?: 0

        if (!enabled) {
            ToastUtils2.showShort(this, "重置邀请码功能已禁用")
            return
        }
        showRegenerateConfirmDialog(cost.toInt())
    }

    private fun loadRuleIntroduction() {
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        // When ApiGuard reports the service as blocked, the request is skipped, and no callback or
        // view change follows.
        if (ApiGuard.isBlocked(api)) return
        RequestSubscriber.subscribeForActivity(mActivity, api.getInviteSystemConfig(), object : ApiCallback<Map<String, Any?>>() {
            override fun onSuccess(data: Map<String, Any?>) {
                // A missing key becomes an empty string rather than "null" because the elvis runs
                // before toString; blank text leaves the layout's existing content in place.
                val ruleIntroduction = (data["rule_introduction"] ?: "").toString().trim()
                if (ruleIntroduction.isNotEmpty()) {
                    findViewById<TextView>(R.id.tvInstructionContent).text = ruleIntroduction
                }
            }
            override fun onError(ex: ApiException) {
                Log.w("InviteCenter", "system_config error: code=${ex.code}, msg=${ex.message ?: ""}")
            }
        })
    }

    private fun loadInviteeRewardConfig() {
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isBlocked(api)) return
        RequestSubscriber.subscribeForActivity(mActivity, api.getInviteeRewardConfig(), object : ApiCallback<Map<String, Any?>>() {
            override fun onSuccess(data: Map<String, Any?>) {
                // The config is stored without updating any view; it only matters when a later
                // bind succeeds.
                inviteeRewardConfig = data
                Log.i("InviteCenter", "invitee_reward_config success: $data")
            }
            override fun onError(ex: ApiException) {
                Log.w("InviteCenter", "invitee_reward_config error: code=${ex.code}, msg=${ex.message ?: ""}")
            }
        })
    }

    private fun loadInviteFlags() {
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isBlocked(api)) return
        RequestSubscriber.subscribeForActivity(mActivity, api.getInviteFlags(), object : ApiCallback<Map<String, Any?>>() {
            override fun onSuccess(data: Map<String, Any?>) {
                hasInviter  = (data["has_inviter"]  as? Boolean) ?: false
                hasInvited  = (data["has_invited"]  as? Boolean) ?: false
                bindExpired = (data["bind_expired"] as? Boolean) ?: false
                // When the server omits can_bind, the value is derived from the other flags. For
                // example, has_inviter false and bind_expired false give true, while has_inviter
                // true gives false.
                canBind     = (data["can_bind"] as? Boolean) ?: (!hasInviter && !bindExpired)
                Log.i("InviteCenter", "flags: has_inviter=$hasInviter, has_invited=$hasInvited")
                updateBindArea()
            }
            override fun onError(ex: ApiException) {
                Log.w("InviteCenter", "my_invite_flags error: code=${ex.code}, msg=${ex.message ?: ""}")
            }
        })
    }

    private fun loadRegenerateConfig() {
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isBlocked(api)) return
        RequestSubscriber.subscribeForActivity(mActivity, api.getInviteRegenerateConfig(), object : ApiCallback<Map<String, Any?>>() {
            override fun onSuccess(data: Map<String, Any?>) {
                regenerateConfig = data
                Log.i("InviteCenter", "regenerate_config success: $data")
                updateRegenerateButton()
            }
            override fun onError(ex: ApiException) {
                Log.w("InviteCenter", "regenerate_config error: code=${ex.code}, msg=${ex.message ?: ""}")
                // On failure the button is hidden, and any config from an earlier success stays in
                // the field.
                findViewById<TextView>(R.id.btnRegenerateCode).visibility = View.GONE
            }
        })
    }

    private fun loadShareInfo() {
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isBlocked(api)) return
        RequestSubscriber.subscribeForActivity(mActivity, api.getInviteShareInfo(), object : LoadingSubscriber<Map<String, Any?>>(mActivity) {
            override fun onSuccess(data: Map<String, Any?>) {
                // A missing key becomes an empty string, not "null". The label is only overwritten
                // when a code is present, so an empty response keeps the previous text.
                inviteCode = (data["invite_code"] ?: "").toString()
                inviteUrl  = (data["invite_url"] ?: "").toString()
                Log.i("InviteCenter", "share_info success: invite_code=$inviteCode, invite_url(raw)=$inviteUrl")
                if (!inviteCode.isNullOrEmpty()) {
                    findViewById<TextView>(R.id.tvInviteCode).text = inviteCode
                }
            }
            override fun onError(ex: ApiException) {
                Log.w("InviteCenter", "share_info error: code=${ex.code}, msg=${ex.message ?: ""}")
            }
        })
    }

    private fun bindInviteCode(code: String) {
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isBlocked(api)) return
        RequestSubscriber.subscribeForActivity(mActivity, api.bindInviteCode(code), object : ApiCallback<Map<String, Any>>() {
            override fun onSuccess(data: Map<String, Any>) {
                ToastUtils2.showShort(this@InviteCenterActivity, getString(R.string.invite_bind_success))
                // These reloads run after the bind so that has_inviter can come back true and hide
                // the bind area. The reward dialog does not wait for them and uses the config
                // already cached.
                loadShareInfo()
                loadInviteFlags()
                showRewardDialog()
            }
            override fun onError(ex: ApiException) {
                ToastUtils2.showShort(this@InviteCenterActivity, ex.message ?: getString(R.string.action_failed))
            }
        })
    }

    /**
     * All three dialogs reuse the same help layout. The confirm button dismisses the dialog before
     * the request starts, so the request's outcome is shown only by toasts.
     */
    private fun showBindConfirmDialog(code: String) {
        val builder = AlertDialog.Builder(this, R.style.CustomDialogTheme)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_help_info, null)
        val dialog = builder.setView(dialogView).create()
        val tvTitle = dialogView.findViewById<TextView>(R.id.tv_dialog_title)
        val tvContent = dialogView.findViewById<TextView>(R.id.tv_dialog_content)
        val btnConfirm = dialogView.findViewById<Button>(R.id.btn_dialog_confirm)
        val ivClose = dialogView.findViewById<ImageView>(R.id.iv_dialog_close)
        tvTitle.text = "提示"
        tvContent.text = "确定要绑定邀请码「$code」吗？"
        btnConfirm.text = "确认绑定"
        btnConfirm.setOnClickListener {
            dialog.dismiss()
            bindInviteCode(code)
        }
        ivClose.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    private fun showRewardDialog() {
        val config = inviteeRewardConfig
        val enabled = (config?.get("enabled") as? Boolean) ?: false
        val days = (config?.get("days") as? Number) ?: 0

        // A dialog appears only for enabled configs with at least one whole day. For example, days
        // 7 shows it, while 0, a missing value or 0.5 (truncated to 0) return silently.
        if (!enabled || days.toInt() <= 0) return

        val builder = AlertDialog.Builder(this, R.style.CustomDialogTheme)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_help_info, null)
        val dialog = builder.setView(dialogView).create()
        val tvTitle = dialogView.findViewById<TextView>(R.id.tv_dialog_title)
        val tvContent = dialogView.findViewById<TextView>(R.id.tv_dialog_content)
        val btnConfirm = dialogView.findViewById<Button>(R.id.btn_dialog_confirm)
        val ivClose = dialogView.findViewById<ImageView>(R.id.iv_dialog_close)
        tvTitle.text = "邀请奖励"
        tvContent.text = "恭喜您！邀请码绑定成功，您已获得 ${days.toInt()} 天会员奖励！"
        btnConfirm.text = "知道了"
        btnConfirm.setOnClickListener {
            dialog.dismiss()
        }
        ivClose.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    private fun showRegenerateConfirmDialog(cost: Int) {
        val builder = AlertDialog.Builder(this, R.style.CustomDialogTheme)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_help_info, null)
        val dialog = builder.setView(dialogView).create()
        val tvTitle = dialogView.findViewById<TextView>(R.id.tv_dialog_title)
        val tvContent = dialogView.findViewById<TextView>(R.id.tv_dialog_content)
        val btnConfirm = dialogView.findViewById<Button>(R.id.btn_dialog_confirm)
        val ivClose = dialogView.findViewById<ImageView>(R.id.iv_dialog_close)
        tvTitle.text = "重置邀请码"
        tvContent.text = "确定使用 $cost 金币重置邀请码吗？"
        btnConfirm.text = "确认重置"
        btnConfirm.setOnClickListener {
            dialog.dismiss()
            requestRegenerate()
        }
        ivClose.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    private fun requestRegenerate() {
        val api = RetrofitManager.createJsonService(VodApi::class.java)
        if (ApiGuard.isBlocked(api)) return
        RequestSubscriber.subscribeForActivity(mActivity, api.regenerateInviteCode(), object : LoadingSubscriber<Map<String, Any?>>(mActivity) {
            override fun onSuccess(data: Map<String, Any?>) {
                // Each value falls back when the key is missing: the code to an empty string, and
                // cost and remaining to "0". These are kept as strings only for logging and the
                // toast.
                val newCode = data["invite_code"]?.toString() ?: ""
                val cost = data["cost"]?.toString() ?: "0"
                val remaining = data["remaining_points"]?.toString() ?: "0"
                Log.i("InviteCenter", "regenerate_code success: new_code=$newCode, cost=$cost, remaining=$remaining")
                // Replacing the field makes later copy-code clicks use the new code rather than
                // the one from share info.
                inviteCode = newCode
                findViewById<TextView>(R.id.tvInviteCode).text = newCode
                ToastUtils2.showShort(this@InviteCenterActivity, "重置成功！\n新邀请码：$newCode\n剩余金币：$remaining")
            }
            override fun onError(ex: ApiException) {
                Log.w("InviteCenter", "regenerate_code error: code=${ex.code}, msg=${ex.message ?: ""}")
                ToastUtils2.showShort(this@InviteCenterActivity, ex.message ?: "重置失败")
            }
        })
    }

    private fun shareInviteImage() {
        // Capture, save, MediaStore insert and the share chooser all run inside one task on
        // ThreadUtils' single background executor.
        ThreadUtils.executeBySingle(object : ThreadUtils.Task<Boolean>() {
            override fun doInBackground(): Boolean {
                // Returns true only after the chooser has been started. A null saved file, or any
                // Throwable along the way, including a null path from the MediaStore insert
                // reaching Uri.parse, yields false.
                return try {
                    val bitmap = ShareImageHelper.captureView(findViewById<LinearLayout>(R.id.rlRoot))
                    val savedFile = ShareImageHelper.saveBitmapToSdCard(this@InviteCenterActivity.mActivity, bitmap)
                    if (savedFile != null) {
                        savedFile.absolutePath
                        ShareActivity()
                        val imageUri = Uri.parse(
                            MediaStore.Images.Media.insertImage(contentResolver, savedFile.absolutePath, null, null)
                        )
                        val shareIntent = Intent(Intent.ACTION_SEND)
                        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
                        shareIntent.type = "image/*"
                        startActivity(Intent.createChooser(shareIntent, getString(R.string.invite_share_title)))
                        true
                    } else false
                } catch (e: Throwable) { false }
            }
            override fun onSuccess(result: Boolean?) {
                // Both a false result and a null result produce the share-failed toast;
                // cancellation shows nothing.
                if (result != true) ToastUtils2.showShort(this@InviteCenterActivity, getString(R.string.share_failed))
            }
            override fun onCancel() {}
            override fun onFail(t: Throwable?) {
                ToastUtils2.showShort(this@InviteCenterActivity, getString(R.string.share_failed))
            }
        })
    }

}
