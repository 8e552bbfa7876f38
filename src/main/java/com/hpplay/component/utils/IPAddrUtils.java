/*
 * Caches the host's addresses, read from HostInterface on the first request, in a static array;
 * resetIpArr clears it so the next call re-reads them, and both lock on the class.
 */
package com.hpplay.component.utils;

import com.hpplay.component.common.utils.CLog;

public class IPAddrUtils {
    private static final String TAG = "IPAddrUtils";


    private static String[] bindAddresses = null;

    public static String[] getIpAddressArr() {
        synchronized (IPAddrUtils.class) {
            int lCount = HostInterface.getNHostAddresses();
            // An empty array counts as uncached, so if no addresses are found, every call queries
            // again.
            if (null != bindAddresses && bindAddresses.length > 0) {
                CLog.i(TAG, "get cache Ip Address  Arr ");
            } else {
                bindAddresses = new String[lCount];
                CLog.i(TAG, "getIpAddressArr " + bindAddresses.length);
                for (int lhi = 0; lhi < lCount; lhi++) {
                    bindAddresses[lhi] = HostInterface.getHostAddress(lhi);
                }
            }
            // Callers all get the same shared array instance.
            return bindAddresses;
        }
    }

    public static final void resetIpArr() {
        synchronized (IPAddrUtils.class) {
            bindAddresses = null;
            CLog.i(TAG, "resetIpArr ");

        }
    }
}
