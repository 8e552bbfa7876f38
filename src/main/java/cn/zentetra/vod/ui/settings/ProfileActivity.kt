/*
 * Shows the user's profile screen: avatar, nickname, registration time and, depending on a
 * geolocation flag, a location row. initView binds the views and fills them from UserSession, and
 * onResume fills nickname, registration time and location again so that edits made elsewhere
 * appear on return. Tapping the avatar row opens a cropping image picker. onActivityResult hands
 * the chosen file to uploadAvatar, which sends it as multipart and, on success, writes the new URL
 * into UserSession before redrawing. On failure it restores the previous URL and shows a toast
 * chosen by showUploadError.
 */
package cn.zentetra.vod.ui.settings

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import app.session.ApiGuard
import app.session.GeoLocationConfig
import app.session.RetrofitManager
import app.session.ToastUtils2
import app.session.UserSession

import app.api.ApiConfig
import api.VodApi

import com.bumptech.glide.request.RequestOptions

import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.LoginBean
import cn.zentetra.vod.bean.UcAvatarUploadBean
import cn.zentetra.vod.bean.UcUserProfileBean
import cn.zentetra.vod.ui.account.ChangeNicknameActivity

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.BarUtils
import com.bumptech.glide.Glide
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia

import exception.ApiException

import app.net.RequestSubscriber
import app.net.callback.ApiCallback
import app.net.callback.LoadingSubscriber

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.MultipartBody

import com.bumptech.glide.load.resource.bitmap.CircleCrop

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.greenrobot.eventbus.EventBus

class ProfileActivity : BaseActivity() {

    /**
     * These lateinit views are assigned in initView, and initListener and loadUserLocation read
     * them, so those must run after initView or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var ivBack: ImageView
    private lateinit var statusBar: View
    private lateinit var ivAvatar: ImageView
    private lateinit var rlUserLocation: View
    private lateinit var dividerUserLocation: View
    private lateinit var tvUserLocation: TextView

    companion object Launcher {

        fun start(context: Context) {
            context.startActivity(Intent(context, ProfileActivity::class.java))
        }
    }

    /**
     * Tells BaseActivity this screen does not use EventBus; the shown code only posts an event
     * from uploadAvatar and declares no subscriber.
     */
    override fun isUseEventBus(): Boolean {
        return false
    }

    override fun getLayoutResID(): Int {
        return R.layout.activity_profile
    }

    /**
     * The nickname row opens ChangeNicknameActivity with no result callback; the new nickname
     * shows up only because onResume reads UserSession again.
     */
    override fun initListener() {
        super.initListener()
        ivBack.setOnClickListener { v: View -> onBackClicked(v) }
        findViewById<View>(R.id.rl_change_avatar).setOnClickListener { v: View -> onAvatarClicked(v) }
        findViewById<View>(R.id.rl_change_nickname).setOnClickListener { v: View -> onNicknameClicked(v) }
    }

    private fun onBackClicked(v: View?) {
        finish()
    }

    private fun onAvatarClicked(v: View?) {
        openImagePicker()
    }

    private fun onNicknameClicked(v: View?) {
        ActivityUtils.startActivity(ChangeNicknameActivity::class.java)
    }

    @SuppressLint("SetTextI18n")
    override fun initView() {
        super.initView()

        statusBar = findViewById(R.id.status_bar)
        // Sizes the status_bar placeholder view to the real status-bar height so the content
        // starts below it.
        val statusHeight = BarUtils.getStatusBarHeight()
        val lp = statusBar.layoutParams as ViewGroup.LayoutParams
        lp.height = statusHeight
        statusBar.layoutParams = lp

        ivBack = findViewById(cn.zhuzhumeiju.android.R.id.iv_back)

        ivAvatar = findViewById(R.id.iv_avatar)
        rlUserLocation = findViewById(R.id.rl_user_location)
        dividerUserLocation = findViewById(R.id.divider_user_location)
        tvUserLocation = findViewById(R.id.tv_user_location)
        // A null or blank avatar URL shows the bundled default drawable instead of starting a
        // load.
        updateAvatar(UserSession.userInfo?.avatarUrl)

        // 昵称
        val tvNickname = findViewById<TextView>(R.id.tv_nickname)
        tvNickname.text = UserSession.userInfo?.nickname ?: "未设置昵称"

        // 注册时间
        val tvRegisterTime = findViewById<TextView>(R.id.tv_register_time)
        // registerAt is turned into a string whatever its type; a missing value becomes "0", which
        // ends up displayed as "未知".
        val registerAtStr = try {
            UserSession.userInfo?.registerAt?.toString() ?: "0"
        } catch (e: Exception) { "0" }
        // Strings of at most 10 characters are read as seconds and scaled to milliseconds, so
        // "1700000000" becomes 1700000000000, while a 13-digit value is used as milliseconds.
        // Non-numeric text throws and falls back to 0L. Any result not above zero shows "未知",
        // including "-5", which becomes -5000.
        val registerAtLong = try {
            val ts = registerAtStr.toLong()
            if (registerAtStr.length <= 10) ts * 1000L else ts
        } catch (e: Exception) { 0L }
        tvRegisterTime.text = if (registerAtLong > 0) formatRegisterTime(registerAtLong) else "未知"

        loadUserLocation()
    }

    @SuppressLint("SetTextI18n")
    override fun onResume() {
        // Repeats the nickname and registration-time logic of initView on every resume, so edits
        // to either copy must be made to both.
        super.onResume()
        // 更新昵称
        val tvNickname = findViewById<TextView>(R.id.tv_nickname)
        tvNickname.text = UserSession.userInfo?.nickname ?: "未设置昵称"
        // 注册时间（兼容秒/毫秒）
        val tvRegisterTime = findViewById<TextView>(R.id.tv_register_time)
        val registerAtStr = try {
            UserSession.userInfo?.registerAt?.toString() ?: "0"
        } catch (e: Exception) { "0" }
        val registerAtLong = try {
            val ts = registerAtStr.toLong()
            if (registerAtStr.length <= 10) ts * 1000L else ts
        } catch (e: Exception) { 0L }
        tvRegisterTime.text = if (registerAtLong > 0) formatRegisterTime(registerAtLong) else "未知"
        loadUserLocation()
    }

    // 位置功能关闭时隐藏该行；开启且已登录时从用户资料中读取位置
    private fun loadUserLocation() {
        // All view changes are wrapped in runOnUiThread so they happen on the main thread
        // whichever thread runs the refreshConfig callback.
        GeoLocationConfig.refreshConfig(true) {
            runOnUiThread {
                // The row and its divider are visible only while GeoLocationConfig.restricted is
                // true; otherwise both are GONE and no profile request is made.
                if (!GeoLocationConfig.restricted) {
                    rlUserLocation.visibility = View.GONE
                    dividerUserLocation.visibility = View.GONE
                    return@runOnUiThread
                }
                rlUserLocation.visibility = View.VISIBLE
                dividerUserLocation.visibility = View.VISIBLE
                // The "未知" placeholder stays when the user is logged out or the request fails;
                // success replaces it with whatever pickDisplayValue chooses from province and
                // city.
                tvUserLocation.text = "未知"
                if (!UserSession.isLoggedIn()) {
                    return@runOnUiThread
                }
                RequestSubscriber.subscribeForActivity(
                    this@ProfileActivity,
                    RetrofitManager.createJsonService(VodApi::class.java).getUserProfile(),
                    object : ApiCallback<UcUserProfileBean>() {
                        override fun onSuccess(data: UcUserProfileBean) {
                            tvUserLocation.text = GeoLocationConfig.pickDisplayValue(data.province, data.city)
                        }

                        override fun onError(e: ApiException) {
                            tvUserLocation.text = "未知"
                        }
                    }
                )
            }
        }
    }

    /**
     * Formats as year-month-day hour:minute in the device's default locale and time zone; any
     * exception yields "未知".
     */
    private fun formatRegisterTime(millis: Long): String {
        return try {
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(millis))
        } catch (e: Exception) { "未知" }
    }

    private fun updateAvatar(url: String?) {
        val avatarUrl = url?.trim().orEmpty()
        if (avatarUrl.isEmpty()) {
            ivAvatar.setImageResource(R.drawable.ic_default_avator)
            return
        }
        // Relative paths are made absolute first, then Glide loads the image with CircleCrop into
        // ivAvatar.
        val fullUrl = resolveAvatarUrl(avatarUrl)
        Glide.with(this)
            .load(fullUrl)
            .apply(RequestOptions.bitmapTransform(CircleCrop()))
            .into(ivAvatar)
    }

    /**
     * Opens a single-image picker with a camera option and a crop that starts at 1:1 and can be
     * resized freely. Compression is off, so the cropped or original file is uploaded as is. The
     * result comes back to onActivityResult under PictureConfig.CHOOSE_REQUEST.
     */
    private fun openImagePicker() {
        PictureSelector.create(this)
            .openGallery(PictureMimeType.ofImage())
            .theme(R.style.picture_dark_style)
            .maxSelectNum(1)
            .minSelectNum(1)
            .imageSpanCount(4)
            .selectionMode(PictureConfig.SINGLE)
            .previewImage(true)
            .isCamera(true)
            .isZoomAnim(true)
            .enableCrop(true)
            .compress(false)
            .synOrAsy(true)
            .glideOverride(160, 160)
            .withAspectRatio(1, 1)
            .hideBottomControls(false)
            .isGif(false)
            .freeStyleCropEnabled(true)
            .circleDimmedLayer(true)
            .showCropFrame(true)
            .showCropGrid(false)
            .openClickSound(false)
            .previewEggs(false)
            .minimumCompressSize(100)
            .forResult(PictureConfig.CHOOSE_REQUEST)
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful results for the picker request are handled; a cancel or any other
        // request code is ignored.
        if (resultCode == RESULT_OK && requestCode == PictureConfig.CHOOSE_REQUEST) {
            val selectList: List<LocalMedia> = PictureSelector.obtainMultipleResult(data)
            if (selectList.size >= 1) {
                // Only the first selection is used, and cutPath is preferred when the image was
                // cropped.
                val path = if (selectList[0].isCut) selectList[0].cutPath else selectList[0].path
                uploadAvatar(path)
            }
        }
    }

    private fun uploadAvatar(path: String) {
        val userInfo = UserSession.userInfo
        val file = File(path)
        // 记录当前头像，失败时回滚用
        val oldAvatarUrl = userInfo?.avatarUrl.orEmpty()

        // 不做预览，上传成功后再更新显示
        val requestBody = RequestBody.create("image/*".toMediaTypeOrNull(), file)
        val filePart = MultipartBody.Part.createFormData("file", file.name, requestBody)

        val vodApi = RetrofitManager.createJsonService(VodApi::class.java)
        // When ApiGuard reports the service as guarded, the method returns without uploading and
        // without any message.
        if (ApiGuard.isGuarded(vodApi)) return
        RequestSubscriber.subscribeForActivity(
            this,
            vodApi.uploadAvatar(filePart),
            object : LoadingSubscriber<UcAvatarUploadBean>(this@ProfileActivity) {
                public override fun onSuccess(data: UcAvatarUploadBean) {
                    val avatarUrlAlias = data.avatarUrl.orEmpty()
                    // An empty avatarUrl in a successful reply is treated as a failure: the old
                    // URL is restored and a toast is shown.
                    if (avatarUrlAlias.isEmpty()) {
                        // 未返回有效地址，回滚为原头像并提示
                        saveAvatarUrl(oldAvatarUrl)
                        ToastUtils2.showShort(this@ProfileActivity, "头像上传失败：未返回有效地址")
                        return
                    }
                    // 写回 UserSession 中的头像地址
                    UserSession.userInfo?.avatarUrl = avatarUrlAlias
                    ToastUtils2.showShort(this@ProfileActivity, getString(R.string.change_avator_success))
                    EventBus.getDefault().post(LoginBean())
                    updateAvatar(avatarUrlAlias)
                }

                public override fun onError(e: ApiException) {
                    // 失败回滚为原头像
                    saveAvatarUrl(oldAvatarUrl)
                    showUploadError(e)
                }
            }
        )
    }

    private fun resolveAvatarUrl(url: String): String {
        // Absolute http or https URLs pass through unchanged. Other paths lose their leading
        // slashes and are joined to ApiConfig.getRemoteBaseUrl() with one slash, so "/img/a.png"
        // and "img/a.png" both become base + "/img/a.png".
        return if (url.startsWith("http://") || url.startsWith("https://")) {
            url
        } else {
            ApiConfig.getRemoteBaseUrl() + "/" + url.trimStart('/')
        }
    }

    /**
     * 写回 UserSession 中的头像地址并刷新显示。
     */
    private fun saveAvatarUrl(avatarUrl: String) {
        // Used for rollback; an empty oldAvatarUrl makes updateAvatar fall back to the default
        // drawable.
        UserSession.userInfo?.avatarUrl = avatarUrl
        updateAvatar(avatarUrl)
    }

    private fun showUploadError(e: ApiException) {
        val msg = e.serverMessage ?: ""
        // Error code "1003:422" gets a fixed content-violation message. A server message
        // containing one of the limit phrases is shown as sent. Anything else shows "头像上传失败："
        // followed by the server message, or by the exception message when the server message is
        // empty.
        when {
            e.code == "1003:422" -> ToastUtils2.showShort(this, "头像包含违规内容，请更换后再试")
            msg.contains("上传次数已达上限") || msg.contains("已达上限") || msg.contains("不能超过") ->
                ToastUtils2.showShort(this, msg.ifEmpty { "头像上传失败" })
            else -> ToastUtils2.showShort(this, "头像上传失败：${msg.ifEmpty { e.message ?: "" }}")
        }
    }
}
