/*
 * Drives a real mk26 activity under Robolectric from the side of Android and the user. Each action
 * (plug in, unplug, tap, pick a date) ends in settle(), which waits out the port's real-time
 * replies and drains the main looper. It then answers any open USB or storage permission request
 * and settles again until none is left. usbAnswer and storageAnswer can be changed between
 * actions, so a dialog can stay open and be answered on a later settle().
 */
package ru.fenrara.modbusrtu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import standin.Converter;
import standin.Mk26Station;

/**
 * The host's part, as Android, the system's dialogs and the user do it: it launches mk26, plugs
 * the converter stand-in in and out, answers the permission requests, taps the buttons and lets
 * the app run until it settles. Tests that use it run with {@link UsbPermissionDialog}.
 */
class Mk26Host {
    /**
     * plugIn registers the Converter under this name, and the constructor gives the same name to
     * the UsbDevice, so createUsbSerialDevice can find the converter from the device the app is
     * handed.
     */
    static final String DEVICE = "/dev/bus/usb/001/002";
    final mk26 app;
    final UsbDevice device;
    Converter converter;
    /** How the USB and the storage permission dialogs are answered: true allows, false refuses or
     * cancels, null leaves the dialog open. */
    Boolean usbAnswer = true, storageAnswer = true;
    /**
     * getLastRequestedPermission keeps returning the same request object, so without this settle()
     * would answer it again on every call.
     */
    private ShadowActivity.PermissionsRequest answered;

    /** The system's USB permission dialog: it keeps the app's request for the host to answer. */
    @Implements(UsbManager.class)
    public static class UsbPermissionDialog extends ShadowUsbManager {
        static PendingIntent request;

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            // Only keeps the intent; nothing is granted until settle() sends it back.
            request = pi;
        }
    }

    /** Launches mk26 with its external storage mounted on the folder. */
    Mk26Host(File storage) {
        UsbPermissionDialog.request = null;
        // Set before setup(), which takes the activity through create, start and resume.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        app = Robolectric.buildActivity(mk26.class).setup().get();
        // UsbDevice has no public constructor, so Robolectric makes a bare one; getDeviceName()
        // returns the mName set here.
        device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", DEVICE);
    }

    File archive() {
        return new File(Environment.getExternalStorageDirectory(), "Meteo/mk26.csv");
    }

    /** Plugs the converter in, with the station on its line (null: none). */
    void plugIn(Mk26Station station) {
        // Registered before the attach broadcast, so the converter can be found when the app
        // reacts to the device.
        converter = Converter.plugIn(DEVICE);
        converter.setStation(station);
        // false: the app has no USB permission yet and must request it, which settle() answers.
        shadowOf(app.usbManager).addOrUpdateUsbDevice(device, false);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        settle();
    }

    void unplug() {
        shadowOf(app.usbManager).removeUsbDevice(device);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        settle();
    }

    void tap(int id) {
        app.findViewById(id).performClick();
        settle();
    }

    void tapExit() {
        // Exit is reached as the last child of the row holding Start, so it must stay last there.
        ViewGroup buttons = (ViewGroup) app.findViewById(R.id.buttonStart).getParent();
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        settle();
    }

    /** Taps Date, sets the date (dd.MM.yyyy) in the app's date dialog and presses OK. */
    void pickDate(String date) {
        tap(R.id.buttonDate);
        String[] dmy = date.split("\\.");
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from 0 in the picker: "15.12.2026" becomes updateDate(2026, 11, 15).
        dialog.updateDate(Integer.parseInt(dmy[2]), Integer.parseInt(dmy[1]) - 1, Integer.parseInt(dmy[0]));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Lets the app's timer, the port and the main thread run past the 0.5 s no-reply timeout, and
     * answers the permission dialogs that the app opened. */
    void settle() {
        // 16 × 50 ms gives 800 ms of real time, past the 0.5 s timeout; the port thread sleeps in
        // real time, and each idle() runs what that thread and the app's timer posted to the main
        // thread.
        for (int i = 0; i < 16; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        PendingIntent usb = UsbPermissionDialog.request;
        if (usb != null && usbAnswer != null) {
            // Cleared before sending, so the nested settle() cannot send it twice; a null
            // usbAnswer leaves it stored for a later call.
            UsbPermissionDialog.request = null;
            try {
                usb.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, usbAnswer));
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
            // Lets the app act on the answer, and answers any request that this opens in turn.
            settle();
        }
        ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        if (asked != null && asked != answered && storageAnswer != null) {
            answered = asked;
            // The system hands the dialog's answer back as the result of its permission activity.
            Intent answer = null;
            // Refusing sends no data, which Activity passes on as empty permission and result
            // arrays, as for a cancelled dialog.
            if (storageAnswer) {
                shadowOf(app.getApplication()).grantPermissions(asked.requestedPermissions);
                answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED});
            }
            // With the app's request code this reaches the app's onRequestPermissionsResult.
            shadowOf(app).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode,
                    Activity.RESULT_OK, answer);
            settle();
        }
    }

    String text(int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    boolean enabled(int id) {
        return app.findViewById(id).isEnabled();
    }

    /** Each view's text in layout order, and whether each button is enabled. */
    String screen() {
        StringBuilder out = new StringBuilder();
        // Starts at the content view, so only the app's own layout is printed, depth-first in
        // child order.
        print(app.getWindow().getDecorView().findViewById(android.R.id.content), out);
        return out.toString();
    }

    private void print(View view, StringBuilder out) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), out);
        } else if (view instanceof TextView) {
            // An id's resource entry name, such as buttonSend, or "-" for a view without one.
            String name = view.getId() == View.NO_ID ? "-" : app.getResources().getResourceEntryName(view.getId());
            out.append(name).append(": ").append(((TextView) view).getText());
            // A Button is a TextView, so it lands here too, with its enabled state added.
            if (view instanceof Button) out.append(view.isEnabled() ? " [enabled]" : " [disabled]");
            out.append('\n');
        }
    }
}
