/*
 * Lazily builds the watch-party API client once, on first access to service, through
 * createJsonService.
 */
package cn.zentetra.vod.watchparty

import app.session.RetrofitManager as ServiceLocator

object WatchPartyRepository {
    val service: WatchPartyService by lazy {
        ServiceLocator.createJsonService(WatchPartyService::class.java)
    }
}
