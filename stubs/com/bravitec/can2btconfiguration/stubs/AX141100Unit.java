package com.bravitec.can2btconfiguration.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * STAND-IN for the AX141100 unit, a device that is not rebuilt here. It sits at a Bluetooth
 * address; BluetoothStack attaches it to each RFCOMM socket the app opens to that address. It reads
 * the app's 100-byte messages (type, length L, payload, CRC32 of bytes 0..L-1 least significant
 * byte first), drops those whose CRC does not match, and answers in the form the app's reply
 * parser reads. It keeps only the state the app reads back: baud rate index, clock, filters,
 * forwarded PGNs, logging rules, TX echo, multiple frames and the flash dump position.
 */
public class AX141100Unit {
    private static final Map<String, AX141100Unit> units = new HashMap<>();
    private static final int MESSAGE_SIZE = 100;
    private static final int FLASH_CHUNKS = 22;
    private static final int FLASH_CHUNK_SIZE = 96;

    public final String address;
    public final String name;
    private BluetoothSocket socket;
    private final ArrayDeque<byte[]> replies = new ArrayDeque<>();

    private byte baudRateIndex = 6;
    private byte[] clock = new byte[7];
    private byte txEcho;
    private byte multiFrame;
    private final List<byte[]> echoes = new ArrayList<>();
    private final List<byte[]> filters = new ArrayList<>();
    private final List<byte[]> forwardedPGNs = new ArrayList<>();
    private final List<byte[]> loggingRules = new ArrayList<>();

    /** Puts a unit at address, in place of any unit there before. */
    public AX141100Unit(String address, String name) {
        this.address = address;
        this.name = name;
        units.put(address, this);
    }

    /** The unit at address, or null when there is none. */
    public static AX141100Unit at(String address) {
        return units.get(address);
    }

    /** A new link from the app: the unit greets it with its name. */
    void attach(BluetoothSocket socket) {
        this.socket = socket;
        replies.clear();
        replies.add(frame((byte) 0, name.getBytes()));
    }

    /**
     * Handles what the app has written, and lets the app handle each reply before the next one goes
     * out, as over the serial link. Runs on the main thread, which it idles.
     */
    public void answer() throws IOException, InterruptedException {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        mainLooper.idle();
        InputStream fromApp = shadowOf(socket).getOutputStreamSink();
        while (true) {
            while (fromApp.available() >= MESSAGE_SIZE) {
                byte[] message = new byte[MESSAGE_SIZE];
                int read = 0;
                while (read < MESSAGE_SIZE)
                    read += fromApp.read(message, read, MESSAGE_SIZE - read);
                receive(message);
            }
            if (!echoes.isEmpty()) {
                // In multiple frame mode the frames that came together go back in one message.
                replies.add(frame((byte) 0xFE, join(echoes)));
                echoes.clear();
            }
            byte[] reply = replies.poll();
            if (reply == null)
                return;
            shadowOf(socket).getInputStreamFeeder().write(reply);
            shadowOf(socket).getInputStreamFeeder().flush();
            // The app's reader thread hands each read to the main looper.
            long deadline = System.nanoTime() + 5_000_000_000L;
            while (mainLooper.isIdle()) {
                if (System.nanoTime() > deadline)
                    throw new IOException("the app did not read the unit's reply");
                Thread.sleep(1);
            }
            mainLooper.idle();
        }
    }

    private void receive(byte[] message) {
        int length = message[1] & 0xFF;
        if (length < 2 || length + 4 > message.length || crc(message, length) != ByteBuffer.wrap(reverse(message, length, 4)).getInt())
            return;
        switch (message[0]) {
            case 'g':
                command(message);
                break;
            case 0x56:   // flash dump: the first chunk of one erased page
                replies.add(flashChunk(0));
                break;
            case 0x57:   // flash dump ack: the next chunk, then the end of the data
                int next = message[2] + 1;
                replies.add(next < FLASH_CHUNKS ? flashChunk(next) : frame((byte) 'u', new byte[]{1}));
                break;
            case 0x78:   // LED drive
                replies.add(frame((byte) 'x', new byte[]{0}));
                break;
            case (byte) 0x89:   // poll PGN
                replies.add(frame((byte) 0x98, new byte[]{0}));
                break;
            case 0x12:   // CAN frames come back as received frames while TX echo is on
            case 0x13:
                if (txEcho == 1 && multiFrame == 1) {
                    // Each frame goes in as '!' (standard) or '1' (extended), then ID, length, data.
                    byte[] echo = Arrays.copyOfRange(message, 1, length);
                    echo[0] = (byte) (message[0] == 0x12 ? '!' : '1');
                    echoes.add(echo);
                }
                else if (txEcho == 1)
                    replies.add(frame(message[0], Arrays.copyOfRange(message, 2, length)));
                break;
        }
    }

    /** A 'g' command: the 'v' reply carries its code, then status 0 or the data asked for. */
    private void command(byte[] message) {
        byte code = message[2];
        byte[] data = {0};
        switch (code & 0xFF) {
            case 0x01:   // afilter, 8 bytes an entry
                filters.add(Arrays.copyOf(reverse(message, 3, 4), 8));
                break;
            case 0x02:   // rfilter
                remove(filters, reverse(message, 3, 4));
                break;
            case 0x05:   // canbr
                baudRateIndex = message[3];
                break;
            case 0x06:   // txecho
                txEcho = message[3];
                break;
            case 0x07:   // afwdpgn: PGN and interval, 8 bytes an entry
                byte[] pgn = Arrays.copyOf(reverse(message, 3, 4), 8);
                System.arraycopy(reverse(message, 7, 2), 0, pgn, 4, 2);
                forwardedPGNs.add(pgn);
                break;
            case 0x0C:   // multiframe
                multiFrame = message[3];
                break;
            case 0x08:   // rfwdpgn
                remove(forwardedPGNs, reverse(message, 3, 4));
                break;
            case 0x09:   // gfilter
                data = join(filters);
                break;
            case 0x0A:   // gfwdpgns
                data = join(forwardedPGNs);
                break;
            case 0x0B:   // getcanbr
                data = new byte[]{baudRateIndex};
                break;
            case 0x10:   // scan: the other units in range, 7 bytes an entry
                List<byte[]> found = new ArrayList<>();
                for (AX141100Unit unit : units.values())
                    if (unit != this) {
                        byte[] entry = new byte[7];
                        entry[0] = (byte) (found.size() + 1);
                        String[] octets = unit.address.split(":");
                        for (int i = 0; i < 6; i++)
                            entry[6 - i] = (byte) Integer.parseInt(octets[i], 16);
                        found.add(entry);
                    }
                data = join(found);
                break;
            case 0x30:   // lpgn
            case 0x32:   // lid
                loggingRules.add(reverse(message, 3, 4));
                break;
            case 0x31:   // lsrcaddr
                loggingRules.add(new byte[]{0, 0, 0, message[3]});
                break;
            case 0x33:   // lrules
                data = join(loggingRules);
                break;
            case 0x34:   // erules
                loggingRules.clear();
                break;
            case 0x50:   // gtime
                data = clock;
                break;
            case 0x51:   // stime
                clock = Arrays.copyOfRange(message, 3, 10);
                break;
        }
        byte[] payload = new byte[data.length + 1];
        payload[0] = code;
        System.arraycopy(data, 0, payload, 1, data.length);
        replies.add(frame((byte) 'v', payload));
    }

    private byte[] flashChunk(int chunk) {
        byte[] payload = new byte[FLASH_CHUNK_SIZE + 1];
        Arrays.fill(payload, (byte) 0xFF);
        payload[0] = (byte) chunk;
        return frame((byte) 'e', payload);
    }

    /** type, length, payload, then the CRC32 of those, least significant byte first. */
    public static byte[] frame(byte type, byte[] payload) {
        int length = payload.length + 2;
        byte[] message = new byte[length + 4];
        message[0] = type;
        message[1] = (byte) length;
        System.arraycopy(payload, 0, message, 2, payload.length);
        System.arraycopy(reverse(ByteBuffer.allocate(4).putInt(crc(message, length)).array(), 0, 4), 0, message, length, 4);
        return message;
    }

    private static int crc(byte[] message, int length) {
        CRC32 crc = new CRC32();
        crc.update(message, 0, length);
        return (int) crc.getValue();
    }

    /** count bytes from offset, in reverse order: a little-endian field becomes big-endian. */
    private static byte[] reverse(byte[] bytes, int offset, int count) {
        byte[] reversed = new byte[count];
        for (int i = 0; i < count; i++)
            reversed[i] = bytes[offset + count - 1 - i];
        return reversed;
    }

    /** Removes the entries that begin with key. */
    private static void remove(List<byte[]> entries, byte[] key) {
        entries.removeIf(entry -> Arrays.equals(Arrays.copyOf(entry, key.length), key));
    }

    private static byte[] join(List<byte[]> entries) {
        ByteBuffer joined = ByteBuffer.allocate(entries.size() * 16);
        for (byte[] entry : entries)
            joined.put(entry);
        return Arrays.copyOf(joined.array(), joined.position());
    }
}
