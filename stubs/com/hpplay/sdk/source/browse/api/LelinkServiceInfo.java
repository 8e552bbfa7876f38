// Small stand-in for the Lebo cast SDK (com.hpplay.sdk.source), not the SDK's code: written from this
// app's calls. A cast device (receiver) as search or a QR code found it.
package com.hpplay.sdk.source.browse.api;

public class LelinkServiceInfo {

    private final String name;
    private final String ip;

    public LelinkServiceInfo(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    @Override
    public String toString() {
        return name + " (" + ip + ")";
    }
}
