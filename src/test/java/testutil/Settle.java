package testutil;

import android.view.View;

import org.robolectric.shadows.ShadowLooper;

/** Lets the main looper and the app's background work (tasks, stub server requests) run until quiet. */
public final class Settle {
    private Settle() {
    }

    public static void settle() {
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Clicks a view, such as a dialog button, and runs what the click posts. */
    public static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }
}
