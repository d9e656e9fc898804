package com.bravitec.can2btconfiguration.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.widget.TextView;

import com.bravitec.can2btconfiguration.BTEngine.LoadingPage;
import com.bravitec.can2btconfiguration.BTEngine.MainActivity;
import com.bravitec.can2btconfiguration.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * THE START, not a test. Robolectric is the Android host here, and this does the host's part and
 * no more: it puts the AX141100Unit stand-in at UNIT_ADDRESS, launches LoadingPage as Android
 * would, starts the MainActivity intent that LoadingPage's thread asks for, and prints what the
 * main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static final String UNIT_ADDRESS = "00:80:25:41:11:00";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Launches LoadingPage and returns the MainActivity it hands over to. */
    public static ActivityController<MainActivity> launch() throws InterruptedException {
        // As on a device, the public folders (Documents, where the app keeps its files) lie in the
        // external storage directory.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ActivityController<LoadingPage> loadingPage = Robolectric.buildActivity(LoadingPage.class).setup();
        Intent next = null;
        for (int waited = 0; next == null && waited < 10000; waited += 10) {
            Thread.sleep(10);
            next = shadowOf(loadingPage.get()).getNextStartedActivity();
        }
        if (next == null)
            throw new IllegalStateException("LoadingPage started nothing");
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    @Test
    public void start() throws InterruptedException {
        new AX141100Unit(UNIT_ADDRESS, "AX141100");
        MainActivity main = launch().get();
        System.out.println("Header:  " + text(main, R.id.TagHeaderMenuControllerTxt));
        System.out.println("         " + text(main, R.id.TagHeaderTagTypeTxtId));
        System.out.println("         " + text(main, R.id.TagHeaderAddDescTxtId));
        System.out.println("Address: [" + text(main, R.id.currentBDADDR) + "]");
        System.out.println("Console: [" + text(main, R.id.command_console) + "]");
        Menu menu = ((NavigationView) main.findViewById(R.id.axio_nav_view)).getMenu();
        System.out.println("Drawer menu:");
        for (int i = 0; i < menu.size(); i++)
            System.out.println("  " + menu.getItem(i).getTitle());
    }

    private static CharSequence text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText();
    }
}
