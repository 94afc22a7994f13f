/*
 * Shows a logo screen for two seconds, then opens SignInActivity and closes itself; the back
 * button is ignored meanwhile.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.appslute.dialer.app.R;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreen extends Activity {

    Timer timer;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, and requesting it makes
        // getActionBar return a bar that can be hidden.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().hide();
        setContentView(R.layout.activity_startlogo);
        TimerTask task = new TimerTask() {
            // Runs once on the Timer's own background thread, not the UI thread.
            public final void run() {
                Intent intent = new Intent(SplashScreen.this, SignInActivity.class);
                startActivity(intent);
                finish();
            }
        };
        timer = new Timer();
        // A single run, 2000 ms after creation.
        timer.schedule(task, 2000);
    }

    /**
     * Ends the timer's thread; a screen destroyed before the delay opens nothing.
     */
    protected void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    /**
     * The empty body makes back do nothing during the splash.
     */
    public void onBackPressed() {
    }
}
