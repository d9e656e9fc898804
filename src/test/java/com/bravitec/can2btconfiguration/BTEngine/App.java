package com.bravitec.can2btconfiguration.BTEngine;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bravitec.can2btconfiguration.AX141100.BTAX141100CANBusConfig;
import com.bravitec.can2btconfiguration.FileHandling.BravitecFlashContentsStore;
import com.bravitec.can2btconfiguration.R;
import com.bravitec.can2btconfiguration.stubs.AX141100Unit;
import com.bravitec.can2btconfiguration.stubs.BluetoothStack;
import com.bravitec.can2btconfiguration.stubs.Start;
import com.google.android.material.navigation.NavigationView;

import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;

/** What the user does to the app, and what the tests read back, through its own views. */
class App {
    static ActivityController<MainActivity> controller;

    /**
     * Starts the app as in a new process: the last one's links drop, and, as Robolectric keeps one
     * class loader for all tests, the app's static state is set back to what a process starts with.
     */
    static MainActivity launch() throws Exception {
        BluetoothStack.dropLinks();
        setStatic(BravitecBTHandler.class, "selectedAddress", null);
        MainActivity.bravitecRootDirectory = null;
        MainActivity.bravitecConfigFilePath = null;
        SelectBTNode.listBTNodes.clear();
        BTAX141100CANBusConfig.currentBaudRateIndex = 6;
        for (String name : new String[]{"_newFlashFileBaseName", "_newFlashFilePath", "SAFSaveConfigFileUri", "SAFDocumentFilePath"})
            setStatic(BravitecFlashContentsStore.class, name, null);
        setStatic(BravitecFlashContentsStore.class, "_newFlashFileNumber", 0);
        controller = Start.launch();
        return controller.get();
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

    static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        idle();
    }

    /** The user grants the Bluetooth permissions that the app asks for. */
    static void grantBluetooth(MainActivity main) {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    /** Puts a unit at address and connects to it from the address field with fabSelect. */
    static AX141100Unit connect(MainActivity main, String address) throws Exception {
        grantBluetooth(main);
        AX141100Unit unit = new AX141100Unit(address, "AX141100");
        ((EditText) main.findViewById(R.id.currentBDADDR)).setText(address);
        click(main, R.id.fabOptions);
        click(main, R.id.fabSelect);
        unit.answer();
        return unit;
    }

    static AlertDialog parameterDialog(MainActivity main) {
        idle();
        return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("parameter_edit")).getDialog();
    }

    /** The parameter dialog's fields: the ID type check box, then the text fields. */
    static View field(MainActivity main, int index) {
        return ((ViewGroup) ((ViewGroup) parameterDialog(main).findViewById(R.id.custom)).getChildAt(0)).getChildAt(index);
    }

    /** Types value into the parameter dialog and presses OK. */
    static void enter(MainActivity main, String value) {
        ((EditText) field(main, 0)).setText(value);
        parameterDialog(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Fills in the CAN frame editor and presses OK. */
    static void enterFrame(MainActivity main, boolean extended, String id, String length, String data) {
        ((CheckBox) field(main, 0)).setChecked(extended);
        ((EditText) field(main, 1)).setText(id);
        ((EditText) field(main, 2)).setText(length);
        ((EditText) field(main, 3)).setText(data);
        parameterDialog(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Presses a button, types value in the dialog it opens if one is given, and returns the console once the unit has answered. */
    static String send(MainActivity main, AX141100Unit unit, int button, String... value) throws Exception {
        click(main, button);
        if (value.length > 0)
            enter(main, value[0]);
        unit.answer();
        return text(main, R.id.command_console);
    }

    /** The next message the app wrote to the socket, when no unit has read it. */
    static byte[] written(MainActivity main) throws IOException {
        InputStream sink = shadowOf(main.bravitecBTHandler.btSocketCAN).getOutputStreamSink();
        byte[] message = new byte[100];
        if (sink.available() < message.length || sink.read(message) != message.length)
            return null;
        return message;
    }
}
