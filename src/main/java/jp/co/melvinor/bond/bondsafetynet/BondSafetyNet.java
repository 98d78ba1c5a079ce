/*
 * Runs a SafetyNet attestation for a Unity game and reports the outcome back by polling.
 * sendSafetyNetRequest checks Play services, builds a nonce with createNonce and starts
 * client.attest. The success or failure listener then stores either the JWS string or an error
 * status code, and sends an empty Unity message to the configured object and method. Unity then
 * reads getResult and getStatusCode. The state field blocks a second request while one is pending,
 * and stateReset clears that block.
 */
package jp.co.melvinor.bond.bondsafetynet;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

public class BondSafetyNet {
	
	/**
	 * Return codes of sendSafetyNetRequest; the values 0 and 1 also serve as values of state, and
	 * 2 is what state becomes once a listener has run.
	 */
	public static final int SAFETYNET_API_REQUEST_SUCCESS 				= 0;
	public static final int SAFETYNET_API_REQUEST_STATE_ERROR			= 1;
	public static final int SAFETYNET_API_REQUEST_IS_NOT_CONNECTED 		= 2;
	public static final int SAFETYNET_API_REQUEST_PLAYSERVICES_UPDATE 	= 3;
	
	private Activity activity = null;

    private final Random random = new SecureRandom();
    /**
     * Nonce of the latest request, rebuilt on every call that gets past the checks.
     */
    private byte[] nonce;
	/**
	 * JWS returned by the last successful attestation; empty before that or after a Play services
	 * failure.
	 */
	private String jwsResult = "";
	/**
	 * Holds 0, an ApiException status code, or DEVELOPER_ERROR for any other exception, as set by
	 * the listeners.
	 */
	private int statusCode = SAFETYNET_API_REQUEST_SUCCESS;
	/**
	 * Holds 1 while an attestation is pending; sendSafetyNetRequest refuses to start while it
	 * holds 1, and both listeners set it to 2 when they finish.
	 */
	private int state = SAFETYNET_API_REQUEST_SUCCESS;
	private String gameObject;
	private String unityMethod;
	private String apiKey;

    /**
     * コンストラクタ
     */
	public BondSafetyNet(String objectName, String methodName, Activity activity, String apiKey) {
		Log.i("BondSafetyNet", "BondSafetyNet created.");
		this.gameObject = objectName;
		this.unityMethod = methodName;
		this.activity = activity;

        // A missing key only logs a warning; the key is still stored and passed to attest as
        // given.
        if (TextUtils.isEmpty(apiKey)) {
            Log.w("BondSafetyNet", "Google Device Verification Api Key not defined, cannot properly validate safety net response without it." +
                    " See https://developer.android.com/google/play/safetynet/start.html#verify-compat-check");
        }

		this.apiKey = apiKey;
	}

    /**
     * SafetyNetのリクエストを送る
     */
    public int sendSafetyNetRequest() {
		Log.i("BondSafetyNet", "sendSafetyNetRequest called.");
        Context context = activity.getApplicationContext();
		//既にステートエラー
        if (state == SAFETYNET_API_REQUEST_STATE_ERROR) {
            Log.e("BondSafetyNet", "SafetyNetAPI request failed. state error.");
			return SAFETYNET_API_REQUEST_STATE_ERROR;
        }else {
			// Any result other than SUCCESS, such as a missing, disabled or outdated Play services
			// install, clears the previous result and returns 3 without changing state, so the
			// caller may try again.
			int gpsUpdate = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
			if (gpsUpdate != ConnectionResult.SUCCESS) {
				Log.e("BondSafetyNet", "SafetyNetAPI request failed. GooglePlayServices update required.");
				jwsResult = "";
				statusCode = SAFETYNET_API_REQUEST_SUCCESS;
				return SAFETYNET_API_REQUEST_PLAYSERVICES_UPDATE;
			}
        }

        //ステートフラグを1に
        state = SAFETYNET_API_REQUEST_STATE_ERROR;

		// The timestamp text is appended after 24 random bytes; for example "SafetyNetNonce:12345"
		// is 20 bytes, giving a 44-byte nonce.
		String nonceData = "SafetyNetNonce:" + System.currentTimeMillis();
        nonce = createNonce(nonceData);
		statusCode = SAFETYNET_API_REQUEST_SUCCESS;

		SafetyNetClient client = SafetyNet.getClient(activity);
		// Both listeners are bound to activity, so they are removed if the activity stops before
		// the task completes; the method returns 0 at once and the real outcome arrives later.
		Task<SafetyNetApi.AttestationResponse> task = client.attest(nonce, apiKey);
			task.addOnSuccessListener(activity, successListener)
			.addOnFailureListener(activity, failureListener);

		return SAFETYNET_API_REQUEST_SUCCESS;
	}
	
	/**
	 * Setting state back to 0 also lifts the pending-request block if no listener ever ran.
	 */
	public void stateReset() {
		state = SAFETYNET_API_REQUEST_SUCCESS;
	}

	private OnSuccessListener<SafetyNetApi.AttestationResponse> successListener =
			new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
				@Override
				public void onSuccess(SafetyNetApi.AttestationResponse response) {
					jwsResult = response.getJwsResult();
					Log.i("BondSafetyNet", "Success! SafetyNet result:\n" + jwsResult + "\n");

					// The message carries no data; the receiver must call getResult to read the
					// JWS.
					UnityPlayer.UnitySendMessage(gameObject, unityMethod, "");
					state = SAFETYNET_API_REQUEST_IS_NOT_CONNECTED;
				}
			};

	private OnFailureListener failureListener = new OnFailureListener() {
		@Override
		public void onFailure(Exception e) {
			if (e instanceof ApiException) {
				ApiException apiException = (ApiException) e;
				// statusCode is stored before the Unity message is sent, so the receiver can read
				// it through getStatusCode.
				statusCode = apiException.getStatusCode();
				Log.e("BondSafetyNet",
						"Error: " + CommonStatusCodes.getStatusCodeString(statusCode) + ": " + apiException.getMessage());
			} else {
				Log.e("BondSafetyNet",
						"ERROR!"+e.getMessage());
				statusCode = CommonStatusCodes.DEVELOPER_ERROR;
			}

			UnityPlayer.UnitySendMessage(gameObject, unityMethod, "");
			state = SAFETYNET_API_REQUEST_IS_NOT_CONNECTED;
		}
	};

	//ランダムな24バイトの後ろにデータを連結してnonceを作る
	private byte[] createNonce(String data) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] randomBytes = new byte[24];
		random.nextBytes(randomBytes);

		try {
			bytes.write(randomBytes);
			// getBytes uses the platform default charset; on an IOException the method returns
			// null instead of a nonce.
			bytes.write(data.getBytes());
		} catch (IOException e) {
			return null;
		}
		return bytes.toByteArray();
	}

	public String getResult(){
		return jwsResult;
	}

	public int getStatusCode(){
		return statusCode;
	}
}
