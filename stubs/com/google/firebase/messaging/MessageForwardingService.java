// Stand-in for Firebase's Unity messaging service, which no served package holds: a plain Service
// that logs the intent it is handed and stops.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class MessageForwardingService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("MessageForwardingService", "received " + intent);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
