/*
 * Records uncaught exceptions before passing them on. The message is logged to Crashlytics, and
 * the full stack trace is appended to Galvirix_ILM/ILM.txt under external storage. The exception
 * then goes to the handler that was the default when this object was built. Disk writes are
 * permitted only for the duration of the write, and the earlier thread policy is restored
 * afterwards.
 */
package com.galvirix.ilm.newpark.fleet_driver.utilities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * This  handling exceptions not caught and saving to logger.
 */

public class TExceptionHandler implements Thread.UncaughtExceptionHandler {


    private Activity activity ;

    private Thread.UncaughtExceptionHandler previousHandler;

    public TExceptionHandler(Activity a) {
        activity = a;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // If the current default is already a TExceptionHandler, its saved handler is taken
        // instead. So when a second instance is built while the first is installed, both still
        // point at the system handler rather than chaining to each other.
        previousHandler = current instanceof TExceptionHandler
                ? ((TExceptionHandler) current).previousHandler : current;
    }

    /**
     * Logs the message to Crashlytics, then appends the full stack trace to Galvirix_ILM/ILM.txt on
     * external storage.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public void uncaughtException(Thread t, Throwable e) {

        Crashlytics.log(e.getMessage());

        // StrictMode may flag the file write on this thread, so disk writes are allowed
        // temporarily; the finally block restores the old policy.
        StrictMode.ThreadPolicy old = StrictMode.getThreadPolicy();
        StrictMode.ThreadPolicy tmpPolicy = new StrictMode.ThreadPolicy.Builder(old).permitDiskWrites().build();
        StrictMode.setThreadPolicy(tmpPolicy);

        try {
            final StringWriter result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);
            String stacktrace = result.toString();
            printWriter.close();

            String filePath = Environment.getExternalStorageDirectory().toString();
            File fileDir = new File(filePath, "Galvirix_ILM");
            // mkdirs and createNewFile return false when the directory or file already exists, so
            // created is false on every crash after the first.
            fileDir.mkdirs();
            File report = new File(fileDir, "ILM.txt");
            boolean created = report.createNewFile();

            //Write From End
            FileWriter fileWritter = new FileWriter(report.getAbsoluteFile(), true);
            // The FileWriter was opened in append mode, so each crash adds to the file rather than
            // replacing it.
            BufferedWriter bw = new BufferedWriter(fileWritter);
            try {
                bw.write(stacktrace);
            } finally {
                bw.close();
            }

            TLog.d("File created", "CrashHandler" + created);
            TLog.d("CrashHandler", "ErrorReport" + stacktrace);

        } catch (Exception e1) {
            // A failure while writing the report is swallowed so the exception still reaches the
            // previous handler.
            e1.printStackTrace();
        } finally {
            StrictMode.setThreadPolicy(old);
        }

        // Passing the exception on keeps the previous handler's behaviour. With no previous
        // handler, nothing happens after the report.
        if (previousHandler != null) {
            previousHandler.uncaughtException(t, e);
        }

    }
}
