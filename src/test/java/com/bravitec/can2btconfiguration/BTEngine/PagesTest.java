/*
 * Opens each configuration page on a connected activity, presses its buttons with the values a
 * user would type, and checks the last console line that the unit's reply printed. Some tests also
 * read state kept by the app: preferences, the page's baud rate index, the files a flash dump
 * writes, or a page's listener after a rebuild. open sets the fields main and unit that check
 * uses, so it runs first in each test. The unit keeps what a command sets, so gfilter, gfwdpgns
 * and lrules show the effect of earlier adds and removals.
 */
package com.bravitec.can2btconfiguration.BTEngine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bravitec.can2btconfiguration.AX141100.BTAX141100CANBusConfig;
import com.bravitec.can2btconfiguration.R;
import com.bravitec.can2btconfiguration.stubs.AX141100Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Each page's commands reach the unit, and its replies print on the console. The flash memory page
 * also saves the flash dump.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    MainActivity main;
    AX141100Unit unit;

    void open(int page) throws Exception {
        main = App.launch();
        unit = App.connect(main, "00:80:25:41:11:00");
        App.showPage(main, page);
        unit.answer();
    }

    /** Presses button, typing value where the button asks for one, and checks the console's last line. */
    void check(String lastLine, int button, String... value) throws Exception {
        // The whole console is the failure message, so a wrong reply shows everything that was
        // printed.
        String console = App.send(main, unit, button, value);
        // The leading newline makes the match cover the whole last line, not just its end.
        assertTrue(console, console.endsWith("\n" + lastLine));
    }

    @Test
    public void configurationMode() throws Exception {
        open(R.id.ax141100ConfigMode);
        check("ENTER CONFIGURATION MODE, status 0x00", R.id.button_sconfig, "4711");
        // Entering configuration mode saves mode 1 and the typed code, and leaving saves 0 and the
        // text "empty".
        assertEquals(1, App.prefs(main).getInt("configuration_mode", 0));
        assertEquals("4711", App.prefs(main).getString("configuration_code", ""));
        check("EXIT CONFIGURATION MODE, status 0x00", R.id.button_econfig);
        assertEquals(0, App.prefs(main).getInt("configuration_mode", 1));
        assertEquals("empty", App.prefs(main).getString("configuration_code", ""));
    }

    @Test
    public void pins() throws Exception {
        open(R.id.ax141100PinConfig);
        check("SET PAIRING PINCODE, status 0x00", R.id.button_ppin, "1234");
        check("SET CONFIGURATION PINCODE, status 0x00", R.id.button_cpin, "5678");
        check("SET REMOTE PINCODE, status 0x00", R.id.button_rpin, "0000");
    }

    @Test
    public void unitsOwnBluetoothLink() throws Exception {
        // A second unit made before open is what the scan finds, since it lists each unit but the
        // connected one. That makes it entry 1, the number given to conn, aconn and accaddr.
        new AX141100Unit("00:80:25:41:11:01", "AX141100B");
        open(R.id.ax141100ConnectConfig);
        check("SCAN RESULTS, 1=00:80:25:41:11:01", R.id.button_scan);
        check("CONNECT TO REMOTE BT DEVICE, status 0x00", R.id.button_conn, "1");
        check("DISCONNECT FROM REMOTE BT DEVICE, status 0x00", R.id.button_disconn);
        check("SET AUTOCONNECT, status 0x00", R.id.button_aconn, "1");
        check("DISABLE AUTOCONNECT, status 0x00", R.id.button_disaconn);
        check("DEFINE ACCEPTED BD_ADDR, status 0x00", R.id.button_accaddr, "1");
    }

    @Test
    public void canBus() throws Exception {
        open(R.id.ax141100CANBusConfig);
        // Opening the page already asks for the baud rate, and the unit starts at index 6, printed
        // as 250k.
        assertTrue(App.text(main, R.id.command_console).endsWith("\nGET BAUD RATE, 250k"));
        check("SET CAN BAUD RATE, status 0x00", R.id.button_canbr, "5");
        // After index 5 is set, getcanbr prints 125k and the page keeps 5 in its static
        // currentBaudRateIndex.
        check("GET BAUD RATE, 125k", R.id.button_getcanbr);
        assertEquals(5, BTAX141100CANBusConfig.currentBaudRateIndex);
        check("SET TX ECHO, status 0x00", R.id.button_echotx, "1");
        check("Enable Multi Frames, status 0x00", R.id.button_multiCanFrame, "1");
    }

    @Test
    public void canReceiveFilters() throws Exception {
        open(R.id.ax141100CANFilterConfig);
        check("ENTER PROMISCUOUS MODE, status 0x00", R.id.button_spromisc);
        check("EXIT PROMISCUOUS MODE, status 0x00", R.id.button_epromisc);
        check("ADD CAN FILTER, status 0x00", R.id.button_afilter, "18FEF100");
        // 7E8 is added without checking its reply, so the list holds two IDs, printed as 8
        // lower-case hex digits in the order added.
        App.send(main, unit, R.id.button_afilter, "7E8");
        check("CAN FILTERS, 1=18fef100, 2=000007e8", R.id.button_gfilter);
        // The unit removes the entries whose first bytes match the ID, so only 000007e8 is left.
        check("REMOVE CAN FILTER, status 0x00", R.id.button_rfilter, "18FEF100");
        check("CAN FILTERS, 1=000007e8", R.id.button_gfilter);
    }

    @Test
    public void canForwarding() throws Exception {
        open(R.id.ax141100CANFwdConfig);
        check("PGNS TO FORWARD - no pgns configured -", R.id.button_gfwdpgns);
        // The value is the PGN, then an interval, and the listing shows only the PGN.
        check("ADD PGN TO FORWARD, status 0x00", R.id.button_afwdpgn, "FEF1 500");
        check("PGNS TO FORWARD, 1=0000fef1", R.id.button_gfwdpgns);
        check("POLL PGN, status 0x00", R.id.button_pollpgn, "FEF1 17");
        check("REMOVE PGN TO FORWARD, status 0x00", R.id.button_rfwdpgn, "FEF1");
        check("PGNS TO FORWARD - no pgns configured -", R.id.button_gfwdpgns);
    }

    @Test
    public void canLoggingRules() throws Exception {
        open(R.id.ax141100CANLogConfig);
        check("DEFINE PGN TO LOG, status 0x00", R.id.button_lpgn, "FEF1");
        check("DEFINE ID TO LOG, status 0x00", R.id.button_lid, "18FEF100");
        check("DEFINE SRCADDR TO LOG, status 0x00", R.id.button_lsrcaddr, "23");
        // Rules print in the order defined, each as 8 hex digits: the source address typed as 23
        // is stored as one low byte and shows as 0x17, 00000017.
        check("DATALOGGING RULES, 1=0000fef1, 2=18fef100, 3=00000017", R.id.button_lrules);
        check("ERASE ALL DATALOGGING RULES, status 0x00", R.id.button_lerase);
        check("DATALOGGING RULES - no rules configured -", R.id.button_lrules);
    }

    @Test
    public void flashMemory() throws Exception {
        open(R.id.ax141100FlashConfig);
        check("ERASE NAND FLASH BLOCKS, status 0x00", R.id.button_eblocks, "2");
        check("ERASE NAND FLASH, status 0x00", R.id.button_eflash);
        check("SET FLASH WRITE ADDRESS, status 0x00", R.id.button_sflashaddr, "3");
        // The unit ends the dump with this only once all 22 chunks were acked.
        check("D:ff\nFLASH DUMP ACK No more data", R.id.button_dflash, "0");
        File folder = main.getBravitecRootDirectory();
        // Each of the 22 chunks carries 96 bytes of 0xFF, so the first file is 2112 bytes, all
        // 0xFF.
        byte[] erasedPage = new byte[2112];
        Arrays.fill(erasedPage, (byte) 0xFF);
        assertArrayEquals(erasedPage, Files.readAllBytes(new File(folder, "flash_data_000.bin").toPath()));
        // Each further dump takes the next number, here 001.
        App.send(main, unit, R.id.button_dflash, "0");
        assertEquals(2112, new File(folder, "flash_data_001.bin").length());
        // A file of that name is there already: its number is skipped.
        assertTrue(new File(folder, "flash_data_002.bin").createNewFile());
        App.send(main, unit, R.id.button_dflash, "0");
        assertEquals(2112, new File(folder, "flash_data_003.bin").length());
    }

    @Test
    public void flashDumpPrintsALoggedFrameAtTheEndOfAChunkWhole() throws Exception {
        open(R.id.ax141100FlashConfig);
        // A chunk: its number, then 96 data bytes whose last 21 hold a logged CAN frame record.
        byte[] chunk = new byte[97];
        byte[] record = {(byte) 0xAA, 19, 26, 12, 17, 8, 30, 15, 0x00, 0x04, (byte) 0xF0, (byte) 0x8C, 8,
                0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88};
        // The record goes at offset 97 - 21 = 76, so it ends exactly where the chunk ends.
        System.arraycopy(record, 0, chunk, chunk.length - record.length, record.length);
        // Passed straight to the app as an 'e' message, with no dump request before it.
        ConnectionTest.fromUnit(main, AX141100Unit.frame((byte) 'e', chunk));
        String console = App.text(main, R.id.command_console);
        // The whole frame, with time, ID, length and all 8 data bytes, must appear on one console
        // line.
        assertTrue(console, console.contains("17.12.2026 08:30:15 ID:0xCF00400, L:8, D:11 22 33 44 55 66 77 88"));
    }

    @Test
    public void clock() throws Exception {
        open(R.id.ax141100RTCConfig);
        // The unit stores the 7 typed values and gtime returns them unchanged, and they print as
        // time, then date.
        check("SET TIME, status 0x00", R.id.button_stime, "12 34 56 17 4 12 26");
        check("GET TIME, 12:34:56 17.12.2026", R.id.button_gtime);
    }

    @Test
    public void miscellaneous() throws Exception {
        open(R.id.ax141100MiscConfig);
        check("SET BLUETOOTH ID, status 0x00", R.id.button_bluetoothid, "CAN2BT");
        check("ENABLE CAN CONFIG FRAMES, status 0x00", R.id.button_canConfigFrame, "1");
        check("SW RESET, status 0x00", R.id.button_swreset);
        // SW RESET ends the link, so the socket is no longer connected afterwards.
        assertFalse(main.bravitecBTHandler.btSocketCAN.isConnected());
    }

    @Test
    public void leds() throws Exception {
        open(R.id.ax141100LEDConfig);
        check("SET LED MODE, status 0x00", R.id.button_ledmode, "1");
        check("LED DRIVE COMMAND, status 0x00", R.id.button_ledstate, "1 0 1");
    }

    /** Android rebuilds the open page, without newInstance, when the activity is recreated. */
    @Test
    public void aPageRebuiltAfterRotationReportsToTheNewActivity() throws Exception {
        // Each page gets a fresh launch and connection through open before it is rebuilt.
        for (int page : new int[]{R.id.ax141100CANBusConfig, R.id.ax141100CANFilterConfig, R.id.ax141100MiscConfig, R.id.ax141100RTCConfig}) {
            open(page);
            // recreate destroys the activity and builds a new one, and the page fragment comes
            // back under the tag NewFunctionGroup.
            App.controller.recreate();
            MainActivity rotated = App.controller.get();
            Object rebuilt = rotated.getSupportFragmentManager().findFragmentByTag("NewFunctionGroup");
            // mListener is a static field, read through reflection with get(null), and it must now
            // point at the new activity, not the destroyed one.
            Field listener = rebuilt.getClass().getDeclaredField("mListener");
            listener.setAccessible(true);
            // The class name is the failure message, so it tells which page failed.
            assertSame(rebuilt.getClass().getName(), rotated, listener.get(null));
        }
    }
}
