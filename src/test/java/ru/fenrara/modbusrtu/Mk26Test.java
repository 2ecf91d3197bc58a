/*
 * Runs each user-facing job end to end: every test builds a Mk26Host over a fresh temporary
 * folder, plugs in a Converter with a Mk26Station built from name=value readings, taps through the
 * app and asserts the status text, header, value fields, button states and archive file. The
 * constants and helpers here are shared with Mk26RulesTest.
 */
package ru.fenrara.modbusrtu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringJoiner;

import standin.Mk26Station;

/** Each job of the app, run from its start through the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Mk26Host.UsbPermissionDialog.class)
public class Mk26Test {
    /**
     * A name left out, such as Tc, is absent on the station.
     */
    static final String READINGS = "ID=1234\nPa=745.2\nPc=745.0\nTa=-3.5\nTm=-7.1\nTx=0.8\nHa=81\nTh=-6.2\n"
            + "Ma=4.3\nAa=225\nMx=9.7\nAx=230\nR=1.2\n";
    /**
     * The 11 screen columns in COLUMNS order (Pa, Ta, Tm, Tx, Ha, Ma, Aa, Mx, Ax, R, Th), with a
     * decimal comma and one decimal place, so 81 shows as 81,0.
     */
    static final String FIELDS = "745,2|-3,5|-7,1|0,8|81,0|4,3|225,0|9,7|230,0|1,2|-6,2";
    /**
     * Semicolon-separated with CRLF; it has no regex metacharacters, so HEADER + ROW works as a
     * pattern.
     */
    static final String HEADER = "Date;Time;ID;Ta;Tc;Tm;Tx;Ha;Hc;Pa;Pc;TLa;Ma;Mc;Mx;Aa;Ac;Ax;La;Lc;Wa;Wx;WPa;R;Th;Tp\r\n";
    /**
     * One archive row as a regex: any two-digit date and time, then the 24 values in header order,
     * empty where READINGS has none (Tc, Hc, TLa, Mc, Ac, La, Lc, Wa, Wx, WPa, Tp); ID is written
     * without decimals.
     */
    static final String ROW = "\\d\\d\\.\\d\\d\\.\\d{4};\\d\\d:\\d\\d:\\d\\d;"
            + "1234;-3,5;;-7,1;0,8;81,0;;745,2;745,0;;4,3;;9,7;225,0;;230,0;;;;;;1,2;-6,2;\r\n";
    /**
     * The value views that fields() reads, in FIELDS order.
     */
    static final int[] COLUMNS = {R.id.col12, R.id.col22, R.id.col32, R.id.col42, R.id.col52, R.id.col62,
            R.id.col72, R.id.col82, R.id.col92, R.id.col102, R.id.col112};

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    static Mk26Station station(String readings) throws IOException {
        return new Mk26Station(new StringReader(readings));
    }

    /** The value fields, trimmed, between bars. */
    static String fields(Mk26Host host) {
        StringJoiner out = new StringJoiner("|");
        // An empty view adds an empty part, so a blank screen reads as ten bars.
        for (int id : COLUMNS) out.add(host.text(id).trim());
        return out.toString();
    }

    static String archive(Mk26Host host) throws IOException {
        return new String(Files.readAllBytes(host.archive().toPath()), StandardCharsets.UTF_8);
    }

    /** The port is closed and the screen is back to Start, with Send disabled. */
    static void assertDisconnected(Mk26Host host) {
        assertFalse(host.converter.isOpen());
        assertEquals("Старт", host.text(R.id.buttonStart));
        assertFalse(host.enabled(R.id.buttonSend));
    }

    static String today() {
        // The dd.MM.yyyy form that pickDate() takes; the default time zone decides the day.
        return new SimpleDateFormat("dd.MM.yyyy").format(new Date());
    }

    @Test
    public void launchShowsTheEmptyScreen() {
        Mk26Host host = new Mk26Host(storage.getRoot());
        assertEquals("MK-26", host.text(R.id.headText));
        assertEquals("Старт", host.text(R.id.buttonStart));
        assertFalse(host.enabled(R.id.buttonSend));
        assertFalse(host.enabled(R.id.buttonList));
        assertTrue(host.enabled(R.id.buttonDate));
    }

    @Test
    public void pluggingInAndAllowingUsbConnects() throws IOException {
        Mk26Host host = new Mk26Host(storage.getRoot());
        // plugIn's settle() answers the USB request with true, and the port opens without a Start
        // tap.
        host.plugIn(station(READINGS));
        assertTrue(host.converter.isOpen());
        assertEquals("Стоп", host.text(R.id.buttonStart));
        assertTrue(host.enabled(R.id.buttonSend));
        assertEquals("Связь с конвертером установлена", host.text(R.id.textView));
    }

    @Test
    public void startWithNoDeviceOrRefusedUsbOrUnplugBeforeConnectingStaysDisconnected() throws IOException {
        Mk26Host host = new Mk26Host(storage.getRoot());
        host.tap(R.id.buttonStart);
        assertNull(Mk26Host.UsbPermissionDialog.request);

        // Refusing USB leaves the port closed, and a later unplug does not change that.
        host.usbAnswer = false;
        host.plugIn(null);
        assertDisconnected(host);
        host.unplug();
        assertDisconnected(host);
    }

    @Test
    public void sendShowsTheReadingsAndArchivesEachRow() throws IOException {
        Mk26Host host = new Mk26Host(storage.getRoot());
        host.plugIn(station(READINGS));
        host.tap(R.id.buttonSend);
        // Two sends, so the archive must hold two rows under a single header.
        host.tap(R.id.buttonSend);
        assertEquals("MK-26 №1234", host.text(R.id.headText).trim());
        assertEquals(FIELDS, fields(host));
        assertTrue(host.text(R.id.datetimeText).startsWith(today() + " "));
        assertEquals("Отправлен запрос\nПолучены метеоданные: 28\nФайл записан в память: "
                + host.archive().getAbsolutePath(), host.text(R.id.textView));
        assertTrue(archive(host), archive(host).matches(HEADER + ROW + ROW));
    }

    @Test
    public void noReplyShowsBlankFields() throws IOException {
        Mk26Host host = new Mk26Host(storage.getRoot());
        host.plugIn(station(READINGS));
        host.tap(R.id.buttonSend);
        // Taking the station off after a good send shows that no reply within the 0.5 s timeout
        // clears the fields shown before.
        host.converter.setStation(null);
        host.tap(R.id.buttonSend);
        assertEquals("Отправлен запрос\nНет ответа на запрос", host.text(R.id.textView));
        assertEquals("MK-26", host.text(R.id.headText));
        assertEquals("||||||||||", fields(host));
    }

    @Test
    public void startOrUnplugDisconnects() throws IOException {
        Mk26Host host = new Mk26Host(storage.getRoot());
        host.plugIn(station(READINGS));
        // With the port open, Start acts as Stop; the status text begins with a space.
        host.tap(R.id.buttonStart);
        assertDisconnected(host);
        assertEquals(" Конвертер отключен", host.text(R.id.textView));

        // Start again reconnects while the device is still plugged in; then unplugging disconnects
        // as well.
        host.tap(R.id.buttonStart);
        assertTrue(host.converter.isOpen());
        host.unplug();
        assertDisconnected(host);
        assertEquals(" Конвертер отключен", host.text(R.id.textView));
    }

    @Test
    public void storagePermissionIsAskedAndThePendingWriteDoneOnAllow() throws IOException {
        Mk26Host host = new Mk26Host(storage.getRoot());
        // null keeps the storage dialog open, so the first row waits; answering later writes
        // exactly one row.
        host.storageAnswer = null;
        host.plugIn(station(READINGS));
        host.tap(R.id.buttonSend);
        ShadowActivity.PermissionsRequest asked = shadowOf(host.app).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        assertFalse(host.archive().exists());
        host.storageAnswer = true;
        host.settle();
        assertTrue(archive(host).matches(HEADER + ROW));
    }

    @Test
    public void dateLoadsTheArchiveFromItsFirstRow() throws IOException {
        Mk26Host host = new Mk26Host(storage.getRoot());
        host.plugIn(station(READINGS));
        host.tap(R.id.buttonSend);
        String first = host.text(R.id.datetimeText);
        // A second row from another station, so the test can tell which row the date loads.
        host.converter.setStation(station("ID=1\nPa=700"));
        host.tap(R.id.buttonSend);
        // Today's first row, from station 1234, is shown, while meteoData holds both rows.
        host.pickDate(today());
        assertEquals("Данные из архива", host.text(R.id.textView));
        assertEquals(first, host.text(R.id.datetimeText));
        assertEquals("MK-26 №1234", host.text(R.id.headText).trim());
        assertEquals(FIELDS, fields(host));
        assertTrue(host.enabled(R.id.buttonList));
        assertEquals(2, host.app.meteoData.size());
    }

    @Test
    public void dateNotInTheArchiveOrNoArchive() throws IOException {
        Mk26Host host = new Mk26Host(storage.getRoot());
        // Before any send there is no archive file at all.
        host.pickDate("01.01.2000");
        assertEquals("Ввести дату\nФайл не найден", host.text(R.id.textView));

        host.plugIn(station(READINGS));
        host.tap(R.id.buttonSend);
        // The archive now exists but has no row on that date; the picked date is still shown and
        // List stays disabled.
        host.pickDate("01.01.2000");
        assertEquals("01.01.2000", host.text(R.id.datetimeText));
        assertEquals("Ввести дату\nДата в архиве не найдена", host.text(R.id.textView));
        assertFalse(host.enabled(R.id.buttonList));
    }

    @Test
    public void listPagesForwardThenBack() throws IOException {
        Mk26Host host = new Mk26Host(storage.getRoot());
        host.plugIn(station("ID=1"));
        host.tap(R.id.buttonSend);
        host.converter.setStation(station("ID=2"));
        host.tap(R.id.buttonSend);
        host.pickDate(today());
        // Rows 1 and 2, starting on 1; each tap moves one row in the label's direction, and at
        // either end the tap only turns the label: 1 to 2 Forward, stays on 2 Back, 2 to 1 Back,
        // stays on 1 Forward, 1 to 2 Forward.
        String[] pages = {"2", "2", "1", "1", "2"};
        String[] labels = {"Вперед", "Назад", "Назад", "Вперед", "Вперед"};
        for (int i = 0; i < pages.length; i++) {
            host.tap(R.id.buttonList);
            assertEquals("page " + i, "MK-26 №" + pages[i], host.text(R.id.headText).trim());
            assertEquals("label " + i, labels[i], host.text(R.id.buttonList));
        }
        assertEquals("Листать данные из архива", host.text(R.id.textView));
    }

    @Test
    public void exitClosesThePortAndFinishes() throws IOException {
        Mk26Host host = new Mk26Host(storage.getRoot());
        host.plugIn(station(READINGS));
        host.tapExit();
        assertFalse(host.converter.isOpen());
        assertTrue(host.app.isFinishing());

        // A host that never plugged in has no converter, so only finishing is checked.
        Mk26Host never = new Mk26Host(storage.getRoot());
        never.tapExit();
        assertTrue(never.app.isFinishing());
    }
}
