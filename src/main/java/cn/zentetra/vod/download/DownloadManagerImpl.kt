/*
 * Keeps one process-wide DownloadViewModel and an optional DownloadRepository, and offers blocking
 * calls to add, start, pause and remove download tasks and to find downloaded files. The view
 * model is created lazily, either by addTask or by a direct initViewModel call. Every other task
 * method returns early while it is still null, so one of those two must run first. Each operation
 * wraps the view model's suspend calls in runBlocking and turns exceptions into a log line plus a
 * false or null result. File lookup asks the repository first and falls back to the view model.
 */
package cn.zentetra.vod.download

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import app.download.DownloadRepository
import cn.zentetra.vod.App
import app.core.AppContainer
import download.presentation.viewmodel.DownloadViewModel
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking

class DownloadManagerImpl private constructor() {
    
    private val TAG = "DownloadManagerImpl"
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    // ViewModel实例
    private var viewModel: DownloadViewModel? = null
    
    // 存储库
    private var repository: DownloadRepository? = null
    
    companion object {
        /**
         * The outer read skips locking once an instance exists, and the re-check inside
         * synchronized makes two threads racing on the first call still create only one instance.
         */
        @Volatile
        private var INSTANCE: DownloadManagerImpl? = null
        
        @JvmStatic
        fun getInstance(): DownloadManagerImpl {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: DownloadManagerImpl().also { INSTANCE = it }
            }
        }
    }
    
    /**
     * 获取ViewModel
     */
    fun getViewModel(): DownloadViewModel? = viewModel
    
    /**
     * 获取存储库
     */
    fun getRepository(): DownloadRepository? = repository
    
    /**
     * 设置存储库
     */
    fun setRepository(repository: DownloadRepository) {
        this.repository = repository
        Log.d(TAG, "设置下载存储库成功")
    }
    
    /**
     * 初始化ViewModel
     */
    fun initViewModel(owner: Any) {
        Log.d(TAG, "初始化ViewModel: owner=${owner.javaClass.simpleName}")
        
        // Once a view model is set, later calls return here whatever owner they pass, so the first
        // successful owner's instance is reused.
        if (viewModel != null) {
            Log.d(TAG, "ViewModel已经初始化，跳过")
            return
        }
        
        // Only a ViewModelStoreOwner can scope a view model. Otherwise, or if factory lookup or
        // creation throws, the failure is only logged and viewModel stays null.
        if (owner is ViewModelStoreOwner) {
            try {
                val factory = AppContainer.getInstance().getViewModelFactory()
                val provider = ViewModelProvider(owner, factory)
                viewModel = provider[DownloadViewModel::class.java]
                Log.d(TAG, "ViewModel初始化成功")
            } catch (e: Exception) {
                Log.e(TAG, "初始化ViewModel失败: ${e.message}", e)
            }
        } else {
            Log.w(TAG, "Owner不是ViewModelStoreOwner，无法初始化ViewModel")
        }
    }
    
    /**
     * 添加下载任务
     */
    fun addTask(context: Context, url: String, name: String, imgUrl: String): Boolean {
        Log.d(TAG, "添加下载任务: url=$url, name=$name")
        
        // 确保ViewModel已初始化
        val app = context.applicationContext as? App ?: run {
            Log.e(TAG, "无法获取Application实例")
            return false
        }
        initViewModel(app)
        
        // Checked again because initViewModel reports failure only by leaving the field null.
        if (viewModel == null) {
            Log.e(TAG, "ViewModel为空，无法添加任务")
            return false
        }
        
        // runBlocking holds the calling thread until addAndStartTask finishes. The result is true
        // whenever that call does not throw.
        return runBlocking {
            try {
                // 生成任务ID
                val taskId = md5Hex(url)
                Log.d(TAG, "生成任务ID: $taskId")
                
                // 调用ViewModel的addAndStartTask方法
                viewModel?.addAndStartTask(url, name, imgUrl)
                
                Log.d(TAG, "下载任务添加并启动成功: $taskId")
                true
            } catch (e: Exception) {
                Log.e(TAG, "添加任务失败: ${e.message}", e)
                false
            }
        }
    }
    
    /**
     * 取消下载任务
     */
    fun cancelTask(taskId: String) {
        Log.d(TAG, "取消任务: $taskId")
        val vm = viewModel ?: run {
            Log.e(TAG, "ViewModel为空，无法取消任务")
            return
        }
        
        runBlocking {
            try {
                // Cancelling only pauses the task; removing it goes through deleteTask.
                vm.pauseTask(taskId)
                Log.d(TAG, "任务已暂停: $taskId")
            } catch (e: Exception) {
                Log.e(TAG, "取消任务失败: ${e.message}", e)
            }
        }
    }
    
    /**
     * 删除下载任务
     */
    fun deleteTask(taskId: String) {
        Log.d(TAG, "删除任务: $taskId")
        val vm = viewModel ?: run {
            Log.e(TAG, "ViewModel为空，无法删除任务")
            return
        }
        
        runBlocking {
            try {
                vm.removeTask(taskId)
                Log.d(TAG, "任务已删除: $taskId")
            } catch (e: Exception) {
                Log.e(TAG, "删除任务失败: ${e.message}", e)
            }
        }
    }
    
    /**
     * 生成MD5
     */
    private fun md5Hex(s: String): String {
        return try {
            val md = MessageDigest.getInstance("MD5")
            val dig = md.digest(s.toByteArray(Charsets.UTF_8))
            // Each of the 16 digest bytes becomes two lowercase hex digits, and a negative byte
            // such as -1 prints as "ff".
            dig.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            Log.e(TAG, "MD5生成失败", e)
            // The fallback is the decimal hashCode, which can be negative and is not 32 characters
            // long.
            s.hashCode().toString()
        }
    }
    
    /**
     * 获取下载文件
     */
    fun getDownloadedFile(taskId: String): File? {
        Log.d(TAG, "获取下载文件: $taskId")
        
        // 首先尝试从存储库获取
        repository?.let { repo ->
            val file = runBlocking {
                try {
                    val found = repo.getDownloadedFile(taskId)
                    if (found != null) {
                        Log.d(TAG, "从存储库找到文件: ${found.absolutePath}")
                    } else {
                        Log.w(TAG, "存储库中找不到文件: $taskId")
                    }
                    found
                } catch (e: Exception) {
                    Log.e(TAG, "从存储库获取文件失败: ${e.message}", e)
                    null
                }
            }
            if (file != null) {
                return file
            }
        }
        
        // 如果存储库中找不到，尝试从ViewModel获取
        val vm = viewModel ?: run {
            Log.e(TAG, "ViewModel为空，无法获取下载文件")
            return null
        }
        
        return runBlocking {
            try {
                val file = vm.getDownloadFile(taskId)
                if (file != null) {
                    Log.d(TAG, "从ViewModel找到文件: ${file.absolutePath}")
                } else {
                    Log.w(TAG, "ViewModel中找不到文件: $taskId")
                }
                file
            } catch (e: Exception) {
                Log.e(TAG, "获取下载文件失败: ${e.message}", e)
                null
            }
        }
    }
    
    /**
     * 启动任务
     */
    fun startTask(taskId: String): Boolean {
        Log.d(TAG, "启动任务: $taskId")
        val vm = viewModel ?: run {
            Log.e(TAG, "ViewModel为空，无法启动任务")
            return false
        }
        
        return runBlocking {
            try {
                // true means only that startTask returned without throwing.
                vm.startTask(taskId)
                Log.d(TAG, "任务启动成功: $taskId")
                true
            } catch (e: Exception) {
                Log.e(TAG, "启动任务失败: ${e.message}", e)
                false
            }
        }
    }
}
