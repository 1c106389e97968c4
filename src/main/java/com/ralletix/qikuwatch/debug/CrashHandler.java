/*
 * init installs the singleton as the process default handler and records whatever handler it
 * replaced. After that, a crash on any thread writes a report file, calls the optional listener
 * and forwards the exception. Calling init again only refreshes the context, and reinstalls the
 * handler if another one has taken its place.
 */
package com.ralletix.qikuwatch.debug;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Default uncaught-exception handler: keeps the stack trace in files/crash/crash_<time>.txt, tells
 * the listener and then hands the exception on to the handler installed before it.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    private static CrashHandler instance;

    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    /**
     * Kept apart from mDefaultHandler because a null predecessor is valid and must still count as
     * already taken.
     */
    private boolean hasPredecessor;
    private CrashListener mCrashListener;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        mContext = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Only the first init takes the predecessor (even a null one), so no later init can close
        // a loop of handlers.
        if (current != this) {
            if (!hasPredecessor) {
                mDefaultHandler = current;
                hasPredecessor = true;
            }
            // Reinstalls itself whenever another handler has replaced it, while keeping the
            // predecessor taken the first time.
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    public void setCrashListener(CrashListener listener) {
        mCrashListener = listener;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The report is saved first, so it exists even if the listener or the predecessor never
        // returns.
        saveCrashInfo(thread, ex);
        if (mCrashListener != null) {
            mCrashListener.onCrashReceiver();
        }
        // With no predecessor, the exception goes no further than the file, the log and the
        // listener.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveCrashInfo(Thread thread, Throwable ex) {
        // File names change once a second, so two crashes within the same second write the same
        // file, and the later one replaces it.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        PrintWriter pw = null;
        try {
            File dir = new File(mContext.getFilesDir(), "crash");
            dir.mkdirs();
            pw = new PrintWriter(new FileOutputStream(new File(dir, "crash_" + time + ".txt")));
            pw.println("time: " + time);
            pw.println("thread: " + thread.getName());
            pw.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + " sdk " + Build.VERSION.SDK_INT);
            ex.printStackTrace(pw);
        } catch (Exception e) {
            Debugger.e(TAG, "save crash info failed:" + e.toString());
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
        Debugger.e(TAG, "crash saved:" + ex.toString());
    }
}
