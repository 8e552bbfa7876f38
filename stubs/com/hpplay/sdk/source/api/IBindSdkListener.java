// Small stand-in for the Lebo cast SDK (com.hpplay.sdk.source), not the SDK's code: written from this
// app's calls. Listener for the SDK's bind result; the app only hands it to the SDK and never binds, so
// this stand-in never calls it back and it carries no member.
package com.hpplay.sdk.source.api;

public interface IBindSdkListener {
}
