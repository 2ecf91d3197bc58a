/*
 * Runs the app by hand rather than as a check: one Mk26Host is built, the converter plugged in,
 * then the comma-separated taps are replayed in order and the screen is printed after the plug-in
 * and after each tap, with nothing asserted.
 */
package ru.fenrara.modbusrtu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import standin.Mk26Station;

/**
 * The app's start here, where Robolectric is its host: it launches mk26 with its external storage
 * on target/storage, plugs the converter in with the station from -Dstation (a readings file, or
 * "off" for none on the line), answers the permission dialogs with "allow", taps the buttons named in
 * -Dtaps (start, send, date=DD.MM.YYYY, list, exit) and prints the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Mk26Host.UsbPermissionDialog.class)
public class Mk26Example {
    @Test
    public void run() throws IOException {
        Mk26Host host = new Mk26Host(new File("target/storage").getAbsoluteFile());
        // Without -Dstation the readings come from the properties file under stubs, a path taken
        // relative to the working directory.
        String station = System.getProperty("station", "stubs/mk26-station.properties");
        if (station.equals("off")) {
            host.plugIn(null);
        } else {
            try (Reader readings = new FileReader(station)) {
                host.plugIn(new Mk26Station(readings));
            }
        }
        show("plug in", host);
        // With -Dtaps unset the split gives one empty string, which the isEmpty branch skips, so
        // only the plug-in screen is printed.
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.equals("start")) host.tap(R.id.buttonStart);
            else if (tap.equals("send")) host.tap(R.id.buttonSend);
            else if (tap.startsWith("date=")) host.pickDate(tap.substring(5));
            else if (tap.equals("list")) host.tap(R.id.buttonList);
            else if (tap.equals("exit")) host.tapExit();
            else if (tap.isEmpty()) continue;
            else throw new IllegalArgumentException("no such tap: " + tap);
            show(tap, host);
        }
    }

    private static void show(String step, Mk26Host host) {
        // isFinishing() turns true after exit, so the last screen is marked.
        System.out.println("== " + step + (host.app.isFinishing() ? " (finished)" : "") + "\n" + host.screen());
    }
}
