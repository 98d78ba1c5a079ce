// Stand-in for Google Play services' SafetyNet client and Google's attestation server (neither can
// run here). It answers later on the main thread: offline, an ApiException of NETWORK_ERROR; else
// an unsigned JWS whose payload holds the nonce, the time and the calling app's package.
package com.google.android.gms.safetynet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class SafetyNetClient {
    private static final int JWS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
    private final Context context;

    SafetyNetClient(Context context) {
        this.context = context;
    }

    /**
     * The apiKey is ignored here, while the real client sends it with the request to Google's
     * attestation server.
     */
    public Task<SafetyNetApi.AttestationResponse> attest(final byte[] nonce, String apiKey) {
        final TaskCompletionSource<SafetyNetApi.AttestationResponse> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo network = cm.getActiveNetworkInfo();
                if (network == null || !network.isConnected()) {
                    source.setException(new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR)));
                    return;
                }
                String payload = "{\"nonce\":\"" + Base64.encodeToString(nonce, Base64.NO_WRAP)
                        + "\",\"timestampMs\":" + System.currentTimeMillis()
                        + ",\"apkPackageName\":\"" + context.getPackageName() + "\"}";
                // The JWS is unsigned, with alg none and an empty third part, while the real
                // service returns a signed JWS.
                source.setResult(new SafetyNetApi.AttestationResponse(
                        Base64.encodeToString("{\"alg\":\"none\"}".getBytes(), JWS) + "."
                        + Base64.encodeToString(payload.getBytes(), JWS) + "."));
            }
        });
        return source.getTask();
    }
}
