// Stand-in for Google Play services' SafetyNet entry point (Play services can't run here).
package com.google.android.gms.safetynet;

import android.app.Activity;

public class SafetyNet {
    public static SafetyNetClient getClient(Activity activity) {
        return new SafetyNetClient(activity);
    }
}
