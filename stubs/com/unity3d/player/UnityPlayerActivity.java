/* Stand-in for the Unity engine host (not rebuilt): called members only. */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** The game activity that the launch chain ends in. */
public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText("Unity game");
        setContentView(view);
    }
}
