// Small stand-in for the Lebo cast SDK (com.hpplay.sdk.source), not the SDK's code: written from this
// app's calls. The cast a play-state callback is about: the URL and the device name it plays on.
package com.hpplay.sdk.source.bean;

public class CastBean {

    public String url;
    public String deviceName;

    @Override
    public String toString() {
        return "CastBean{url=" + url + ", device=" + deviceName + "}";
    }
}
