/*
 * Installs a downloaded APK through the system installer and handles the unknown-sources
 * permission. installApk first hands the installer a FileProvider content URI. If any step of that
 * throws, it retries once with a plain file URI, and if that also fails it only logs, so no
 * exception reaches the caller. canInstallPackages and openInstallSourceSettings are separate
 * calls; installApk does not check the permission itself.
 */
package app.session

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.io.File

/**
 * 安装应用辅助类
 */
object InstallPermissionHelper {
    
    /**
     * 检查是否可以安装未知来源应用
     * @param context 上下文
     * @return true: 可以安装，false: 需要权限
     */
    fun canInstallPackages(context: Context): Boolean {
        return context.packageManager.canRequestPackageInstalls()
    }
    
    /**
     * 安装APK文件
     * @param context 上下文
     * @param apkFile APK文件
     */
    fun installApk(context: Context, apkFile: File) {
        try {
            Log.d("InstallPermissionHelper", "开始安装APK: ${apkFile.absolutePath}")
            Log.d("InstallPermissionHelper", "Android版本: ${Build.VERSION.SDK_INT}")
            
            // 创建安装Intent
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // 设置FLAG以启动一个新任务
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // 授予临时访问权限给第三方应用
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            
            val downloadedApkUri: Uri
            
            Log.d("InstallPermissionHelper", "使用FileProvider")
            // The authority is the package name plus ".fileprovider", so a provider with that
            // authority must be declared and must cover the file's directory; otherwise
            // getUriForFile throws and the fallback runs.
            downloadedApkUri = androidx.core.content.FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                apkFile
            )
            Log.d("InstallPermissionHelper", "APK URI: $downloadedApkUri")
            
            // The archive MIME type is what lets the package installer handle the intent.
            intent.setDataAndType(downloadedApkUri, "application/vnd.android.package-archive")
            Log.d("InstallPermissionHelper", "启动安装Intent")
            context.startActivity(intent)
            Log.d("InstallPermissionHelper", "安装Intent已启动")
        } catch (e: Exception) {
            Log.e("InstallPermissionHelper", "安装APK失败", e)
            e.printStackTrace()
            
            // 如果FileProvider失败，尝试备用方法
            try {
                Log.d("InstallPermissionHelper", "尝试备用安装方法")
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // The fallback uses a file scheme URI and adds no read grant.
                    setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive")
                }
                context.startActivity(intent)
                Log.d("InstallPermissionHelper", "备用安装方法已启动")
            } catch (e2: Exception) {
                Log.e("InstallPermissionHelper", "备用安装方法也失败", e2)
                e2.printStackTrace()
            }
        }
    }
    
    /**
     * 打开安装未知来源应用的设置页面
     * @param activity Activity实例
     * @param requestCode 请求码
     */
    fun openInstallSourceSettings(activity: Activity, requestCode: Int) {
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
            // The package: URI opens the setting for this app only; the outcome arrives in
            // onActivityResult under requestCode.
            data = Uri.parse("package:${activity.packageName}")
        }
        activity.startActivityForResult(intent, requestCode)
    }
}
