package app.core

import androidx.lifecycle.ViewModelProvider
import app.download.DownloadRepository
import app.download.DownloadRepositoryImpl
import app.download.usecase.AddDownloadTaskUseCase
import app.download.usecase.ControlDownloadTaskUseCase
import app.download.usecase.DownloadTaskQueryUseCase
import download.presentation.viewmodel.DownloadViewModelFactory

/**
 * The app's object graph for downloads: one download repository (it reaches the Room database and
 * the task preferences itself, through DatabaseProvider and TaskPrefsFactory), the three use cases
 * built on it, and the factory that builds DownloadViewModel from them. Each piece is built on
 * first use and then shared, so every screen's DownloadViewModel works on the same repository.
 *
 * Kotlin callers reach it as `AppContainer.instance` or `AppContainer.getInstance()`; Java callers
 * as `AppContainer.getInstance()`.
 */
class AppContainer private constructor() {

    private val downloadRepository: DownloadRepository by lazy { DownloadRepositoryImpl() }

    private val addDownloadTaskUseCase by lazy { AddDownloadTaskUseCase(downloadRepository) }
    private val controlDownloadTaskUseCase by lazy { ControlDownloadTaskUseCase(downloadRepository) }
    private val downloadTaskQueryUseCase by lazy { DownloadTaskQueryUseCase(downloadRepository) }

    private val downloadViewModelFactory: ViewModelProvider.Factory by lazy {
        DownloadViewModelFactory(addDownloadTaskUseCase, controlDownloadTaskUseCase, downloadTaskQueryUseCase)
    }

    /** The shared download repository. */
    fun downloadRepository(): DownloadRepository = downloadRepository

    /** The engine that runs the downloads: the shared download repository. */
    fun getDownloadEngine(): DownloadRepository = downloadRepository

    /** The factory for DownloadViewModel. */
    fun viewModelFactory(): ViewModelProvider.Factory = downloadViewModelFactory

    /** Same as [viewModelFactory]. */
    fun getViewModelFactory(): ViewModelProvider.Factory = downloadViewModelFactory

    companion object {
        @Volatile
        private var INSTANCE: AppContainer? = null

        /** The one container of the process, built on first use. */
        @get:JvmName("sharedInstance")
        val instance: AppContainer
            get() = INSTANCE ?: synchronized(this) {
                INSTANCE ?: AppContainer().also { INSTANCE = it }
            }

        @JvmStatic
        fun getInstance(): AppContainer = instance
    }
}
