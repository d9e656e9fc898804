/*
 * Links the app to a CAN-to-Bluetooth device over an RFCOMM socket and turns text commands into
 * binary frames, and binary replies into console text. startBTConnection opens the socket and both
 * streams, then starts a background task that keeps reading. Each chunk it reads goes to
 * onProgressUpdate on the UI thread, which checks a CRC32 and dispatches on the first byte.
 * sendBTMessage builds outgoing frames: a type byte, a length byte L, the payload, then a
 * little-endian CRC32 over the first L bytes. A flash dump is kept going by that parser: each data
 * chunk it receives triggers an acknowledgement sent back through sendBTMessage. The shared
 * socket, streams, address and static flash buffer tie these paths together, so initBTConnection
 * must run before discovery or connecting.
 */
package com.bravitec.can2btconfiguration.BTEngine;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.bravitec.can2btconfiguration.AX141100.BTAX141100CANBusConfig;
import com.bravitec.can2btconfiguration.AX141100.BTAX141100CANFwdConfig;
import com.bravitec.can2btconfiguration.AX141100.BTAX141100CANLoggingConfig;
import com.bravitec.can2btconfiguration.AX141100.BTAX141100CANRXConfig;
import com.bravitec.can2btconfiguration.AX141100.BTAX141100CANScope;
import com.bravitec.can2btconfiguration.AX141100.BTAX141100ConfigMode;
import com.bravitec.can2btconfiguration.AX141100.BTAX141100ConnectConfig;
import com.bravitec.can2btconfiguration.AX141100.BTAX141100FlashMemConfig;
import com.bravitec.can2btconfiguration.AX141100.BTAX141100LEDConfig;
import com.bravitec.can2btconfiguration.AX141100.BTAX141100MiscConfig;
import com.bravitec.can2btconfiguration.AX141100.BTAX141100PinConfig;
import com.bravitec.can2btconfiguration.AX141100.BTAX141100RTCConfig;
import com.bravitec.can2btconfiguration.FileHandling.BravitecFlashContentsStore;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Command handler that inherits the activity's fields, such as _mainActivity and connectionBDADDR,
 * so it can show toasts and update the address view directly.
 */
public class BravitecBTHandler extends MainActivity {

    /**
     * Text for the baud-rate index in a GET_CAN_BAUDRATE reply; index 0 and any out-of-range value
     * show "Err", and for example a reply byte of 7 shows "500k".
     */
    private final String[] strBaudRateIndices = new String[] { "Err", "10k", "20k", "50k", "100k", "125k", "250k", "500k", "1M" };

    private final int ACK_NEW_CONNECTION = 0x0;

    /**
     * Values above 0xFF cannot fit the one-byte command field, so sendBTMessage uses them only to
     * choose a separate type byte, such as 0x12 or 0x13, instead of a 'g' frame with a command
     * code.
     */
    private final int SEND_STDID_FRAME = 0x120;
    private final int SEND_STDID_FRAME_RESPONSE = 0x210;
    private final int SEND_EXTID_FRAME = 0x130;
    private final int SEND_EXTID_FRAME_RESPONSE = 0x310;
    /**
     * The multi-frame loop continues while its counter is <= this value, so at most 7 sub-frames
     * are printed from one packed message.
     */
    private final int MAX_FRAMES_IN_MULTI_MESSAGE = 0x06;
    private final int MULTIPLE_CAN_FRAME_RESPONSE = 0xFE0;
    private final int MULTIPLE_CAN_FRAME = 0xEF0;

    /**
     * Command codes from here to SW_RESET_TO_DEFAULTS travel in byte 2 of 'g' frames and come back
     * in byte 2 of 'v' replies, where they select the console text.
     */
    private final int ENTER_CONFIGURATION_MODE = 0xC0;
    private final int EXIT_CONFIGURATION_MODE = 0xC1;

    /**
     * The codes share one byte space with the groups below, so a new code must not reuse any
     * existing value, or sendBTMessage and the reply switch would confuse the two commands.
     */
    private final int ADD_CAN_FILTER = 0x1;
    private final int REMOVE_CAN_FILTER = 0x2;
    private final int ENTER_PROMISC_MODE = 0x3;
    private final int EXIT_PROMISC_MODE = 0x4;
    private final int SET_CAN_BAUDRATE = 0x5;
    private final int GET_CAN_BAUDRATE = 0xB;
    private final int SET_LOCAL_TX_ECHO = 0x6;
    private final int SET_MULTI_CAN_FRAME = 0xC;

    private final int ADD_PGN_TO_FORWARD = 0x7;
    private final int REMOVE_PGN_TO_FORWARD = 0x8;
    private final int GET_CANFILTERS = 0x9;
    private final int GET_PGN_FORWARD_LIST = 0xA;

    private final int SCAN_AVAILABLE_BT_DEVICES = 0x10;
    private final int CONNECT_TO_REMOTE_BT_DEVICE = 0x11;
    private final int DISCONNECT_FROM_REMOTE_BT_DEVICE = 0x12;
    private final int SET_AUTOCONNECT = 0x13;
    private final int DEFINE_ACCEPTED_BDADDR = 0x14;
    private final int DISABLE_AUTOCONNECT = 0x15;

    private final int SET_PAIRING_PINCODE = 0x20;
    private final int SET_CONFIG_PINCODE = 0x21;
    private final int SET_REMOTE_PINCODE = 0x22;

    private final int DEFINE_PGN_TO_STORE = 0x30;
    private final int DEFINE_SRCADDR_TO_STORE = 0x31;
    private final int DEFINE_ID_TO_STORE = 0x32;
    private final int LIST_DATALOGGING_RULES = 0x33;
    private final int ERASE_ALL_DATALOGGING_RULES = 0x34;

    private final int ERASE_NAND_FLASH = 0x40;
    private final int ERASE_NAND_FLASH_BLOCKS = 0x41;
    private final int SET_NAND_FLASH_WRITE_ADDR = 0x42;

    private final int GET_TIME = 0x50;
    private final int SET_TIME = 0x51;
    private final int SET_LED_MODE = 0x52;

    private final int SET_BLUETOOTH_ID = 0x60;
    private final int ENABLE_CAN_CONFIG_FRAMES = 0x70;

    /**
     * A 'v' reply to any of these three commands makes the parser close the socket after printing
     * the status.
     */
    private final int SW_RESET = 0xF0;
    private final int START_BOOTLOADER = 0xF1;
    private final int SW_RESET_TO_DEFAULTS = 0xF2;

    /**
     * For DUMP_NAND_FLASH and DUMP_NAND_FLASH_ACK, sendBTMessage sends type bytes 0x56 and 0x57;
     * the data comes back as 'e' frames and the acknowledgements as 'u' frames.
     */
    private final int DUMP_NAND_FLASH = 0x560;
    private final int DUMP_NAND_FLASH_RESPONSE = 0x650;
    private final int DUMP_NAND_FLASH_ACK = 0x570;
    private final int DUMP_NAND_FLASH_ACK_RESPONSE = 0x750;

    /**
     * sendBTMessage sends LED drive frames with type 0x78 and poll frames with type 0x89; the
     * parser recognises their replies by first byte 'x' (0x78) and 0x98.
     */
    private final int LED_DRIVE_COMMAND = 0x780;
    private final int LED_DRIVE_COMMAND_ACK = 0x870;
    private final int POLL_PGN = 0x890;
    private final int POLL_PGN_ACK = 0x980;

    /**
     * Counts 'e' flash chunks received; on reaching 22 the collected page is saved and the count
     * starts again at 0.
     */
    private byte flashChunkNo = 0;
    /**
     * Size of the flash page buffer; a chunk is appended only while the index plus its length
     * stays at or below 2112, so if every chunk holds 96 bytes, 22 chunks fill it exactly.
     */
    private static final int FLASH_PAGE_SIZE = 2112;
    /**
     * Every outgoing frame is written as the full 100-byte array. An incoming length byte is
     * accepted up to 104.
     */
    private static final int msgMaxLen = 100;

    private String TAG = getClass().getName();

    /**
     * The standard Serial Port Profile UUID, used both to create the RFCOMM socket and in the
     * write-failure log.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Static, so every instance shares the chosen device address; initBTConnection resets it to
     * all zeros.
     */
    private static String selectedAddress;
    BluetoothAdapter bluetoothAdapter;
    BluetoothDevice mBTDev;
    BluetoothSocket btSocketCAN;
    InputStream inStream;
    OutputStream outStream;
    /**
     * Next free position in flashContents; reset to 0 when a dump starts and after each saved
     * page.
     */
    static int flashContentIndex = 0;
    /**
     * Null until a DUMP_NAND_FLASH command allocates it; until then the 'e' parser logs an overrun
     * and drops the chunk.
     */
    public static byte[] flashContents;

    /**
     * The background loop reads from inStream and publishes each chunk. AsyncTask then runs
     * onProgressUpdate for each chunk on the UI thread, so all parsing and printing happens there.
     */
    private class readDataFromRemoteDevice extends AsyncTask<Void, byte[], byte[]> {

        /**
         * The activity whose consoles, fragment and preferences the parser writes to; it must be
         * set before the task runs.
         */
        MainActivity hostMainActivity;
        /**
         * Running number printed before each CAN frame in the scope view, shared by the
         * single-frame and multi-frame branches.
         */
        long lCANFrameCount;

        /**
         * Must be called before executeOnExecutor, because every branch of onProgressUpdate
         * dereferences hostMainActivity; it also restarts the frame count at 0.
         */
        void setHostMainActivity(MainActivity mainActivity){

            this.hostMainActivity = mainActivity;
            this.lCANFrameCount = 0;
        }

        /**
         * Runs until a read throws IOException, which happens when the socket is closed or the
         * link drops, and then ends the task.
         */
        @Override
        protected byte[] doInBackground(Void... params) {
            // inStream must already be open, since startBTConnection assigns it before starting
            // this task.
            DataInputStream mmInStream = new DataInputStream(inStream);
            // Each read is parsed as one whole frame from byte 0, so a reply must arrive within a
            // single read of at most 128 bytes.
            byte[] buffer = new byte[128];
            int bytes;
            while (true) {
                try {
                    bytes = mmInStream.read(buffer);
                    // A copy, as the next read fills buffer while the main thread may still parse this one.
                    if (bytes > 0)
                        publishProgress(buffer.clone());
                } catch (IOException e) {
                    Log.v(TAG, "In onResume() and an exception occurred during read: " + e.getMessage());
                    break;
                }
            }
            // The result goes only to onPostExecute, which just logs that reading ended.
            return buffer;
        }

        /**
         * Validates the frame length and CRC, then picks a branch by type byte: 'v' command
         * replies, 0 connect notice, 'x' and 0x98 status replies, 'e' flash data, 'u' dump ack,
         * single CAN frames and packed CAN frames.
         */
        protected void onProgressUpdate(byte[]... values) {

            int lCANIDTextLength;
            int lCANRspIdx, lCountFrames;
            StringBuilder sReplyText = new StringBuilder(128);
            StringBuilder sFlashDump = new StringBuilder(256);
            StringBuilder sFlashRawData = new StringBuilder(256);
            StringBuilder sMessageStatus = new StringBuilder(32);
            StringBuilder sCAN_ID = new StringBuilder(16);
            StringBuilder sLen = new StringBuilder(2);
            StringBuilder sCANData = new StringBuilder(32);
            StringBuilder sCANFrameCounter = new StringBuilder(8);
            StringBuilder sConnected = new StringBuilder(256);

            CRC32 crc = new CRC32();

            boolean closeConnection = false;

            TextView currentTextView = null;
            byte[] received_data;

            // publishProgress is always called with exactly one array, so only values[0] is used.
            if ((values == null) || (values.length == 0))
                return;

            received_data = values[0];

            // verify if there is data to process
            if ((received_data[1] <= 0) || (received_data[1] > (msgMaxLen + 4)))
                return;

            // Byte 1 is signed, so a length of 0x80 or more reads as negative and was rejected
            // above; here L is in the range 1 to 104.
            int msgLen = received_data[1];

            // extract msgLen + 4 bytes from buffer
            byte[] msgBuffer = Arrays.copyOfRange(received_data, 0, received_data[1] + 4);

            // reverse the bytes when getting integer form buffer
            byte[] intBuffer = new byte[4];
            // The CRC follows the L counted bytes and is stored least-significant byte first;
            // reversing it suits ByteBuffer's big-endian getInt, so the stored bytes 78 56 34 12
            // yield 0x12345678.
            intBuffer[0] = msgBuffer[received_data[1] + 3];
            intBuffer[1] = msgBuffer[received_data[1] + 2];
            intBuffer[2] = msgBuffer[received_data[1] + 1];
            intBuffer[3] = msgBuffer[received_data[1]];
            int crcMsg = ByteBuffer.wrap(intBuffer).getInt();

            // get CRC32 value of msgBuffer bytes
            crc.update(msgBuffer, 0, received_data[1]);
            // getValue returns an unsigned 32-bit value in a long; casting it to int keeps the
            // same 32 bits, so it compares equal to the signed crcMsg.
            if (crcMsg == (int)crc.getValue()) {
                // A 'v' reply carries the command code in byte 2 and, for most commands, a status
                // byte in byte 3.
                if (msgBuffer[0] == 'v') {

                    // The mask turns the signed byte into 0..255; without it 0xC0 would read as
                    // -64 and never match ENTER_CONFIGURATION_MODE (192).
                    switch (msgBuffer[2] & 0xFF) {

                        case ENTER_CONFIGURATION_MODE:

                            sReplyText.append("<b>ENTER CONFIGURATION MODE</b>, status ");

                            // Setting currentTextView marks a reply that has a status byte; the
                            // code after the switch then appends byte 3 in colour.
                            currentTextView = hostMainActivity.get_commandConsole();

                            // Configuration mode is saved to preferences only for status 0, which
                            // is also the status shown in green.
                            if (msgBuffer[3] == 0){

                                SharedPreferences settings = hostMainActivity.getSharedPreferences("CAN2BTConfiguration_Config", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putInt("configuration_mode", 1);
                                editor.apply();
                                Log.i(TAG, "active configuration mode saved to preferences");
                            }
                            break;

                        case EXIT_CONFIGURATION_MODE:

                            sReplyText.append("<b>EXIT CONFIGURATION MODE</b>, status ");

                            currentTextView = hostMainActivity.get_commandConsole();

                            // Unlike entering, exiting always clears the saved mode and resets the
                            // stored configuration code to "empty", whatever status byte came
                            // back.
                            SharedPreferences settings = hostMainActivity.getSharedPreferences("CAN2BTConfiguration_Config", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putInt("configuration_mode", 0);
                            editor.putString("configuration_code", "empty");
                            editor.apply();
                            Log.i(TAG, "inactive configuration mode saved to preferences");
                            break;

                        case ADD_CAN_FILTER:

                            sReplyText.append("<b>ADD CAN FILTER</b>, status ");

                            currentTextView = hostMainActivity.get_commandConsole();

                            break;

                        case REMOVE_CAN_FILTER:

                            sReplyText.append("<b>REMOVE CAN FILTER</b>, status ");

                            currentTextView = hostMainActivity.get_commandConsole();

                            break;

                        case SET_CAN_BAUDRATE:

                            sReplyText.append("<b>SET CAN BAUD RATE</b>, status ");

                            currentTextView = hostMainActivity.get_commandConsole();

                            break;

                        case GET_CAN_BAUDRATE:

                            // An index outside the table shows "Err", but the raw byte is still
                            // stored in BTAX141100CANBusConfig. Because currentTextView stays
                            // null, no status is appended.
                            int baudRateIndex = ((msgBuffer[3] >= 0) && (msgBuffer[3] < strBaudRateIndices.length)) ? msgBuffer[3] : 0;
                            sReplyText.append(String.format(Locale.US, "<b>GET BAUD RATE</b>, <font color='blue'>%s</font>", strBaudRateIndices[baudRateIndex]));

                            // store the corresponding baud rate
                            BTAX141100CANBusConfig.currentBaudRateIndex = msgBuffer[3];

                            break;

                        case SET_LOCAL_TX_ECHO:

                            sReplyText.append("<b>SET TX ECHO</b>, status ");

                            currentTextView = hostMainActivity.get_commandConsole();

                            break;

                        case SET_MULTI_CAN_FRAME:

                            sReplyText.append("<b>Enable Multi Frames</b>, status ");

                            currentTextView = hostMainActivity.get_commandConsole();

                            break;

                        case ENTER_PROMISC_MODE:

                            sReplyText.append("<b>ENTER PROMISCUOUS MODE</b>, status ");

                            currentTextView = hostMainActivity.get_commandConsole();

                            break;

                        case EXIT_PROMISC_MODE:

                            sReplyText.append("<b>EXIT PROMISCUOUS MODE</b>, status ");

                            currentTextView = hostMainActivity.get_commandConsole();

                            break;

                        case ADD_PGN_TO_FORWARD:

                            sReplyText.append("<b>ADD PGN TO FORWARD</b>, status ");

                            currentTextView = hostMainActivity.get_commandConsole();

                            break;

                        case REMOVE_PGN_TO_FORWARD:

                            sReplyText.append("<b>REMOVE PGN TO FORWARD</b>, status ");

                            currentTextView = hostMainActivity.get_commandConsole();

                            break;

                        case SCAN_AVAILABLE_BT_DEVICES:

                            sReplyText.append("<b>SCAN RESULTS</b>");

                            // Each scan entry is 7 bytes: an index at +3 and a 6-byte address at
                            // +4..+9, printed last byte first. With L = 18 the loop prints entries
                            // at offsets 0 and 7, then stops because 14 is not below 14.
                            for (lCANRspIdx = 0; (lCANRspIdx < (msgLen - 4)) && ((lCANRspIdx + 9) < msgBuffer.length); lCANRspIdx += 7) {

                                sReplyText.append(String.format(Locale.US, ", <font color='black'>%d</font>=<font color='brown'>%02X:%02X:%02X:%02X:%02X:%02X</font>", msgBuffer[lCANRspIdx+3], msgBuffer[lCANRspIdx+9], msgBuffer[lCANRspIdx+8], msgBuffer[lCANRspIdx+7], msgBuffer[lCANRspIdx+6], msgBuffer[lCANRspIdx+5], msgBuffer[lCANRspIdx+4]));
                            }

                            break;

                        case CONNECT_TO_REMOTE_BT_DEVICE:

                            sReplyText.append("<b>CONNECT TO REMOTE BT DEVICE</b>, status ");

                            currentTextView = hostMainActivity.get_commandConsole();

                            break;

                        case DISCONNECT_FROM_REMOTE_BT_DEVICE:

                            sReplyText.append("<b>DISCONNECT FROM REMOTE BT DEVICE</b>, status ");

                            currentTextView = hostMainActivity.get_commandConsole();

                            break;

                        case DEFINE_PGN_TO_STORE:

                            sReplyText.append("<b>DEFINE PGN TO LOG</b>, status ");

                            currentTextView = hostMainActivity.get_commandConsole();

                            break;

                        case DEFINE_SRCADDR_TO_STORE:

                            sReplyText.append("<b>DEFINE SRCADDR TO LOG</b>, status ");

                            currentTextView = hostMainActivity.get_commandConsole();

                            break;

                        case DEFINE_ID_TO_STORE:

                            sReplyText.append("<b>DEFINE ID TO LOG</b>, status ");

                            currentTextView = hostMainActivity.get_commandConsole();

                            break;

                        case ERASE_ALL_DATALOGGING_RULES:

                            sReplyText.append("<b>ERASE ALL DATALOGGING RULES</b>, status ");

                            currentTextView = hostMainActivity.get_commandConsole();

                            break;

                        case SET_AUTOCONNECT:

                            sReplyText.append("<b>SET AUTOCONNECT</b>, status ");

                            currentTextView = hostMainActivity.get_commandConsole();

                            break;

                        case DISABLE_AUTOCONNECT:

                            sReplyText.append("<b>DISABLE AUTOCONNECT</b>, status ");

                            currentTextView = hostMainActivity.get_commandConsole();

                            break;

                        case DEFINE_ACCEPTED_BDADDR:

                            sReplyText.append("<b>DEFINE ACCEPTED BD_ADDR</b>, status ");

                            currentTextView = hostMainActivity.get_commandConsole();

                            break;

                        case SET_PAIRING_PINCODE:

                            sReplyText.append("<b>SET PAIRING PINCODE</b>, status ");

                            currentTextView = hostMainActivity.get_commandConsole();

                            break;

                        case SET_CONFIG_PINCODE:

                            sReplyText.append("<b>SET CONFIGURATION PINCODE</b>, status ");

                            currentTextView = hostMainActivity.get_commandConsole();

                            break;

                        case SET_REMOTE_PINCODE:

                            sReplyText.append("<b>SET REMOTE PINCODE</b>, status ");

                            currentTextView = hostMainActivity.get_commandConsole();

                            break;

                        case ERASE_NAND_FLASH:

                            sReplyText.append("<b>ERASE NAND FLASH</b>, status ");

                            currentTextView = hostMainActivity.get_commandConsole();

                            break;

                        case SW_RESET:

                            sReplyText.append("<b>SW RESET</b>, status ");

                            currentTextView = hostMainActivity.get_commandConsole();

                            // The device resets after this reply, so the socket is closed after
                            // printing; the same holds for the bootloader and defaults commands
                            // below.
                            closeConnection = true;

                            break;

                        case START_BOOTLOADER:

                            sReplyText.append("<b>START BOOTLOADER</b>, status ");

                            currentTextView = hostMainActivity.get_commandConsole();

                            closeConnection = true;
                            break;

                        case SW_RESET_TO_DEFAULTS:

                            sReplyText.append("<b>SW RESET & DEFAULT SETTINGS</b>, status ");

                            currentTextView = hostMainActivity.get_commandConsole();

                            closeConnection = true;
                            break;

                        case ERASE_NAND_FLASH_BLOCKS:

                            sReplyText.append("<b>ERASE NAND FLASH BLOCKS</b>, status ");

                            currentTextView = hostMainActivity.get_commandConsole();

                            break;

                        case SET_NAND_FLASH_WRITE_ADDR:

                            sReplyText.append("<b>SET FLASH WRITE ADDRESS</b>, status ");

                            currentTextView = hostMainActivity.get_commandConsole();

                            break;

                        case SET_BLUETOOTH_ID:

                            sReplyText.append("<b>SET BLUETOOTH ID</b>, status ");

                            currentTextView = hostMainActivity.get_commandConsole();

                            break;

                        case ENABLE_CAN_CONFIG_FRAMES:

                            sReplyText.append("<b>ENABLE CAN CONFIG FRAMES</b>, status ");

                            currentTextView = hostMainActivity.get_commandConsole();

                            break;

                        case SET_TIME:

                            sReplyText.append("<b>SET TIME</b>, status ");

                            currentTextView = hostMainActivity.get_commandConsole();

                            break;

                        case GET_TIME:

                            // The GET_TIME fields are printed from bytes 3, 4 and 5, then 6, 8 and
                            // 9; byte 9 is a two-digit year printed after "20", and byte 7 is not
                            // shown.
                            if (msgBuffer.length > 9)
                                sReplyText.append(String.format(Locale.US,"<b>GET TIME</b>, <font color='blue'>%02d:%02d:%02d %d.%d.20%02d</font>", msgBuffer[3], msgBuffer[4], msgBuffer[5], msgBuffer[6], msgBuffer[8], msgBuffer[9]));
                            else
                                sReplyText.append("<b>GET TIME</b>");

                            break;

                        case SET_LED_MODE:

                            sReplyText.append("<b>SET LED MODE</b>, status ");

                            currentTextView = hostMainActivity.get_commandConsole();

                            break;

                        case GET_PGN_FORWARD_LIST:

                            sReplyText.append("<b>PGNS TO FORWARD</b>");

                            // Each list entry takes 8 bytes, and 4 of them are printed with the
                            // first byte masked to its low 6 bits. With L = 20 the loop shows
                            // entries 1 and 2, at offsets 0 and 8. An L of 6 or less means an
                            // empty list.
                            if (msgLen > 6) {

                                for (lCANRspIdx = 0; lCANRspIdx < (msgLen - 4); lCANRspIdx += 8)
                                    sReplyText.append(String.format(Locale.US, ", <font color='black'>%d</font>=<font color='brown'>%02x%02x%02x%02x</font>", (lCANRspIdx / 8) + 1, msgBuffer[lCANRspIdx + 3] & 0x3F, msgBuffer[lCANRspIdx + 4], msgBuffer[lCANRspIdx + 5], msgBuffer[lCANRspIdx + 6]));
                            } else {

                                sReplyText.append(" <font color='blue'>- no pgns configured -</font>");
                            }

                            break;

                        case LIST_DATALOGGING_RULES:

                            sReplyText.append("<b>DATALOGGING RULES</b>");

                            // Logging rules are 4 bytes apart, so with L = 12 entries start at
                            // offsets 0 and 4, and the numbering is offset / 4 + 1.
                            if (msgLen > 6) {

                                for (lCANRspIdx = 0; lCANRspIdx < (msgLen - 4); lCANRspIdx += 4)
                                    sReplyText.append(String.format(Locale.US, ", <font color='black'>%d</font>=<font color='brown'>%02x%02x%02x%02x</font>", (lCANRspIdx / 4) + 1, msgBuffer[lCANRspIdx + 3] & 0x3F, msgBuffer[lCANRspIdx + 4], msgBuffer[lCANRspIdx + 5], msgBuffer[lCANRspIdx + 6]));
                            } else {

                                sReplyText.append(" <font color='blue'>- no rules configured -</font>");
                            }

                            break;

                        case GET_CANFILTERS:

                            sReplyText.append("<b>CAN FILTERS</b>");

                            // Filters are 8 bytes apart like the forward list, but the first byte
                            // is printed in full with a 0xFF mask instead of 0x3F.
                            if (msgLen > 6) {

                                for (lCANRspIdx = 0; lCANRspIdx < (msgLen - 4); lCANRspIdx += 8)
                                    sReplyText.append(String.format(Locale.US, ", <font color='black'>%d</font>=<font color='brown'>%02x%02x%02x%02x</font>", (lCANRspIdx / 8) + 1, msgBuffer[lCANRspIdx + 3] & 0xFF, msgBuffer[lCANRspIdx + 4], msgBuffer[lCANRspIdx + 5], msgBuffer[lCANRspIdx + 6]));
                            } else {

                                sReplyText.append(" <font color='blue'>- no filters configured -</font>");
                            }

                            break;

                        default:
                            break;
                    }

                    // commands answering with a status byte print it after the description
                    if (currentTextView != null) {

                        // Status 0 is shown in green and any other value in red, both as two hex
                        // digits, such as 0x00 or 0x05.
                        if (msgBuffer[3] == 0)
                            sMessageStatus.append(String.format(Locale.US, "<font color='green'>%s</font>", String.format("0x%02x", msgBuffer[3])));
                        else
                            sMessageStatus.append(String.format(Locale.US, "<font color='red'>%s</font>", String.format("0x%02x", msgBuffer[3])));

                        PrintDataToConsole(currentTextView, Html.fromHtml("<br>" + sReplyText.toString() + sMessageStatus.toString()));
                    } else {

                        // Replies whose text already holds their data, such as the scan results,
                        // lists, time and baud rate, are printed without a status byte.
                        PrintDataToConsole(hostMainActivity.get_commandConsole(), Html.fromHtml("<br>" + sReplyText.toString()));
                    }

                    // if there was a reset request (closeConnection = true), disconnect!
                    try {

                        if (closeConnection) {

                            // The field still holds the closed socket here. The blocked read in
                            // doInBackground then fails with IOException, which ends the reading
                            // task.
                            if (btSocketCAN != null)
                                btSocketCAN.close();
                        }

                    } catch (IOException e) {

                        Log.v(TAG, "Unable to close connection.");
                    }
                } else if (msgBuffer[0] == 0) {

                    // connect message
                    sConnected.append("CONNECTED TO: ");

                    // A connect notice prints bytes 1 through L-1 one character at a time.
                    for (lCANRspIdx = 1; lCANRspIdx < received_data[1]; lCANRspIdx++)
                        sConnected.append(String.format(Locale.US, "<b><font color='black'>%c</font></b>", msgBuffer[lCANRspIdx]));

                    PrintDataToConsole(hostMainActivity.get_commandConsole(), Html.fromHtml("<br>" + sConnected.toString()));
                } else if (msgBuffer[0] == 'x') {

                    sReplyText.append("<b>LED DRIVE COMMAND</b>, status ");

                    // LED drive and poll replies have no command-code byte, so their status is in
                    // byte 2, not byte 3.
                    if (msgBuffer[2] == 0)
                        sMessageStatus.append(String.format(Locale.US, "<font color='green'>%s</font>", String.format("0x%02x", msgBuffer[2])));
                    else
                        sMessageStatus.append(String.format(Locale.US, "<font color='red'>%s</font>", String.format("0x%02x", msgBuffer[2])));

                    PrintDataToConsole(hostMainActivity.get_commandConsole(), Html.fromHtml("<br>" + sReplyText.toString() + sMessageStatus.toString()));
                } else if (msgBuffer[0] == (byte) 0x98) {

                    sReplyText.append("<b>POLL PGN</b>, status ");

                    if (msgBuffer[2] == 0)
                        sMessageStatus.append(String.format(Locale.US, "<font color='green'>%s</font>", String.format("0x%02x", msgBuffer[2])));
                    else
                        sMessageStatus.append(String.format(Locale.US, "<font color='red'>%s</font>", String.format("0x%02x", msgBuffer[2])));

                    PrintDataToConsole(hostMainActivity.get_commandConsole(), Html.fromHtml("<br>" + sReplyText.toString() + sMessageStatus.toString()));
                } else if (msgBuffer[0] == 'e') {

                    BravitecFlashContentsStore fileStorage = new BravitecFlashContentsStore();

                    sFlashDump.append(String.format(Locale.US, "<b>FLASH CONTENTS</b> (%d)<br>",
                            msgBuffer[2]));
                    // The page number from byte 2 is echoed back in the acknowledgement sent at
                    // the end of this branch, so the device sends the next chunk. Because it is a
                    // signed byte, numbers above 127 are sent as negative values.
                    byte flashPage = msgBuffer[2];
                    // Byte 0 (type), byte 1 (length) and byte 2 (page) are counted in L, so L = 99
                    // carries 96 data bytes starting at byte 3.
                    int dataBytes = msgLen - 3; /* pageNo + 2CRC */

                    /* Store this chunk into the memory */
                    if ((dataBytes >= 0) && (flashContents != null) && ((flashContentIndex + dataBytes) <= FLASH_PAGE_SIZE)) {
                        System.arraycopy(msgBuffer, 3, flashContents, flashContentIndex, dataBytes);
                        flashContentIndex += dataBytes;
                        Log.i(TAG, "Flash content index: " + String.format(Locale.US,"%d", flashContentIndex));
                    } else {
                        Log.e(TAG, "Flash page buffer overrun, data lost! (" + String.format(Locale.US, "%d > %d)", flashContentIndex  + dataBytes, FLASH_PAGE_SIZE));
                    }

                    byte frameDataLength;

                    int i = 0;

                    // Scans the chunk for log records: a record starts with 0xAA and a second byte
                    // from 11 to 19, and every other byte is printed as raw hex on its own "D:"
                    // line.
                    while (i < dataBytes) {

                        // stop when there is no room left for a complete CAN frame
                        if ((i + 7 + 8) >= msgLen)
                            break;

                        // try to find a matching CAN frame
                        if ((msgBuffer[3 + i] == (byte) 0xAA) && (msgBuffer[3 + i + 1] >= 11) && (msgBuffer[3 + i + 1] <= 19)) {

                            // reverse the bytes when getting integer form buffer
                            intBuffer = new byte[4];
                            // Record layout from its start: +2..+4 date fields, +5..+7 time,
                            // +8..+11 the CAN ID least-significant byte first, +12 the data
                            // length, and data from +13. idFlags is the ID's top byte, +11.
                            intBuffer[0] = msgBuffer[3 + i + 11];
                            intBuffer[1] = msgBuffer[3 + i + 10];
                            intBuffer[2] = msgBuffer[3 + i + 9];
                            intBuffer[3] = msgBuffer[3 + i + 8];
                            byte idFlags = intBuffer[0];
                            // The 0x1FFFFFFF mask removes the flag bits from the printed ID; the
                            // bytes 67 45 23 81 give 0x81234567, with flag 0x80 set, printed as
                            // 0x1234567 in the first colour.
                            int lCANID = ByteBuffer.wrap(intBuffer).getInt();

                            // The stored length is clamped to 0..8, so a value of 12 prints 8 data
                            // bytes and moves 21 bytes ahead.
                            if (msgBuffer[3 + i + 12] > 8) {

                                frameDataLength = 8;
                            } else if (msgBuffer[3 + i + 12] < 0) {

                                frameDataLength = 0;
                            } else {

                                frameDataLength = msgBuffer[3 + i + 12];
                            }

                            // print the time from the flash dump
                            sFlashDump.append(String.format(Locale.US, "<font color='#000000'>%d.%d.20%02d %02d:%02d:%02d</font> ID:", msgBuffer[3 + i + 4], msgBuffer[3 + i + 3], msgBuffer[3 + i + 2], msgBuffer[3 + i + 5], msgBuffer[3 + i + 6], msgBuffer[3 + i + 7]));

                            // print CAN ID
                            if ((idFlags & 0x80) > 0)
                                sFlashDump.append(String.format(Locale.US, "<font color='#00008B'><b>0x%X</b></font>, ", (lCANID & 0x1FFFFFFF)));
                            else
                                sFlashDump.append(String.format(Locale.US, "<font color='#006400'><b>0x%X</b></font>, ", (lCANID & 0x1FFFFFFF)));

                            // print length
                            sFlashDump.append(String.format(Locale.US, "L:<b>%d</b>, ", frameDataLength));

                            // Flag bit 0x40 adds an "R" marker before the data bytes.
                            if ((idFlags & 0x40) > 0)
                                sFlashDump.append("R D:");
                            else
                                sFlashDump.append("D:");

                            for (int j = 0; j < frameDataLength; j++) {

                                // Data bytes that would lie past the end of this chunk are
                                // skipped, so a record cut off at a chunk boundary prints only its
                                // first part, while L still shows the full length.
                                if ((i + 13 + j) < dataBytes) {

                                    sFlashDump.append(String.format(Locale.US, "<font color='#A52A2A'>%02x </font>", msgBuffer[3 + i + 13 + j]));
                                }
                            }

                            // step over the frame: 13 header bytes and its data
                            frameDataLength += 13;

                            // frameDataLength is at most 8 + 13 = 21, so it fits in the byte
                            // without overflow.
                            i += frameDataLength;

                            PrintDataToConsole(hostMainActivity.get_commandConsole(), Html.fromHtml("<br>" + sFlashDump.toString()));

                            sFlashDump.setLength(0);
                        } else {

                            // Bytes that do not start a record move the scan forward by one, so a
                            // stray 0xAA with a bad second byte does not stop the search.
                            sFlashRawData.append(String.format(Locale.US, "%02x", msgBuffer[3 + i]));
                            i++;
                        }

                        // if raw data was acquired
                        if (sFlashRawData.length() > 0) {

                            // The raw string is flushed after every byte, so each unmatched byte
                            // gets its own console line.
                            PrintDataToConsole(hostMainActivity.get_commandConsole(), Html.fromHtml("<br>D:" + sFlashRawData.toString()));

                            sFlashRawData.setLength(0);
                        }
                    }

                    // The count rises for every 'e' frame, even a dropped one, so saving depends
                    // on how many chunks arrived, not on how many bytes were stored.
                    flashChunkNo++;
                    if (flashChunkNo >= 22) {
                        /* One flash block received */
                        flashChunkNo = 0;
                        try {
                            // Save failures are rethrown unchecked here on the UI thread, so a
                            // failed write stops the app instead of only being logged.
                            fileStorage.saveConfigurationFile(flashContents);
                        } catch (FileNotFoundException e) {
                            throw new RuntimeException(e);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                        // A new zeroed buffer replaces the saved one, so the next page does not
                        // mix with the previous one.
                        flashContents = new byte[FLASH_PAGE_SIZE]; /* clear the buffer after saving */
                        flashContentIndex = 0;
                    }

                    // ask for more data
                    sendBTMessage(String.format(Locale.US, BTAX141100FlashMemConfig.dflashackStr + " %d", flashPage));
                } else if (msgBuffer[0] == 'u') {

                    sReplyText.append("<b>FLASH DUMP ACK</b> ");

                    // Status 0 means the device sent the ack; any other value is shown as "No more
                    // data".
                    if (msgBuffer[2] == 0)
                        sMessageStatus.append(" <font color='green'>OK</font>");
                    else
                        sMessageStatus.append(" <font color='red'>No more data</font>");

                    PrintDataToConsole(hostMainActivity.get_commandConsole(), Html.fromHtml("<br>" + sReplyText.toString() + sMessageStatus.toString()));

                // extended ID CAN frame
                } else if ((msgBuffer[0] == '1') || (msgBuffer[0] == 0x13)) {

                    // Extended-ID frames, type '1' (0x31) or 0x13: the ID is bytes 2..5
                    // least-significant first, byte 6 is the length and the data starts at byte 7.
                    TextView axioMessageConsole = null;

                    sCANFrameCounter.setLength(0);
                    sCAN_ID.setLength(0);
                    sLen.setLength(0);
                    sCANData.setLength(0);

                    // find the corresponding output field for the message console
                    if (hostMainActivity.get_currentFragment() != null)
                        axioMessageConsole = hostMainActivity.get_currentFragment().getAxioMessageConsole();

                    if ((axioMessageConsole != null) && (msgBuffer.length > 6)) {

                        // The count is tested before it is increased: from 9999 it shows 10000,
                        // and on the next frame it becomes 0 and shows 0000.
                        if (lCANFrameCount++ > 9999)
                            lCANFrameCount = 0;

                        sCANFrameCounter.append(String.format(Locale.US, "%1$04d ", lCANFrameCount));

                        sCAN_ID.append(String.format(Locale.US, "0x%02X%02X%02X%02X", msgBuffer[5], msgBuffer[4], msgBuffer[3], msgBuffer[2]));

                        // IDs are padded with spaces to 10 characters, so "0x123" gets 5 spaces
                        // and the length column lines up with an 8-digit extended ID.
                        lCANIDTextLength = sCAN_ID.length();
                        if (lCANIDTextLength < 10) {

                            char[] pad = new char[10 - lCANIDTextLength];
                            Arrays.fill(pad, ' ');
                            sCAN_ID.append(pad);
                        }

                        sLen.append(String.format(Locale.US, "%d", msgBuffer[6]));

                        // The length byte is not clamped here; the array bound alone limits how
                        // many data bytes are printed.
                        for (lCANRspIdx = 0; (lCANRspIdx < msgBuffer[6]) && ((7 + lCANRspIdx) < msgBuffer.length); lCANRspIdx++)
                            sCANData.append(String.format(Locale.US, "%02X ", msgBuffer[7 + lCANRspIdx]));

                        // Each missing data byte adds three spaces (two digits and a space), so
                        // every row is as wide as an 8-byte frame.
                        if (msgBuffer[6] < 8) {

                            for (lCANRspIdx = 0; lCANRspIdx < (8 - msgBuffer[6]); lCANRspIdx++)
                                sCANData.append(String.format(Locale.US, "   "));
                        }

                        // When the console is disabled the frame is counted but not printed, so
                        // the counter keeps running.
                        if (!hostMainActivity.get_currentFragment().getAxioMessageConsoleDisabled()) {

                            String frameString = "\n\r" + sCANFrameCounter.toString() + sCAN_ID.toString() + "  " + sLen.toString() + "  " + sCANData.toString();
                            PrintDataToCANScope(axioMessageConsole, frameString);
                        }
                    }
                // standard ID CAN frame
                } else if ((msgBuffer[0] == 0x12) || (msgBuffer[0] == '!')) {

                    // Standard-ID frames, type 0x12 or '!' (0x21): the 11-bit ID is the low 3 bits
                    // of byte 3 followed by byte 2, the length is byte 4 and the data starts at
                    // byte 5.
                    TextView axioMessageConsole = null;

                    sCAN_ID.setLength(0);
                    sLen.setLength(0);
                    sCANData.setLength(0);
                    sCANFrameCounter.setLength(0);

                    if (hostMainActivity.get_currentFragment() != null)
                        axioMessageConsole = hostMainActivity.get_currentFragment().getAxioMessageConsole();

                    if (axioMessageConsole != null) {

                        if (lCANFrameCount++ > 9999)
                            lCANFrameCount = 0;

                        sCANFrameCounter.append(String.format(Locale.US, "%1$04d ", lCANFrameCount));

                        // With byte 3 = 0x05 and byte 2 = 0x7F the printed ID is 0x57F; any higher
                        // bits of byte 3 are masked off.
                        sCAN_ID.append(String.format(Locale.US, "0x%01X%02X", (msgBuffer[3] & 0x07), msgBuffer[2]));

                        lCANIDTextLength = sCAN_ID.length();
                        if (lCANIDTextLength < 10) {

                            char[] pad = new char[10 - lCANIDTextLength];
                            Arrays.fill(pad, ' ');
                            sCAN_ID.append(pad);
                        }

                        sLen.append(String.format(Locale.US, "%d", msgBuffer[4]));

                        for (lCANRspIdx = 0; (lCANRspIdx < msgBuffer[4]) && ((5 + lCANRspIdx) < msgBuffer.length); lCANRspIdx++)
                            sCANData.append(String.format(Locale.US, "%02X ", msgBuffer[5 + lCANRspIdx]));

                        if (msgBuffer[4] < 8) {

                            for (lCANRspIdx = 0; lCANRspIdx < (8 - msgBuffer[4]); lCANRspIdx++)
                                sCANData.append(String.format(Locale.US, "   "));
                        }

                        if (!hostMainActivity.get_currentFragment().getAxioMessageConsoleDisabled()) {

                            String frameString = "\n\r" + sCANFrameCounter.toString() + sCAN_ID.toString() + "  " + sLen.toString() + "  " + sCANData.toString();
                            PrintDataToCANScope(axioMessageConsole, frameString);
                        }
                    }
                // several CAN frames packed into one message
                }  else if ((msgBuffer[0] == (byte)0xFE) || (msgBuffer[0] == (byte)0xEF)) {
                    TextView axioMessageConsole = null;
                    int j,m;
                    byte frameLen;

                    if (hostMainActivity.get_currentFragment() != null) {
                        axioMessageConsole = hostMainActivity.get_currentFragment().getAxioMessageConsole();
                    }

                    if (axioMessageConsole != null) {
                        // Sub-frames are read from byte 2 on, each starting with a tag: 0x21 for a
                        // standard ID or 0x31 for an extended ID. The loop stops at byte L, at any
                        // other tag, or after 7 sub-frames.
                        for (j = 2, lCountFrames = 0; (j < msgLen) && ((msgBuffer[j] == 0x31) || (msgBuffer[j] == 0x21)) && (lCountFrames <= MAX_FRAMES_IN_MULTI_MESSAGE); j++, lCountFrames++) {

                            sCANFrameCounter.setLength(0);
                            sCAN_ID.setLength(0);
                            sLen.setLength(0);
                            sCANData.setLength(0);

                            if (lCANFrameCount++ > 9999)
                                lCANFrameCount = 0;

                            sCANFrameCounter.append(String.format(Locale.US, "%1$04d ", lCANFrameCount));

                            // Bounds checks come before the ID bytes are read, so a sub-frame cut
                            // off at the end of the buffer ends the loop.
                            if ((msgBuffer[j] == 0x21) && ((j + 3) >= msgBuffer.length))
                                break;
                            if ((msgBuffer[j] == 0x31) && ((j + 5) >= msgBuffer.length))
                                break;

                            if (msgBuffer[j] == 0x21) {

                                sCAN_ID.append(String.format(Locale.US, "0x%01X%02X", (msgBuffer[j + 2] & 0x07), msgBuffer[j + 1]));

                                // After the 2 ID bytes, j points at the length byte; for a
                                // standard tag at byte 2, the length is at 5.
                                j += 3;
                            } else if (msgBuffer[j] == 0x31) {

                                sCAN_ID.append(String.format(Locale.US, "0x%02X%02X%02X%02X", msgBuffer[j + 4], msgBuffer[j + 3], msgBuffer[j + 2], msgBuffer[j + 1]));

                                // After the 4 ID bytes, j points at the length byte; for an
                                // extended tag at byte 2, the length is at 7.
                                j += 5;
                            }

                            lCANIDTextLength = sCAN_ID.length();
                            if (lCANIDTextLength < 10) {

                                char[] pad = new char[10 - lCANIDTextLength];
                                Arrays.fill(pad, ' ');
                                sCAN_ID.append(pad);
                            }

                            sLen.append(String.format(Locale.US, "%d", msgBuffer[j]));

                            frameLen = msgBuffer[j];

                            // j ends on the last data byte, and the loop's own j++ moves it to the
                            // next tag: a 2-byte standard frame tagged at byte 2 ends at 7, so the
                            // next tag is at 8.
                            for (m = 0; (m < frameLen) && ((j + 1) < msgBuffer.length); m++) {

                                j++;

                                sCANData.append(String.format(Locale.US, "%02X ", msgBuffer[j]));
                            }

                            if (frameLen < 8) {

                                for (int k = 0; k < (8 - frameLen); k++) {

                                    sCANData.append(String.format(Locale.US, "   "));
                                }
                            }

                            // As in the single-frame branches, sub-frames are counted even while
                            // printing is disabled.
                            if (hostMainActivity.get_currentFragment().getAxioMessageConsoleDisabled() == false) {

                                String frameString = "\n\r" + sCANFrameCounter.toString() + sCAN_ID.toString() + "  " + sLen.toString() + "  " + sCANData.toString();
                                PrintDataToCANScope(axioMessageConsole, frameString);
                            }
                        }
                    }
                }
            } else {

                // Both CRCs are shown in hex, and nothing else in the frame is acted on.
                PrintDataToConsole(hostMainActivity.get_commandConsole(), Html.fromHtml("<br>CRC MISMATCH! " + String.format("<b>0x%08x</b>", crc.getValue()) + "(calc) != " + String.format("<b>0x%08x</b>(msg)", crcMsg)));
            }
        }

        /**
         * Runs only after doInBackground leaves its loop, that is, after a read failed.
         */
        @Override
        protected void onPostExecute(byte[] result) {

            Log.v(TAG, "...Data reading ended!");
        }

    }

    // Send an BRAVITEC proprietary message
    public void sendBTMessage(String cmd) {

        // Counts the bytes after the length byte. For 'g' frames it starts at 1, for the command
        // code in byte 2; for typed frames such as 0x56 it stays 0, so their arguments start at
        // byte 2.
        int payloadLen =  0;
        String progmCode;
        int commandIndex = 0;
        int tokenIndex = 0;

        // The buffer starts zeroed, and bytes not written stay 0 in the 100 bytes that are sent.
        byte[] chCANMsg = new byte[msgMaxLen];

        StringTokenizer commandTokens= new StringTokenizer(cmd);

        // parse the command into the Bravitec message format
        while (commandTokens.hasMoreTokens()) {
            // The first token selects the command and each further token is one argument, parsed
            // by the switch below according to its position, tokenIndex.
            progmCode = commandTokens.nextToken();
            if (!progmCode.isEmpty()) {
                if (tokenIndex == 0) {

                    // The keyword strings live in the configuration classes, and any keyword not
                    // matched below aborts the send.
                    if (progmCode.equals(BTAX141100ConfigMode.sconfStr))
                        commandIndex = ENTER_CONFIGURATION_MODE;
                    else if (progmCode.equals(BTAX141100ConfigMode.econfStr))
                        commandIndex = EXIT_CONFIGURATION_MODE;
                    else if (progmCode.equals(BTAX141100CANRXConfig.afilterStr))
                        commandIndex = ADD_CAN_FILTER;
                    else if (progmCode.equals(BTAX141100CANRXConfig.rfilterStr))
                        commandIndex = REMOVE_CAN_FILTER;
                    else if (progmCode.equals(BTAX141100CANRXConfig.spromiscStr))
                        commandIndex = ENTER_PROMISC_MODE;
                    else if (progmCode.equals(BTAX141100CANRXConfig.epromiscStr))
                        commandIndex = EXIT_PROMISC_MODE;
                    else if (progmCode.equals(BTAX141100CANRXConfig.gfilterStr))
                        commandIndex = GET_CANFILTERS;
                    else if (progmCode.equals(BTAX141100CANFwdConfig.afwdpgnStr))
                        commandIndex = ADD_PGN_TO_FORWARD;
                    else if (progmCode.equals(BTAX141100CANFwdConfig.rfwdpgnStr))
                        commandIndex = REMOVE_PGN_TO_FORWARD;
                    else if (progmCode.equals(BTAX141100CANFwdConfig.gfwdpgnsStr))
                        commandIndex = GET_PGN_FORWARD_LIST;
                    else if (progmCode.equals(BTAX141100CANFwdConfig.pollpgnStr))
                        commandIndex = POLL_PGN;
                    else if (progmCode.equals(BTAX141100CANBusConfig.canBRStr))
                        commandIndex = SET_CAN_BAUDRATE;
                    else if (progmCode.equals(BTAX141100CANBusConfig.getcanBRStr))
                        commandIndex = GET_CAN_BAUDRATE;
                    else if (progmCode.equals(BTAX141100CANBusConfig.setTXEchoStr))
                        commandIndex = SET_LOCAL_TX_ECHO;
                    else if (progmCode.equals(BTAX141100CANBusConfig.multiCANFrameStr))
                        commandIndex = SET_MULTI_CAN_FRAME;
                    else if (progmCode.equals(BTAX141100ConnectConfig.scanStr))
                        commandIndex = SCAN_AVAILABLE_BT_DEVICES;
                    else if (progmCode.equals(BTAX141100ConnectConfig.connStr))
                        commandIndex = CONNECT_TO_REMOTE_BT_DEVICE;
                    else if (progmCode.equals(BTAX141100ConnectConfig.disconnStr))
                        commandIndex = DISCONNECT_FROM_REMOTE_BT_DEVICE;
                    else if (progmCode.equals(BTAX141100ConnectConfig.aconnStr))
                        commandIndex = SET_AUTOCONNECT;
                    else if (progmCode.equals(BTAX141100ConnectConfig.disableAutoStr))
                        commandIndex = DISABLE_AUTOCONNECT;
                    else if (progmCode.equals(BTAX141100ConnectConfig.acceptBDADDRStr))
                        commandIndex = DEFINE_ACCEPTED_BDADDR;
                    else if (progmCode.equals(BTAX141100PinConfig.ppinStr))
                        commandIndex = SET_PAIRING_PINCODE;
                    else if (progmCode.equals(BTAX141100PinConfig.cpinStr))
                        commandIndex = SET_CONFIG_PINCODE;
                    else if (progmCode.equals(BTAX141100PinConfig.rpinStr))
                        commandIndex = SET_REMOTE_PINCODE;
                    else if (progmCode.equals(BTAX141100CANLoggingConfig.pgnStr))
                        commandIndex = DEFINE_PGN_TO_STORE;
                    else if (progmCode.equals(BTAX141100CANLoggingConfig.idStr))
                        commandIndex = DEFINE_ID_TO_STORE;
                    else if (progmCode.equals(BTAX141100CANLoggingConfig.srcaddrStr))
                        commandIndex = DEFINE_SRCADDR_TO_STORE;
                    else if (progmCode.equals(BTAX141100CANLoggingConfig.rulesStr))
                        commandIndex = LIST_DATALOGGING_RULES;
                    else if (progmCode.equals(BTAX141100CANLoggingConfig.eraseStr))
                        commandIndex = ERASE_ALL_DATALOGGING_RULES;
                    else if (progmCode.equals(BTAX141100FlashMemConfig.eflashStr))
                        commandIndex = ERASE_NAND_FLASH;
                    else if (progmCode.equals(BTAX141100FlashMemConfig.eblocksStr))
                        commandIndex = ERASE_NAND_FLASH_BLOCKS;
                    else if (progmCode.equals(BTAX141100RTCConfig.gtimeStr))
                        commandIndex = GET_TIME;
                    else if (progmCode.equals(BTAX141100RTCConfig.stimeStr))
                        commandIndex = SET_TIME;
                    else if (progmCode.equals(BTAX141100FlashMemConfig.dflashStr))
                        commandIndex = DUMP_NAND_FLASH;
                    else if (progmCode.equals(BTAX141100FlashMemConfig.dflashackStr))
                        commandIndex = DUMP_NAND_FLASH_ACK;
                    else if (progmCode.equals(BTAX141100FlashMemConfig.sflashaddrStr))
                        commandIndex = SET_NAND_FLASH_WRITE_ADDR;
                    else if (progmCode.equals(BTAX141100MiscConfig.resetStr))
                        commandIndex = SW_RESET;
                    else if (progmCode.equals(BTAX141100MiscConfig.bootloaderStr))
                        commandIndex = START_BOOTLOADER;
                    else if (progmCode.equals(BTAX141100MiscConfig.defaultSettingsStr))
                        commandIndex = SW_RESET_TO_DEFAULTS;
                    else if (progmCode.equals(BTAX141100MiscConfig.bluetoothIDStr))
                        commandIndex = SET_BLUETOOTH_ID;
                    else if (progmCode.equals(BTAX141100MiscConfig.enableCanConfigStr))
                        commandIndex = ENABLE_CAN_CONFIG_FRAMES;
                    else if (progmCode.equals(BTAX141100LEDConfig.setLEDModeStr))
                        commandIndex = SET_LED_MODE;
                    else if (progmCode.equals(BTAX141100LEDConfig.setLEDStateStr))
                        commandIndex = LED_DRIVE_COMMAND;
                    else if (progmCode.equals(BTAX141100CANScope.extFrameEditStr))
                        commandIndex = SEND_EXTID_FRAME;
                    else if (progmCode.equals(BTAX141100CANScope.stdFrameEditStr))
                        commandIndex = SEND_STDID_FRAME;
                    else {
                        // An unknown keyword returns before anything is written, so nothing is
                        // sent.
                        Log.v(TAG, "Unknown command: " + progmCode);
                        return;
                    }

                    // prepare the command & size in the Bravitec message format
                    if ((commandIndex == DISCONNECT_FROM_REMOTE_BT_DEVICE) || (commandIndex == SCAN_AVAILABLE_BT_DEVICES) || (commandIndex == DISABLE_AUTOCONNECT)) {
                        // These three commands use the same layout as the default branch below:
                        // 'g', a length and the command code, with no fixed arguments.
                        chCANMsg[0] = 'g';
                        chCANMsg[2] = (byte) commandIndex;
                        payloadLen = 1;
                    } else if (commandIndex == SW_RESET) {
                        // A literal five-letter word follows the code, so payloadLen is 6 and the
                        // length byte is 8.
                        chCANMsg[0] = 'g';
                        chCANMsg[2] = (byte) commandIndex;
                        chCANMsg[3] = 'r';
                        chCANMsg[4] = 'e';
                        chCANMsg[5] = 's';
                        chCANMsg[6] = 'e';
                        chCANMsg[7] = 't';
                        payloadLen = 6;
                    } else if (commandIndex == START_BOOTLOADER) {
                        // Seven ASCII letters follow the code, so payloadLen is 8 and the length
                        // byte is 10.
                        chCANMsg[0] = 'g';
                        chCANMsg[2] = (byte)commandIndex;
                        chCANMsg[3] = 'b';
                        chCANMsg[4] = 'l';
                        chCANMsg[5] = 'o';
                        chCANMsg[6] = 'a';
                        chCANMsg[7] = 'd';
                        chCANMsg[8] = 'e';
                        chCANMsg[9] = 'r';
                        payloadLen = 8;
                    } else if (commandIndex == SW_RESET_TO_DEFAULTS) {
                        // Eight ASCII letters follow the code, so payloadLen is 9 and the length
                        // byte is 11.
                        chCANMsg[0] = 'g';
                        chCANMsg[2] = (byte)commandIndex;
                        chCANMsg[3] = 'd';
                        chCANMsg[4] = 'e';
                        chCANMsg[5] = 'f';
                        chCANMsg[6] = 'a';
                        chCANMsg[7] = 'u';
                        chCANMsg[8] = 'l';
                        chCANMsg[9] = 't';
                        chCANMsg[10] = 's';
                        payloadLen = 9;
                    }
                    else if ((commandIndex == DUMP_NAND_FLASH) || (commandIndex == DUMP_NAND_FLASH_ACK) || (commandIndex == SEND_EXTID_FRAME) || (commandIndex == SEND_STDID_FRAME) || (commandIndex == LED_DRIVE_COMMAND) || (commandIndex == POLL_PGN)) {

                        // these messages carry their own message type instead of 'g' + command code
                        if ( commandIndex == DUMP_NAND_FLASH ) {
                            // Starting a dump allocates a new page buffer and resets its index,
                            // which is what lets the 'e' parser store incoming chunks.
                            chCANMsg[0] = 0x56;
                            flashContents = new byte[FLASH_PAGE_SIZE];
                            flashContentIndex = 0;
                            Log.i(TAG, "flashContents.length=" + String.format(Locale.US, "%d", flashContents.length));
                        } else {
                            if (commandIndex == DUMP_NAND_FLASH_ACK) {
                                chCANMsg[0] = 0x57;
                            } else if (commandIndex == SEND_EXTID_FRAME) {
                                chCANMsg[0] = 0x13;
                            } else if (commandIndex == SEND_STDID_FRAME) {
                                chCANMsg[0] = 0x12;
                            } else if (commandIndex == LED_DRIVE_COMMAND) {
                                chCANMsg[0] = 0x78;
                            } else if (commandIndex == POLL_PGN) {
                                chCANMsg[0] = (byte) 0x89;
                            }
                        }
                    } else {
                        // For example, a command with no arguments gives 'g', a length of 3 and
                        // the code, with the CRC in bytes 3..6.
                        chCANMsg[0] = 'g';
                        chCANMsg[2] = (byte)commandIndex;
                        payloadLen = 1;
                    }

                } else {

                    // The bytes come from the platform default charset and are used only by the
                    // text-copy case below.
                    byte[] byteBuffer = progmCode.getBytes();

                    // extract the command payload into a Bravitec message

                    // NOTE: when adding a new command, you might have to add
                    //       the argument's parsing structure here too
                    switch (commandIndex) {

                        // These commands take no arguments; extra tokens are ignored without an
                        // error, and tokenIndex still increases.
                        case EXIT_CONFIGURATION_MODE:
                        case ENTER_PROMISC_MODE:
                        case EXIT_PROMISC_MODE:
                        case SCAN_AVAILABLE_BT_DEVICES:
                        case DISCONNECT_FROM_REMOTE_BT_DEVICE:
                        case DISABLE_AUTOCONNECT:
                        case LIST_DATALOGGING_RULES:
                        case ERASE_ALL_DATALOGGING_RULES:
                        case ERASE_NAND_FLASH:
                            break;

                        case SET_CAN_BAUDRATE:
                        case SET_LOCAL_TX_ECHO:
                        case SET_MULTI_CAN_FRAME:
                        case CONNECT_TO_REMOTE_BT_DEVICE:
                        case SET_AUTOCONNECT:
                        case DEFINE_ACCEPTED_BDADDR:
                        case DEFINE_SRCADDR_TO_STORE:
                        case ENABLE_CAN_CONFIG_FRAMES:
                        case SET_TIME:
                        case SET_LED_MODE:
                            // The nth argument goes to byte n+2. Byte.parseByte accepts only
                            // decimal -128..127, so "200" throws NumberFormatException out of this
                            // method and nothing is sent.
                            chCANMsg[tokenIndex - 1 + 3] = Byte.parseByte(progmCode);
                            payloadLen++;
                            break;

                        case ENTER_CONFIGURATION_MODE:
                        case SET_PAIRING_PINCODE:
                        case SET_CONFIG_PINCODE:
                        case SET_REMOTE_PINCODE:

                            // copy the text argument as it is
                            for (int bytePos = 0; bytePos < progmCode.length(); bytePos++) {

                                // The text is copied right after what is already in the payload,
                                // at offset payloadLen + 2.
                                chCANMsg[payloadLen - 1 + 3 + bytePos] = byteBuffer[bytePos];
                            }
                            payloadLen += progmCode.length();
                            break;

                        case SET_BLUETOOTH_ID:

                            for (int bytePos = 0; bytePos < progmCode.length(); bytePos++) {

                                // Each character keeps only its low 8 bits; the start position
                                // depends on tokenIndex, so the first argument begins at byte 3.
                                chCANMsg[tokenIndex - 1 + 3 + bytePos] = (byte)progmCode.charAt(bytePos);
                                payloadLen += 1;
                            }
                            break;

                        case ADD_CAN_FILTER:
                        case REMOVE_CAN_FILTER:
                        case REMOVE_PGN_TO_FORWARD:
                        case DEFINE_PGN_TO_STORE:
                        case DEFINE_ID_TO_STORE: {

                            // The argument is parsed as hex, and the low 4 bytes of the big-endian
                            // long are written least-significant first, so "18FEF100" becomes 00
                            // F1 FE 18.
                            byte[] bytes = ByteBuffer.allocate(8).putLong(Long.parseLong(progmCode, 16)).array();

                            for (int bytePos = 0; bytePos < 4; bytePos++) {

                                chCANMsg[payloadLen - 1 + 3 + bytePos] = bytes[7 - bytePos];
                            }

                            // 4 bytes were stored
                            payloadLen += 4;
                            break;
                        }

                        case ADD_PGN_TO_FORWARD:
                            // The first argument is a 4-byte hex value; each later one is decimal
                            // and stored as its low 16 bits, least-significant first, so "100"
                            // becomes 64 00.
                            if (tokenIndex == 1) {

                                byte[] bytes = ByteBuffer.allocate(8).putLong(Long.parseLong(progmCode, 16)).array();

                                for (int bytePos = 0; bytePos < 4; bytePos++) {

                                    chCANMsg[payloadLen - 1 + 3 + bytePos] = bytes[7 - bytePos];
                                }

                                // 4 bytes were stored
                                payloadLen += 4;
                            } else {

                                byte[] bytes = ByteBuffer.allocate(4).putInt(Integer.parseInt(progmCode)).array();

                                for (int bytePos = 0; bytePos < 2; bytePos++) {

                                    chCANMsg[payloadLen - 1 + 3 + bytePos] = bytes[(3 - bytePos)];
                                }

                                // 2 bytes were stored
                                payloadLen += 2;
                            }
                            break;

                        case ERASE_NAND_FLASH_BLOCKS:
                        case SET_NAND_FLASH_WRITE_ADDR:
                        case DUMP_NAND_FLASH: {

                            // A decimal argument sent as its low 16 bits, least-significant first;
                            // for example "300" becomes 2C 01, and larger values lose their upper
                            // bits.
                            byte[] bytes = ByteBuffer.allocate(4).putInt(Integer.parseInt(progmCode)).array();

                            for (int bytePos = 0; bytePos < 2; bytePos++) {

                                chCANMsg[payloadLen - 1 + 3 + bytePos] = bytes[(3 - bytePos)];
                            }

                            payloadLen += 2;
                            break;
                        }

                        case DUMP_NAND_FLASH_ACK:
                        case LED_DRIVE_COMMAND:

                            // Typed frames have no command-code byte, so with payloadLen at 0 the
                            // first argument goes to byte 2 and the length byte becomes 3.
                            chCANMsg[payloadLen + 2] = Byte.parseByte(progmCode);
                            payloadLen++;
                            break;

                        case POLL_PGN:

                            // The first argument is a 4-byte hex value least-significant first; a
                            // second hex argument adds only its lowest byte.
                            if (tokenIndex == 1) {

                                byte[] bytes = ByteBuffer.allocate(8).putLong(Long.parseLong(progmCode, 16)).array();

                                for (int bytePos = 0; bytePos < 4; bytePos++) {

                                    chCANMsg[payloadLen - 1 + 3 + bytePos] = bytes[7 - bytePos];
                                }

                                // 4 bytes were stored
                                payloadLen += 4;
                            } else {

                                // reverse the CAN id to match the RX CAN message
                                byte[] byteTmp = ByteBuffer.allocate(4).putInt(Integer.parseInt(progmCode, 16)).array();

                                chCANMsg[payloadLen - 1 + 3 + 0] = byteTmp[3];
                                payloadLen++;
                            }
                            break;

                        // load into the buffer in order the ID, LEN and DATA bytes
                        case SEND_EXTID_FRAME:

                            // The fields have fixed positions: the ID goes to bytes 2..5,
                            // least-significant first, the length to byte 6 and the data from byte
                            // 7, the same layout the extended-frame parser reads.
                            if (tokenIndex == 1) {

                                long lLongVal = Long.parseLong(progmCode, 16);
                                byte[] bytes = ByteBuffer.allocate(8).putLong(lLongVal).array();
                                for (int bytePos = 0; bytePos < 4; bytePos++) {

                                    chCANMsg[bytePos + 2] = bytes[7 - bytePos];
                                }
                                payloadLen += 4; // ID is 4 bytes
                            } else if (tokenIndex == 2) {

                                // The length is decimal and clamped to 0..8, so "12" sends 8. It
                                // must come before the data token, which reads the clamped value
                                // from byte 6.
                                int lDataLenInt = Integer.valueOf(progmCode);
                                if (lDataLenInt < 0)
                                    lDataLenInt = 0;
                                else if (lDataLenInt > 8)
                                    lDataLenInt = 8;
                                chCANMsg[6] = (byte) lDataLenInt;
                                payloadLen += 1;
                            } else if (tokenIndex == 3) {

                                // Data bytes may be separated by ':', ';', '-', ',' or '.', and
                                // each part is read as hex, keeping its low byte. Parts beyond the
                                // length are dropped, so with a length of 2, "1:2:3" stores 01 02.
                                String[] strBytes = progmCode.split("[:;\\-,.]+");
                                int sSizeDL = 0;
                                for (String byteString : strBytes) {

                                    if (!byteString.isEmpty()) {

                                        long lLongVal = Long.parseLong(byteString, 16);
                                        byte[] bytes = ByteBuffer.allocate(8).putLong(lLongVal).array();
                                        if (sSizeDL < chCANMsg[6]) {

                                            chCANMsg[sSizeDL + 7] = bytes[7];
                                            sSizeDL++;
                                        }
                                    }
                                }
                                // The full length is counted even when fewer bytes were given, and
                                // missing bytes stay 0; an extended frame with 2 data bytes gives
                                // a payloadLen of 7 and a length byte of 9.
                                payloadLen += chCANMsg[6];
                            }
                            break;

                        // load into the buffer in order the ID, LEN and DATA bytes
                        case SEND_STDID_FRAME:

                            // The same layout with a 2-byte ID at bytes 2..3, the length at byte 4
                            // and data from byte 5, as the standard-frame parser reads it.
                            if (tokenIndex == 1) {

                                long lLongVal = Long.parseLong(progmCode, 16);
                                byte[] bytes = ByteBuffer.allocate(8).putLong(lLongVal).array();
                                for (int bytePos = 0; bytePos < 2; bytePos++) {

                                    chCANMsg[bytePos + 2] = bytes[7 - bytePos];
                                }
                                payloadLen += 2; // ID is 2 bytes
                            } else if (tokenIndex == 2) {

                                int lDataLenInt = Integer.valueOf(progmCode);
                                if (lDataLenInt < 0)
                                    lDataLenInt = 0;
                                else if (lDataLenInt > 8)
                                    lDataLenInt = 8;
                                chCANMsg[4] = (byte) lDataLenInt;
                                payloadLen += 1;
                            } else if (tokenIndex == 3) {

                                String[] strBytes = progmCode.split("[:;\\-,.]+");
                                int sSizeDL = 0;
                                for (String byteString : strBytes) {

                                    if (!byteString.isEmpty()) {

                                        long lLongVal = Long.parseLong(byteString, 16);
                                        byte[] bytes = ByteBuffer.allocate(8).putLong(lLongVal).array();
                                        if (sSizeDL < chCANMsg[4]) {

                                            chCANMsg[sSizeDL + 5] = bytes[7];
                                            sSizeDL++;
                                        }
                                    }
                                }
                                payloadLen += chCANMsg[4];
                            }
                            break;

                        // Commands with no argument case here, such as the get-list, time,
                        // baud-rate and reset commands, abort the whole send if given any
                        // argument.
                        default:
                            Log.v(TAG, "Unknown parameter: " + progmCode);
                            return;
                    }
                }

                // Only non-empty tokens advance the position, so argument numbering starts at 1
                // right after the keyword.
                tokenIndex++;
            }
        }

        // store the message payload length
        chCANMsg[1] = (byte) (payloadLen + 2);

        // get the message CRC in order to add it to the buffer
        // CRC is calculated on the fixed message fields, plus the message payload, if available
        CRC32 crc=new CRC32();
        // The length byte is signed, but the payload limits keep it at or below the cap, so the
        // CRC covers bytes 0..L-1.
        crc.update(chCANMsg, 0, (chCANMsg[1] > msgMaxLen ? msgMaxLen : chCANMsg[1]));
        int lCRC = (int) crc.getValue();

        // reverse the bytes when getting integer form buffer
        byte[] byteBuffer = ByteBuffer.allocate(4).putInt(lCRC).array();
        for (int bytePos = 0; bytePos < 4; bytePos++) {

            // The CRC goes right after the counted bytes; with L = 3 it fills bytes 3..6,
            // least-significant first, which is the order the receiver reverses.
            chCANMsg[(chCANMsg[1] > msgMaxLen ? msgMaxLen : chCANMsg[1]) + bytePos] = byteBuffer[3 - bytePos];
        }

        // The whole 100-byte array is written whatever L is, so the receiving side must rely on
        // the length byte and the CRC.
        if (btSocketCAN != null && btSocketCAN.isConnected()) {
            try {
                // send the character array buffer
                outStream.write(chCANMsg);
                Log.i(TAG, "Wrote " + msgMaxLen + " bytes to BT");
            } catch (IOException e) {
                String msg = "In onResume() and an exception occurred during write: " + e.getMessage();

                // The all-zero address is the placeholder set by initBTConnection, so this shows
                // that no device was chosen.
                if (selectedAddress.equals("00:00:00:00:00:00")) {
                    msg = msg + "Server address not set!";
                }
                msg = msg + "Does the selected node support UUID: " + SPP_UUID.toString() + " ?\n\n";
                Log.e(TAG, "Fatal Error: " + msg);
            }
        } else {
            // Without a connected socket the frame is dropped and only a toast is shown; nothing
            // is queued for later.
            Toast.makeText(_mainActivity, "DISCONNECTED!", Toast.LENGTH_SHORT).show();
            Log.v(TAG, "DISCONNECTED!");
        }
    }

    /**
     * Must run before discovery or connecting, which return -1 without an adapter; it also resets
     * the address to the all-zero placeholder shown in the view, if that view exists.
     */
    public void initBTConnection(BluetoothAdapter btAdapter) {
        selectedAddress = "00:00:00:00:00:00";
        if (connectionBDADDR != null)
            connectionBDADDR.setText(selectedAddress);

        bluetoothAdapter = btAdapter;

        Log.i(TAG, "BT connection initialized.");
    }
    // Start searching for BT devices in range
    int startDiscovery()
    {
        // If BT Adapter was initialized then start the scan
        if(bluetoothAdapter != null) {

            // Returns 0 if the adapter accepted the request and -1 otherwise; both failure paths
            // log the same message.
            if(bluetoothAdapter.startDiscovery()) {

                Log.i(TAG, "Discovery started.");
                return 0;
            }
            else {

                Log.e(TAG, "ERROR: Discovery not started, no bluetoothAdapter available!");
                return -1;
            }
        }
        else {

            Log.e(TAG, "ERROR: Discovery not started, no bluetoothAdapter available!");
            return -1;
        }
    }

    // Stop searching for BT devices in range
    int cancelDiscovery() {
        // Adapter is initialized, cancel the discovery
        if (bluetoothAdapter != null) {
            // Returns 0 once the cancel request has been passed to the adapter and -1 when there
            // is no adapter.
            bluetoothAdapter.cancelDiscovery();
            Log.i(TAG, "Discovery cancelled.");
            return 0;
        } else {
            Log.e(TAG, "ERROR: Discovery not cancelled, no bluetoothAdapter available!");
            return -1;
        }
    }

    /**
     * Nulling the field makes later sends show "DISCONNECTED!". The application-wide established
     * flag is left as it is, and startBTConnection returns 0 at once while that flag is set.
     */
    void closeConnection() {
        try {
            if (btSocketCAN != null) {
                btSocketCAN.close();
                btSocketCAN = null;
            }
        } catch (IOException e) {
            Log.v(TAG, "Unable to close connection.");
        }
    }

    // Get and set the selected address
    String getSelectedAddress() {
        // The address is static, so any instance sees the value set through setSelectedAddress.
        return selectedAddress;
    }
    void setSelectedAddress(String inputAddress) {
        selectedAddress = inputAddress;
    }

    // Start a connection to the bluetooth device
    int startBTConnection(MainActivity selMainActivity) {

        // Returns 0 when connected or already connected. It returns -1 for no adapter, a bad
        // address or a socket failure, -2 if the output stream fails and -3 if the input stream
        // fails. The steps run in order: look up the device, create and connect the socket, open
        // both streams, start the reader, then set the flag.
        if (BTApplication.getConnectionEstablished())
            return 0;

        if(bluetoothAdapter == null)
            return -1;

        try {
            // The address format is checked first; getRemoteDevice would throw on a malformed
            // string, which the catch below turns into -1.
            if (BluetoothAdapter.checkBluetoothAddress(selectedAddress))
                mBTDev = bluetoothAdapter.getRemoteDevice(selectedAddress);
            else {
                Toast.makeText(_mainActivity, "Invalid MAC: Address " + selectedAddress + ". Please select another.", Toast.LENGTH_LONG).show();
                return -1;
            }
        }
        // if IllegalArgumentException or IllegalStateException was thrown return -1
        catch (IllegalArgumentException | IllegalStateException e) {

           e.printStackTrace();
           return -1;
        }

        Log.i(TAG, "Connecting to " + selectedAddress + "...");

        try {
            // The socket uses the SPP UUID; a failure leaves btSocketCAN null, and the check below
            // returns -1.
            btSocketCAN = mBTDev.createRfcommSocketToServiceRecord(
                    SPP_UUID);
        } catch (IOException e) {
            Log.e(TAG, "Error in startBTConnection() and socket create failed: " + e.getMessage() + ".");
        }

        if(btSocketCAN == null)
            return -1;

        try {
            // connect blocks the calling thread until the link is up or fails; on failure the
            // socket is closed and nulled, so sends report a disconnect.
            btSocketCAN.connect();
        }
        catch (IOException e) {

            Log.e(TAG, "Something went wrong while connecting - Connection CLOSED!");
            try {
                btSocketCAN.close();
                btSocketCAN = null;
            }
            catch (IOException e1) {
                Log.e(TAG, "Unable to close locally...");
                return -1;
            }

            return -1;
        }

        Log.i(TAG, "Connection established and data link opened...");

        // open the output stream
        try {
            // On -2 or -3 the connected socket stays open but no reader starts and the flag stays
            // false, so the next call tries to connect again.
            outStream = btSocketCAN.getOutputStream();
        } catch (IOException e) {
            Log.e(TAG, "Error in startBTConnection() and CAN output stream creation failed:" + e.getMessage() + ".");
            return -2;
        }

        Log.i(TAG, "Output stream opened...");

        // open the input stream
        try {
            inStream = btSocketCAN.getInputStream();
        } catch (IOException e) {
            Log.e(TAG, "Error in startBTConnection() and CAN input stream creation failed:" + e.getMessage() + ".");
            return -3;
        }

        Log.i(TAG, "Input stream opened...");

        // start an AsyncTask to read BT data from CAN node
        readDataFromRemoteDevice read = new readDataFromRemoteDevice();
        // The host must be set before the task starts, because its first published chunk already
        // uses the activity's consoles.
        read.setHostMainActivity(selMainActivity);

        Log.i(TAG, "Console initialized...");

        // execute the async task
        read.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Set only after the reader has started; from then on startBTConnection returns 0 at once
        // without reconnecting.
        BTApplication.setConnectionEstablished(true);

        return 0;
    }

}
