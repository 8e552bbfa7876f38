/*
 * Adapters that connect the player library's callback interfaces to NewPlayActivity. The
 * permission checker answers from UserSession and, when the player asks, shows the message as a
 * toast and then opens the login or membership screen. The controller, danmaku touch and danmaku
 * dialog listeners pass likes, withdrawals, reports, report-type requests and detail requests on
 * to the activity's own methods. Each one keeps the activity it was built with and holds no other
 * state.
 */
package cn.zentetra.vod.ui.play

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import app.session.ToastUtils2
import app.session.UserSession
import cn.zentetra.av.play.ControllerClickListener
import cn.zentetra.av.play.DanmakuDetailDialog
import cn.zentetra.av.play.UserPermissionChecker
import cn.zentetra.av.play.VideoViewImpt
import cn.zentetra.vod.bean.DanmuReportJsonBody
import cn.zentetra.vod.ui.login.LoginActivity
import cn.zentetra.vod.ui.member.MembershipActivity

/**
 * What the player asks about the viewer: the end of a preview prompts for login or membership.
 */
class PlayPermissionChecker(private val activity: NewPlayActivity) : UserPermissionChecker {
    /**
     * Login here means UserSession holds a session, which is the same test PlayRightsFilter passes
     * as the logged-in flag.
     */
    override fun isUserLoggedIn(): Boolean = UserSession.hasSession()

    override fun isVipUser(): Boolean = UserSession.isVip()

    override fun getUserGroupId(): Int = UserSession.getMemberGroupId()

    /**
     * No dialog is built, despite the name: the message appears as a short toast and the login
     * screen opens straight after it.
     */
    override fun showLoginDialog(message: String) {
        ToastUtils2.showShort(activity, message)
        LoginActivity.start()
    }

    /**
     * Works like showLoginDialog: a toast with the message, then the membership screen.
     */
    override fun showVipDialog(message: String) {
        ToastUtils2.showShort(activity, message)
        MembershipActivity.start()
    }
}

/**
 * The player's danmaku and error actions, handed to the play screen.
 */
class PlayControllerListener(private val activity: NewPlayActivity) : ControllerClickListener {
    override fun onClick(view: View) {}

    /**
     * A like toggled on the player's own danmaku layer ends in the same likeDanmaku that the
     * detail dialog's onLikeWithId calls.
     */
    override fun onDanmakuLikeToggle(danmuId: Long, isLiked: Boolean) {
        activity.likeDanmaku(danmuId, isLiked)
    }

    override fun onDanmakuDeleteRequested(danmuId: Long) {
        activity.undoDanmaku(danmuId)
    }

    /**
     * A new RefreshAction is built over the activity for each tap and run at once, so nothing is
     * carried over between retries.
     */
    override fun onPlaybackErrorRetryClick() {
        RefreshAction(activity).invoke()
    }
}

/** A tap on a danmaku opens its detail dialog. */
class PlayDanmakuTouchListener(private val activity: NewPlayActivity) : VideoViewImpt.DanmakuTouchListener {
    /**
     * The touch coordinates x and y are not passed on. Only the text, the id and the liked and own
     * flags reach showDanmakuDetail.
     */
    override fun onDanmakuTouched(text: String, x: Float, y: Float, danmuId: Long, isLiked: Boolean, isMine: Boolean) {
        activity.showDanmakuDetail(text, danmuId, isLiked, isMine)
    }
}

/** The danmaku detail dialog's actions: copy, like, withdraw and report. */
class PlayDanmakuActionListener(
    private val activity: NewPlayActivity,
    private val dialog: DanmakuDetailDialog
) : DanmakuDetailDialog.OnDanmakuActionListenerEx {
    /**
     * The label "danmaku" only describes the clip. The danmaku text is what gets pasted.
     */
    override fun onCopy(danmakuText: String) {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("danmaku", danmakuText))
        ToastUtils2.showShort(activity, "已复制")
    }

    override fun onLike(danmakuText: String, isLiked: Boolean) {}

    override fun onLikeWithId(danmuId: Long, isLiked: Boolean) {
        activity.likeDanmaku(danmuId, isLiked)
    }

    override fun onDelete(danmakuText: String) {}

    @Deprecated("never called by the dialog")
    override fun onReport(danmakuText: String) {}

    override fun onReportWithReason(danmakuText: String, reason: String) {}

    /**
     * The report body carries both the type key and its label, as they were picked in the dialog.
     */
    override fun onReportWithId(danmuId: Long, typeKey: String, typeLabel: String) {
        activity.reportDanmaku(danmuId, DanmuReportJsonBody(typeKey, typeLabel))
    }

    /**
     * Withdrawing a danmaku from the dialog uses the same undoDanmaku as the controller's delete
     * request.
     */
    override fun onDeleteWithId(danmuId: Long) {
        activity.undoDanmaku(danmuId)
    }

    /**
     * The dialog itself is handed over so that the activity can give it the report types once it
     * has them.
     */
    override fun onRequestReportTypes() {
        activity.loadReportTypes(dialog)
    }
}
