package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for the Google Play services availability check, with the members DeviceSnapshot
 * calls: the services count as available when the host has their package installed.
 */
public class GoogleApiAvailability {
    public static final String SERVICES_PACKAGE = "com.google.android.gms";
    public static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    // 0 when available, 1 when the services are missing.
    public int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(SERVICES_PACKAGE, 0);
            // Unlike Play services, this stub never reports outdated or disabled services.
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
