/*
 * Robolectric tests that drive the app through App and an AX141100Unit, and check what reaches the
 * socket and the console. The encoding test bypasses the pages: it calls sendBTMessage with
 * command text, reads the 100-byte message from the socket's output sink, compares its leading
 * bytes with a hand-built prefix, then checks the four bytes after that prefix against a
 * little-endian CRC32 of the prefix. The other tests press page buttons, let the unit answer, and
 * read the console or the socket's connection state.
 */
package com.bravitec.can2btconfiguration.BTEngine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.bravitec.can2btconfiguration.R;
import com.bravitec.can2btconfiguration.stubs.AX141100Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.CRC32;

/** The rules the jobs rest on: message encoding, the console's limit, the link after a reset. */
@RunWith(RobolectricTestRunner.class)
public class BravitecBTHandlerTest {

    /** The bytes before the CRC, by hand from the wire format. */
    static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        // Casting keeps the low eight bits, so 0xF4 is stored as the signed byte -12, the same
        // bits the app writes.
        for (int i = 0; i < values.length; i++)
            bytes[i] = (byte) values[i];
        return bytes;
    }

    @Test
    public void eachArgumentFormIsEncoded() throws Exception {
        MainActivity main = App.launch();
        App.connect(main, "00:80:25:41:11:00");
        // In every expected prefix the second byte is the prefix's own length; "getcanbr" gives
        // 'g', 3, 0x0B, three bytes. The g-led commands carry a command code after the length, and
        // multi-byte numbers go low byte first: "eblocks 258" is 0x0102, sent 0x02 0x01. PGN and
        // filter arguments are read as hex, so "pollpgn FEF1 17" sends 0x17.
        Object[][] cases = {
                {"getcanbr", bytes('g', 3, 0x0B)},
                {"canbr 5", bytes('g', 4, 0x05, 5)},
                {"ppin 1234", bytes('g', 7, 0x20, '1', '2', '3', '4')},
                {"btid AB", bytes('g', 5, 0x60, 'A', 'B')},
                {"afilter 18FEF100", bytes('g', 7, 0x01, 0x00, 0xF1, 0xFE, 0x18)},
                {"afwdpgn FEF1 500", bytes('g', 9, 0x07, 0xF1, 0xFE, 0, 0, 0xF4, 0x01)},
                {"eblocks 258", bytes('g', 5, 0x41, 0x02, 0x01)},
                {"stime 12 34 56 17 4 12 26", bytes('g', 10, 0x51, 12, 34, 56, 17, 4, 12, 26)},
                {"reset", bytes('g', 8, 0xF0, 'r', 'e', 's', 'e', 't')},
                {"dflash 3", bytes(0x56, 4, 3, 0)},
                {"dflashack 7", bytes(0x57, 3, 7)},
                {"LEDstate 1 0 1", bytes(0x78, 5, 1, 0, 1)},
                {"pollpgn FEF1 17", bytes(0x89, 7, 0xF1, 0xFE, 0, 0, 0x17)},
                {"txcanframe_std 123 2 01:02", bytes(0x12, 7, 0x23, 0x01, 2, 1, 2)},
                {"txcanframe_ext 18FEF100 3 AA-BB-CC", bytes(0x13, 10, 0, 0xF1, 0xFE, 0x18, 3, 0xAA, 0xBB, 0xCC)},
        };
        for (Object[] c : cases) {
            byte[] expected = (byte[]) c[1];
            main.bravitecBTHandler.sendBTMessage((String) c[0]);
            byte[] written = App.written(main);
            // The message fills 100 bytes on the socket, and only the prefix is pinned, so only
            // that many bytes are compared. If App.written returned null, copyOf throws and the
            // case fails.
            assertArrayEquals((String) c[0], expected, Arrays.copyOf(written, expected.length));
            CRC32 crc = new CRC32();
            crc.update(expected);
            // CRC32.getValue is an unsigned 32-bit long; casting it to int keeps the same bits
            // that getInt reads back. For "getcanbr" these are bytes three to six.
            assertEquals((String) c[0], (int) crc.getValue(),
                    ByteBuffer.wrap(written, expected.length, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        }
        // An unknown command puts nothing on the socket, so fewer than 100 bytes are waiting and
        // App.written returns null.
        main.bravitecBTHandler.sendBTMessage("nosuchcommand 1");
        assertNull(App.written(main));
    }

    @Test
    public void consoleKeepsTheLastSixLinesOnAPage() throws Exception {
        MainActivity main = App.launch();
        AX141100Unit unit = App.connect(main, "00:80:25:41:11:00");
        App.showPage(main, R.id.ax141100RTCConfig);
        // Connecting wrote a "CONNECTED TO" line first, and eight set-time replies follow it. Only
        // six lines are left, so that first line and the two oldest replies have gone.
        for (int i = 0; i < 8; i++)
            App.send(main, unit, R.id.button_stime, i + " 0 0 1 1 1 26");
        TextView console = main.findViewById(R.id.command_console);
        assertEquals(6, console.getLineCount());
        assertFalse(console.getText().toString().contains("CONNECTED TO"));
        assertTrue(console.getText().toString().endsWith("SET TIME, status 0x00"));
    }

    @Test
    public void bootloaderAndDefaultsCloseTheLink() throws Exception {
        MainActivity main = App.launch();
        AX141100Unit unit = App.connect(main, "00:80:25:41:11:00");
        App.showPage(main, R.id.ax141100MiscConfig);
        // The bootloader reply is expected to leave the socket closed. fabSelect then reconnects
        // to the address that is still in the field, so the defaults button can be checked on a
        // live link.
        App.send(main, unit, R.id.button_bootloader);
        assertFalse(main.bravitecBTHandler.btSocketCAN.isConnected());

        App.click(main, R.id.fabOptions);
        App.click(main, R.id.fabSelect);
        unit.answer();
        assertTrue(main.bravitecBTHandler.btSocketCAN.isConnected());
        App.send(main, unit, R.id.button_defaultsettings);
        assertFalse(main.bravitecBTHandler.btSocketCAN.isConnected());
    }

    @Test
    public void unknownBaudRateIndexShowsErr() throws Exception {
        MainActivity main = App.launch();
        AX141100Unit unit = App.connect(main, "00:80:25:41:11:00");
        App.showPage(main, R.id.ax141100CANBusConfig);
        // The unit accepts 9 as the baud rate index, and the next get-baud-rate reply is printed
        // as Err.
        App.send(main, unit, R.id.button_canbr, "9");
        assertTrue(App.send(main, unit, R.id.button_getcanbr).endsWith("GET BAUD RATE, Err"));
    }
}
