/*
 * Collects the room settings, checks them locally in submit, then runs two network stages. First
 * the config's allowed member groups are checked against the signed-in member; only then do create
 * and snapshot run as one Rx chain, and the snapshot opens the room. Every request goes into one
 * CompositeDisposable that is cleared on dismiss, so results that arrive after dismissal are
 * dropped. setBusy wraps each stage, and network errors go through fail, which shows the upgrade
 * dialog for membership messages and a toast for anything else. The companion functions are static
 * so the other watch-party screens can share the gate and the dialog styling.
 */
package cn.zentetra.vod.watchparty

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import app.config.MemberGroupManager
import app.session.ToastUtils2
import app.session.UserSession

import cn.zentetra.vod.R
import cn.zentetra.vod.ui.home.ExploreBackgrounds
import cn.zentetra.vod.ui.login.LoginActivity
import cn.zentetra.vod.ui.member.MembershipActivity

import com.google.android.material.bottomsheet.BottomSheetDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * 创建一起看房间。
 *
 * Opened from a player screen's 一起看 button for the movie (and episode) it plays: the owner names the
 * room, picks public, password or private, a member limit and who controls playback. The room is created
 * (after the login and member-group checks), its snapshot fetched, and the owner enters it through
 * [WatchPartyRoomLauncher]. The companion holds the membership gate the watch-party screens share.
 */
class WatchPartyCreateSheet(
    context: Context,
    private val contentId: Long,
    private val contentTitle: String,
    private val episodeId: Int
) : BottomSheetDialog(context, R.style.BottomSheetDialogTheme) {

    private val disposables = CompositeDisposable()

    private lateinit var titleInput: EditText
    private lateinit var roomTypeGroup: RadioGroup
    private lateinit var passwordInput: EditText
    private lateinit var memberLimitInput: EditText
    private lateinit var controlModeGroup: RadioGroup
    private lateinit var confirmButton: TextView
    private lateinit var progressView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_watch_party_create)
        // The !! makes a layout that lacks any of these ids crash here, at creation, rather than
        // on first use.
        titleInput = findViewById(R.id.etWatchPartyCreateTitle)!!
        roomTypeGroup = findViewById(R.id.rgWatchPartyRoomType)!!
        passwordInput = findViewById(R.id.etWatchPartyCreatePassword)!!
        memberLimitInput = findViewById(R.id.etWatchPartyMemberLimit)!!
        controlModeGroup = findViewById(R.id.rgWatchPartyControlMode)!!
        confirmButton = findViewById(R.id.btnWatchPartyCreateConfirm)!!
        progressView = findViewById(R.id.progressWatchPartyCreate)!!

        // An episodeId of 0 or less adds nothing; for example, 3 gives " · 第 3 集".
        val episode = if (episodeId > 0) " · 第 $episodeId 集" else ""
        findViewById<TextView>(R.id.tvWatchPartyCreateMovie)?.text = "🎬 $contentTitle$episode"
        applySheetTheme()

        // The password field shows only for a password room.
        roomTypeGroup.setOnCheckedChangeListener { _, checkedId ->
            passwordInput.visibility = if (checkedId == R.id.rbWatchPartyPassword) View.VISIBLE else View.GONE
        }
        confirmButton.setOnClickListener { submit() }
        // clear, unlike dispose, cancels the pending requests but leaves the container usable if
        // the same sheet is shown again.
        setOnDismissListener { disposables.clear() }
    }

    private fun applySheetTheme() {
        val dark = ExploreBackgrounds.isDarkMode(context)
        val textColor = if (dark) Color.WHITE else Color.BLACK
        findViewById<View>(R.id.llWatchPartyCreateRoot)?.setBackgroundColor(
            if (dark) ContextCompat.getColor(context, R.color.watch_party_sheet_bg_dark) else Color.WHITE
        )
        findViewById<TextView>(R.id.tvWatchPartyCreateHeader)?.setTextColor(textColor)
        findViewById<TextView>(R.id.tvWatchPartyCreateMovie)?.setTextColor(textColor)
    }

    private fun submit() {
        // The content and session checks come before any form value is read; without a session the
        // login screen opens and the sheet stays up.
        if (contentId <= 0L) {
            ToastUtils2.showShort(context, "影片信息缺失，无法创建房间")
            return
        }
        if (!UserSession.hasSession()) {
            LoginActivity.start()
            ToastUtils2.showShort(context, "请先登录后创建一起看")
            return
        }
        val roomType = when (roomTypeGroup.checkedRadioButtonId) {
            R.id.rbWatchPartyPassword -> "password"
            R.id.rbWatchPartyPrivate -> "private"
            else -> "public"
        }
        val password = if (roomType == "password") passwordInput.text.toString().trim() else ""
        // Only password rooms are checked: "abc" (3 chars) is rejected and 16 chars pass. The
        // other room types send an empty password.
        if (roomType == "password" && password.length !in 4..16) {
            ToastUtils2.showShort(context, "请输入 4-16 位房间密码")
            return
        }
        // Empty or non-numeric input becomes 0 and negatives are clamped to 0, so "-5" sends 0;
        // only exactly 1 is rejected.
        val memberLimit = memberLimitInput.text.toString().trim().toIntOrNull()?.coerceAtLeast(0) ?: 0
        if (memberLimit == 1) {
            ToastUtils2.showShort(context, "人数上限至少为 2 人")
            return
        }
        val controlMode = if (controlModeGroup.checkedRadioButtonId == R.id.rbWatchPartyControlAll) "all" else "owner"
        // A blank title falls back to the content title.
        val title = titleInput.text.toString().trim().ifBlank { contentTitle }
        val body = CreateWatchPartyRoom(contentId, episodeId, title, roomType, password, memberLimit, controlMode)

        // Disables confirm so a second tap cannot start another creation; the success, restriction
        // and failure paths each turn it back off.
        setBusy(true)
        val service = WatchPartyRepository.service
        // In RxJava 2 a null returned from map is an error, so a failed or empty config result
        // ends up at onErrorReturnItem just like a network error. It becomes an empty list, which
        // checkMemberGroupRestriction treats as unrestricted.
        disposables.add(
            service.config()
                .map { result -> if (result.isSuccess) result.data?.createAllowedMemberGroupIds else null }
                .onErrorReturnItem(emptyList())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ allowed ->
                    val restriction = checkMemberGroupRestriction(allowed, "创建")
                    // When blocked, the sheet stays open behind the dialog so the member can
                    // return to it after upgrading.
                    if (restriction != null) {
                        setBusy(false)
                        showMembershipPromptDialog(context, restriction)
                    } else {
                        create(body)
                    }
                }, { throwable -> fail(throwable.message.orEmpty()) })
        )
    }

    private fun create(body: CreateWatchPartyRoom) {
        val service = WatchPartyRepository.service
        disposables.add(
            service.create(body)
                .flatMap { result ->
                    val room = result.data
                    // Throwing inside flatMap skips the snapshot call and sends the server
                    // message, or the default text, to the error consumer and on to fail.
                    if (!result.isSuccess || room == null) {
                        throw IllegalStateException(result.msg.orEmpty().ifBlank { "创建房间失败" })
                    }
                    // The snapshot is fetched for the new room's id; the sheet opens the room only
                    // after both calls succeed.
                    service.snapshot(room.id)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    val snapshot = result.data
                    if (!result.isSuccess || snapshot == null) {
                        fail(result.msg.orEmpty().ifBlank { "进入房间失败" })
                        return@subscribe
                    }
                    // dismiss also clears the disposables through the dismiss listener; context is
                    // still usable afterwards to open the room.
                    setBusy(false)
                    dismiss()
                    WatchPartyRoomLauncher.open(context, snapshot)
                }, { throwable -> fail(throwable.message.orEmpty()) })
        )
    }

    private fun fail(message: String) {
        setBusy(false)
        // This is a substring test, so any server error that mentions 会员 or vip gets the upgrade
        // dialog instead of a toast.
        if (isMembershipRestrictionMessage(message)) {
            showMembershipPromptDialog(context, message)
            return
        }
        // An exception without a message arrives here blank and gets the default text.
        ToastUtils2.showShort(context, message.ifBlank { "创建房间失败，请稍后重试" })
    }

    private fun setBusy(busy: Boolean) {
        progressView.visibility = if (busy) View.VISIBLE else View.GONE
        confirmButton.isEnabled = !busy
        confirmButton.alpha = if (busy) 0.5f else 1f
    }

    companion object {

        /**
         * The message to show when the signed-in member's group may not [action] (创建/进入) a room, or
         * null when it may: an empty or missing list lets everyone in; otherwise the member's group must
         * be one of the allowed groups (higher VIP tiers of an allowed tier count too).
         */
        @JvmStatic
        fun checkMemberGroupRestriction(allowedGroupIds: List<Int>?, action: String): String? {
            // Non-positive ids and duplicates are dropped; for example [0, 3, 3, 5] becomes [3,
            // 5], and null becomes empty, which returns null.
            val required = allowedGroupIds?.filter { it > 0 }?.distinct().orEmpty()
            if (required.isEmpty()) return null
            val groupId = UserSession.getMemberGroupId()
            // A groupId of 0 or less never passes. The check is against what
            // MemberGroupManager.filterAllowedGroups returns for required, not against required
            // itself.
            if (groupId > 0 && groupId in MemberGroupManager.filterAllowedGroups(required)) return null
            // Groups with no level name are shown as 会员组 followed by the id.
            val names = required.joinToString("、") { MemberGroupManager.getLevelName(it) ?: "会员组$it" }
            return "仅 $names 会员可${action}一起看房间，升级会员后即可${action}"
        }

        /** Whether a server or gate message says the member's group is not allowed. */
        @JvmStatic
        fun isMembershipRestrictionMessage(message: String?): Boolean {
            if (message.isNullOrBlank()) return false
            // The vip match ignores case, so "VIP" counts too; null or blank is never a
            // restriction.
            return message.contains("会员") || message.contains("vip", ignoreCase = true)
        }

        /** Shows [message] with a way to the membership store. */
        @JvmStatic
        fun showMembershipPromptDialog(context: Context, message: String) {
            // If building with the custom theme throws, the builder falls back to the default
            // theme.
            val dialog = try {
                AlertDialog.Builder(context, R.style.CustomDialogTheme)
            } catch (e: Exception) {
                AlertDialog.Builder(context)
            }
                    .setTitle("会员提示")
                    .setMessage(message)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("升级会员") { _, _ -> MembershipActivity.launch(context) }
                    .create()
            // Must run before show because it only installs a show listener; the title, message
            // and buttons exist only once the dialog is shown.
            applyAlertDialogTheme(context, dialog)
            dialog.show()
        }

        /**
         * Colours a watch-party alert for the app's light or dark look once it shows: rounded
         * background, title and message text, accent-coloured confirm button.
         */
        @JvmStatic
        fun applyAlertDialogTheme(context: Context, dialog: AlertDialog) {
            val dark = ExploreBackgrounds.isDarkMode(context)
            val textColor = if (dark) Color.WHITE else Color.BLACK
            val mutedColor = if (dark) Color.parseColor("#828387") else Color.parseColor("#9E9E9E")
            val background = if (dark) ContextCompat.getColor(context, R.color.watch_party_sheet_bg_dark) else Color.WHITE
            // 12dp in pixels; for example, density 3 gives 36px.
            val radius = 12f * context.resources.displayMetrics.density
            // setOnShowListener replaces any show listener set on this dialog earlier.
            dialog.setOnShowListener {
                dialog.window?.setBackgroundDrawable(GradientDrawable().apply {
                    setColor(background)
                    cornerRadius = radius
                })
                dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.setTextColor(textColor)
                dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(textColor)
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(
                    ContextCompat.getColor(context, R.color.colorPrimary)
                )
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(mutedColor)
            }
        }
    }
}
