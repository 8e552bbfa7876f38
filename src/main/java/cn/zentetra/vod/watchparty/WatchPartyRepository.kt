package cn.zentetra.vod.watchparty

import utils.ServiceLocator

object WatchPartyRepository {
    /**
     * Built on first access, then reused; default lazy synchronizes that first creation.
     */
    val service: WatchPartyService by lazy {
        ServiceLocator.createJsonService(WatchPartyService::class.java)
    }
}
