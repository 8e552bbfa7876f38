package cn.zentetra.vod.ui.widget

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import cn.zentetra.vod.R
import cn.zentetra.vod.bean.AppUpdateBean
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.ScreenUtils

/**
 * Update prompt built from an AppUpdateBean; a required update cannot be dismissed by the user and
 * offers no later button.
 */
class AppUpdateDialog(
    context: Context,
    val data: AppUpdateBean
) : Dialog(context, R.style.DefaultDialogStyle) {

    /**
     * The content view is set at construction so the findViewById calls in onCreate can find the
     * layout's views.
     */
    init {
        setContentView(R.layout.dialog_app_update_new)
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        // When isRequired is true, both back press and outside touch are disabled.
        setCanceledOnTouchOutside(!data.isRequired)
        setCancelable(!data.isRequired)
        
        // Centers the dialog at 85% of screen width, so a 1080 px screen gives 918 px; height
        // wraps content.
        window!!.attributes?.apply {
            gravity = Gravity.CENTER
            width = (ScreenUtils.getScreenWidth() * 0.85).toInt()
            height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        
        initViews()
        setupClickListeners()
    }

    private fun initViews() {
        // A null version or summary shows as empty text.
        findViewById<TextView>(R.id.tvVersion).text = data.version ?: ""
        
        findViewById<TextView>(R.id.tvUpdateContent).text = data.summary ?: ""
        
        if (data.isRequired) {
            findViewById<TextView>(R.id.tvLater).visibility = View.GONE
            findViewById<TextView>(R.id.tvUpdate).text = "立即更新"
        } else {
            findViewById<TextView>(R.id.tvLater).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvUpdate).text = "立即更新"
        }
        
        // The final button label comes from updateType: 2 for direct download, 1 for an external
        // link, any other value for the default label. It replaces whatever label was set above.
        when (data.updateType) {
            2 -> findViewById<TextView>(R.id.tvUpdate).text = "立即下载"
            1 -> findViewById<TextView>(R.id.tvUpdate).text = "前往更新"
            else -> findViewById<TextView>(R.id.tvUpdate).text = "立即更新"
        }
    }

    private fun setupClickListeners() {
        findViewById<TextView>(R.id.tvUpdate).setOnClickListener {
            val actionUrl = data.actionUrl
            // An empty URL only shows a toast and leaves the dialog open.
            if (actionUrl.isNotEmpty()) {
                // Type 2 downloads inside the app; every other type hands the URL to a viewing
                // activity.
                if (data.updateType == 2) {
                    startDirectDownload(actionUrl)
                } else {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl))
                        ActivityUtils.startActivity(intent)
                        // Dismissed only after the activity starts; if starting throws, the dialog
                        // stays open and a toast is shown.
                        dismiss()
                    } catch (e: Exception) {
                        Toast.makeText(context, "无法打开更新链接", Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                Toast.makeText(context, "更新链接无效", Toast.LENGTH_SHORT).show()
            }
        }
        
        findViewById<TextView>(R.id.tvLater).setOnClickListener {
            dismiss()
        }
    }

    private fun startDirectDownload(url: String) {
        // This dialog closes before the progress dialog appears; its cancel and background
        // callbacks only show toasts.
        dismiss()
        val downloadDialog = DownloadProgressDialog(
            context, data.version ?: "",
            onCancelListener = {
                Toast.makeText(context, "下载已取消", Toast.LENGTH_SHORT).show()
            },
            onBackgroundListener = {
                Toast.makeText(context, "正在后台下载，请稍后查看通知栏", Toast.LENGTH_LONG).show()
            }
        )
        downloadDialog.show()
        // The download starts only after the progress dialog is shown.
        downloadDialog.startDownload(url)
    }
}
