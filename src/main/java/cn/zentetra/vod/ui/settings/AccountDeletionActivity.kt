/*
 * Drives the account-deletion screen through a status fetch and a form flow with the server. From
 * a menu, the user can apply for deletion, query the current state or withdraw a pending request.
 * Applying first re-checks the server status and shows a warning panel. A confirmation dialog
 * follows, then a form that loads the bound phone and email and sends a verification code once a
 * captcha passes. The form then submits the code with optional remarks. The shared
 * `pendingDeletion` flag, updated after every status or submit response, decides whether the
 * withdraw button is shown. `bindStatus` decides which channel the code is sent to.
 */
package cn.zentetra.vod.ui.settings

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import app.net.RequestSubscriber
import app.net.callback.ApiCallback
import app.session.RetrofitManager as ServiceLocator
import app.session.ToastUtils2

import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.AccountDeletionStatusBean
import cn.zentetra.vod.bean.BindStatusBean
import cn.zentetra.vod.utils.UnifiedCaptchaUtils

import api.VodApi

import exception.ApiException

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Only one of the menu, warning and form containers is meant to be visible at a time; `showMenu`,
 * `showApplyOrWarning` and `showForm` each set all three.
 */
class AccountDeletionActivity : BaseActivity() {
    private lateinit var ivBack: ImageView
    private lateinit var menuContainer: LinearLayout
    private lateinit var warningContainer: LinearLayout
    private lateinit var formContainer: LinearLayout
    private lateinit var btnMenuApply: Button
    private lateinit var btnMenuQuery: Button
    private lateinit var btnMenuCancel: Button
    private lateinit var btnProceed: Button
    private lateinit var channelContainer: LinearLayout
    private lateinit var rgChannel: RadioGroup
    private lateinit var rbPhone: RadioButton
    private lateinit var rbEmail: RadioButton
    private lateinit var tvChannelFixed: TextView
    private lateinit var etCode: EditText
    private lateinit var etRemarks: EditText
    private lateinit var tvSendCode: TextView
    private lateinit var btnApply: Button

    // 使用统一验证码服务
    private lateinit var unifiedCaptchaUtils: UnifiedCaptchaUtils

    /**
     * Stays null until `loadBindStatus` succeeds, and is reset to null on error; the channel UI
     * and the channel passed to the code request both read it.
     */
    private var bindStatus: BindStatusBean? = null
    /**
     * True only while the server reports status 0, or right after a successful submit;
     * `refreshCancelButton` mirrors it onto the withdraw button.
     */
    private var pendingDeletion: Boolean = false
    private lateinit var statusBar: View

    override fun getLayoutResID(): Int = R.layout.activity_account_deletion

    override fun isUseEventBus(): Boolean = false

    override fun initView() {
        super.initView()
        // 适配状态栏高度
        statusBar = findViewById(R.id.status_bar)
        // The placeholder view is sized to the system status bar height so the content starts
        // below it.
        val params = statusBar.layoutParams
        params.height = com.blankj.utilcode.util.BarUtils.getStatusBarHeight()
        statusBar.layoutParams = params

        ivBack = findViewById(cn.zhuzhumeiju.android.R.id.iv_back)
        menuContainer = findViewById(R.id.menu_container)
        warningContainer = findViewById(R.id.warning_container)
        formContainer = findViewById(R.id.form_container)
        btnMenuApply = findViewById(R.id.btn_menu_apply)
        btnMenuQuery = findViewById(R.id.btn_menu_query)
        btnMenuCancel = findViewById(R.id.btn_menu_cancel)
        btnProceed = findViewById(R.id.btn_proceed)
        channelContainer = findViewById(R.id.channel_container)
        rgChannel = findViewById(R.id.rg_channel)
        rbPhone = findViewById(R.id.rb_phone)
        rbEmail = findViewById(R.id.rb_email)
        tvChannelFixed = findViewById(R.id.tv_channel_fixed)
        etCode = findViewById(R.id.et_code)
        etRemarks = findViewById(R.id.et_remarks)
        tvSendCode = findViewById(R.id.tv_send_code)
        btnApply = findViewById(R.id.btn_apply)

        unifiedCaptchaUtils = UnifiedCaptchaUtils(this)

        // The menu is shown first with the withdraw button hidden; `refreshStatus` then fetches
        // the server state, which may reveal that button.
        showMenu()
        refreshStatus()
    }

    override fun initListener() {
        super.initListener()
        ivBack.setOnClickListener { finish() }
        tvSendCode.setOnClickListener {
            sendVerificationCode()
        }
        btnApply.setOnClickListener {
            submitApplication()
        }
        //注消账号申请
        btnMenuApply.setOnClickListener {
            onMenuApplyAction()
        }
        //查询注消状态
        btnMenuQuery.setOnClickListener {
            showStatusDialog()
        }
        //撤消注消申请
        btnMenuCancel.setOnClickListener {
            // This button withdraws an existing request: `applyForDeletion` re-checks the status
            // and calls the cancel endpoint.
            applyForDeletion()
        }
        //继续申请
        btnProceed.setOnClickListener {
            showConfirmDialog()
        }
    }

    private fun sendVerificationCode() {
        val channel = getPreferredChannel()
        // Any channel other than "email", including null when bind status has not loaded, selects
        // the phone scene.
        val scene = if (channel == "email") "bind_email" else "bind_phone"
        
        // 执行验证码验证后发送验证码
        unifiedCaptchaUtils.verifyCaptcha(
            scene = scene,
            onSuccess = { ticket ->
                val apiService = ServiceLocator.createJsonService(VodApi::class.java)
                // 按凭证前缀选择传参位置
                val request = when {
                    // Tickets with either of these two prefixes go in the named `verifyTicket`
                    // argument; any other non-empty ticket is passed as the first positional
                    // argument; an empty ticket sends the request with the channel only.
                    ticket.isNotEmpty() && (ticket.startsWith("eyJ") || ticket.startsWith("t0")) ->
                        apiService.sendAccountDeletionCode(verifyTicket = ticket, channel = channel)
                    ticket.isNotEmpty() ->
                        apiService.sendAccountDeletionCode(ticket, channel = channel)
                    else ->
                        apiService.sendAccountDeletionCode(channel = channel)
                }
                RequestSubscriber.subscribeForActivity(
                    this,
                    request,
                    object : ApiCallback<Any?>(false) {
                        // The countdown starts only after the server accepts the send request, so
                        // a failed send leaves the button enabled for an immediate retry.
                        override fun onSuccess(data: Any?) {
                            ToastUtils2.showShort(this@AccountDeletionActivity, "验证码已发送")
                            startCountdown()
                        }

                        override fun onError(e: ApiException) {
                            val msg = e.errorMessage ?: "发送失败"
                            ToastUtils2.showShort(this@AccountDeletionActivity, msg)
                        }
                    }
                )
            },
            onFailed = { 
                ToastUtils2.showShort(this, "验证失败，请重试")
            }
        )
    }

    /**
     * The button is disabled for 60 seconds and relabelled on every tick; integer division
     * truncates, so 59,990 ms remaining shows "59s". `onFinish` re-enables it and restores the
     * label.
     */
    private fun startCountdown() {
        tvSendCode.isEnabled = false
        tvSendCode.text = "60s"
        object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                tvSendCode.text = "${millisUntilFinished / 1000}s"
            }

            override fun onFinish() {
                tvSendCode.isEnabled = true
                tvSendCode.text = "获取验证码"
            }
        }.start()
    }

    /**
     * Called every time the form opens, so the channel choices reflect the latest bindings; an
     * error hides the channel section instead of leaving stale data.
     */
    private fun loadBindStatus() {
        val apiService = ServiceLocator.createJsonService(VodApi::class.java)
        RequestSubscriber.subscribeForActivity(
            this,
            apiService.getBindStatus(),
            object : ApiCallback<BindStatusBean>() {
                override fun onSuccess(data: BindStatusBean) {
                    bindStatus = data
                    updateChannelUi()
                }

                override fun onError(e: ApiException) {
                    bindStatus = null
                    updateChannelUi()
                }
            }
        )
    }

    /**
     * With both bound, the user picks via radio buttons; with one bound, a fixed label shows the
     * target; with none, or with status unknown, the whole section is hidden.
     */
    private fun updateChannelUi() {
        val status = bindStatus
        if (status == null) {
            channelContainer.visibility = View.GONE
            return
        }

        val phoneBound = status.isPhoneBound
        val emailBound = status.isEmailBound

        when {
            phoneBound && emailBound -> {
                channelContainer.visibility = View.VISIBLE
                rgChannel.visibility = View.VISIBLE
                tvChannelFixed.visibility = View.GONE
                // Phone is preselected whenever both are bound, so `getPreferredChannel` returns
                // "phone" unless the user switches.
                rbPhone.isChecked = true
                rbPhone.text = "手机号：${status.phone}"
                rbEmail.text = "邮箱：${status.legacyEmailValue}"
            }
            phoneBound -> {
                channelContainer.visibility = View.VISIBLE
                rgChannel.visibility = View.GONE
                tvChannelFixed.visibility = View.VISIBLE
                tvChannelFixed.text = "发送到：${status.phone}"
            }
            emailBound -> {
                channelContainer.visibility = View.VISIBLE
                rgChannel.visibility = View.GONE
                tvChannelFixed.visibility = View.VISIBLE
                tvChannelFixed.text = "发送到：${status.legacyEmailValue}"
            }
            else -> {
                channelContainer.visibility = View.GONE
            }
        }
    }

    /**
     * Reached only from the confirmation dialog's agree button, after the warning panel.
     */
    private fun showForm() {
        menuContainer.visibility = View.GONE
        warningContainer.visibility = View.GONE
        formContainer.visibility = View.VISIBLE
        loadBindStatus()
    }

    private fun onMenuApplyAction() {
        showApplyOrWarning()
    }

    /**
     * A status of 0 means a request is already pending, so the warning is not shown; every other
     * value, including -1 from a failed fetch, moves on to the warning panel.
     */
    private fun showApplyOrWarning() {
        fetchStatus { stateBean ->
            if (stateBean.status == 0) {
                ToastUtils2.showShort(this, "当前账号已提交注销申请，请勿重复提交")
            } else {
                menuContainer.visibility = View.GONE
                warningContainer.visibility = View.VISIBLE
                formContainer.visibility = View.GONE
            }
        }
    }

    private fun showMenu() {
        menuContainer.visibility = View.VISIBLE
        warningContainer.visibility = View.GONE
        formContainer.visibility = View.GONE
        refreshCancelButton()
    }

    /**
     * Must match the branches of `updateChannelUi`: with both bound, the radio selection decides.
     * Null means no bind status is loaded or nothing is bound.
     */
    private fun getPreferredChannel(): String? {
        val status = bindStatus ?: return null
        return when {
            status.isPhoneBound && status.isEmailBound -> {
                if (rbPhone.isChecked) "phone" else "email"
            }
            status.isPhoneBound -> "phone"
            status.isEmailBound -> "email"
            else -> null
        }
    }

    private fun showStatusDialog() {
        fetchStatus { stateBean ->
            showMessageDialog(describeStatus(stateBean))
        }
    }

    /**
     * Central status call: every result first updates `pendingDeletion` and the withdraw button,
     * then passes the bean to the caller's callback. Errors never reach callers as exceptions.
     */
    private fun fetchStatus(onResult: (AccountDeletionStatusBean) -> Unit) {
        val apiService = ServiceLocator.createJsonService(VodApi::class.java)
        RequestSubscriber.subscribeForActivity(
            this,
            apiService.getAccountDeletionStatus(),
            object : ApiCallback<AccountDeletionStatusBean>() {
                override fun onSuccess(data: AccountDeletionStatusBean) {
                    pendingDeletion = data.status == 0
                    refreshCancelButton()
                    onResult(data)
                }

                override fun onError(e: ApiException) {
                    pendingDeletion = false
                    refreshCancelButton()
                    // A failed request is turned into a bean with status -1, which
                    // `describeStatus` shows as "no records" and the other callers treat as "not
                    // pending".
                    onResult(AccountDeletionStatusBean(status = -1))
                }
            }
        )
    }

    /**
     * Used at start-up only for its side effect on `pendingDeletion` and the withdraw button.
     */
    private fun refreshStatus() {
        fetchStatus { }
    }

    /**
     * Maps the numeric status to dialog text: -1 is the local error sentinel, 0 pending with apply
     * and due times, 1 approved, 2 rejected, 3 withdrawn with its time; any other value is shown
     * raw.
     */
    private fun describeStatus(data: AccountDeletionStatusBean): String {
        val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        fun formatTime(value: Long?): String {
            // Timestamps are treated as seconds and multiplied by 1000 for `Date`, so 90 becomes
            // 90,000 ms; a null value prints the unknown placeholder.
            return value?.let { timeFormat.format(Date(it * 1000)) } ?: "未知"
        }

        return when (data.status) {
            -1 -> getString(R.string.no_deletion_records)
            0 -> {
                val remarks = data.remarks?.takeIf { it.isNotBlank() } ?: "无"
                "状态：待处理（冷静期中）\n\n申请时间：${formatTime(data.applyTime)}\n删除时间：${formatTime(data.dueTime)}\n\n备注：$remarks"
            }
            1 -> "状态：已同意（账号已删除）"
            2 -> "状态：已拒绝"
            3 -> {
                "状态：已撤回\n\n撤回时间：${formatTime(data.cancelTime)}"
            }
            else -> "状态：未知状态（status=${data.status}）"
        }
    }

    /**
     * Status is re-fetched right before cancelling, so a request already processed elsewhere leads
     * to a toast rather than a cancel call.
     */
    private fun applyForDeletion() {
        fetchStatus { stateBean ->
            if (stateBean.status != 0) {
                // `fetchStatus` already cleared the flag; this repeats it before returning early
                // from the lambda.
                pendingDeletion = false
                refreshCancelButton()
                ToastUtils2.showShort(this, "暂无待处理的注销申请")
                return@fetchStatus
            }

            val apiService = ServiceLocator.createJsonService(VodApi::class.java)
            RequestSubscriber.subscribeForActivity(
                this,
                apiService.cancelAccountDeletion(),
                object : ApiCallback<Any?>(false) {
                    override fun onSuccess(data: Any?) {
                        pendingDeletion = false
                        refreshCancelButton()
                        ToastUtils2.showShort(this@AccountDeletionActivity, "已撤回注销申请")
                    }

                    override fun onError(e: ApiException) {
                        val msg = e.errorMessage ?: "撤回失败"
                        ToastUtils2.showShort(this@AccountDeletionActivity, msg)
                    }
                }
            )
        }
    }

    /**
     * Visible only while a request is pending.
     */
    private fun refreshCancelButton() {
        btnMenuCancel.visibility = if (pendingDeletion) View.VISIBLE else View.GONE
    }

    /**
     * Only the code is required; blank remarks are sent as null rather than an empty string.
     */
    private fun submitApplication() {
        val code = etCode.text.toString().trim()
        val remarks = etRemarks.text.toString().trim()

        if (com.blankj.utilcode.util.StringUtils.isEmpty(code)) {
            ToastUtils2.showShort(this, "请输入验证码")
            return
        }

        val apiService = ServiceLocator.createJsonService(VodApi::class.java)
        RequestSubscriber.subscribeForActivity(
            this,
            apiService.applyAccountDeletion(
                code,
                if (remarks.isEmpty()) null else remarks
            ),
            object : ApiCallback<Any?>(false) {
                override fun onSuccess(data: Any?) {
                    // The flag is set locally without a re-fetch, so the withdraw button appears
                    // as soon as the menu returns.
                    pendingDeletion = true
                    refreshCancelButton()
                    showSuccessDialog()
                }

                override fun onError(e: ApiException) {
                    val msg = e.errorMessage ?: "提交失败"
                    ToastUtils2.showShort(this@AccountDeletionActivity, msg)
                }
            }
        )
    }

    /**
     * Agree dismisses the dialog and opens the form; cancel only dismisses it, leaving the warning
     * panel in place.
     */
    private fun showConfirmDialog() {
        val dialog = AlertDialog.Builder(this).setTitle(R.string.confirm_continue)
            .setMessage(R.string.account_deletion_confirm_msg)
            .setPositiveButton("同意") { dialog, which ->
                onConfirmAgree(dialog, which)
            }.setNegativeButton("取消") { dialog, which ->
                onDismissClick(dialog, which)
            }.create()

        // Styling runs in the show listener because the dialog's window and its title and message
        // views are available only once it is shown.
        dialog.setOnShowListener {
            styleConfirmDialog(dialog, it)
        }

        dialog.show()
    }

    private fun onConfirmAgree(dialog: android.content.DialogInterface, which: Int) {
        dialog.dismiss()
        showForm()
    }

    private fun onDismissClick(dialog: android.content.DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * Gives the dialog a dark background and white title and message text; the interface argument
     * is not read.
     */
    private fun styleConfirmDialog(
        dialog: AlertDialog, dialogInterface: android.content.DialogInterface
    ) {
        dialog.window?.setBackgroundDrawableResource(R.drawable.bg_dialog_dark)
        dialog.window?.findViewById<TextView>(android.R.id.title)?.setTextColor(Color.WHITE)
        dialog.window?.findViewById<TextView>(android.R.id.message)?.setTextColor(Color.WHITE)
    }

    private fun styleProgressDialog(
        dialog: AlertDialog, dialogInterface: android.content.DialogInterface
    ) {
        dialog.window?.setBackgroundDrawableResource(R.drawable.bg_dialog_dark)
        dialog.window?.findViewById<TextView>(android.R.id.title)?.setTextColor(Color.WHITE)
        dialog.window?.findViewById<TextView>(android.R.id.message)?.setTextColor(Color.WHITE)
    }

    /**
     * Fades in the icon, then the message after 200 ms and the details after 400 ms; the icon
     * grows to 1.2x and `pulseIcon` returns it to 1x. Two seconds after showing, the dialog closes
     * itself.
     */
    private fun animateSuccessDialog(
        dialog: AlertDialog,
        activity: AccountDeletionActivity,
        dialogInterface: android.content.DialogInterface
    ) {
        val ivSuccess = dialog.findViewById<ImageView>(R.id.iv_success_icon)
        val tvMessage = dialog.findViewById<TextView>(R.id.tv_success_message)
        val tvDetails = dialog.findViewById<TextView>(R.id.tv_success_details)

        ivSuccess?.animate()?.alpha(1f)?.scaleX(1.2f)?.scaleY(1.2f)?.setDuration(300)?.withEndAction {
            pulseIcon(ivSuccess)
        }?.start()

        tvMessage?.animate()?.alpha(1f)?.setStartDelay(200)?.setDuration(300)?.start()
        tvDetails?.animate()?.alpha(1f)?.setStartDelay(400)?.setDuration(300)?.start()

        // The Handler is bound to the main looper so the dismissal and menu update run on the UI
        // thread.
        Handler(Looper.getMainLooper()).postDelayed({
            dismissSuccessDialog(dialog, activity)
        }, 2000)
    }

    private fun pulseIcon(view: ImageView) {
        view.animate().scaleX(1f).scaleY(1f).setDuration(200).start()
    }

    /**
     * Closing the success dialog also returns the screen to the menu, where the withdraw button is
     * now visible.
     */
    private fun dismissSuccessDialog(dialog: AlertDialog, activity: AccountDeletionActivity) {
        dialog.dismiss()
        activity.showMenu()
    }

    private fun showMessageDialog(message: String) {
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.account_deletion_progress_title)
            .setMessage(message)
            .setPositiveButton(R.string.i_know, null)
            .create()

        dialog.setOnShowListener {
            styleProgressDialog(dialog, it)
        }

        dialog.show()
    }

    /**
     * Made non-cancelable so the timed dismissal is what returns the user to the menu.
     */
    private fun showSuccessDialog() {
        val dialog = AlertDialog.Builder(this)
            .setView(R.layout.dialog_success_animation)
            .setCancelable(false)
            .create()

        dialog.setOnShowListener {
            animateSuccessDialog(dialog, this, it)
        }

        dialog.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // 释放统一验证码服务资源
        unifiedCaptchaUtils.release()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are forwarded so the captcha helper can finish verification flows it started
        // through another activity.
        unifiedCaptchaUtils.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        /**
         * Convenience launcher; it adds no extras or flags to the intent.
         */
        fun startActivity(context: Context) {
            val intent = Intent(context, AccountDeletionActivity::class.java)
            context.startActivity(intent)
        }
    }
}
