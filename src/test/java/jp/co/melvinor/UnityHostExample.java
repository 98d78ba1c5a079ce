/*
 * Reads its whole scenario from system properties: packages to install, a launch URL, an OBB path
 * and the user's answer, an offline switch, an API key and a second URL. The steps run in the
 * order the game takes them: launch and read the URL statics, check apps, ask for storage
 * permission and feed back the answer, stop if boot must end, then start attestation and idle the
 * main looper so the posted answer lands, and last hand the activity a new intent. Values are
 * printed rather than asserted, and bondActivity's statics carry state between steps.
 */
package jp.co.melvinor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import jp.co.melvinor.bond.bondsafetynet.BondSafetyNet;
import jp.co.melvinor.mh_rjp.bondActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/**
 * Does Unity's part, as the game's scripts would: Android launches bondActivity, then the scripts
 * read its statics and ask BondSafetyNet for an attestation. Run with
 * mvn test -Dtest=UnityHostExample and the system properties that the README lists.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Prints every URL part the statics hold, then clears the notified flag so the print after a
     * later newIntent shows only what that intent set.
     */
    private static void printUrl() {
        System.out.println("isURLSchemeNotified: " + bondActivity.isURLSchemeNotified()
                + ", scheme: " + bondActivity.getScheme() + ", host: " + bondActivity.getHost()
                + ", path: " + bondActivity.getPath() + ", query: " + bondActivity.getQuery()
                + ", fragment: " + bondActivity.getFragment());
        bondActivity.resetURLSchemeNotified();
    }

    @Test
    public void run() {
        // Log output, including the Unity tag that messages to the scripts go under, goes to the
        // console.
        ShadowLog.stream = System.out;
        ShadowEnvironment.addExternalDir("sdcard"); // the device's storage, which holds the OBB folder
        Application app = RuntimeEnvironment.getApplication();
        // The default empty string splits into one empty name, which the isEmpty check skips;
        // "a,,b" installs a and b.
        for (String name : System.getProperty("installed", "").split(",")) {
            if (!name.isEmpty()) {
                PackageInfo info = new PackageInfo();
                info.packageName = name;
                shadowOf(app.getPackageManager()).installPackage(info);
            }
        }
        String url = System.getProperty("url");
        // Without a url the activity gets a plain main launch, which leaves the URL statics empty.
        Intent launch = url == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        ActivityController<bondActivity> controller = Robolectric.buildActivity(bondActivity.class, launch).setup();
        bondActivity activity = controller.get();
        printUrl();

        System.out.println("isTwitterExist: " + bondActivity.isTwitterExist());
        String other = System.getProperty("app");
        if (other != null) {
            System.out.println("isAppExist(" + other + "): " + bondActivity.isAppExist(other));
        }

        bondActivity.checkRuntimePermission(false, System.getProperty("obb", ""));
        // Null when no request was made, as for an empty obb path or a permission already held.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            boolean grant = Boolean.getBoolean("grant");
            System.out.println("permission requested, code " + request.requestCode + ", user grants: " + grant);
            if (grant) {
                // Granted first so the permission the system reports agrees with the answer passed
                // to the callback, which is called here by hand since nothing delivers it.
                shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        }
        System.out.println("getBootWait: " + bondActivity.getBootWait() + ", getNoPermission: " + bondActivity.getNoPermission()
                + ", OBB folder: " + Arrays.toString(activity.getObbDir().list()));
        // A denial leaves getNoPermission at 2, and boot then ends with the activity finishing.
        if (bondActivity.getNoPermission() == 2) {
            bondActivity.alertPermissionEndExit();
            System.out.println("alertPermissionEndExit, finishing: " + activity.isFinishing());
            return;
        }

        if (Boolean.getBoolean("offline")) {
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        BondSafetyNet safetyNet = new BondSafetyNet("SafetyNetReceiver", "OnAttested", activity, System.getProperty("apiKey"));
        // The second call comes while the first is still pending, and stateReset lets a third one
        // start, as BondSafetyNetTest checks with the return values 1 and 0.
        System.out.println("sendSafetyNetRequest: " + safetyNet.sendSafetyNetRequest());
        System.out.println("second sendSafetyNetRequest: " + safetyNet.sendSafetyNetRequest());
        safetyNet.stateReset();
        System.out.println("after stateReset, sendSafetyNetRequest: " + safetyNet.sendSafetyNetRequest());
        // The attestation answer is posted to the main looper, so result and status change only
        // once it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("getResult: " + safetyNet.getResult() + "\ngetStatusCode: " + safetyNet.getStatusCode());

        String next = System.getProperty("next");
        if (next != null) {
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(next)));
            printUrl();
            Intent forwarded = shadowOf(app).getNextStartedService();
            System.out.println("handed to " + forwarded.getComponent().getShortClassName() + ": action "
                    + forwarded.getAction() + ", data " + forwarded.getData());
        }
    }
}
