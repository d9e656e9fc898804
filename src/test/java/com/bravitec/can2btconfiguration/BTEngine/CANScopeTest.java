/*
 * Tests the CAN scope page: a frame is defined through the frame editor dialog, kept in a list or
 * sent, and the unit's echo is read back from the scope text. openScope first sets two CAN bus
 * page values through their parameter dialogs, the TX echo and the multi-frame setting, and then
 * opens the scope. The scope text is split on "\n\r". The first piece comes before any frame and
 * is not checked, and each later piece is one frame, numbered from 0001.
 */
package com.bravitec.can2btconfiguration.BTEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.widget.ListView;

import com.bravitec.can2btconfiguration.R;
import com.bravitec.can2btconfiguration.stubs.AX141100Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The CAN scope page. */
@RunWith(RobolectricTestRunner.class)
public class CANScopeTest {
    /**
     * Set by openScope, which every test calls first, so each test gets a fresh launch and a newly
     * connected unit.
     */
    MainActivity main;
    AX141100Unit unit;

    /** Connects, sets the CAN bus page's values and opens the scope. */
    void openScope(String txEcho, String multiFrame) throws Exception {
        main = App.launch();
        unit = App.connect(main, "00:80:25:41:11:00");
        App.showPage(main, R.id.ax141100CANBusConfig);
        // Each value is typed into the dialog that the button opens, and the unit answers before
        // the next step.
        App.send(main, unit, R.id.button_echotx, txEcho);
        App.send(main, unit, R.id.button_multiCanFrame, multiFrame);
        App.showPage(main, R.id.ax141100CANScope);
    }

    String pendingFrame(boolean extended, String id, String length, String data) {
        // Tapping the pending-frame label opens the frame editor. enterFrame sets the check box,
        // ID, length and data in that order and presses OK, and the label then shows the frame,
        // for example "  ID: 0x123  Len: 2  Data: 01:02".
        App.click(main, R.id.can_txmsg);
        App.enterFrame(main, extended, id, length, data);
        return App.text(main, R.id.can_txmsg);
    }

    String scope() {
        return App.text(main, R.id.can_scope);
    }

    ListView frames() {
        return main.findViewById(R.id.llax141100CANScopeFrame);
    }

    /** Long-presses a stored frame and picks an option of its dialog. */
    static void frameOption(ListView frames, int position, int button) {
        // The long-click listener is called directly with a null view, using position for both the
        // position and the id. The option is then pressed on the newest framework dialog.
        frames.getOnItemLongClickListener().onItemLongClick(frames, null, position, position);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        App.idle();
    }

    @Test
    public void framesAreKeptDeletedAndSentBackIntoTheScope() throws Exception {
        openScope("1", "0");
        assertEquals("  ID: 0x123  Len: 2  Data: 01:02", pendingFrame(false, "123", "2", "01:02"));
        // The data is passed on as typed, so the ':' separators stay in the command text.
        assertEquals("txcanframe_std 123 2 01:02", main.get_currentFragment().CANMessageCommand);
        App.click(main, R.id.button_addmsgsend);
        assertEquals("  ID: 0x18FEF100  Len: 3  Data: AA-BB-CC", pendingFrame(true, "18FEF100", "3", "AA-BB-CC"));
        assertEquals("txcanframe_ext 18FEF100 3 AA-BB-CC", main.get_currentFragment().CANMessageCommand);
        App.click(main, R.id.button_addmsgsend);
        pendingFrame(false, "7E8", "1", "55");
        App.click(main, R.id.button_addmsgsend);
        // Adding a frame to the list clears the pending frame, and the label goes back to its
        // prompt.
        assertEquals("Tap to define a CAN frame to send", App.text(main, R.id.can_txmsg));
        assertEquals(3, frames().getAdapter().getCount());

        frameOption(frames(), 0, DialogInterface.BUTTON_POSITIVE);   // Delete
        assertEquals(2, frames().getAdapter().getCount());
        // After the first entry is deleted, the list is renumbered from "1." and each label
        // follows the number after a period and a space.
        assertEquals("1.   ID: 0x18FEF100  Len: 3  Data: AA-BB-CC", frames().getAdapter().getItem(0));
        assertEquals("2.   ID: 0x7E8  Len: 1  Data: 55", frames().getAdapter().getItem(1));

        // The list is kept across pages.
        App.showPage(main, R.id.ax141100LEDConfig);
        App.showPage(main, R.id.ax141100CANScope);
        assertEquals(2, frames().getAdapter().getCount());

        pendingFrame(false, "321", "1", "09");
        App.click(main, R.id.button_msgsend);
        unit.answer();
        String[] lines = scope().split("\n\r");
        assertEquals(4, lines.length);
        // The pending frame is printed first, then each stored frame in list order. Every line
        // shows a four-digit counter, the ID padded to a fixed width, the length, and the data
        // bytes separated by spaces.
        assertTrue(lines[1], lines[1].startsWith("0001 0x321       1  09 "));
        assertTrue(lines[2], lines[2].startsWith("0002 0x18FEF100  3  AA BB CC "));
        assertTrue(lines[3], lines[3].startsWith("0003 0x7E8       1  55 "));
    }

    @Test
    public void aFrameLongerThanEightBytesIsSentWithTheFirstEight() throws Exception {
        openScope("1", "0");
        // Nine data bytes are given. The scope shows a length of 8 and only the first eight bytes,
        // so the ninth is dropped.
        pendingFrame(true, "18FEF100", "9", "01:02:03:04:05:06:07:08:09");
        App.click(main, R.id.button_msgsend);
        unit.answer();
        String[] lines = scope().split("\n\r");
        assertEquals(2, lines.length);
        assertTrue(lines[1], lines[1].startsWith("0001 0x18FEF100  8  01 02 03 04 05 06 07 08 "));
    }

    @Test
    public void framesPackedInOneMessagePrintEach() throws Exception {
        // The multi-frame value is "1" here, but the scope still prints one line per frame: the
        // pending frame first, then the stored frame.
        openScope("1", "1");
        pendingFrame(true, "18FEF100", "2", "01:02");
        App.click(main, R.id.button_addmsgsend);
        pendingFrame(false, "7E8", "1", "55");
        App.click(main, R.id.button_msgsend);
        unit.answer();
        String[] lines = scope().split("\n\r");
        assertEquals(3, lines.length);
        assertTrue(lines[1], lines[1].startsWith("0001 0x7E8       1  55 "));
        assertTrue(lines[2], lines[2].startsWith("0002 0x18FEF100  2  01 02 "));
    }

    @Test
    public void touchPausesTheScope() throws Exception {
        openScope("1", "0");
        pendingFrame(false, "123", "1", "01");
        // While a touch is held on the scope's scroll view, frames that arrive are not shown.
        // After ACTION_UP, the next send does appear; the test does not check whether frames from
        // the paused period show up later.
        main.findViewById(R.id.can_scope_scroll).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        App.click(main, R.id.button_msgsend);
        unit.answer();
        assertFalse(scope().contains("0x123"));
        main.findViewById(R.id.can_scope_scroll).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        App.click(main, R.id.button_msgsend);
        unit.answer();
        assertTrue(scope().contains("0x123"));
    }
}
