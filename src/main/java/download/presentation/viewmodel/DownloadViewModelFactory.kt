/*
 * Builds DownloadViewModel instances for ViewModelProvider from three use cases held by the
 * factory. Every accepted create call constructs a new view model that shares the same use-case
 * objects.
 */
package download.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.download.usecase.AddDownloadTaskUseCase
import app.download.usecase.ControlDownloadTaskUseCase
import app.download.usecase.DownloadTaskQueryUseCase

    /**
     * DownloadViewModel 工厂类
     *
     * 用于构建DownloadViewModel实例。
     *
     * @param addDownloadTaskUseCase 添加下载任务用例
     * @param controlDownloadTaskUseCase 控制下载任务用例
     * @param getDownloadTasksUseCase 获取下载任务用例
     */
    class DownloadViewModelFactory(
        private val addDownloadTaskUseCase: AddDownloadTaskUseCase,
        private val controlDownloadTaskUseCase: ControlDownloadTaskUseCase,
        private val getDownloadTasksUseCase: DownloadTaskQueryUseCase
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // isAssignableFrom also accepts supertypes of DownloadViewModel, such as ViewModel
            // itself, so the cast to T holds for any class that passes this check.
            if (modelClass.isAssignableFrom(DownloadViewModel::class.java)) {
                @Suppress("UNCHECKED_CAST")
                return DownloadViewModel(
                    addDownloadTaskUseCase,
                    controlDownloadTaskUseCase,
                    getDownloadTasksUseCase
                ) as T
            }
            // Any unrelated class fails here, with its name in the message.
            throw IllegalArgumentException("Unknown ViewModel class: " + modelClass.name)
        }
    }
