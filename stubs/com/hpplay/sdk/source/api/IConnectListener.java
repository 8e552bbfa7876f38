// Small stand-in for the Lebo cast SDK (com.hpplay.sdk.source), not the SDK's code: written from this
// app's calls. Connection results for a cast device.
package com.hpplay.sdk.source.api;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

public interface IConnectListener {

    /** Connected to serviceInfo; type is the protocol (1 Lelink, 3 DLNA, 4 IM). */
    void onConnect(LelinkServiceInfo serviceInfo, int type);

    /** The connection ended or failed; what is the reason code (e.g. 212011 device offline). */
    void onDisconnect(LelinkServiceInfo serviceInfo, int what, int extra);
}
