/*
 * Launches bondActivity under Robolectric and checks the statics it sets for the game's scripts:
 * URL parts from the launching or a new intent, installed-app checks, and the storage permission
 * flow around the OBB file. Package installs and granted permissions go through the app's
 * Robolectric shadows, and the activity's permission callback is called by hand with the user's
 * answer. Private statics that the flow reads are preset by reflection so each case starts from a
 * known bootWait and noPermission.
 */
package jp.co.melvinor.mh_rjp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.firebase.messaging.MessageForwardingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class BondActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A null url gives an ACTION_MAIN launch, anything else ACTION_VIEW; setup() carries the
     * activity through create, start and resume.
     */
    private ActivityController<bondActivity> launch(Uri url) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (url != null) {
            intent = new Intent(Intent.ACTION_VIEW, url);
        }
        return Robolectric.buildActivity(bondActivity.class, intent).setup();
    }

    /**
     * The enabled flag sits on applicationInfo, so a package can be installed yet disabled, which
     * isAppExist reports as false.
     */
    private void install(String packageName, boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = enabled;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Fields are found by name, so renaming bootWait or noPermission in bondActivity makes these
     * tests throw NoSuchFieldException.
     */
    private static void setStatic(String name, Object value) throws Exception {
        Field field = bondActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Test
    public void urlLaunchGivesPartsUntilResetAndPlainLaunchClearsThem() {
        launch(Uri.parse("mhrjp://login/callback?token=abc#top"));
        assertTrue(bondActivity.isURLSchemeNotified());
        assertEquals("mhrjp", bondActivity.getScheme());
        assertEquals("login", bondActivity.getHost());
        assertEquals("/callback", bondActivity.getPath());
        assertEquals("token=abc", bondActivity.getQuery());
        assertEquals("top", bondActivity.getFragment());
        bondActivity.resetURLSchemeNotified();
        assertFalse(bondActivity.isURLSchemeNotified());

        // A plain launch clears the flag and sets the parts to empty strings, not null.
        launch(null);
        assertFalse(bondActivity.isURLSchemeNotified());
        assertEquals("", bondActivity.getScheme());
        assertEquals("", bondActivity.getHost());
        assertEquals("", bondActivity.getPath());
    }

    @Test
    public void newIntentIsForwardedToMessagingAndParsed() {
        ActivityController<bondActivity> controller = launch(null);
        Intent next = new Intent(Intent.ACTION_VIEW, Uri.parse("mhrjp://event/open?id=7"));
        next.putExtra("from", "push");
        controller.newIntent(next);

        // The new intent is handed on as a started service with the RECEIVE action, its extras and
        // its data, and is also parsed like a launch URL.
        Intent forwarded = shadowOf(app).getNextStartedService();
        assertEquals(MessageForwardingService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals("push", forwarded.getStringExtra("from"));
        assertEquals(next.getData(), forwarded.getData());
        assertTrue(bondActivity.isURLSchemeNotified());
        assertEquals("event", bondActivity.getHost());
        assertEquals("id=7", bondActivity.getQuery());
    }

    @Test
    public void appCheckNeedsAnInstalledEnabledPackage() {
        install("com.twitter.android", true);
        install("com.example.off", false);
        launch(null);
        assertTrue(bondActivity.isTwitterExist());
        assertTrue(bondActivity.isAppExist("com.twitter.android"));
        // A disabled package counts as absent, the same as one never installed.
        assertFalse(bondActivity.isAppExist("com.example.off"));
        assertFalse(bondActivity.isAppExist("com.example.absent"));
    }

    @Test
    public void readablePathWithoutPermissionRequestsItAndGrantCreatesMainObb() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard"); // the device's storage, which holds the OBB folder
        bondActivity activity = launch(null).get();
        // A real temporary file, so the path passed in exists and is readable.
        File expansion = File.createTempFile("expansion", ".obb");
        setStatic("bootWait", true);
        setStatic("noPermission", 0);
        bondActivity.checkRuntimePermission(false, expansion.getPath());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request uses code 1 and leaves bootWait and noPermission as they were until the
        // answer comes.
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertTrue(bondActivity.getBootWait());
        assertEquals(0, bondActivity.getNoPermission());

        // The main OBB file is named main.1.<package>.obb in the app's OBB folder and exists only
        // after a grant.
        File obb = new File(activity.getObbDir(), "main.1.jp.co.melvinor.mh_rjp.obb");
        assertFalse(obb.exists());
        activity.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, bondActivity.getNoPermission());
        assertTrue(obb.exists());

        // A denial, or an empty result array as when the request is cancelled, sets noPermission
        // to 2.
        activity.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(2, bondActivity.getNoPermission());
        setStatic("noPermission", 0);
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[0]);
        assertEquals(2, bondActivity.getNoPermission());
    }

    @Test
    public void bootGoesOnWithoutRequestForEmptyPathOrHeldPermission() throws Exception {
        bondActivity activity = launch(null).get();
        setStatic("bootWait", true);
        setStatic("noPermission", 2);
        // An empty path ends the wait without a request and also resets noPermission from 2 to 0.
        bondActivity.checkRuntimePermission(false, "");
        assertFalse(bondActivity.getBootWait());
        assertEquals(0, bondActivity.getNoPermission());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        setStatic("bootWait", true);
        // With the permission already held, an existing path also ends the wait and no request is
        // made.
        bondActivity.checkRuntimePermission(false, File.createTempFile("expansion", ".obb").getPath());
        assertFalse(bondActivity.getBootWait());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void alertPermissionEndExitFinishesTheActivity() {
        bondActivity activity = launch(null).get();
        // alertPermissionEndExit is static yet acts on the launched activity, as its finishing
        // state shows.
        bondActivity.alertPermissionEndExit();
        assertTrue(activity.isFinishing());
    }
}
