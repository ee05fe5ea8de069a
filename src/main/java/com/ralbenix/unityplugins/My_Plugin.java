/*
 * Reports the device's time since boot in milliseconds, deep sleep included.
 */
package com.ralbenix.unityplugins;

import android.os.SystemClock;

public class My_Plugin {

    public static long GetUpTime() {
        return SystemClock.elapsedRealtime();
    }
}
