/*
 * Stand-in for the MK-26 weather station, a device: a Modbus RTU slave at address 0xFF on a line
 * at 19200 8N1. It holds 28 float readings as input registers 0-55, two registers a reading, low
 * word first; an absent reading is NaN. Its readings come from name=value lines, the names as
 * mk26's _Xx constants (Pa=745.2); a name that is left out is absent.
 */
package standin;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class Mk26Station {
    private static final int ADDRESS = 0xFF;
    private static final String LINE = "19200 8N1";
    /** The reading at each index, as mk26 numbers them. */
    private static final List<String> NAMES = Arrays.asList("WPa", "Wa", "Wx", "ID", "TLa", "La", "Lc",
            "R", "Ta", "Tc", "Tm", "Tx", "Pa", "Pc", "Ha", "Hc", "Ma", "Mc", "Mx", "Aa", "Ac", "Ax",
            "Th", "Tp", "T", "P", "L", "TL");
    private final int[] registers = new int[2 * NAMES.size()];

    public Mk26Station(Reader readings) throws IOException {
        Properties p = new Properties();
        p.load(readings);
        for (int i = 0; i < NAMES.size(); i++) {
            String value = p.getProperty(NAMES.get(i));
            int bits = Float.floatToIntBits(value == null ? Float.NaN : Float.parseFloat(value.trim()));
            registers[2 * i] = bits & 0xFFFF;
            registers[2 * i + 1] = bits >>> 16;
        }
    }

    /** The reply to a request frame heard on a line at the given settings, or null for none. */
    public byte[] answer(byte[] frame, String line) {
        int n = frame.length;
        if (!LINE.equals(line) || n < 4 || (frame[0] & 0xFF) != ADDRESS) return null;
        int crc = crc(frame, n - 2);
        if ((byte) crc != frame[n - 2] || (byte) (crc >> 8) != frame[n - 1]) return null;
        int function = frame[1] & 0xFF;
        if (function != 0x03 && function != 0x04) return exception(function, 0x01);
        int start = n == 8 ? (frame[2] & 0xFF) << 8 | frame[3] & 0xFF : 0;
        int count = n == 8 ? (frame[4] & 0xFF) << 8 | frame[5] & 0xFF : 0;
        if (count < 1 || start + count > registers.length) return exception(function, 0x02);
        byte[] reply = new byte[5 + 2 * count];
        reply[0] = (byte) ADDRESS;
        reply[1] = (byte) function;
        reply[2] = (byte) (2 * count);
        for (int i = 0; i < count; i++) {
            reply[3 + 2 * i] = (byte) (registers[start + i] >> 8);
            reply[4 + 2 * i] = (byte) registers[start + i];
        }
        return withCrc(reply);
    }

    private static byte[] exception(int function, int code) {
        return withCrc(new byte[]{(byte) ADDRESS, (byte) (function | 0x80), (byte) code, 0, 0});
    }

    /** Fills the last two bytes with the CRC of the others, low byte first. */
    private static byte[] withCrc(byte[] frame) {
        int crc = crc(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        return frame;
    }

    /** Modbus CRC-16 of the first n bytes. */
    private static int crc(byte[] frame, int n) {
        int crc = 0xFFFF;
        for (int i = 0; i < n; i++) {
            crc ^= frame[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}
