/*
 * Each invocation fetches the download repository from the shared application container singleton.
 */
package cn.zentetra.vod.download

import app.download.DownloadRepository

internal object DownloadRepositoryFactory : () -> DownloadRepository {
    override fun invoke(): DownloadRepository = app.core.AppContainer.getInstance().downloadRepository()
}
