/* Stand-in for the Unity engine host (not rebuilt): called members only. */
package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    /** Every message sent to the game, as {gameObject, method, message}. */
    public static final List<String[]> sentMessages = new ArrayList<>();

    private UnityPlayer() {
    }

    /**
     * Only logs and records; no game receives it.
     */
    public static synchronized void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
        sentMessages.add(new String[] {gameObject, method, message});
    }
}
