/*
 * Tests the Bluetooth side of the app: scanning and the device list, permission handling,
 * connecting by picking a device, by fabSelect or by a long press on the address field, losing the
 * link, and how the unit's replies reach the console. The status colour is read from the spacer
 * view's background. The scan helper runs discovery through BluetoothStack and returns the
 * framework dialog that lists the devices. fromUnit writes raw reply bytes into the socket's input
 * feeder and waits until the console changes. Each test starts with App.launch, so the links and
 * static state from earlier tests are reset.
 */
package com.bravitec.can2btconfiguration.BTEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.bravitec.can2btconfiguration.R;
import com.bravitec.can2btconfiguration.stubs.AX141100Unit;
import com.bravitec.can2btconfiguration.stubs.BluetoothStack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Scan, pick a device, reconnect, connect from the field, link lost, and the unit's replies. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    static final String ADDRESS = "00:80:25:41:11:00";

    /**
     * This works only while the background is a ColorDrawable; the tests compare the result with
     * Color.GREEN for a connection and Color.RED otherwise.
     */
    static int status(MainActivity main) {
        return ((ColorDrawable) main.findViewById(R.id.spacer_tv).getBackground()).getColor();
    }

    /** Scans, finding the unit twice and a second one, and returns the device list dialog. */
    static AlertDialog scan(MainActivity main, AX141100Unit unit) {
        // Without this grant, fabScan only asks for the permission and does not start discovery,
        // as scanWithoutThePermissionOnlyAsksForIt shows.
        App.grantBluetooth(main);
        App.click(main, R.id.fabOptions);
        App.click(main, R.id.fabScan);
        AX141100Unit other = new AX141100Unit("00:80:25:41:11:01", "AX141100B");
        // The first unit is reported twice, so a list of two entries shows that duplicate
        // addresses are dropped.
        BluetoothStack.discover(main, unit, other, unit);
        return deviceList(main);
    }

    /** The device list dialog that a scan opened. */
    static AlertDialog deviceList(MainActivity main) {
        // The list is a framework fragment, so it is looked up through getFragmentManager and not
        // the support manager.
        return (AlertDialog) ((SelectBTNode) main.getFragmentManager().findFragmentByTag("new_list_of_devices")).getDialog();
    }

    @Test
    public void scanListsEachDeviceFoundOnce() throws Exception {
        MainActivity main = App.launch();
        AlertDialog devices = scan(main, new AX141100Unit(ADDRESS, "AX141100"));
        assertEquals("Device scan started...", ShadowToast.getTextOfLatestToast());
        // The scan is still running while results are listed, yet the list header's progress bar
        // is already hidden.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        ListView list = devices.findViewById(R.id.listView_available_bt_devices);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("AX141100 " + ADDRESS, list.getAdapter().getItem(0));
        assertEquals("AX141100B 00:80:25:41:11:01", list.getAdapter().getItem(1));
        assertEquals(View.INVISIBLE, devices.findViewById(R.id.progressbar_btlist_header).getVisibility());
    }

    @Test
    public void aDeviceFoundAfterTheScreenIsRecreatedDuringAScanIsListed() throws Exception {
        MainActivity main = App.launch();
        App.grantBluetooth(main);
        App.click(main, R.id.fabOptions);
        App.click(main, R.id.fabScan);
        // Discovery has started before the activity is rebuilt. A device found afterwards must
        // reach the new activity's list, so the variable main is replaced by the new instance.
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        App.idle();
        App.controller.recreate();
        main = App.controller.get();
        BluetoothDevice unit = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(unit).setName("AX141100");
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, unit));
        App.idle();
        ListView list = deviceList(main).findViewById(R.id.listView_available_bt_devices);
        assertEquals("AX141100 " + ADDRESS, list.getAdapter().getItem(0));
    }

    @Test
    public void scanWithoutThePermissionOnlyAsksForIt() throws Exception {
        MainActivity main = App.launch();
        App.click(main, R.id.fabOptions);
        App.click(main, R.id.fabScan);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // Scanning without the Bluetooth grant makes a permission request with code 2 and starts
        // no discovery.
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    @Test
    public void pickingADeviceConnectsAndSavesIt() throws Exception {
        MainActivity main = App.launch();
        AX141100Unit unit = new AX141100Unit(ADDRESS, "AX141100");
        ListView list = scan(main, unit).findViewById(R.id.listView_available_bt_devices);
        // Clicks the first row using its own view, with position 0 and id 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        unit.answer();
        assertEquals(ADDRESS, App.text(main, R.id.currentBDADDR));
        assertEquals(ADDRESS, App.prefs(main).getString("current_bdaddr", ""));
        assertEquals(Color.GREEN, status(main));
        assertTrue(App.text(main, R.id.command_console).contains("CONNECTED TO:"));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // The list closed for good: it doesn't come back when the screen is rebuilt.
        assertNull(main.getFragmentManager().findFragmentByTag("new_list_of_devices"));
    }

    @Test
    public void cancellingTheDeviceListStopsTheScan() throws Exception {
        MainActivity main = App.launch();
        AlertDialog devices = scan(main, new AX141100Unit(ADDRESS, "AX141100"));
        devices.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.idle();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals("Cancel BT device selection", ShadowToast.getTextOfLatestToast());
        assertFalse(devices.isShowing());
    }

    @Test
    public void selectReconnectsToTheAddressInTheField() throws Exception {
        MainActivity main = App.launch();
        App.click(main, R.id.fabOptions);
        App.click(main, R.id.fabSelect);
        // The address field is empty here, so fabSelect has nothing to connect to and only shows a
        // toast.
        assertEquals("No devices available!", ShadowToast.getTextOfLatestToast());

        ((EditText) main.findViewById(R.id.currentBDADDR)).setText("00:80:25:41:11:09");
        App.click(main, R.id.fabOptions);
        // No unit exists at this address, so the connection fails, the status turns red and the
        // failure toast names the address.
        App.click(main, R.id.fabSelect);
        assertEquals(Color.RED, status(main));
        assertEquals("Unable to Connect to 00:80:25:41:11:09. Please Try Again", ShadowToast.getTextOfLatestToast());

        AX141100Unit unit = App.connect(main, ADDRESS);
        assertEquals(Color.GREEN, status(main));
        // Pressed again while connected: the link is closed and opened anew.
        App.click(main, R.id.fabOptions);
        App.click(main, R.id.fabSelect);
        unit.answer();
        assertTrue(main.bravitecBTHandler.btSocketCAN.isConnected());
        // Splitting on the marker gives one more piece than there are markers; "a CONNECTED TO b
        // CONNECTED TO c" gives three pieces, which means two connects.
        assertEquals(2, App.text(main, R.id.command_console).split("CONNECTED TO").length - 1);
    }

    @Test
    public void longPressOnTheAddressConnectsAndResendsTheConfigurationCode() throws Exception {
        // Saved by an earlier session: the device picked and configuration mode entered.
        RuntimeEnvironment.getApplication().getSharedPreferences("CAN2BTConfiguration_Config", 0).edit()
                .putString("current_bdaddr", ADDRESS).putInt("configuration_mode", 1).putString("configuration_code", "4711").commit();
        MainActivity main = App.launch();
        App.grantBluetooth(main);
        AX141100Unit unit = new AX141100Unit(ADDRESS, "AX141100");
        assertEquals(ADDRESS, App.text(main, R.id.currentBDADDR));
        main.findViewById(R.id.currentBDADDR).performLongClick();
        // The long press opens an androidx AlertDialog, unlike the framework dialogs used
        // elsewhere, so the cast names that class in full.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        // A single answer pass covers both the connect and the configuration-mode command that
        // follows it.
        unit.answer();
        String console = App.text(main, R.id.command_console);
        assertTrue(console.contains("CONNECTED TO:"));
        assertTrue(console.contains("ENTER CONFIGURATION MODE, status 0x00"));
        assertEquals(Color.GREEN, status(main));
    }

    @Test
    public void longPressRefusesAShortAddress() throws Exception {
        MainActivity main = App.launch();
        EditText address = main.findViewById(R.id.currentBDADDR);
        // Eight characters are too short for an address. The long press only shows a toast, and
        // since no dialog has been shown in this test, the latest dialog stays null.
        address.setText("00:80:25");
        address.performLongClick();
        assertEquals("MAC Address Invalid. Please scan for new device.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void lostLinkTurnsTheStatusRedAndShowsTheDefaultView() throws Exception {
        MainActivity main = App.launch();
        App.connect(main, ADDRESS);
        App.showPage(main, R.id.ax141100LEDConfig);
        // The broadcast carries no device extra, and the app still treats it as the link being
        // lost.
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        App.idle();
        assertEquals(Color.RED, status(main));
        assertEquals("Device Disconnected... ", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.default_controller_frag).getVisibility());
        assertEquals("CAN bus to Bluetooth unit", App.text(main, R.id.TagHeaderTagTypeTxtId));
        assertFalse(BTApplication.getConnectionEstablished());
    }

    /** The colour of the console's last status: green for 0, red otherwise. */
    static int lastStatusColour(MainActivity main) {
        // The console text is read as a Spanned. If it held no ForegroundColorSpan, spans.length -
        // 1 would be -1 and the lookup would throw.
        Spanned console = (Spanned) ((android.widget.TextView) main.findViewById(R.id.command_console)).getText();
        ForegroundColorSpan[] spans = console.getSpans(0, console.length(), ForegroundColorSpan.class);
        return spans[spans.length - 1].getForegroundColor();
    }

    @Test
    public void repliesShowTheirStatusInColourAndBadChecksumsAsMismatch() throws Exception {
        MainActivity main = App.launch();
        AX141100Unit unit = App.connect(main, ADDRESS);
        App.showPage(main, R.id.ax141100RTCConfig);
        App.send(main, unit, R.id.button_stime, "1 2 3 4 5 6 7");
        assertTrue(App.text(main, R.id.command_console).endsWith("SET TIME, status 0x00"));
        assertEquals(Color.GREEN, lastStatusColour(main));

        // The unit refuses a command (status 3), then a reply is corrupted on the link.
        fromUnit(main, AX141100Unit.frame((byte) 'v', new byte[]{0x51, 3}));
        assertTrue(App.text(main, R.id.command_console).endsWith("SET TIME, status 0x03"));
        assertEquals(Color.RED, lastStatusColour(main));
        byte[] corrupted = AX141100Unit.frame((byte) 'v', new byte[]{0x51, 0});
        // This changes one byte of a reply that is already built, so the reply no longer matches
        // its checksum.
        corrupted[3] = 1;
        fromUnit(main, corrupted);
        assertTrue(App.text(main, R.id.command_console).contains("CRC MISMATCH!"));
    }

    @Test
    public void aReplyReadWhileThePreviousWaitsForTheMainThreadKeepsBothWhole() throws Exception {
        MainActivity main = App.launch();
        App.connect(main, ADDRESS);
        App.showPage(main, R.id.ax141100RTCConfig);
        // The main thread handles neither reply until both have been read from the link.
        for (byte status : new byte[]{0, 3}) {
            shadowOf(main.bravitecBTHandler.btSocketCAN).getInputStreamFeeder().write(AX141100Unit.frame((byte) 'v', new byte[]{0x51, status}));
            shadowOf(main.bravitecBTHandler.btSocketCAN).getInputStreamFeeder().flush();
            // The loop waits, for up to about 5000 tries, until the reader has taken every byte
            // off the stream, then allows 100 ms more. App.idle is not called in between, so the
            // main looper has handled neither reply when the second one is read.
            for (int waited = 0; main.bravitecBTHandler.btSocketCAN.getInputStream().available() > 0 && waited < 5000; waited++)
                Thread.sleep(1);
            Thread.sleep(100);
        }
        // The two replies are handled only at this point, and they must come out in order as two
        // separate whole lines.
        App.idle();
        assertTrue(App.text(main, R.id.command_console).endsWith("SET TIME, status 0x00\nSET TIME, status 0x03"));
    }

    /** Writes message to the app as the link delivers it, and waits until the app has handled it. */
    static void fromUnit(MainActivity main, byte[] message) throws Exception {
        String before = App.text(main, R.id.command_console);
        shadowOf(main.bravitecBTHandler.btSocketCAN).getInputStreamFeeder().write(message);
        shadowOf(main.bravitecBTHandler.btSocketCAN).getInputStreamFeeder().flush();
        // The main looper is idled on each try until the console text changes, for up to 5000
        // tries of 1 ms. If it never changes, the method returns without error and the caller's
        // assertions fail.
        for (int waited = 0; App.text(main, R.id.command_console).equals(before) && waited < 5000; waited++) {
            Thread.sleep(1);
            App.idle();
        }
    }
}
