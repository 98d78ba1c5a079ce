// Stand-in for Unity's player activity (Unity is not served): an Activity that makes its
// UnityPlayer and shows it. Written from bondActivity's calls, not from Unity's files.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    /**
     * Unlike Unity's, no later lifecycle calls reach the player here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }
}
