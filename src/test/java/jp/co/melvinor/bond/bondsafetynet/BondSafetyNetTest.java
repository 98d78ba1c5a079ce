/*
 * Checks the request counter and the answer handling of BondSafetyNet against the SafetyNetClient
 * stub, which posts its answer to the main looper, so each test idles the looper before reading
 * getResult and getStatusCode. A fresh activity and BondSafetyNet are made before each test, with
 * the Play services package installed.
 */
package jp.co.melvinor.bond.bondsafetynet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.common.api.CommonStatusCodes;

import jp.co.melvinor.mh_rjp.bondActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class BondSafetyNetTest {
    private bondActivity activity;
    private BondSafetyNet safetyNet;

    @Before
    public void launch() {
        // With this package present the availability check reports success, so requests can start.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .installPackage(playServices);
        activity = Robolectric.buildActivity(bondActivity.class).setup().get();
        safetyNet = new BondSafetyNet("SafetyNetReceiver", "OnAttested", activity, "key");
    }

    @Test
    public void attestationAnswersWithNonceAndMessagesUnity() {
        // Taken before the request so the time written into the nonce can be bounded from both
        // sides.
        long before = System.currentTimeMillis();
        assertEquals(0, safetyNet.sendSafetyNetRequest());
        assertEquals(1, safetyNet.sendSafetyNetRequest());
        shadowOf(Looper.getMainLooper()).idle();

        // The result is header.payload.signature; part 1 is the payload, which holds the nonce as
        // standard Base64.
        String payload = new String(Base64.decode(safetyNet.getResult().split("\\.")[1], Base64.URL_SAFE));
        Matcher nonce = Pattern.compile("\"nonce\":\"([^\"]+)\"").matcher(payload);
        assertTrue(payload, nonce.find());
        byte[] bytes = Base64.decode(nonce.group(1), Base64.DEFAULT);
        assertEquals(52, bytes.length);
        // Of the 52 nonce bytes, 24 to 51 are text: the 15 characters of "SafetyNetNonce:" and
        // then 13 digits of milliseconds, so substring(15) is the time.
        String text = new String(bytes, 24, 28);
        assertTrue(text, text.startsWith("SafetyNetNonce:"));
        long time = Long.parseLong(text.substring(15));
        assertTrue(time >= before && time <= System.currentTimeMillis());
        assertEquals(0, safetyNet.getStatusCode());
        assertTrue(ShadowLog.getLogsForTag("Unity").get(0).msg.contains("SafetyNetReceiver.OnAttested"));
        // Once an answer has arrived the request is no longer pending and a new one starts with 0.
        assertEquals(0, safetyNet.sendSafetyNetRequest());
    }

    @Test
    public void failureKeepsResultAndMissingPlayServicesClearsIt() {
        safetyNet.sendSafetyNetRequest();
        shadowOf(Looper.getMainLooper()).idle();
        String earlier = safetyNet.getResult();

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Offline the request still starts; the failure shows only in the status, the earlier
        // result is kept, and the scripts get a second message.
        assertEquals(0, safetyNet.sendSafetyNetRequest());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CommonStatusCodes.NETWORK_ERROR, safetyNet.getStatusCode());
        assertEquals(earlier, safetyNet.getResult());
        assertEquals(2, ShadowLog.getLogsForTag("Unity").size());

        shadowOf(activity.getPackageManager()).deletePackage("com.google.android.gms");
        // Without Play services nothing starts: 3 is returned and result and status are cleared.
        assertEquals(3, safetyNet.sendSafetyNetRequest());
        assertEquals("", safetyNet.getResult());
        assertEquals(0, safetyNet.getStatusCode());
    }

    @Test
    public void stateResetLetsANewRequestStart() {
        assertEquals(0, safetyNet.sendSafetyNetRequest());
        assertEquals(1, safetyNet.sendSafetyNetRequest());
        safetyNet.stateReset();
        assertEquals(0, safetyNet.sendSafetyNetRequest());
    }
}
