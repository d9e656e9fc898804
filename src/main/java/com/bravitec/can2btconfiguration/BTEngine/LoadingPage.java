/*
 * Shows the loading layout for 1.5 seconds, then starts MainActivity and finishes itself. All of
 * this runs on a background thread, so onCreate returns at once.
 */
package com.bravitec.can2btconfiguration.BTEngine;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.bravitec.can2btconfiguration.R;

public class LoadingPage extends FragmentActivity {

    private long endLoadTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_page);

        Runnable waitTask = new Runnable() {
            public void run() {
                // The loop below checks the clock continuously, without sleeping, until this
                // deadline 1500 ms after the thread starts.
                endLoadTime = System.currentTimeMillis() + 1500;
                while(System.currentTimeMillis() < endLoadTime)
                {

                }
                // A page recreated meanwhile, on rotation say, runs its own thread to start MainActivity.
                if (isDestroyed())
                    return;
                Intent intent = new Intent(LoadingPage.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        };

        Thread t = new Thread(waitTask);

        t.start();
    }

    protected void onResume()
    {
        super.onResume();

    }
}
