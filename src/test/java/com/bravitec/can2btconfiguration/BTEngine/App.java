package com.bravitec.can2btconfiguration.BTEngine;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bravitec.can2btconfiguration.AX141100.BTAX141100CANBusConfig;
import com.bravitec.can2btconfiguration.FileHandling.BravitecFlashContentsStore;
import com.bravitec.can2btconfiguration.R;
import com.bravitec.can2btconfiguration.stubs.Start;
import com.google.android.material.navigation.NavigationView;

import java.lang.reflect.Field;
import java.time.Duration;

/** What the user does to the app, and what the tests read back, through its own views. */
class App {

    /**
     * Starts the app as in a new process: Robolectric keeps one class loader for all tests, so the
     * app's static state is first set back to what a process starts with.
     */
    static MainActivity launch() throws Exception {
        setStatic(BravitecBTHandler.class, "selectedAddress", null);
        MainActivity.bravitecRootDirectory = null;
        MainActivity.bravitecConfigFilePath = null;
        SelectBTNode.listBTNodes.clear();
        BTAX141100CANBusConfig.currentBaudRateIndex = 6;
        for (String name : new String[]{"_newFlashFileBaseName", "_newFlashFilePath", "SAFSaveConfigFileUri", "SAFDocumentFilePath"})
            setStatic(BravitecFlashContentsStore.class, name, null);
        setStatic(BravitecFlashContentsStore.class, "_newFlashFileNumber", 0);
        return Start.launch();
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets a second pass, drawing view's frames, as the host would for an animation. */
    static void animate(View view) {
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            view.computeScroll();
        }
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static SharedPreferences prefs(MainActivity main) {
        return main.getSharedPreferences("CAN2BTConfiguration_Config", 0);
    }

    /** Picks a page from the drawer menu. */
    static void showPage(MainActivity main, int itemId) {
        ((NavigationView) main.findViewById(R.id.axio_nav_view)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }
}
