/*
 * Drives the parameter dialog from pages of a launched, connected activity and checks three
 * outcomes. An entered value is written to the socket as a framed command. Edit on a stored CAN
 * frame reopens that frame with its fields filled in. Cancel writes nothing and shows a toast.
 */
package com.bravitec.can2btconfiguration.BTEngine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.bravitec.can2btconfiguration.R;
import com.bravitec.can2btconfiguration.stubs.AX141100Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The parameter dialog, as the pages open it. */
@RunWith(RobolectricTestRunner.class)
public class EditParameterDialogFragmentTest {

    /**
     * The order matters: launch, connect, show the page, then let the unit answer, so the page's
     * opening requests are handled and printed before a test presses anything.
     */
    static MainActivity connectedPage(int page) throws Exception {
        MainActivity main = App.launch();
        AX141100Unit unit = App.connect(main, "00:80:25:41:11:00");
        App.showPage(main, page);
        unit.answer();
        return main;
    }

    @Test
    public void valueReachesTheSocketAsTheCommandsBytes() throws Exception {
        MainActivity main = connectedPage(R.id.ax141100CANBusConfig);
        App.click(main, R.id.button_canbr);
        App.enter(main, "5");
        // Only the first 8 bytes, the command frame itself, are compared, since the written
        // message runs on past them.
        byte[] written = App.written(main);
        // 'g', length 4, SET_CAN_BAUDRATE, 5, then CRC32 of those 4 bytes, least significant byte first.
        assertArrayEquals(new byte[]{'g', 4, 0x05, 5, (byte) 0xB0, (byte) 0xB8, (byte) 0xA1, (byte) 0x8D},
                Arrays.copyOf(written, 8));
    }

    @Test
    public void editOpensAStoredFramePrefilled() throws Exception {
        MainActivity main = connectedPage(R.id.ax141100CANScope);
        App.click(main, R.id.can_txmsg);
        App.enterFrame(main, true, "18FEF100", "3", "AA:BB:CC");
        App.click(main, R.id.button_addmsgsend);
        // Item 0 is the frame just added, and the neutral button of its options reopens it in the
        // parameter dialog.
        CANScopeTest.frameOption(main.findViewById(R.id.llax141100CANScopeFrame), 0, DialogInterface.BUTTON_NEUTRAL);   // Edit
        // The dialog's fields are read by position: the checkbox set by enterFrame's true, then
        // ID, length and data, each holding exactly what was typed.
        assertTrue(((CheckBox) App.field(main, 0)).isChecked());
        assertEquals("18FEF100", ((EditText) App.field(main, 1)).getText().toString());
        assertEquals("3", ((EditText) App.field(main, 2)).getText().toString());
        assertEquals("AA:BB:CC", ((EditText) App.field(main, 3)).getText().toString());
    }

    @Test
    public void cancelSendsNothing() throws Exception {
        MainActivity main = connectedPage(R.id.ax141100CANBusConfig);
        App.click(main, R.id.button_canbr);
        App.parameterDialog(main).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.idle();
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
        // A null from written shows that nothing at all reached the socket, not even an empty
        // message.
        assertNull(App.written(main));
    }
}
