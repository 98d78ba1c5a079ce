// Stand-in for Unity's player (Unity is not served): a plain view that draws nothing. A message to
// the game's scripts is written to the log under the tag "Unity", which is how it shows here.
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class UnityPlayer extends View {
    public UnityPlayer(Context context) {
        super(context);
    }

    public void quit() {
        Log.i("Unity", "player quit");
    }

    /**
     * Only logs here; in Unity the named GameObject's method is called.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", "UnitySendMessage " + gameObject + "." + methodName + "(\"" + message + "\")");
    }
}
