/*
 * Checks that AsctUtil, given the game activity, adds a full-screen layout to the content frame: a
 * close button above a WebView that loads the page URL. Pressing close must hide the layout and
 * call onCloseWebview exactly once.
 */
package game.syronor.asct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import start.Settle;

@RunWith(RobolectricTestRunner.class)
public class AsctUtilTest {

    @Test
    public void pageOpensFullScreenWithACloseButton() {
        StubServer.start();
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // A one-element array lets the anonymous subclass count calls, because a captured local
        // must be effectively final.
        final int[] closed = {0};
        AsctUtil asct = new AsctUtil(game) {
            @Override
            public void onCloseWebview() {
                closed[0]++;
            }
        };

        asct.checkAndShowWebview(null);
        Settle.settle();

        FrameLayout content = game.findViewById(android.R.id.content);
        // The page layout is taken as the content frame's last child, so it must have been added
        // after the game's own views.
        LinearLayout page = (LinearLayout) content.getChildAt(content.getChildCount() - 1);
        Button close = (Button) page.getChildAt(0);
        assertEquals("閉じる", close.getText().toString());
        assertEquals("https://www.publisher.example/asct/asct.html", shadowOf((WebView) page.getChildAt(1)).getLastLoadedUrl());
        // Whatever dialog was shown last must be dismissed by the time the page is up.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        close.performClick();
        assertEquals(View.GONE, page.getVisibility());
        assertEquals(1, closed[0]);
    }
}
