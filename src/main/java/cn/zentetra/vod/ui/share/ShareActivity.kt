/*
 * Drives the invite-sharing screen. On init it fetches invite data, draws a QR code of the invite
 * URL, shows the invite code taken from that URL, and loads a background image through
 * BackgroundTarget. Saving runs in this order: storage permission, then a background capture of
 * rlRoot to a file, then insertion into MediaStore, then a chooser started with REQUEST_CODE. When
 * the chooser returns, onActivityResult reports the share to the server and posts a LoginBean on
 * EventBus. shareInfo is the only state shared between the load and the copy actions.
 */
package cn.zentetra.vod.ui.share

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore

import api.VodApi

import app.net.callback.ApiCallback
import app.net.callback.LoadingSubscriber

import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.LoginBean
import cn.zentetra.vod.bean.ShareInfoBean
import cn.zentetra.vod.ui.login.LoginActivity

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.constant.PermissionConstants
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ThreadUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide

import exception.ApiException

import java.io.File

import com.google.zxing.BarcodeFormat

import kotlinx.android.synthetic.main.activity_share.*

import app.net.RequestSubscriber

import org.greenrobot.eventbus.EventBus

import kotlin.collections.emptyMap

import com.journeyapps.barcodescanner.BarcodeEncoder

import app.session.ApiGuard
import app.session.RetrofitManager as ServiceLocator
import app.session.ShareImageHelper
import app.session.UserSession

class ShareActivity : BaseActivity() {
    /**
     * Stays null until a load succeeds with a non-empty invite_url; while it is null,
     * copyShareLink does nothing.
     */
    private var shareInfo: ShareInfoBean? = null

    companion object ShareLauncher {
        /**
         * Matched in onActivityResult to recognise a return from the share chooser.
         */
        const val REQUEST_CODE: Int = 1

        /**
         * Sends the user to LoginActivity instead when UserSession has no session.
         */
        fun open() {
            if (!UserSession.hasSession()) {
                ActivityUtils.startActivity(LoginActivity::class.java)
            } else {
                ActivityUtils.startActivity(ShareActivity::class.java)
            }
        }
    }

    override fun getLayoutResID(): Int = R.layout.activity_share

    /**
     * 初始化数据
     */
    override fun initData() {
        super.initData()
        //请求分享信息
        loadShareInfo()
    }

    /**
     * 初始化监听器
     */
    override fun initListener() {
        super.initListener()
        ivBack.setOnClickListener {
            finish()
        }
        // Permission is requested on every tap, and saveShareImage runs only from onGranted.
        ivInviteFriend.setOnClickListener {
            //保存图片到相册
            PermissionUtils.permission(PermissionConstants.STORAGE)
                .callback(object : PermissionUtils.SimpleCallback {
                    override fun onGranted() {
                        saveShareImage()
                    }

                    override fun onDenied() {
                        ToastUtils.showShort("请先授予存储权限")
                    }
                }).request()
        }
        ivCopyLink.setOnClickListener {
            copyShareLink()
        }
        tvCopy.setOnClickListener {
            copyInviteCode()
        }
    }


    /**
     * 分享界面返回码判断
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //分享界面返回，视为已分享
        if (requestCode == REQUEST_CODE) {
            requestShareReward()
        }
    }


    /**
     * 加载分享信息
     */
    private fun loadShareInfo() {
        val json = ServiceLocator.createJsonService(VodApi::class.java)
        // When ApiGuard reports the service unusable, no request is made and the views keep their
        // layout state.
        if (ApiGuard.isUnavailable(json)) return
        RequestSubscriber.subscribeForActivity(
            this,
            json.getInviteShareInfo(),
            object : LoadingSubscriber<Map<String, Any?>>(mActivity) {
                override fun onSuccess(data: Map<String, Any?>) {
                    // A missing key or a null value both fall back to "" via the elvis operator.
                    // share_logo wins over invite_logo when both are present.
                    val shareUrl = (data["invite_url"] ?: "").toString()
                    val shareLogo = (data["share_logo"] ?: data["invite_logo"] ?: "").toString()
                    // Without a URL there is nothing to encode or copy, so the QR image and code
                    // are cleared and all three share actions are disabled. shareInfo keeps
                    // whatever it held before.
                    if (shareUrl.isEmpty()) {
                        ivQrcode.setImageBitmap(null)
                        tvSharecode.text = ""
                        ivInviteFriend.isEnabled = false
                        ivCopyLink.isEnabled = false
                        tvCopy.isEnabled = false
                        ToastUtils.showShort("暂无可用分享链接")
                        return
                    }
                    shareInfo = ShareInfoBean().apply {
                        setShareUrl(shareUrl)
                        setShareLogo(shareLogo)
                    }
                    //生成二维码图片
                    val encoder = BarcodeEncoder()
                    // The bitmap is square, with 125dp converted to pixels for both width and
                    // height.
                    val bitmap = encoder.encodeBitmap(
                        shareUrl, BarcodeFormat.QR_CODE,
                        ConvertUtils.dp2px(125f), ConvertUtils.dp2px(125f)
                    )
                    ivQrcode.setImageBitmap(bitmap)
                    //邀请码取链接中第一个 "=" 之后的部分，链接无 "=" 时保持原状
                    if (shareUrl.contains("=")) {
                        val code = shareUrl.substringAfter("=")
                        if (code.isNotEmpty()) tvSharecode.text = code
                    }
                    //背景图片
                    if (shareLogo.isNotEmpty() && !isFinishing) {
                        Glide.with(this@ShareActivity).load(shareLogo)
                            .into(BackgroundTarget(this@ShareActivity))
                    }
                }

                // On failure only the action buttons are disabled; the QR image and code text are
                // left untouched.
                override fun onError(e: ApiException) {
                    ivInviteFriend.isEnabled = false
                    ivCopyLink.isEnabled = false
                    tvCopy.isEnabled = false
                }
            })
    }


    /**
     * 生成截屏图片并保存到SD卡
     */
    private fun saveShareImage() {
        // The capture and the file write run as one task on a single background thread, and the
        // result arrives through onSuccess or onFail.
        ThreadUtils.executeBySingle(object : ThreadUtils.Task<File>() {
            override fun doInBackground(): File {
                val captureView = ShareImageHelper.captureView(rlRoot)
                return ShareImageHelper.saveBitmapToSdCard(mActivity, captureView)
            }

            override fun onSuccess(result: File?) {
                // A null file is handled the same way as a failure.
                result?.let {
                    shareImageFile(it.absolutePath)
                } ?: ToastUtils.showShort("分享图片生成失败")
            }

            override fun onCancel() {}

            override fun onFail(t: Throwable?) {
                ToastUtils.showShort("分享图片生成失败")
            }
        })
    }


    /**
     * 上报分享
     */
    private fun requestShareReward() {
        val json = ServiceLocator.createJsonService(VodApi::class.java)
        if (ApiGuard.isUnavailable(json)) return
        RequestSubscriber.subscribeForActivity(
            mActivity,
            json.postDailyTaskShareLog(emptyMap()),
            object : ApiCallback<Any?>() {
                override fun onSuccess(data: Any?) {
                    ToastUtils.showShort("分享成功")
                    // Posts a new LoginBean to the default EventBus for any subscribers registered
                    // there.
                    EventBus.getDefault().post(LoginBean())
                }

                // Report errors are ignored and no message is shown.
                override fun onError(e: ApiException) {
                }
            })
    }

    /**
     * 调用第三方分享
     */
    private fun shareImageFile(localPath: String) {
        // Copies the saved file into the system image store and returns the new content URI as a
        // string, or null if the insert fails.
        val inserted = MediaStore.Images.Media.insertImage(
            contentResolver,
            localPath, null, null
        )
        if (inserted == null) {
            ToastUtils.showShort("分享图片生成失败")
            return
        }
        val uri = Uri.parse(inserted)
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.type = "image/*"
        // Launched for a result so that onActivityResult receives REQUEST_CODE when the chooser
        // closes.
        startActivityForResult(Intent.createChooser(intent, "分享"), REQUEST_CODE)
    }

    /**
     * 复制分享连接
     */
    private fun copyShareLink() {
        shareInfo?.let {
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The clip label is empty; only the URL text is copied.
            val clipData = ClipData.newPlainText("", it.shareUrl)
            cm.setPrimaryClip(clipData)
            ToastUtils.showShort("链接已复制")
        }
    }


    /**
     * 复制邀请码
     */
    private fun copyInviteCode() {
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copies whatever tvSharecode currently shows, which is the layout's own text if no code
        // was parsed from the URL.
        val clipData = ClipData.newPlainText("", tvSharecode.text.toString())
        cm.setPrimaryClip(clipData)
        ToastUtils.showShort("邀请码已复制")
    }


}
