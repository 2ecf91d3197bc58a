/*
 * Polls a Modbus RTU weather unit through a USB serial converter, shows its readings, appends each
 * poll as a semicolon-separated row to an archive on external storage, and pages back through that
 * archive by date. Start asks for USB permission, and the broadcast receiver opens the port and
 * hooks the read callback. Send writes one register request and stamps txTicks. The callback fills
 * readBuffer and stamps rxTicks, and a 10 ms timer treats a quiet gap as the end of a frame,
 * checks the CRC, decodes floats and hands them to setValueText on the UI thread. Missing values
 * travel as the canonical NaN bit pattern 0x7fc00000 in int arrays, which the display, CSV writer
 * and CSV reader all test for.
 */
package ru.fenrara.modbusrtu;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Link state, the receive buffer with its tick stamps and the last decoded values live in shared
 * fields. These are touched from the serial read callback, the timer task and UI-thread handlers.
 */
public class mk26 extends Activity
{
    /**
     * Set just before a write or read is attempted, so a file access that waits behind a
     * permission prompt still runs in onRequestPermissionsResult; saveCSV clears needWrite.
     */
    public boolean needWrite = false;
    public boolean needRead = false;
    /**
     * Day.month.year text picked in the date dialog, matched against the first field of each CSV
     * line in readCSV.
     */
    public String startDate = "";
    public String DIR_SD = "Meteo";
    public String FILENAME_SD = "mk26.csv";
    /**
     * Maps CSV column k+2 to a value slot: column 2 holds slot 3, column 3 holds slot 8, and so
     * on. Its 24 entries cover slots 0 to 23 once each, so slots 24 to 27 never reach the file.
     * setValueText writes in this order and words2data reads back with it.
     */
    public int[] order_data = {3, 8, 9, 10, 11, 14, 15, 12, 13, 4, 16, 17, 18, 19, 20, 21, 5, 6, 1, 2, 0, 7, 22, 23};
    public String HEADER_CSV;

    TextView header;
    TextView textView;
    Button startButton, sendButton, listButton, dateButton;
    UsbManager usbManager;
    UsbDevice device;
    UsbSerialDevice serialPort;
    UsbDeviceConnection connection;
    private TextView myDate;
    private TextView outputText;
    private String mValue;
    private int mYear, mMonth, mDay;
    /**
     * One CSV row ending in CRLF, rebuilt by setValueText and appended by saveCSV.
     */
    public String csvBuffer = "Test\r\n";
    /**
     * Index into meteoData of the archive row being shown.
     */
    public int viewCount = 0;
    /**
     * Largest number of archive rows readCSV collects; replaced by the size string resource in
     * onCreate.
     */
    public int _SIZE = 24;
    private static final int REQUEST_ID_READ_PERMISSION = 100;
    private static final int REQUEST_ID_WRITE_PERMISSION = 200;
    /**
     * Archive lines from the chosen date onward, filled by readCSV and paged by onClickList.
     */
    List<String> meteoData = new ArrayList<String>();

    public final String ACTION_USB_PERMISSION = "ru.fenrara.modbusrtu.USB_PERMISSION";
    Locale myLocale = new Locale("ru", "RU");
    /**
     * Slot numbers in the 28-float array decoded from a reply; slot i comes from registers 2i and
     * 2i+1 of the read that starts at register 0.
     */
    public static final int _WPa = 0;
    public static final int _Wa = 1;
    public static final int _Wx = 2;
    public static final int _ID = 3;
    public static final int _La = 5;
    public static final int _Lc = 6;
    public static final int _R = 7;
    public static final int _Ta = 8;
    public static final int _Tc = 9;
    public static final int _Tm = 10;
    public static final int _Tx = 11;
    public static final int _Pa = 12;
    public static final int _Pc = 13;
    public static final int _Ha = 14;
    public static final int _Hc = 15;
    public static final int _Ma = 16;
    public static final int _Mc = 17;
    public static final int _Mx = 18;
    public static final int _Aa = 19;
    public static final int _Ac = 20;
    public static final int _Ax = 21;
    public static final int _Th = 22;
    public static final int _Tp = 23;
    public static final int _T = 24;
    public static final int _P = 25;
    public static final int _L = 26;
    public static final int _TL = 27;
    public static final int _TLa = 4;
    /**
     * The 56 registers requested by onClickSend give 112 data bytes, which is 28 floats.
     */
    public static final int _FSIZE = 28;
    private int[] regs;
    private float[] vals;
    /**
     * Raw bits per slot, where 0x7fc00000 marks a slot with no value; the test is done on bits
     * because NaN never compares equal to itself as a float.
     */
    private int[] floatBits = new int[_FSIZE];
    private Handler mHandler;
    /**
     * Created during activity construction on the main thread, so Runnables posted to it from the
     * timer run on the UI thread.
     */
    private Handler uiHandler = new Handler();
    private Timer timer;

    private byte[] readBuffer = new byte[255];   // Local buffer
    private int lenBuffer = 0;              // Local buffer length
    private boolean isConnected = false;
    private long msc = -1;
    /**
     * rxTicks is the nanoTime of the latest received chunk, or -1 when no reply is being gathered;
     * txTicks is the send time, or -1 when no request is outstanding.
     */
    private long rxTicks = -1;
    private long txTicks = -1;

    // User settable parameters
    public static final long _TX_TIMEOUT = 500000000;  // in ticks (nano seconds)
    /**
     * A reply counts as complete after 30 ms with no new byte; at 19200 baud with 10 bits per
     * character one character takes about 0.52 ms, so this gap is about 57 characters. No byte at
     * all within 0.5 s of the send counts as no answer.
     */
    public static final long _RX_TIMEOUT = 30000000;  // in ticks (nano seconds)

    // Debug counters
    public int ResponsesValid = 0;
    /**
     * Once the port is connected, readPDU increments exactly one of these per call: timeout for an
     * empty buffer, error for a short frame or bad CRC, valid otherwise.
     */
    public int ResponsesError = 0;
    public int ResponsesTimeout = 0;

    public boolean Connected() {
        return isConnected;
    }

    public synchronized UsbDeviceConnection ActiveUSBConnection() {
        return connection;
    }

    /**
     * Copies each incoming chunk after the bytes already held, as much as fits in the 255-byte
     * buffer, and drops the rest.
     */
    UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] data) {
            int count = Math.min(data.length, readBuffer.length - lenBuffer);
            if (count > 0) {
                System.arraycopy(data, 0, readBuffer, lenBuffer, count);
                lenBuffer += count;
            }
            // Stamped even when nothing was copied, so a full buffer still counts as line activity
            // and delays frame processing until the line goes quiet.
            rxTicks = System.nanoTime();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mk26);
        usbManager = (UsbManager) getSystemService(this.USB_SERVICE);

        startButton = findViewById(R.id.buttonStart);
        sendButton = findViewById(R.id.buttonSend);
        listButton = findViewById(R.id.buttonList);
        dateButton = findViewById(R.id.buttonDate);
        header = findViewById(R.id.headText);
        textView = findViewById(R.id.textView);
        myDate = findViewById(R.id.datetimeText);
        // Integer.valueOf throws NumberFormatException if the resource is not a plain integer.
        _SIZE = Integer.valueOf(getString(R.string.size));
        DIR_SD = getString(R.string.DIR_SD);
        FILENAME_SD = getString(R.string.FILENAME_SD);
        HEADER_CSV = getString(R.string.HEADER_CSV);
        // Send stays disabled until a port is open, and List stays disabled until a date is
        // chosen.
        setUiEnabled(false);
        listButton.setEnabled(false);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Permission replies and attach and detach events all arrive at broadcastReceiver;
        // onDestroy unregisters it.
        registerReceiver(broadcastReceiver, filter);

        // Poll for finished responses and timeouts every 10 ms
        TimerTask tasknew = new TimerSchedulePeriod();
        timer = new Timer();
        // Delay 0 starts polling at once; with the 30 ms quiet gap, a frame is handled between 30
        // and about 40 ms after its last byte.
        timer.schedule(tasknew, 0, 10);
    }

    @Override
    protected void onDestroy() {
        // Stops the timer thread so no more UI posts come after the activity ends.
        timer.cancel();
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * Writes at once when the permission is already held; otherwise the write waits for
     * onRequestPermissionsResult, which checks needWrite again.
     */
    private void askPermissionAndWriteFile() {
        boolean canWrite = this.askPermission(REQUEST_ID_WRITE_PERMISSION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (canWrite & needWrite) {
            saveCSV();
        }
    }

    /**
     * Same pattern as the write path, gated by needRead.
     */
    private void askPermissionAndReadFile() {
        boolean canRead = this.askPermission(REQUEST_ID_READ_PERMISSION,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        if (canRead & needRead) {
            this.readCSV();
        }
    }

    // With Android Level >= 23, you have to ask the user
    // for permission to Write/Read with external storage.
    private boolean askPermission(int requestId, String permissionName) {
        // Below API 23 permissions are granted at install, so the method returns true. A false
        // result means a prompt is now showing, and the caller must not touch the file yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if we have permission
            int permission = ActivityCompat.checkSelfPermission(this, permissionName);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // If don't have permission so prompt the user.
                this.requestPermissions(
                        new String[]{permissionName},
                        requestId
                );
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array means the request was interrupted. Only the first grant result is
        // read, because each request asks for a single permission.
        if (grantResults.length > 0) {
            switch (requestCode) {
                case REQUEST_ID_READ_PERMISSION: {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED &
                            needRead) {
                        readCSV();
                    }
                }
                break;
                case REQUEST_ID_WRITE_PERMISSION: {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED &
                            needWrite) {
                        saveCSV();
                    }
                }
                break;
                default:
                    break;
            }
        } else {
            tvAppend(textView, "\n" + "Разрешение отменено");
        }
    }

    /**
     * Appends csvBuffer to DIR_SD/FILENAME_SD under the external storage root, creating the folder
     * if needed. needWrite is cleared first so a later permission result cannot append the same
     * row twice.
     */
    public void saveCSV() {
        String state = Environment.getExternalStorageState();
        // Is it available for read and write?
        needWrite = false;
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            tvAppend(textView, "\n" + "Внешняя память недоступна: " + state);
            return;
        }
        File sdPath = Environment.getExternalStorageDirectory();
        String path = sdPath.getAbsolutePath() + "/" + DIR_SD + "/" + FILENAME_SD;
        File sdDir = new File(sdPath.getAbsolutePath() + "/" + DIR_SD);
        FileOutputStream fOut = null;
        try {
            File sdFile = new File(path);
            if (!sdFile.getParentFile().exists())
                sdFile.getParentFile().mkdirs();
            // Tested before the append-mode stream creates the file, so HEADER_CSV is written only
            // for a new file.
            boolean isFile = sdFile.exists();
            fOut = new FileOutputStream(path, true);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            if (isFile == false) {
                myOutWriter.append(HEADER_CSV);
            }
            if (csvBuffer != null) myOutWriter.append(csvBuffer);
            // Closing the writer flushes its encoder before the underlying stream is closed.
            myOutWriter.close();
            fOut.close();
            tvAppend(textView, "\n" + "Файл записан в память: " + sdFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the stream is closed quietly so the file handle is not left open.
            if (fOut != null) try { fOut.close(); } catch (IOException ignored) { }
            tvAppend(textView, "\n" + "Ошибка записи в файл");
        }
    }

    private void readCSV() {
        String state = Environment.getExternalStorageState();
        // Is it available for read and write?
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            tvAppend(textView, "\n" + "Внешняя память недоступна: " + state);
            return;
        }
        File sdPath = Environment.getExternalStorageDirectory();
        String path = sdPath.getAbsolutePath() + "/" + DIR_SD + "/" + FILENAME_SD;
        try {
            File myFile = new File(path);
            boolean isFile = myFile.exists();
            if (isFile == true) {
                FileInputStream fIn = new FileInputStream(myFile);
                BufferedReader myReader = new BufferedReader(
                        new InputStreamReader(fIn));
                String aBuffer = "";
                boolean found = false;
                if (myReader != null) {
                    while ((aBuffer = myReader.readLine()) != null) {
                        aBuffer = aBuffer.trim();
                        String words[] = aBuffer.split(";", 0);
                        // Only the first match is decoded and shown; later lines are just
                        // collected for paging.
                        if (found == false && startDate.contentEquals(words[0])) {
                            found = true;
                            textView.setText("Данные из архива");
                            words2data(words);
                            viewCount = 0;
                        }
                        // Lines before the match are skipped. The header line is kept only if its
                        // first field happens to equal startDate.
                        if (found == true) meteoData.add(aBuffer);
                        else continue;
                        // Stops at _SIZE lines, so meteoData holds the match and at most _SIZE-1
                        // lines after it.
                        if (meteoData.size() >= _SIZE) break;
                    }
                    myReader.close();
                    // With no match, the list button that onDateSet enabled is disabled again.
                    if (found == false) {
                        listButton.setEnabled(false);
                        tvAppend(textView, "\n" + "Дата в архиве не найдена");
                    }
                } else tvAppend(textView, "\n" + "Файл не открывается");
            } else tvAppend(textView, "\n" + "Файл не найден");
        } catch (IOException e) {
            tvAppend(textView, "\n" + "Ошибка чтения файла");
        }
    }

    /**
     * Rebuilds slot values from one split CSV line. Fields 0 and 1 become the shown date and time,
     * and field i from 2 on goes to slot order_data[i-2]. Commas written by the ru-RU formatter
     * become dots for Float.parseFloat. For example, the field "12,5" in column 3 becomes 12.5 in
     * slot 8.
     */
    public void words2data(String[] words) {
        float[] val = new float[_FSIZE];
        float d = 0;
        // set date and time
        String s = words[0] + " " + words[1];
        myDate.setText(s);
        for (int i = 0; i < _FSIZE; i++) {
            // Every slot starts as missing, so a short line or a blank field shows as an empty
            // cell.
            floatBits[i] = 0x7fc00000;
            val[i] = 0;
        }
        for (int i = 2; i < words.length; i++) {
            // Columns beyond the 24 mapped ones are ignored.
            if (i - 2 >= order_data.length) break;
            int j = order_data[i - 2];
            words[i] = words[i].trim();
            words[i] = words[i].replace(',', '.');
            if (words[i].isEmpty()) continue;
            if (j >= _FSIZE) continue;
            try {
                d = Float.parseFloat(words[i]);
                val[j] = d;
                floatBits[j] = Float.floatToIntBits(d);
            } catch (NumberFormatException e) {
                // A bad field is reported and its slot stays missing; later fields are still
                // parsed.
                tvAppend(textView, "Ошибка плавающей арифметики\n");
            }
        }
        setDisplay(val, floatBits);
    }

    /**
     * Touches views, so callers run it on the UI thread. Five cells (pressure, temperature,
     * humidity, wind, azimuth slots) show a first slot and fall back to a paired slot when the
     * first is missing. Six cells show a single slot or stay blank. A null val blanks every cell
     * and shows the bare title.
     */
    public void setDisplay(final float[] val, final int[] ival) {
        float d = 0;
        TextView myID = findViewById(R.id.headText);
        if (val == null) mValue = "MK-26";
        else if (ival[_ID] != 0x7fc00000) {
            d = val[_ID];
            // %-5.0f prints no decimals and pads on the right, so 123.0 gives "123" followed by
            // two spaces.
            mValue = String.format(myLocale, "MK-26 №%-5.0f", d);
        } else mValue = "MK-26";
        myID.setText(mValue);

        TextView myPress = findViewById(R.id.col12);
        if (val == null) mValue = "";
        else {
            if (ival[_Pa] != 0x7fc00000) {
                d = val[_Pa];
                // %6.1f gives one decimal, padded to six characters with the ru-RU comma, so 755.4
                // shows as " 755,4".
                mValue = String.format(myLocale, "%6.1f", d);
            } else if (ival[_Pc] != 0x7fc00000) {
                d = val[_Pc];
                mValue = String.format(myLocale, "%6.1f", d);
            } else mValue = "";
        }
        myPress.setText(mValue);

        TextView myTemp = findViewById(R.id.col22);
        if (val == null) mValue = "";
        else {
            if (ival[_Ta] != 0x7fc00000) {
                d = val[_Ta];
                mValue = String.format(myLocale, "%6.1f", d);
            } else if (ival[_Tc] != 0x7fc00000) {
                d = val[_Tc];
                mValue = String.format(myLocale, "%6.1f", d);
            } else mValue = "";
        }
        myTemp.setText(mValue);

        TextView minTemp = findViewById(R.id.col32);
        if (val == null) mValue = "";
        else if (ival[_Tm] == 0x7fc00000) mValue = "";
        else {
            d = val[_Tm];
            mValue = String.format(myLocale, "%6.1f", d);
        }
        minTemp.setText(mValue);

        TextView maxTemp = findViewById(R.id.col42);
        if (val == null) mValue = "";
        else if (ival[_Tx] == 0x7fc00000) mValue = "";
        else {
            d = val[_Tx];
            mValue = String.format(myLocale, "%6.1f", d);
        }
        maxTemp.setText(mValue);

        TextView myHum = findViewById(R.id.col52);
        if (val == null) mValue = "";
        else {
            if (ival[_Ha] != 0x7fc00000) {
                d = val[_Ha];
                mValue = String.format(myLocale, "%5.1f", d);
            } else if (ival[_Hc] != 0x7fc00000) {
                d = val[_Hc];
                mValue = String.format(myLocale, "%5.1f", d);
            } else mValue = "";
        }
        myHum.setText(mValue);

        TextView myDew = findViewById(R.id.col112);
        if (val == null) mValue = "";
        else if (ival[_Th] == 0x7fc00000) mValue = "";
        else {
            d = val[_Th];
            mValue = String.format(myLocale, "%6.1f", d);
        }
        myDew.setText(mValue);

        TextView myWind = findViewById(R.id.col62);
        if (val == null) mValue = "";
        else {
            if (ival[_Ma] != 0x7fc00000) {
                d = val[_Ma];
                mValue = String.format(myLocale, "%4.1f", d);
            } else if (ival[_Mc] != 0x7fc00000) {
                d = val[_Mc];
                mValue = String.format(myLocale, "%4.1f", d);
            } else mValue = "";
        }
        myWind.setText(mValue);

        TextView myAzimut = findViewById(R.id.col72);
        if (val == null) mValue = "";
        else {
            if (ival[_Aa] != 0x7fc00000) {
                d = val[_Aa];
                mValue = String.format(myLocale, "%5.1f", d);
            } else if (ival[_Ac] != 0x7fc00000) {
                d = val[_Ac];
                mValue = String.format(myLocale, "%5.1f", d);
            } else mValue = "";
        }
        myAzimut.setText(mValue);

        TextView maxWind = findViewById(R.id.col82);
        if (val == null) mValue = "";
        else if (ival[_Mx] == 0x7fc00000) mValue = "";
        else {
            d = val[_Mx];
            mValue = String.format(myLocale, "%4.1f", d);
        }
        maxWind.setText(mValue);

        TextView maxAzimut = findViewById(R.id.col92);
        if (val == null) mValue = "";
        else if (ival[_Ax] == 0x7fc00000) mValue = "";
        else {
            d = val[_Ax];
            mValue = String.format(myLocale, "%5.1f", d);
        }
        maxAzimut.setText(mValue);

        TextView myRain = findViewById(R.id.col102);
        if (val == null) mValue = "";
        else if (ival[_R] == 0x7fc00000) mValue = "";
        else {
            d = val[_R];
            mValue = String.format(myLocale, "%5.1f", d);
        }
        myRain.setText(mValue);
    }

    /**
     * Called from the timer thread, so all work is posted to uiHandler. It shows the current local
     * time and redraws the grid. When values exist it also builds one CSV row: date, time, the ID
     * slot with no decimals, then slots order_data[1..23] with one decimal and missing slots as
     * empty fields. It then asks to append the row.
     */
    public void setValueText(final float[] val, final int[] ival) {
        uiHandler.post(new Runnable() {
            public void run() {
                float d = 0;
                // A single Calendar read feeds both the screen and the row, so their timestamps
                // match.
                Calendar calendar = Calendar.getInstance();
                mValue = String.format(myLocale, "%02d.%02d.%04d %02d:%02d:%02d",
                        calendar.get(Calendar.DAY_OF_MONTH),
                        calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        calendar.get(Calendar.SECOND)
                );
                myDate.setText(mValue);
                setDisplay(val, ival);
                // A failed or timed-out poll clears the grid but adds nothing to the archive.
                if (val == null)
                    return;
                csvBuffer = String.format(myLocale, "%02d.%02d.%04d;%02d:%02d:%02d;",
                        calendar.get(Calendar.DAY_OF_MONTH),
                        calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        calendar.get(Calendar.SECOND)
                );
                if (ival[_ID] == 0x7fc00000) mValue = "";
                else {
                    d = val[_ID];
                    mValue = String.format(myLocale, "%5.0f", d);
                }
                // trim drops the padding of the fixed-width format, so " 755,4" is stored as
                // "755,4"; the semicolon separator keeps that decimal comma from splitting a
                // field.
                csvBuffer += mValue.trim();
                // Starts at 1 because order_data[0] is the ID slot already written above.
                for (int i = 1; i < order_data.length; i++) {
                    int j = order_data[i];
                    csvBuffer += ";";
                    if (ival[j] == 0x7fc00000) mValue = "";
                    else {
                        d = val[j];
                        mValue = String.format(myLocale, "%6.1f", d);
                    }
                    csvBuffer += mValue.trim();
                }
                csvBuffer += "\r\n";
                needWrite = true;
                askPermissionAndWriteFile();
            }
        });
    }

    /**
     * Posts through uiHandler so it can be called from any thread.
     */
    public void setOutputText(final String str) {
        uiHandler.post(new Runnable() {
            public void run() {
                outputText.setText(str);
            }
        });
    }

    /**
     * ByteBuffer reads big-endian by default, so b[0] is the most significant byte; b needs at
     * least 4 bytes.
     */
    public static float bytearray2float(byte[] b) {
        ByteBuffer buf = ByteBuffer.wrap(b);
        return buf.getFloat();
    }

    /**
     * Runs on the Timer thread every 10 ms and settles the current exchange in one of two ways. A
     * frame is complete once bytes have arrived and the line has been quiet for longer than
     * _RX_TIMEOUT. A request has failed once _TX_TIMEOUT has passed since the send without that
     * first branch being taken. Both branches reset the stamps to -1 and empty the buffer.
     */
    public class TimerSchedulePeriod extends TimerTask {
        public void run() {
            // Tested first, so a quiet buffer is decoded instead of being reported as no answer.
            if (rxTicks >= 0 && (System.nanoTime() - rxTicks) > _RX_TIMEOUT) {
                vals = ReadFloatPDU();
                // Cleared right after decoding so the same frame is not decoded again on the next
                // tick.
                rxTicks = -1;
                txTicks = -1;
                for (int i = 0; i < _FSIZE; i++) {
                    floatBits[i] = 0x7fc00000;
                }
                if (vals == null || vals.length <= 0) {
                    // An empty array here covers every readPDU failure: bad CRC, short frame,
                    // exception reply or an unknown function.
                    tvAppend(textView, "\n" + "Нет метеоданных: " + String.format("%d", vals.length));
                    setValueText(null, floatBits);
                } else {
                    tvAppend(textView, "\n" + "Получены метеоданные: " + String.format("%d", vals.length));
                    // Copies at most 28 slots, so a shorter reply leaves the rest missing. For
                    // example, 20 registers give 10 floats, and slots 10 to 27 stay empty.
                    for (int i = 0; i < vals.length && i < floatBits.length; i++) {
                        floatBits[i] = Float.floatToIntBits(vals[i]);
                    }
                    setValueText(vals, floatBits);
                }
                // Emptying after decoding lets the callback start the next frame at offset 0.
                lenBuffer = 0;
            } else if (txTicks >= 0 && (System.nanoTime() - txTicks) > _TX_TIMEOUT) {
                rxTicks = -1;
                txTicks = -1;
                tvAppend(textView, "\n" + "Нет ответа на запрос");
                for (int i = 0; i < _FSIZE; i++) {
                    floatBits[i] = 0x7fc00000;
                }
                setValueText(null, floatBits);
                lenBuffer = 0;
            }
        }
    }

    /**
     * Switches the start button label between its stop and begin strings, and enables Send only in
     * the connected state.
     */
    public void setUiEnabled(boolean bool) {
        if (bool == true) startButton.setText(getString(R.string.stop));
        else startButton.setText(getString(R.string.begin));
        sendButton.setEnabled(bool);
        textView.setEnabled(bool);
    }

    /**
     * Acts as a toggle. When connected it closes the port and forgets the device. Otherwise it
     * asks USB permission for one attached device, and broadcastReceiver opens the connection
     * later when the grant arrives. With no device attached nothing happens.
     */
    public void onClickStart(View view) {

        if (isConnected) {
            textView.setText(" ");
            tvAppend(textView, "Конвертер отключен");
            setUiEnabled(false);
            if (serialPort != null) serialPort.close();
            connection = null;
            device = null;
            isConnected = false;
        } else {
            HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
            if (!usbDevices.isEmpty()) {
                boolean keep = true;
                // Request permission for the first attached device only
                for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
                    device = entry.getValue();
                    // The broadcast comes back to this activity's receiver as
                    // ACTION_USB_PERMISSION, with the answer in
                    // UsbManager.EXTRA_PERMISSION_GRANTED.
                    PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
                    usbManager.requestPermission(device, pi);
                    // keep turns false on the first pass, so the loop stops after one entry; which
                    // device that is depends on the HashMap's iteration order.
                    keep = false;

                    if (!keep)
                        break;
                }
            }
        }
    }

    /**
     * Sends Read Input Registers to slave address 0xFF for 56 registers from 0, which is the frame
     * FF 04 00 00 00 38 plus two CRC bytes. It then arms the half-second reply timeout and empties
     * the buffer for the answer.
     */
    public void onClickSend(View view) {
        textView.setText("Отправлен запрос");
        ReadInputRegisters(0xFF, 0, 56);
        txTicks = System.nanoTime();
        rxTicks = -1;
        lenBuffer = 0;
    }

    /**
     * While the button shows the label compared here, the index moves forward; otherwise it moves
     * back. Past either end, the index is clamped and the label flips. For example, with 3 rows
     * and viewCount 2, a forward click gives 3, which is at least 3, so the label becomes back and
     * viewCount returns to 2. The next click no longer matches the label and moves to 1.
     */
    public void onClickList(View view) {
        if (listButton.getText().toString().contentEquals("Вперед")) viewCount++;
        else viewCount--;
        if (viewCount >= meteoData.size()) {
            listButton.setText(getString(R.string.back));
            viewCount--;
        } else if (viewCount < 0) {
            listButton.setText(getString(R.string.list));
            viewCount++;
        }
        // Skips display when the list is empty, where the clamping still leaves viewCount at 0.
        if ((viewCount >= 0) & (viewCount < meteoData.size())) {
            String[] words = meteoData.get(viewCount).split(";", 0);
            textView.setText("Листать данные из архива");
            words2data(words);
        }
    }

    public void onClickDate(View view) {
        textView.setText("Ввести дату");
        callDatePicker();
    }
    // Date picker
    private void callDatePicker() {
        // The dialog opens on today's date.
        final Calendar cal = Calendar.getInstance();
        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH);
        mDay = cal.get(Calendar.DATE);

        DatePickerDialog dialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Same day.month.year pattern that setValueText writes as the first CSV
                        // field, so readCSV can match it exactly.
                        startDate = String.format(myLocale, "%02d.%02d.%04d",
                                dayOfMonth, monthOfYear + 1, year);
                        listButton.setEnabled(true);
                        myDate.setText(startDate);
                        // Drops rows from a previous date before reading, so two dates never mix
                        // in one page set.
                        meteoData.clear();
                        listButton.setText(getString(R.string.list));
                        viewCount = 0;
                        needRead = true;
                        askPermissionAndReadFile();
                    }
                }, mYear, mMonth, mDay);
        dialog.show();
    }

    /**
     * Closes the port and ends the activity; onDestroy then stops the timer and unregisters the
     * receiver.
     */
    public void onClickStop(View view) {
        textView.setText(" ");
        tvAppend(textView, "Конвертер отключен");
        setUiEnabled(false);
        if (serialPort != null) serialPort.close();
        connection = null;
        device = null;
        finish();
    }

    /**
     * Moves the append onto the UI thread, so the timer task can report status through it.
     */
    private void tvAppend(final TextView tv, final CharSequence text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv.append(text);
            }
        });
    }

    /**
     * Completes the connection once permission is granted, and reuses onClickStart to connect on
     * attach and disconnect on detach.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
                boolean granted = intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
                if (granted) {
                    // Opens the device picked in onClickStart.
                    connection = usbManager.openDevice(device);
                    // A null serial device is only logged below and leaves the link down.
                    serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);
                    if (serialPort != null) {
                        if (serialPort.open()) {
                            setUiEnabled(true);
                            // Line settings applied after open are 19200 baud, 8 data bits, 1 stop
                            // bit, no parity and no flow control; these must match the slave's
                            // serial settings.
                            serialPort.setBaudRate(19200);
                            serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
                            serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                            serialPort.setParity(UsbSerialInterface.PARITY_NONE);
                            serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                            // From here, incoming bytes go to mCallback.
                            serialPort.read(mCallback);
                            textView.setText("Связь с конвертером установлена");
                            isConnected = true;
                        } else {
                            Log.d("SERIAL", "PORT NOT OPEN");
                            isConnected = false;
                        }
                    } else {
                        Log.d("SERIAL", "PORT IS NULL");
                    }
                } else {
                    Log.d("SERIAL", "PERM NOT GRANTED");
                }
            } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                // An attach while disconnected starts a permission request for an attached device.
                onClickStart(startButton);
            } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                // Forcing the flag makes onClickStart take its disconnect branch, which closes the
                // port and resets the UI.
                isConnected = true;
                onClickStart(startButton);
            }
        }
    };

    // Modbus functions
    public synchronized void ReadHoldingRegisters(int slaveID, int regStart, int regCount) {
        // Function 0x03; both read functions share the request layout built in ReadRegisters.
        ReadRegisters((byte) 0x03, slaveID, regStart, regCount);
    }

    public synchronized void ReadInputRegisters(int slaveID, int regStart, int regCount) {
        ReadRegisters((byte) 0x04, slaveID, regStart, regCount);
    }

    /**
     * The request PDU is the function code followed by start and count as big-endian 16-bit
     * values. For example, start 0 and count 56 give 04 00 00 00 38. Values above 0xFFFF lose
     * their upper bits.
     */
    private void ReadRegisters(byte funcCode, int slaveID, int regStart, int regCount) {
        byte[] reqPDU = new byte[]{
                funcCode,
                (byte) (regStart >> 8), (byte) regStart,
                (byte) (regCount >> 8), (byte) regCount
        };
        sendPDU(slaveID, reqPDU);
    }

    /**
     * Builds a function 0x10 PDU: start, register count, byte count, then each value big-endian.
     * For values {1, 2} at start 0 it is 10 00 00 00 02 04 00 01 00 02, ten bytes from 6 + 2*2.
     * The byte count field is one byte, so regCount*2 has to fit in 8 bits.
     */
    public synchronized void WriteHoldingRegisters(int slaveID, int regStart, int[] regValues) {
        byte FuncCode = 0x10;
        int regCount = regValues.length;
        byte[] reqPDU = new byte[6 + regCount * 2];
        reqPDU[0] = FuncCode;
        reqPDU[1] = (byte) (regStart >> 8);
        reqPDU[2] = (byte) (regStart);
        reqPDU[3] = (byte) (regCount >> 8);
        reqPDU[4] = (byte) regCount;
        reqPDU[5] = (byte) (regCount * 2);

        for (int i = 0; i < regCount; i++) {
            reqPDU[6 + (2 * i)] = (byte) (regValues[i] >> 8);
            reqPDU[7 + (2 * i)] = (byte) regValues[i];
        }

        sendPDU(slaveID, reqPDU);
    }

    /**
     * Puts the slave address in front and the CRC after. With no open port or no link, the frame
     * is built but not sent, and no timeout state is changed here.
     */
    protected void sendPDU(int slaveID, byte[] PDU) {
        byte[] query = new byte[1 + PDU.length];
        query[0] = (byte) slaveID;
        System.arraycopy(PDU, 0, query, 1, PDU.length);

        if (null == serialPort | false == isConnected) return;
        serialPort.write(this.AddCRC(query));
    }

    /**
     * Checks whatever sits in readBuffer as one RTU frame. An empty buffer counts as a timeout and
     * fewer than 5 bytes as an error. Otherwise the CRC over all but the last two bytes must equal
     * those two bytes, low byte first. Every failure returns a plain MBResponse.
     */
    public MBResponse readPDU() {
        MBResponse aResponse = new MBResponse();
        if (null == serialPort | false == isConnected) return aResponse;

        int byteCount = lenBuffer;
        if (byteCount == 0) {
            ResponsesTimeout++;
        } else {
            if (byteCount < 5)                                                              // If length is less than a minimal response
            {
                ResponsesError++;
            } else {
                byte[] checkPacket = new byte[byteCount - 2];
                System.arraycopy(readBuffer, 0, checkPacket, 0, byteCount - 2);

                int rCRC = this.getCRC(checkPacket);
                boolean CRCLowOK = ((byte) (rCRC) == readBuffer[byteCount - 2]);
                boolean CRCHighOK = ((byte) (rCRC >> 8) == readBuffer[byteCount - 1]);

                if (CRCLowOK & CRCHighOK) {
                    ResponsesValid++;
                    aResponse = ProcessResponsePDU(byteCount);                  // CRC OK!!! Let's start evaluation

                } else {
                    ResponsesError++;
                }
            }
        }
        return aResponse;
    }

    /**
     * Returns Data16 only when readPDU produced an MBRegResponse; anything else gives an empty
     * array.
     */
    public int[] ReadRegPDU() {
        int[] result = new int[]{};
        MBResponse aResponse = readPDU();
        if (aResponse instanceof MBRegResponse) {
            MBRegResponse aRegResponse = (MBRegResponse) aResponse;
            result = aRegResponse.Data16;
        }
        return result;
    }

    /**
     * Returns the decoded floats only for a valid 0x03 or 0x04 reply. Timeouts, errors, exception
     * replies and other function codes give an empty array.
     */
    public float[] ReadFloatPDU() {
        float[] result = new float[]{};
        MBResponse aResponse = readPDU();
        if (aResponse instanceof MBFloatResponse) {
            MBFloatResponse aFloatResponse = (MBFloatResponse) aResponse;
            result = aFloatResponse.float32;
        }
        return result;
    }

    /**
     * Decodes a frame whose CRC has already been checked. A function byte above 0x80 is an
     * exception reply, holding the function with its top bit cleared and an exception code. For
     * 0x03 and 0x04, registers are read big-endian, and each pair of registers becomes one float
     * with the second register as the high word.
     */
    private MBResponse ProcessResponsePDU(int byteCount) {
        MBResponse nResponse;
        if ((readBuffer[1] & 0xFF) > 0x80)                   // Exception
        {
            MBExceptionResponse response = new MBExceptionResponse();
            response.FuncCode = readBuffer[1] & 0x7F;
            response.Exception = readBuffer[2] & 0xFF;
            nResponse = response;
        } else {
            switch (readBuffer[1]) {
                case 0x03:                  // Read Holding Registers
                case 0x04:                  // Read Input Registers
                    MBRegResponse rResponse = new MBRegResponse();
                    // Caps the byte count at what the frame holds. For the 117-byte reply to
                    // onClickSend, the count byte is 112 and 117-5 is also 112, giving 56
                    // registers and 28 floats; a larger count byte cannot push the loops past the
                    // frame.
                    int dataBytes = Math.min(readBuffer[2] & 0xFF, byteCount - 5);
                    rResponse.Data16 = new int[dataBytes / 2];
                    for (int i = 0; i < rResponse.Data16.length; i++) {
                        rResponse.Data16[i] = ((readBuffer[(i * 2) + 3] & 0xFF) << 8) | (readBuffer[(i * 2) + 4] & 0xFF);
                    }
                    MBFloatResponse fResponse = new MBFloatResponse();
                    fResponse.float32 = new float[dataBytes / 4];
                    byte[] b = new byte[4];
                    // Word-swapped float: registers 0x0000 then 0x3F80 form the bytes 3F 80 00 00,
                    // which is 1.0f.
                    for (int i = 0; i < fResponse.float32.length; i++) {
                        b[2] = readBuffer[(i * 4) + 3];
                        b[3] = readBuffer[(i * 4) + 1 + 3];
                        b[0] = readBuffer[(i * 4) + 2 + 3];
                        b[1] = readBuffer[(i * 4) + 3 + 3];
                        fResponse.float32[i] = bytearray2float(b);
                    }
                    nResponse = fResponse;
                    break;
                default:
                    // Don't know how to parse the rest of respones types
                    nResponse = new MBResponse();
            }
            // Parse the things we know:
            nResponse.FuncCode = readBuffer[1];
        }
        nResponse.SlaveID = readBuffer[0];
        // Raw keeps the whole frame, CRC bytes included.
        nResponse.Raw = new byte[lenBuffer];
        System.arraycopy(readBuffer, 0, nResponse.Raw, 0, lenBuffer);
        return nResponse;
    }

    // CRC calculations
    private byte[] AddCRC(byte[] input) {
        // The CRC is appended low byte first, so a CRC of 0x1234 adds the bytes 34 then 12.
        byte[] result = new byte[input.length + 2];
        int crc = getCRC(input);
        System.arraycopy(input, 0, result, 0, input.length);
        result[input.length] = (byte) crc;
        result[input.length + 1] = (byte) (crc >> 8);       // LSB MSB
        return result;
    }

    /**
     * Bitwise CRC-16 as used by Modbus RTU. It starts at 0xFFFF and XORs each byte into the low
     * bits. Then, eight times, it shifts right and XORs with 0xA001 whenever the bit shifted out
     * was 1. Masking with 0xFF keeps negative Java bytes from spreading sign bits into the
     * register.
     */
    private int getCRC(byte[] input) {
        boolean bit = false;
        int crc = 0xFFFF;

        for (int iPos = 0; iPos < input.length; iPos++) {
            crc ^= input[iPos] & 0xFF;
            for (int i = 0; i < 8; i++) {
                bit = ((crc & 0x1) == 1);
                crc >>>= 1;
                if (bit) crc ^= 0xA001;
            }
        }
        return crc;
    }

    // Data containers
    public class MBResponse {
        /**
         * A failed read leaves FuncCode and SlaveID at 0 and Raw null.
         */
        public int FuncCode;
        public byte[] Raw;
        public int SlaveID;
    }

    public class MBBoolResponse extends MBResponse {
        public boolean[] DataBoolean;
    }

    public class MBRegResponse extends MBResponse {
        /**
         * Unsigned 16-bit register values, 0 to 65535.
         */
        public int[] Data16;
    }

    public class MBFloatResponse extends MBResponse {
        /**
         * One float per register pair, in reply order.
         */
        public float[] float32;
    }

    public class MBExceptionResponse extends MBResponse {
        /**
         * Exception code byte from the reply, 0 to 255.
         */
        public int Exception;
    }
}
