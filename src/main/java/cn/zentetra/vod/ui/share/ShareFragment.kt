/*
 * Builds an invite-sharing screen from a single server response. initData fetches the invite info;
 * on success the fragment stores the URL in shareInfo, draws it as a QR code, extracts the invite
 * code, and loads a logo through BackgroundTarget. The copy buttons read from that state. The save
 * button runs a chain: storage permission, then a capture of rlRoot written to a file on a worker
 * thread, then a MediaStore insert, then a share chooser started with request code 1. When the
 * chooser returns, onActivityResult reports the share through ShareSuccessCallback.
 */
package cn.zentetra.vod.ui.share

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import app.net.RequestSubscriber
import app.net.callback.LoadingSubscriber
import exception.ApiException
import app.session.ApiGuard
import app.session.RetrofitManager as ServiceLocator
import app.session.ShareImageHelper

import api.VodApi

import cn.zentetra.vod.R
import cn.zentetra.vod.bean.ShareInfoBean

import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.constant.PermissionConstants
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ThreadUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.github.StormWyrm.wanandroid.base.fragment.BaseFragment
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder

import java.io.File

class ShareFragment : BaseFragment() {

    /**
     * Stays null until loadShareInfo receives a non-empty invite_url, and copyShareLink does
     * nothing while it is null.
     */
    private var shareInfo: ShareInfoBean? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_share
    }

    override fun initListeners() {
        super.initListeners()
        val fragment = this
        // The image is saved only after the storage permission is granted; a denial shows a toast
        // and nothing is captured.
        requireView().findViewById<ImageView>(R.id.ivInviteFriend).setOnClickListener {
            PermissionUtils.permission(PermissionConstants.STORAGE)
                .callback(object : PermissionUtils.SimpleCallback {
                    override fun onGranted() {
                        fragment.saveShareImage()
                    }

                    override fun onDenied() {
                        ToastUtils.showShort("请先授予存储权限")
                    }
                })
                .request()
        }
        requireView().findViewById<ImageView>(R.id.ivCopyLink).setOnClickListener {
            fragment.copyShareLink()
        }
        requireView().findViewById<TextView>(R.id.tvCopy).setOnClickListener {
            fragment.copyInviteCode()
        }
    }

    override fun initData() {
        super.initData()
        loadShareInfo()
    }

    override fun initView() {
        super.initView()
        requireView().findViewById<ImageView>(R.id.ivBack).visibility = View.GONE
    }

    private fun copyShareLink() {
        // Reads the URL stored by loadShareInfo, so an early tap before the response arrives
        // copies nothing and shows no toast.
        shareInfo?.let { info ->
            val clipData = ClipData.newPlainText("", info.shareUrl)
            val clipboardManager = mActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboardManager.setPrimaryClip(clipData)
            ToastUtils.showShort("链接已复制")
        }
    }

    private fun copyInviteCode() {
        // Copies whatever tvSharecode currently shows, so if no code was extracted from the URL,
        // the layout's text is copied.
        val clipData = ClipData.newPlainText(
            "",
            requireView().findViewById<TextView>(R.id.tvSharecode).text.toString(),
        )
        val clipboardManager = mActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager.setPrimaryClip(clipData)
        ToastUtils.showShort("邀请码已复制")
    }

    private fun loadShareInfo() {
        val api = ServiceLocator.createJsonService(VodApi::class.java)
        // Returning here sends no request, so shareInfo stays null and the buttons keep their
        // layout state.
        if (ApiGuard.isUnavailable(api)) return
        RequestSubscriber.subscribeForFragment(
            this,
            api.getInviteShareInfo(),
            object : LoadingSubscriber<Map<String, Any?>>(mActivity) {
                override fun onSuccess(data: Map<String, Any?>) {
                    // A missing or null invite_url becomes "", which the empty check below treats
                    // as having no link.
                    val inviteUrl = (data["invite_url"] ?: "").toString()
                    // share_logo is preferred and invite_logo is the fallback; for example,
                    // share_logo null with invite_logo "a.png" gives "a.png", and both missing
                    // gives "".
                    val shareLogo = (
                            data["share_logo"]
                                ?: (data["invite_logo"] ?: "")
                            )
                        .toString()

                    // With no link, the QR code and code are cleared and all three actions are
                    // disabled, so none of them can run without shareInfo.
                    if (inviteUrl.isEmpty()) {
                        requireView().findViewById<ImageView>(R.id.ivQrcode).setImageBitmap(null)
                        requireView().findViewById<TextView>(R.id.tvSharecode).setText("")
                        requireView().findViewById<ImageView>(R.id.ivInviteFriend).isEnabled = false
                        requireView().findViewById<ImageView>(R.id.ivCopyLink).isEnabled = false
                        requireView().findViewById<TextView>(R.id.tvCopy).isEnabled = false
                        ToastUtils.showShort("暂无可用分享链接")
                        return
                    }

                    shareInfo = ShareInfoBean().also {
                        it.shareUrl = inviteUrl
                        it.shareLogo = shareLogo
                    }
                    // Encodes the full URL as a square QR bitmap whose 125dp side is converted to
                    // pixels for the device density.
                    val qrCodeBit =
                        BarcodeEncoder().encodeBitmap(
                            inviteUrl,
                            BarcodeFormat.QR_CODE,
                            ConvertUtils.dp2px(125f),
                            ConvertUtils.dp2px(125f),
                        )
                    requireView().findViewById<ImageView>(R.id.ivQrcode).setImageBitmap(qrCodeBit)
                    // 邀请码取自链接中 "=" 之后的部分
                    if (inviteUrl.contains("=")) {
                        // Everything after the first "=" is used; "…?code=AB12" gives "AB12", and
                        // "a=1&b=2" gives "1&b=2".
                        val code = inviteUrl.substringAfter("=")
                        if (code.isNotEmpty()) {
                            requireView().findViewById<TextView>(R.id.tvSharecode).text = code
                        }
                    }

                    // The logo is loaded only when one was given and the host activity is not
                    // finishing.
                    if (shareLogo.isNotEmpty() && !this@ShareFragment.mActivity.isFinishing) {
                        Glide.with(this@ShareFragment.mActivity)
                            .load(shareLogo)
                            .into(BackgroundTarget(this@ShareFragment))
                    }
                }

                // On a failed request the actions are disabled without a toast, and shareInfo
                // stays null.
                override fun onError(e: ApiException) {
                    requireView().findViewById<ImageView>(R.id.ivInviteFriend).isEnabled = false
                    requireView().findViewById<ImageView>(R.id.ivCopyLink).isEnabled = false
                    requireView().findViewById<TextView>(R.id.tvCopy).isEnabled = false
                }
            },
        )
    }

    private fun saveShareImage() {
        // Capturing and writing the image run on a single worker thread, and ThreadUtils delivers
        // the result callbacks on the main thread.
        ThreadUtils.executeBySingle(object : ThreadUtils.Task<File>() {
            override fun doInBackground(): File {
                val target = requireView().findViewById<RelativeLayout>(R.id.rlRoot)
                val captureView = ShareImageHelper.captureView(target)
                return ShareImageHelper.saveBitmapToSdCard(mActivity, captureView)
            }

            override fun onSuccess(result: File?) {
                // A null file is reported with the same failure toast as an exception in onFail.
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

    private fun refreshUserInfo() {
        val api = ServiceLocator.createJsonService(VodApi::class.java)
        if (ApiGuard.isUnavailable(api)) return
        RequestSubscriber.subscribeForFragment(
            this,
            api.postDailyTaskShareLog(emptyMap()),
            ShareSuccessCallback(),
        )
    }

    private fun shareImageFile(path: String) {
        // insertImage copies the saved file into the media store and returns its content URI as a
        // string, or null on failure.
        val insertedUri = MediaStore.Images.Media.insertImage(
            activity?.contentResolver,
            path,
            null,
            null,
        )
        if (insertedUri == null) {
            ToastUtils.showShort("分享图片生成失败")
            return
        }
        val imageUri = Uri.parse(insertedUri)
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
        shareIntent.setType("image/*")
        // Request code 1 is matched in onActivityResult to trigger the share report.
        startActivityForResult(Intent.createChooser(shareIntent, "分享"), 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 从分享选择器返回后上报分享
        if (1 == requestCode) {
            // resultCode is not checked, so the report is sent whenever the chooser returns,
            // whether or not anything was shared.
            refreshUserInfo()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        @JvmStatic
        fun create(): ShareFragment {
            // Arguments are an empty Bundle, so no parameters reach the fragment.
            return ShareFragment().apply { arguments = Bundle() }
        }
    }
}
