// Small stand-in for XXPermissions' old API (com.hjq.permissions), not the library's code:
// written from this app's calls (XXPermissions.with(activity).permission(...).request(OnPermission)).
// Already-granted permissions call back at once; otherwise the platform's runtime permission dialog is
// shown through a headless platform Fragment, so any Activity can host the request.
package com.hjq.permissions;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Collects permission names without duplicates, then request answers at once when all are already
 * granted, or below Android M reports the missing ones as denied with never true. Otherwise it
 * adds a headless platform RequestFragment carrying a copy of the names and the callback. Its
 * onCreate shows the runtime dialog once, and its result handler clears the callback, removes the
 * fragment and has report sort each name by its grant state at that moment. A finishing Activity
 * gets no request and no callback.
 */
public final class XXPermissions {

    private final Activity activity;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public static XXPermissions with(androidx.fragment.app.Fragment fragment) {
        return new XXPermissions(fragment.requireActivity());
    }

    public XXPermissions permission(String... names) {
        if (names != null) {
            for (String n : names) {
                if (n != null && !permissions.contains(n)) permissions.add(n);
            }
        }
        return this;
    }

    public XXPermissions permission(String[]... groups) {
        if (groups != null) {
            for (String[] g : groups) permission(g);
        }
        return this;
    }

    public XXPermissions permission(List<String> names) {
        if (names != null) permission(names.toArray(new String[0]));
        return this;
    }

    /** Whether every given permission is granted. */
    public static boolean isHasPermission(Context context, String... names) {
        if (names == null) return true;
        for (String n : names) {
            if (ContextCompat.checkSelfPermission(context, n) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /** Requests the permissions and reports the outcome to the callback. */
    public void request(OnPermission callback) {
        List<String> denied = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) denied.add(p);
        }
        if (denied.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (callback != null) {
                if (denied.isEmpty()) {
                    callback.hasPermission(new ArrayList<>(permissions), true);
                } else {
                    // before runtime permissions a missing one is simply not declared
                    List<String> granted = new ArrayList<>(permissions);
                    granted.removeAll(denied);
                    if (!granted.isEmpty()) callback.hasPermission(granted, false);
                    callback.noPermission(denied, true);
                }
            }
            return;
        }
        if (activity.isFinishing()) return;
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = new ArrayList<>(permissions);
        fragment.callback = callback;
        FragmentManager fm = activity.getFragmentManager();
        fm.beginTransaction().add(fragment, RequestFragment.TAG + System.identityHashCode(fragment))
                .commitAllowingStateLoss();
    }

    static void report(Activity activity, List<String> requested, OnPermission callback) {
        if (callback == null) return;
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String p : requested) {
            if (ContextCompat.checkSelfPermission(activity, p) == PackageManager.PERMISSION_GRANTED) {
                granted.add(p);
            } else {
                denied.add(p);
            }
        }
        if (!granted.isEmpty()) callback.hasPermission(granted, denied.isEmpty());
        if (!denied.isEmpty()) {
            boolean never = false;
            for (String p : denied) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !activity.shouldShowRequestPermissionRationale(p)) {
                    never = true;
                    break;
                }
            }
            callback.noPermission(denied, never);
        }
    }

    /** Headless fragment that asks for the permissions and receives the result. */
    @SuppressWarnings("deprecation")
    public static final class RequestFragment extends android.app.Fragment {
        static final String TAG = "com.hjq.permissions.RequestFragment";
        private static final int REQUEST_CODE = 0x5A;

        List<String> permissions = Collections.emptyList();
        OnPermission callback;
        private boolean requested;

        public RequestFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            if (callback == null) {
                // recreated by the system without its request: nothing to report to
                remove();
                return;
            }
            if (!requested && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requested = true;
                requestPermissions(permissions.toArray(new String[0]), REQUEST_CODE);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] names, int[] grantResults) {
            if (requestCode != REQUEST_CODE) return;
            Activity activity = getActivity();
            OnPermission cb = callback;
            callback = null;
            remove();
            if (activity != null) {
                report(activity, new ArrayList<>(Arrays.asList(permissions.toArray(new String[0]))), cb);
            }
        }

        private void remove() {
            FragmentManager fm = getFragmentManager();
            if (fm != null) fm.beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
