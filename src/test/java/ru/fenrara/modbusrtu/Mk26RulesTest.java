/*
 * Checks single rules, each test with a fresh Mk26Host over a temporary folder: the request frame
 * the Mk26Station hears, float decoding and the CRC check on replies fed straight to the app's
 * read callback, the screen and archive for absent readings, reading short archive rows, and
 * storage states that block a write or hold a read.
 */
package ru.fenrara.modbusrtu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.fenrara.modbusrtu.Mk26Test.HEADER;
import static ru.fenrara.modbusrtu.Mk26Test.READINGS;
import static ru.fenrara.modbusrtu.Mk26Test.archive;
import static ru.fenrara.modbusrtu.Mk26Test.fields;
import static ru.fenrara.modbusrtu.Mk26Test.station;

import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.Mk26Station;

/** The rules that the jobs rest on: the frames, the decoding, absent values, the archive's rows and storage. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Mk26Host.UsbPermissionDialog.class)
public class Mk26RulesTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void requestIsReadInputRegisters0To55OfSlaveFFWithItsCrcAt19200_8N1() throws IOException {
        final List<String> heard = new ArrayList<>();
        Mk26Host host = new Mk26Host(storage.getRoot());
        // Records each frame with the line settings it was driven at, then answers as usual.
        host.plugIn(new Mk26Station(new StringReader(READINGS)) {
            @Override
            public byte[] answer(byte[] frame, String line) {
                StringBuilder hex = new StringBuilder(line);
                for (byte b : frame) hex.append(String.format(" %02X", b));
                heard.add(hex.toString());
                return super.answer(frame, line);
            }
        });
        host.tap(R.id.buttonSend);
        // Slave FF, function 04 (read input registers), start 0x0000, count 0x0038 = 56 registers,
        // that is 28 floats, then the CRC low byte first; the line runs at 19200 baud, 8 data
        // bits, no parity, 1 stop bit.
        assertEquals("[19200 8N1 FF 04 00 00 00 38 E4 06]", heard.toString());
    }

    /** A reply of 13 floats, all 0 but _Pa, whose registers are 0x0000, 0x3F80; its CRC is right unless broken. */
    private static byte[] replyWithPaOne(boolean brokenCrc) {
        // 57 bytes: address, function, byte count 52 for 13 floats of 4 bytes, the data, and two
        // CRC bytes.
        byte[] reply = new byte[3 + 52 + 2];
        reply[0] = (byte) 0xFF;
        reply[1] = 0x04;
        reply[2] = 52;
        // Float _Pa takes bytes 3+4*_Pa to 3+4*_Pa+3; 0x3F, 0x80 in its last two make its second
        // register 0x3F80 while its first stays 0x0000, and read low word first that is
        // 0x3F800000, the bits of 1.0f.
        reply[3 + 4 * mk26._Pa + 2] = 0x3F;
        reply[3 + 4 * mk26._Pa + 3] = (byte) 0x80;
        int crc = 0xFFFF;
        for (int i = 0; i < reply.length - 2; i++) {
            crc ^= reply[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        reply[reply.length - 2] = (byte) crc;
        // When broken, only the lowest bit of the high CRC byte is flipped.
        reply[reply.length - 1] = (byte) ((crc >> 8) ^ (brokenCrc ? 1 : 0));
        return reply;
    }

    @Test
    public void replyFloatsAreLowWordFirstAndAWrongCrcGivesNoData() throws IOException {
        Mk26Host host = new Mk26Host(storage.getRoot());
        host.plugIn(null);
        // performClick rather than tap(): tap() would settle for 800 ms, past the 0.5 s no-reply
        // timeout, before the reply is handed in.
        host.app.findViewById(R.id.buttonSend).performClick();
        host.app.mCallback.onReceivedData(replyWithPaOne(false));
        host.settle();
        // col12 shows Pa; 13 floats, fewer than a full reply's 28, are still shown and counted.
        assertEquals("1,0", host.text(R.id.col12).trim());
        assertTrue(host.text(R.id.textView).contains("Получены метеоданные: 13"));

        host.app.findViewById(R.id.buttonSend).performClick();
        host.app.mCallback.onReceivedData(replyWithPaOne(true));
        host.settle();
        // A wrong CRC counts as no data: count 0, no station number in the header, and the earlier
        // 1,0 cleared.
        assertEquals("Отправлен запрос\nНет метеоданных: 0", host.text(R.id.textView));
        assertEquals("MK-26", host.text(R.id.headText));
        assertEquals("||||||||||", fields(host));
    }

    @Test
    public void absentValuesShowBlankOrTheirPairAndLeaveTheirColumnEmpty() throws IOException {
        Mk26Host host = new Mk26Host(storage.getRoot());
        host.plugIn(station("ID=7\nPc=750.5\nTa=1.5\n"));
        host.tap(R.id.buttonSend);
        assertEquals("750,5|1,5|||||||||", fields(host));
        // Skips the header and the date and time columns: "dd.MM.yyyy;" is 11 characters and the
        // two-digit "HH:mm:ss;" is 9, so 20.
        String row = archive(host).substring(HEADER.length() + 20);
        // The screen shows Pc in Pa's place, but the archive keeps 750,5 under Pc and leaves Pa
        // empty.
        assertEquals("7;1,5;;;;;;;750,5;;;;;;;;;;;;;;;\r\n", row);
    }

    /** An archive of the header and the rows, as the app would have written it. */
    private static void writeArchive(Mk26Host host, String rows) throws IOException {
        host.archive().getParentFile().mkdirs();
        Files.write(host.archive().toPath(), (HEADER + rows).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void shortOrPartlyEmptyRowsLeaveTheirFieldsBlank() throws IOException {
        Mk26Host host = new Mk26Host(storage.getRoot());
        // The 15.12 rows are a short one holding only ID 5 and Ta 2,5, and one whose only value is
        // Pa, the tenth column.
        writeArchive(host, "14.12.2026;23:50:00;9;5,0\r\n"
                + "15.12.2026;10:00:00;5;2,5\r\n15.12.2026;10:10:00;;;;;;;;745,2\r\n");
        host.pickDate("15.12.2026");
        // The first row of the picked date is shown, not the 14.12 row before it.
        assertEquals("15.12.2026 10:00:00", host.text(R.id.datetimeText));
        assertEquals("MK-26 №5", host.text(R.id.headText).trim());
        assertEquals("|2,5|||||||||", fields(host));
        host.tap(R.id.buttonList);
        assertEquals("MK-26", host.text(R.id.headText));
        assertEquals("745,2||||||||||", fields(host));
    }

    @Test
    public void storageCancelledOrNotMounted() throws IOException {
        Mk26Host host = new Mk26Host(storage.getRoot());
        // Refusing gives the app a cancelled result, so nothing is written.
        host.storageAnswer = false;
        host.plugIn(station(READINGS));
        host.tap(R.id.buttonSend);
        assertEquals("Отправлен запрос\nПолучены метеоданные: 28\nРазрешение отменено", host.text(R.id.textView));
        assertFalse(host.archive().exists());

        // Environment.MEDIA_REMOVED is the string "removed", which the message ends with.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.storageAnswer = true;
        host.tap(R.id.buttonSend);
        assertEquals("Отправлен запрос\nПолучены метеоданные: 28\nВнешняя память недоступна: removed",
                host.text(R.id.textView));
        assertFalse(host.archive().exists());
    }

    @Test
    public void pendingReadIsDoneWhenStorageIsAllowed() throws IOException {
        Mk26Host host = new Mk26Host(storage.getRoot());
        writeArchive(host, "15.12.2026;10:00:00;5\r\n");
        // null keeps the storage dialog open, so the archive read waits.
        host.storageAnswer = null;
        host.pickDate("15.12.2026");
        assertEquals("Ввести дату", host.text(R.id.textView));
        host.storageAnswer = true;
        // Answering it on the next settle() runs the read that was held.
        host.settle();
        assertEquals("Данные из архива", host.text(R.id.textView));
        assertEquals("MK-26 №5", host.text(R.id.headText).trim());
    }
}
