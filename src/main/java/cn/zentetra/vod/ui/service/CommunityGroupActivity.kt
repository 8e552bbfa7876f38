/*
 * Shows a scrollable list of community groups fetched from the remote API, with per-group actions
 * to copy the group number or code, open a join link, or view QR codes in a dialog. The list is
 * loaded once in initData through the JSON service and RequestSubscriber, and the result is copied
 * into the groups list that the inner adapter reads directly. Long-pressing a QR image downloads
 * it with Glide and writes it to the gallery, asking for write-storage permission first. When
 * permission is requested, the URL waits in pendingSaveUrl until onRequestPermissionsResult
 * resumes the save. The status bar style is reapplied on view setup, on resume and on
 * configuration changes.
 */
package cn.zentetra.vod.ui.service

import android.Manifest
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.api.ApiConfig
import app.net.RequestSubscriber
import app.net.callback.ApiCallback
import exception.ApiException
import app.session.ApiGuard
import app.session.RetrofitManager as ServiceLocator
import app.session.ToastUtils2

import api.VodApi

import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.CommunityGroupBean

import com.blankj.utilcode.util.BarUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import java.io.File
import java.io.FileOutputStream

class CommunityGroupActivity : BaseActivity() {

    /**
     * start only builds an explicit Intent for this activity, and STORAGE_PERMISSION_REQUEST is
     * the code that ties the permission result back to the QR save.
     */
    companion object Launcher {
        // 存储权限请求码
        const val STORAGE_PERMISSION_REQUEST = 1001

        fun start(context: Context) {
            context.startActivity(Intent(context, CommunityGroupActivity::class.java))
        }
    }

    /**
     * The adapter is given this same list instance, so clearing and refilling it here changes what
     * the adapter shows without building a new adapter.
     */
    private val groups = mutableListOf<CommunityGroupBean>()
    /**
     * Assigned in initView; loadGroupList's success callback uses it, so it must run after
     * initView.
     */
    private lateinit var groupAdapter: GroupAdapter

    // 待保存的二维码URL（用于权限回调后使用）
    private var pendingSaveUrl: String? = null

    /**
     * The label "group_number" is also used when copying a group code.
     */
    private fun copyToClipboard(text: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("group_number", text))
    }

    private fun showQrDialog(bean: CommunityGroupBean) {
        val dialog = Dialog(this, R.style.CustomDialogTheme)
        dialog.setContentView(R.layout.dialog_qr_code)

        val window = dialog.window
        if (window != null) {
            window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            val screenWidth = resources.displayMetrics.widthPixels
            // The dialog takes 85% of the screen width, e.g. 1080 px gives (1080 * 0.85).toInt() =
            // 918 px, and its height follows the content.
            window.setLayout((screenWidth * 0.85).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
            window.setGravity(Gravity.CENTER)
        }

        // If the layout lacks the main QR view, the method returns before show(), so no dialog
        // appears.
        val qrImageView = dialog.findViewById<ImageView>(R.id.iv_qr_code) ?: return
        val titleView = dialog.findViewById<TextView>(R.id.tv_qr_title)
        val descriptionView = dialog.findViewById<TextView>(R.id.tv_qr_description)
        val closeButton = dialog.findViewById<ImageView>(R.id.iv_qr_close)

        titleView?.text = bean.name ?: ""
        descriptionView?.text = bean.description ?: ""

        // A missing qr_code becomes an empty string, which is prefixed with the remote base URL
        // like any relative path.
        val qrUrl = toAbsoluteUrl(bean.qr_code ?: "")
        Glide.with(this)
            .load(qrUrl)
            .placeholder(R.drawable.ic_placeholder)
            .error(R.drawable.ic_placeholder)
            .into(qrImageView)

        // Returning true consumes the long press so no other click handling runs after the save
        // starts.
        qrImageView.setOnLongClickListener {
            saveQrWithPermission(qrUrl, bean.name ?: "")
            true
        }
        // 群入口二维码处理
        val joinQrUrl = bean.join_qr_code?.trim() ?: ""
        val tvJoinQrLabel = dialog.findViewById<TextView>(R.id.tv_join_qr_label)
        val ivJoinQr = dialog.findViewById<ImageView>(R.id.iv_join_qr_code)
        val tvJoinQrHint = dialog.findViewById<TextView>(R.id.tv_join_qr_hint)
        // The join section is shown only when a trimmed join URL exists and its image view is
        // present; otherwise the label, image and hint are all hidden.
        if (joinQrUrl.isNotEmpty() && ivJoinQr != null) {
            val absoluteJoinQrUrl = toAbsoluteUrl(joinQrUrl)
            tvJoinQrLabel?.visibility = View.VISIBLE
            ivJoinQr.visibility = View.VISIBLE
            tvJoinQrHint?.visibility = View.VISIBLE
            Glide.with(this)
                .load(absoluteJoinQrUrl)
                .placeholder(R.drawable.ic_placeholder)
                .error(R.drawable.ic_placeholder)
                .into(ivJoinQr)
            ivJoinQr.setOnLongClickListener {
                // The suffix keeps the join QR file name apart from the main QR file for the same
                // group.
                saveQrWithPermission(absoluteJoinQrUrl, "${bean.name ?: ""}_入群")
                true
            }
        } else {
            tvJoinQrLabel?.visibility = View.GONE
            ivJoinQr?.visibility = View.GONE
            tvJoinQrHint?.visibility = View.GONE
        }

        closeButton?.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    private fun toAbsoluteUrl(url: String): String {
        return if (url.startsWith("http://") || url.startsWith("https://")) url else ApiConfig.getRemoteBaseUrl() + url
    }

    private fun openUrl(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        } catch (e: Exception) {
            ToastUtils2.showShort(this, "无法打开链接")
        }
    }

    /**
     * 检查存储权限后保存二维码
     */
    private fun saveQrWithPermission(url: String, name: String) {
        // The check uses WRITE_EXTERNAL_STORAGE on every API level, including the MediaStore path
        // used on Android 10 and above.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Only the URL is kept across the permission request; the name passed in is dropped,
            // so the resumed save uses a fixed label instead.
            pendingSaveUrl = url
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                STORAGE_PERMISSION_REQUEST
            )
        } else {
            downloadAndSaveQr(url, name)
        }
    }

    /**
     * 处理权限请求结果
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == STORAGE_PERMISSION_REQUEST) {
            // Only the first result is checked, which matches the single permission requested; an
            // empty array, e.g. from a cancelled request, is treated as denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限获取成功，继续保存
                pendingSaveUrl?.let {
                    // Clearing the pending URL after use keeps a later grant from saving the same
                    // image again.
                    downloadAndSaveQr(it, "交流群")
                    pendingSaveUrl = null
                }
            } else {
                ToastUtils2.showShort(this, "需要存储权限才能保存二维码")
            }
        }
    }

    private fun downloadAndSaveQr(url: String, name: String) {
        // 下载二维码图片并保存到相册
        ToastUtils2.showShort(this, "正在保存二维码...")

        // asBitmap makes Glide decode to a Bitmap so it can be re-encoded as JPEG; the callbacks
        // run on the main thread, so the file write happens there too.
        Glide.with(this)
            .asBitmap()
            .load(url)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    saveBitmapToGallery(resource, name)
                }

                // The bitmap is used only inside onResourceReady, so nothing needs releasing when
                // the load is cleared.
                override fun onLoadCleared(placeholder: Drawable?) {}

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    ToastUtils2.showShort(this@CommunityGroupActivity, "二维码下载失败")
                }
            })
    }

    /**
     * Every error in either storage path is caught, logged and shown as a toast with the exception
     * message.
     */
    private fun saveBitmapToGallery(bitmap: Bitmap, name: String) {
        try {
            // The timestamp keeps repeated saves from clashing, e.g. name "Tech" at 12345 ms gives
            // "QRCode_Tech_12345.jpg".
            val filename = "QRCode_${name}_${System.currentTimeMillis()}.jpg"

            // Android 10 (Q) 及以上版本使用 MediaStore API
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                }

                // A null URI means MediaStore did not create the row, so nothing is written and
                // the method returns early.
                val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                if (uri == null) {
                    ToastUtils2.showShort(this, "保存失败")
                    return
                }
                // If openOutputStream returns null, the compress step is skipped but the success
                // toast below still shows.
                contentResolver.openOutputStream(uri)?.use { os ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os)
                }
                ToastUtils2.showShort(this, "二维码已保存到相册")
            } else {
                // Android 10 以下版本使用传统方式
                @Suppress("DEPRECATION")
                val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                // Files are placed in a fixed subfolder of the public Pictures directory, which is
                // created on first use.
                val appDir = File(picturesDir, "悦看交流群")
                if (!appDir.exists()) {
                    appDir.mkdirs()
                }

                val file = File(appDir, filename)
                FileOutputStream(file).use { fos ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                    fos.flush()
                }

                // 通知媒体库更新
                val uri = Uri.fromFile(file)
                // The scan broadcast lets the gallery index the new file, which the MediaStore
                // path does not need because the insert registers it.
                sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))

                ToastUtils2.showShort(this, "二维码已保存到相册")
            }

        } catch (e: Exception) {
            Log.e("CommunityGroupActivity", "保存二维码失败", e)
            ToastUtils2.showShort(this, "保存失败: ${e.message}")
        }
    }

    override fun getLayoutResID(): Int = R.layout.activity_community_group

    /**
     * Sets up the back button, list layout and adapter; the adapter must exist before initData
     * triggers loadGroupList.
     */
    override fun initView() {
        super.initView()

        // 应用状态栏样式
        applyStatusBarStyle()

        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }

        val recyclerView = findViewById<RecyclerView>(R.id.rvGroups)
        recyclerView.layoutManager = LinearLayoutManager(this)

        groupAdapter = GroupAdapter(groups)
        recyclerView.adapter = groupAdapter
    }

    override fun initData() {
        super.initData()
        loadGroupList()
    }

    /**
     * ApiGuard.shouldSkip can stop the request before it is sent, in which case the list stays
     * empty with no message.
     */
    private fun loadGroupList() {
        val vodApi = ServiceLocator.createJsonService(VodApi::class.java)
        if (ApiGuard.shouldSkip(vodApi)) return
        RequestSubscriber.subscribeForActivity(
            this,
            vodApi.getCommunityGroups(),
            object : ApiCallback<List<CommunityGroupBean>>() {
                override fun onSuccess(data: List<CommunityGroupBean>) {
                    // An empty result only shows a toast and leaves any rows already loaded
                    // unchanged.
                    if (data.isEmpty()) {
                        ToastUtils2.showShort(this@CommunityGroupActivity, "暂无交流群信息")
                    } else {
                        // notifyDataSetChanged is needed because the adapter reads this list
                        // directly and is not told which rows changed.
                        groups.clear()
                        groups.addAll(data)
                        groupAdapter.notifyDataSetChanged()
                    }
                }

                // The server's error message is preferred, with a fixed fallback when it is null.
                override fun onError(e: ApiException) {
                    Log.e("CommunityGroupActivity", "获取交流群列表失败: ${e.errorMessage}")
                    ToastUtils2.showShort(this@CommunityGroupActivity, e.errorMessage ?: "获取交流群列表失败")
                }
            }
        )
    }

    /**
     * Reapplied here so the bar colours return after another screen or the system changes them.
     */
    override fun onResume() {
        super.onResume()

        applyStatusBarStyle()
    }

    /**
     * Runs when the activity handles the configuration change itself, e.g. a night-mode switch, so
     * the bar icons follow the new mode.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        applyStatusBarStyle()
    }

    private fun applyStatusBarStyle() {
        // The night bits are masked out of uiMode; any value other than UI_MODE_NIGHT_YES counts
        // as light mode.
        val isNightMode = (resources.configuration.uiMode
            and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val isLightMode = !isNightMode

        val headerBgColor = ContextCompat.getColor(this, R.color.color_ai_header_bg)
        BarUtils.setStatusBarColor(this, headerBgColor)

        BarUtils.setStatusBarLightMode(this, isLightMode)

        val decorView = window.decorView
        val uiVisibility = decorView.systemUiVisibility
        // Light mode sets SYSTEM_UI_FLAG_LIGHT_STATUS_BAR for dark icons; night mode clears only
        // that bit and leaves the other flags as they were.
        decorView.systemUiVisibility = if (isLightMode) {
            uiVisibility or android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            uiVisibility and android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }

        window.statusBarColor = headerBgColor
        window.navigationBarColor = ContextCompat.getColor(this, R.color.color_system_bar)
    }

    /**
     * Reads the activity's own list and calls its private helpers, which is why it is an inner
     * class.
     */
    private inner class GroupAdapter(
        private val groups: List<CommunityGroupBean>
    ) : RecyclerView.Adapter<GroupAdapter.GroupViewHolder>() {

        inner class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val icon: ImageView = itemView.findViewById(R.id.iv_group_icon)
            val nameView: TextView = itemView.findViewById(R.id.tv_group_name)
            val typeView: TextView = itemView.findViewById(R.id.tv_group_type)
            val descriptionView: TextView = itemView.findViewById(R.id.tv_group_description)
            val numberView: TextView = itemView.findViewById(R.id.tv_group_number)
            val codeView: TextView = itemView.findViewById(R.id.tv_group_code)
            val copyNumberButton: TextView = itemView.findViewById(R.id.btn_copy_number)
            val viewQrButton: TextView = itemView.findViewById(R.id.btn_view_qr_code)
            val openLinkButton: TextView = itemView.findViewById(R.id.btn_open_link)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_community_group, parent, false)
            return GroupViewHolder(view)
        }

        /**
         * Views are recycled, so every bind must set both visibility and listeners for each
         * optional row to avoid showing another group's values.
         */
        override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
            val group = groups[position]
            val iconUrl = toAbsoluteUrl(group.icon ?: "")

            Glide.with(this@CommunityGroupActivity)
                .load(iconUrl)
                .placeholder(R.drawable.ic_group)
                .error(R.drawable.ic_group)
                .into(holder.icon)

            holder.nameView.text = group.name ?: ""
            holder.typeView.text = group.type_name ?: ""
            holder.descriptionView.text = group.description ?: ""
            holder.numberView.text = "群号: ${group.group_number ?: ""}"
            // A blank or whitespace-only code hides the code row; otherwise it shows with a
            // tap-to-copy hint.
            val codeText = group.group_code?.trim() ?: ""

            if (codeText.isNotEmpty()) {
                holder.codeView.visibility = View.VISIBLE
                holder.codeView.text = "群口令: $codeText（轻点复制）"
            } else {
                holder.codeView.visibility = View.GONE
            }

            holder.copyNumberButton.setOnClickListener {
                copyToClipboard(group.group_number ?: "")
                ToastUtils2.showShort(this@CommunityGroupActivity, "群号已复制")
            }

            // The listener is attached on every bind, so the empty check stops a recycled row from
            // copying an empty string.
            holder.codeView.setOnClickListener {
                if (codeText.isNotEmpty()) {
                    copyToClipboard(codeText)
                    ToastUtils2.showShort(this@CommunityGroupActivity, "群口令已复制")
                }
            }

            holder.viewQrButton.setOnClickListener {
                showQrDialog(group)
            }

            // The link button appears only for a non-empty link; a hidden button keeps its old
            // listener but cannot be tapped.
            val groupLink = group.group_link ?: ""
            if (groupLink.isNotEmpty()) {
                holder.openLinkButton.visibility = View.VISIBLE
                holder.openLinkButton.setOnClickListener {
                    openUrl(groupLink)
                }
            } else {
                holder.openLinkButton.visibility = View.GONE
            }
        }

        /**
         * The count follows the shared list, so it changes once loadGroupList refills it.
         */
        override fun getItemCount(): Int = groups.size
    }
}
