// Small stand-in for the Lebo cast SDK (com.hpplay.sdk.source), not the SDK's code: written from this
// app's calls. Device search results: resultType 1 gives the whole current device list.
package com.hpplay.sdk.source.browse.api;

import java.util.List;

public interface IBrowseListener {

    void onBrowse(int resultType, List<LelinkServiceInfo> services);
}
