package image

import app.api.ApiConfig

/**
 * Turns an image address from the backend into one Glide can load: absolute http(s) addresses
 * pass through, a relative path is put after the remote base URL (imported in the first commit
 * as image.ImageUrlResolver and media.MediaUrls).
 */
object ImageUrlResolver {

    @JvmStatic
    fun resolve(url: String?): String {
        val u = url?.trim().orEmpty()
        if (u.isEmpty() || u.startsWith("http://") || u.startsWith("https://")) return u
        return ApiConfig.getRemoteBaseUrl().trimEnd('/') + "/" + u.trimStart('/')
    }
}
