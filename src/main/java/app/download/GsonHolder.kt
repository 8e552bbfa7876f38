/*
 * Lazily builds one Gson instance on first use, with DownloadState read and written through
 * DownloadStateTypeAdapter.
 */
package app.download

import cn.zentetra.vod.download.model.DownloadState
import cn.zentetra.vod.download.repository.DownloadStateTypeAdapter
import com.google.gson.GsonBuilder

// GSON（注册 DownloadState 适配器）
    private val gson by lazy {
        GsonBuilder()
            .registerTypeAdapter(DownloadState::class.java, DownloadStateTypeAdapter())
            .create()
    }
