/*
 * Stand-in for the USB-serial converter, a device: it is plugged in under a USB device name and
 * carries frames between the port that a program opens on it and its RS-485 line, where an
 * MK-26 station stand-in may sit. With no station on the line, nothing answers.
 */
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Converter {
    private static final Map<String, Converter> PLUGGED = new ConcurrentHashMap<>();
    private volatile Mk26Station station;
    private volatile boolean open;

    /** Plugs a converter in under the device name, with no station on its line. */
    public static Converter plugIn(String deviceName) {
        Converter converter = new Converter();
        PLUGGED.put(deviceName, converter);
        return converter;
    }

    public static Converter at(String deviceName) {
        return deviceName == null ? null : PLUGGED.get(deviceName);
    }

    /** Puts the station on the line, or takes it off with null. */
    public void setStation(Mk26Station station) {
        this.station = station;
    }

    /** Whether a program holds the converter's port open. */
    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    /** Sends the frame on the line, driven at the settings given as "19200 8N1", and returns the reply, or null. */
    public byte[] transfer(byte[] frame, String line) {
        Mk26Station s = station;
        return s == null ? null : s.answer(frame, line);
    }
}
