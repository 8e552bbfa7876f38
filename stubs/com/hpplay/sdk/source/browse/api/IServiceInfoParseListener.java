// Small stand-in for the Lebo cast SDK (com.hpplay.sdk.source), not the SDK's code: written from this
// app's calls. Result of turning a scanned cast QR code into a device: resultType 1 means parsed.
package com.hpplay.sdk.source.browse.api;

public interface IServiceInfoParseListener {

    void onParseResult(int resultType, LelinkServiceInfo serviceInfo);
}
