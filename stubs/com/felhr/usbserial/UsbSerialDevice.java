/*
 * Replacement for felhr's UsbSerial library, which no registry here serves: a serial port on the
 * converter stand-in (standin.Converter), with only the members that mk26 calls. What the app
 * writes goes out on the converter's line at the settings the app made; what comes back is handed
 * to the read callback from the port's own thread, once the bytes have had time to cross the line.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import standin.Converter;

public class UsbSerialDevice implements UsbSerialInterface {
    private final Converter converter;
    private final UsbDeviceConnection connection;
    private volatile int baudRate = 9600;
    private volatile int dataBits = DATA_BITS_8;
    private volatile int stopBits = STOP_BITS_1;
    private volatile int parity = PARITY_NONE;
    private volatile int flowControl = FLOW_CONTROL_OFF;
    private volatile UsbReadCallback callback;
    private volatile ExecutorService port;

    private UsbSerialDevice(Converter converter, UsbDeviceConnection connection) {
        this.converter = converter;
        this.connection = connection;
    }

    /** Returns null for a device that is no serial converter. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        // Found by device name among plugged-in Converters, unlike felhr's library, which picks a
        // driver from the device's vendor and product ids and interface class.
        Converter converter = device == null ? null : Converter.at(device.getDeviceName());
        return converter == null ? null : new UsbSerialDevice(converter, connection);
    }

    @Override
    public boolean open() {
        if (connection == null) return false;
        port = Executors.newSingleThreadExecutor();
        converter.setOpen(true);
        return true;
    }

    @Override
    public void close() {
        ExecutorService p = port;
        port = null;
        if (p != null) p.shutdownNow();
        converter.setOpen(false);
    }

    @Override
    public void write(byte[] buffer) {
        ExecutorService p = port;
        if (p == null) return;
        final byte[] frame = buffer.clone();
        final String line = baudRate + " " + dataBits + (parity == PARITY_NONE ? "N" : "P" + parity)
                + stopBits + (flowControl == FLOW_CONTROL_OFF ? "" : " flow " + flowControl);
        // A start bit, the data bits, a parity bit if any and the stop bits.
        final long byteNanos = TimeUnit.SECONDS.toNanos(1 + dataBits + (parity == PARITY_NONE ? 0 : 1) + stopBits) / baudRate;
        p.execute(new Runnable() {
            @Override
            public void run() {
                byte[] reply = converter.transfer(frame, line);
                if (reply == null) return;
                try {
                    TimeUnit.NANOSECONDS.sleep((frame.length + reply.length) * byteNanos);
                } catch (InterruptedException e) {
                    return;
                }
                UsbReadCallback c = callback;
                if (c != null) c.onReceivedData(reply);
            }
        });
    }

    @Override
    public void read(UsbReadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setBaudRate(int baudRate) {
        // The setters only store the value for write() to describe the line, unlike felhr's
        // drivers, which send each setting to the chip over the connection.
        this.baudRate = baudRate;
    }

    @Override
    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    @Override
    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
    }

    @Override
    public void setParity(int parity) {
        this.parity = parity;
    }

    @Override
    public void setFlowControl(int flowControl) {
        this.flowControl = flowControl;
    }
}
