package com.ralletix.qikuwatch.debug;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static wrapper around android.util.Log. While enableWriteLog is true every line is also
 * appended, as UTF-8, to the file Log_Name in the external storage root; a null Log_Name starts a
 * new time-stamped file on the next write.
 */
public class Debugger {

    public static boolean enableWriteLog = false;
    public static String Log_Name = null;

    public static void d(String tag, Object msg) {
        Log.d(tag, String.valueOf(msg));
        writeLogtoFile("d", tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        writeLogtoFile("e", tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
        writeLogtoFile("i", tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
        writeLogtoFile("w", tag, msg);
    }

    /**
     * Appends "time type tag text" to the log file; does nothing while enableWriteLog is false.
     */
    public static synchronized void writeLogtoFile(String logType, String tag, String text) {
        if (!enableWriteLog) {
            return;
        }
        Date now = new Date();
        if (Log_Name == null) {
            Log_Name = "log_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(now) + ".txt";
        }
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now)
                + " " + logType + " " + tag + " " + text + "\n";
        Writer writer = null;
        try {
            File file = new File(Environment.getExternalStorageDirectory(), Log_Name);
            writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            writer.write(line);
        } catch (IOException e) {
            Log.e("Debugger", "write log failed:" + e.toString());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
