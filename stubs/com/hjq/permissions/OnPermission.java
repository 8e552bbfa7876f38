// Small stand-in for XXPermissions' old API (com.hjq.permissions), not the library's code:
// written from this app's calls. Result callback of XXPermissions.request.
package com.hjq.permissions;

import java.util.List;

public interface OnPermission {

    /** Some or all permissions granted; {@code all} is true when every requested one was. */
    void hasPermission(List<String> granted, boolean all);

    /** Some permissions denied; {@code never} is true when the user chose not to be asked again. */
    void noPermission(List<String> denied, boolean never);
}
