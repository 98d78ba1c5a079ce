/*
 * Extends the Unity player activity with static state that game code polls. That state covers the
 * URL scheme parts of the current intent, whether the Twitter app is installed, and a boot gate
 * for reading the expansion (OBB) file. onCreate and onNewIntent refresh the URL parts through
 * parseIntentData, and onNewIntent also forwards the intent to Firebase's
 * MessageForwardingService. checkRuntimePermission decides whether boot may proceed or
 * READ_EXTERNAL_STORAGE must be requested, and onRequestPermissionsResult records the answer in
 * noPermission. Every static helper uses the activity field, so onCreate must have run first.
 */
package jp.co.melvinor.mh_rjp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

public class bondActivity extends UnityPlayerActivity {
    /**
     * URL parts of the current intent; each parse resets them to empty, though the Uri getters can
     * leave them null when a part is absent.
     */
    private static String scheme = "";
    private static String host = "";
    private static String path = "";
    private static String query = "";
    private static String fragment = "";
    private static boolean twitterExist = false;
    /**
     * Set when an intent carries data, and stays true until resetURLSchemeNotified even if later
     * intents carry none.
     */
    private static boolean urlSchemeNotified = false;
    /**
     * Stays true until checkRuntimePermission finds that the expansion file is readable or not
     * needed; onRequestPermissionsResult does not change it.
     */
    private static boolean bootWait = true;
    /**
     * 0 means no request is pending or none is needed, 1 means granted in the dialog, and 2 means
     * denied or the request was cancelled.
     */
    private static int noPermission = 0;
    private static boolean runtimeChecked = false;
    private static String filePath = "";
    /**
     * Static reference to the most recently created instance; it is set before super.onCreate so
     * the static calls later in onCreate can use it.
     */
    private static Activity activity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any player left in the inherited field is quit and cleared before the superclass builds
        // its own.
        if (mUnityPlayer != null) {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }
        activity = this;
        super.onCreate( savedInstanceState );
        parseIntentData();

        if (isAppExist("com.twitter.android")) {
            twitterExist = true;
        }

        Log.d("bondActivity", "extended onCreate called.");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Forwards the intent to the Firebase service as a message-receive action; any failure
            // to start the service is ignored so the URL handling below still runs.
            Intent forwardIntent = new Intent(this, MessageForwardingService.class);
            forwardIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
            forwardIntent.putExtras(intent);
            forwardIntent.setData(intent.getData());
            startService(forwardIntent);
        } catch(Exception ex) {
        }
        super.onNewIntent(intent);
        // setIntent must come before parseIntentData, because that method reads getIntent rather
        // than the argument.
        setIntent(intent);
        parseIntentData();
        Log.d("bondActivity", "extended onNewIntent called.");
    }

    //インテントのURLスキーム情報を取得
    private void parseIntentData() {
        Intent intent = getIntent();
        Uri data = intent.getData();

        // All parts are cleared first so that an intent without data does not keep the previous
        // link's values.
        scheme = "";
        host = "";
        path = "";
        query = "";
        fragment = "";

        if (data != null) {
            scheme = data.getScheme();
            host = data.getHost();
            path = data.getPath();
            query = data.getQuery();
            fragment = data.getFragment();
            urlSchemeNotified = true;
        }
    }

    //URLスキーム通知の有無を取得
    public static boolean isURLSchemeNotified() {
        return urlSchemeNotified;
    }

    //URLスキーム通知フラグリセット
    public static void resetURLSchemeNotified() {
        urlSchemeNotified = false;
    }

    public static String getScheme() {
        return scheme;
    }

    public static String getHost() {
        return host;
    }

    public static String getPath() {
        return path;
    }

    public static String getQuery() {
        return query;
    }

    public static String getFragment() {
        return fragment;
    }

    //外部アプリの存在確認
    public static boolean isAppExist(String packageName) {
        boolean enabled = false;
        PackageManager manager = null;
        ApplicationInfo info = null;

        // Returns the package's enabled flag when it is installed and false when it is not found;
        // activity must already be set.
        manager = activity.getPackageManager();
        try{
            info = manager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            enabled = info.enabled;
        }catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
            enabled = false;
        }
        return enabled;
    }

    //Twitterアプリの存在確認(PC・Webブラウザは含まない)
    public static boolean isTwitterExist() {
        return twitterExist;
    }

    private static File getObbFile() {
        String mainFileName;
        File obbFile;
        // The name follows main.<versionCode>.<package>.obb inside the OBB directory; for example,
        // version 12 of package a.b gives main.12.a.b.obb.
        mainFileName = "main." + getVersionCode() + "." + activity.getPackageName() + ".obb";
        obbFile = new File(activity.getObbDir(), mainFileName);
        return obbFile;
    }

    private static long getVersionCode() {
        long versionCode;
        try{
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionCode = PackageInfoCompat.getLongVersionCode(packageInfo);
        }catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
            // A failed lookup yields 0, so the file name becomes main.0.<package>.obb.
            versionCode = 0;
        }
        return versionCode;
    }

    private static void createObbFile() {
        // Does nothing until checkRuntimePermission has stored a non-empty path; createNewFile
        // leaves an existing file untouched.
        if(!"".equals(filePath)){
            try{
                File obbFile = getObbFile();
                obbFile.createNewFile();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    //読み込み権限が無い場合のみOBBファイルを削除
    private static void deleteObbFile() {
        if(!"".equals(filePath)){
            if(ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                try{
                    File obbFile = getObbFile();
                    obbFile.delete();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true only when the input is false and filePath is non-empty and readable, and in
     * that case it first removes the OBB file if storage permission is missing. A true input is
     * returned unchanged without any file access.
     */
    private static boolean checkExpansionReadable(boolean checked) {
        if(!checked){
            if(!"".equals(filePath)){
                boolean fileRead;
                try{
                    fileRead = new File(filePath).canRead();
                }catch(Exception e){
                    e.printStackTrace();
                    fileRead = false;
                }
                if(fileRead){
                    deleteObbFile();
                    checked = true;
                }
            }
        }
        return checked;
    }

    /**
     * With checked false, the path is stored and tested; with checked true, the path from an
     * earlier call is reused. Example: if the path is readable but permission is missing, the OBB
     * file is deleted, then found unreadable, so the dialog is requested with code 1.
     */
    public static void checkRuntimePermission(boolean checked, String path) {
        if(!checked){
            filePath = path;
        }
        checked = checkExpansionReadable(checked);
        runtimeChecked = checked;

        if(checked){
            if(ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                bootWait = false;
                noPermission = 0;
            }else{
                boolean fileRead;
                try{
                    // Without the permission, boot may still go on if the OBB file itself can be
                    // read.
                    fileRead = getObbFile().canRead();
                }catch(Exception e){
                    fileRead = false;
                }
                if(fileRead){
                    bootWait = false;
                    noPermission = 0;
                }else{
                    // The answer arrives in onRequestPermissionsResult under request code 1;
                    // bootWait stays true meanwhile.
                    activity.requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                }
            }
        }else{
            // When no readable path was found, boot is released at once without asking for
            // permission.
            bootWait = false;
            noPermission = 0;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1 is handled here; other codes go to the superclass.
        if(requestCode == 1){
            if(grantResults.length > 0){
                for(int i = 0; i < permissions.length; i ++){
                    if(permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)){
                        if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
                            noPermission = 1;
                            // A grant recreates an empty OBB file under the expected name, if a
                            // path was stored.
                            createObbFile();
                        }else{
                            noPermission = 2;
                        }
                    }
                }
            }else{
                // An empty result array, as when the dialog is interrupted, counts as a denial.
                noPermission = 2;
            }
        }else{
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Polled together with getNoPermission; while this is true, noPermission tells whether the
     * dialog has been answered and how.
     */
    public static boolean getBootWait() {
        return bootWait;
    }

    public static int getNoPermission() {
        return noPermission;
    }

    public static void alertPermissionEndExit() {
        activity.finish();
    }
}
