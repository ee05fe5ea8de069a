package start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.robolectric.shadows.ShadowLooper;

/**
 * Lets the main looper and the app's background work (its tasks and executors, talking to the stub
 * servers) run until all is quiet: the main looper idle and no such thread running, for a while.
 */
public final class Settle {
    /**
     * Upper bound on the whole wait, 15 s; after it the loop stops even if threads are still busy.
     */
    private static final long LIMIT_MS = 15000;
    private static final int QUIET_ROUNDS = 5;

    private Settle() {
    }

    public static void settle() {
        long deadline = System.currentTimeMillis() + LIMIT_MS;
        int quiet = 0;
        while (quiet < QUIET_ROUNDS && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            // A round counts only if no matching thread is running and the main looper is idle;
            // any busy round resets the count, so quiet means 5 rounds in a row, at least 5 × 20
            // ms = 100 ms.
            quiet = (!backgroundBusy() && shadowOf(Looper.getMainLooper()).isIdle()) ? quiet + 1 : 0;
        }
        // Runs what the last round posted, also when the time limit ended the loop.
        ShadowLooper.idleMainLooper();
    }

    /** Clicks a view, such as a dialog button, and runs what the click posts. */
    public static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static boolean backgroundBusy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            // Only threads named like AsyncTask threads or default executor pools count, and only
            // while RUNNABLE; blocked or waiting ones do not.
            if ((name.startsWith("AsyncTask") || name.startsWith("pool-")) && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }
}
