/*
 * Keeps two process-wide display flags taken from the public geolocation config, and chooses a
 * location string to show. refreshConfig fetches the config on an IO thread and writes the flags
 * through applyConfig on the main thread. It then runs the callback whether the request succeeded,
 * failed or was skipped because the config was already loaded. The fields are volatile, so a read
 * from another thread sees the latest write.
 */
package app.session

import api.VodApi
import cn.zentetra.vod.bean.BaseResult
import cn.zentetra.vod.bean.GeoLocationPublicConfigBean

object GeoLocationConfig {
    @JvmField
    @Volatile
    var restricted: Boolean = false

    @JvmField
    @Volatile
    var overseas: Boolean = false

    @Volatile
    private var configLoaded: Boolean = false

    @JvmStatic
    fun applyConfig(bean: GeoLocationPublicConfigBean?) {
        // A null bean sets both flags false and still counts as loaded.
        restricted = bean?.showUserLocation == true
        overseas = bean?.showCommentLocation == true
        configLoaded = true
    }

    @JvmStatic
    fun pickDisplayValue(country: String?, province: String?): String {
        // Country wins when it is not blank; for example (" ", "Guangdong") yields "Guangdong",
        // and two blanks give the fixed fallback.
        val countryValue = country?.trim().orEmpty()
        val provinceValue = province?.trim().orEmpty()
        return when {
            countryValue.isNotEmpty() -> countryValue
            provinceValue.isNotEmpty() -> provinceValue
            else -> "未知"
        }
    }

    @JvmStatic
    fun refreshConfig(force: Boolean = false, callback: (() -> Unit)? = null) {
        if (configLoaded && !force) {
            callback?.invoke()
            return
        }
        RetrofitManager.createJsonService(VodApi::class.java).getGeoLocationConfig()
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(object : io.reactivex.Observer<BaseResult<GeoLocationPublicConfigBean>> {
                override fun onSubscribe(d: io.reactivex.disposables.Disposable) = Unit

                override fun onNext(res: BaseResult<GeoLocationPublicConfigBean>) {
                    // A failed or dataless response leaves configLoaded false, so the next call
                    // fetches again.
                    if (res.isSuccess && res.data != null) {
                        applyConfig(res.data)
                    }
                    callback?.invoke()
                }

                override fun onError(e: Throwable) {
                    callback?.invoke()
                }

                override fun onComplete() = Unit
            })
    }
}
