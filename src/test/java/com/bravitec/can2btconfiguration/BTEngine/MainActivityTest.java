/*
 * Checks the activity outside its pages: the header and 12-item drawer menu at start, and a drawer
 * item putting its page into fragment_container and saving it as current_page. Also checked are
 * the page coming back after a pause-to-resume cycle while connected, and Back closing the drawer,
 * warning, then exiting. The exit test shows what exiting writes to preferences: current_page -1,
 * configuration_mode 0 and configuration_code "empty".
 */
package com.bravitec.can2btconfiguration.BTEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bravitec.can2btconfiguration.AX141100.BTAX141100CANBusConfig;
import com.bravitec.can2btconfiguration.AX141100.BTAX141100LEDConfig;
import com.bravitec.can2btconfiguration.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

/** Start, pages, and exit. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheMainScreen() throws Exception {
        MainActivity main = App.launch();
        assertEquals("AX141100", App.text(main, R.id.TagHeaderMenuControllerTxt));
        assertEquals("CAN bus to Bluetooth unit", App.text(main, R.id.TagHeaderTagTypeTxtId));
        assertEquals("", App.text(main, R.id.currentBDADDR));
        assertEquals("", App.text(main, R.id.command_console));
        Menu menu = ((NavigationView) main.findViewById(R.id.axio_nav_view)).getMenu();
        assertEquals(12, menu.size());
        assertEquals("Configuration Mode", menu.getItem(0).getTitle().toString());
    }

    @Test
    public void drawerItemShowsItsPageAndSavesIt() throws Exception {
        MainActivity main = App.launch();
        App.showPage(main, R.id.ax141100CANBusConfig);
        assertTrue(main.get_currentFragment() instanceof BTAX141100CANBusConfig);
        assertTrue(main.get_currentFragment().isAdded());
        assertEquals(R.id.fragment_container, ((View) main.get_currentFragment().getView().getParent()).getId());
        assertEquals("CAN Bus", App.text(main, R.id.TagHeaderTagTypeTxtId));
        // Once a page fills the container, the default controller view is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.default_controller_frag).getVisibility());
        // The default of -1 makes this fail if nothing was saved.
        assertEquals(R.id.ax141100CANBusConfig, App.prefs(main).getInt("current_page", -1));
    }

    @Test
    public void pageIsRestoredOnResumeWhileConnected() throws Exception {
        MainActivity main = App.launch();
        App.connect(main, "00:80:25:41:11:00");
        App.showPage(main, R.id.ax141100LEDConfig);
        // A full pause, stop, start and resume of the same activity, and the idle lets any
        // fragment work posted on resume run before the checks.
        App.controller.pause().stop().start().resume();
        App.idle();
        assertTrue(main.get_currentFragment() instanceof BTAX141100LEDConfig);
        assertTrue(main.get_currentFragment().isVisible());
        assertEquals("LEDs", App.text(main, R.id.TagHeaderTagTypeTxtId));
    }

    @Test
    public void backClosesTheDrawerThenAsksThenExits() throws Exception {
        MainActivity main = App.launch();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // false opens the drawer without animation, and App.animate then finishes the closing so
        // isDrawerOpen reads false.
        drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        App.animate(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());

        // With the drawer closed, the first Back only shows the toast and a second one exits.
        main.onBackPressed();
        assertEquals("Press Back Again to Exit...", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        // The keys are first set away from the values that exit writes, so each check afterwards
        // proves that exit reset it.
        App.prefs(main).edit().putInt("current_page", R.id.ax141100CANBusConfig).putInt("configuration_mode", 1)
                .putString("configuration_code", "1234").commit();
        // Exiting calls System.exit. A security manager that throws from checkExit turns it into
        // an exception the test catches, and the JVM keeps running. checkPermission allows
        // everything else.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            main.onBackPressed();
            fail("the second Back did not exit");
        }
        catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        }
        finally {
            // Removed in finally so that later tests run without it even when an assertion fails.
            System.setSecurityManager(null);
        }
        assertTrue(main.isFinishing());
        SharedPreferences prefs = App.prefs(main);
        // Each default differs from the expected value, so a key that exit left unset fails.
        assertEquals(-1, prefs.getInt("current_page", 0));
        assertEquals(0, prefs.getInt("configuration_mode", 1));
        assertEquals("empty", prefs.getString("configuration_code", ""));
    }
}
