/*
 * Saves a one-shot snapshot of the device log to a time-stamped text file in the app's external
 * "log" folder, through a lazily created singleton.
 */
package com.beldelin.help;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class LogHelper {
    public static final String LogTag = "smsy";
    private static LogHelper instance;
    private final Context context;

    private LogHelper(Context context) {
        this.context = context;
    }

    public static synchronized LogHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept when there is one, so the singleton does not hold on
            // to the first caller's activity.
            Context app = context.getApplicationContext();
            instance = new LogHelper(app != null ? app : context);
        }
        return instance;
    }

    // Dumps the device log (logcat -d) to a file under the external files folder "log".
    public void start() {
        File dir = context.getExternalFilesDir("log");
        if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
            Log.i(LogTag, "SaveLog: no external log folder");
            return;
        }
        File out = new File(dir, "log_" + System.currentTimeMillis() + ".txt");
        try {
            // stderr is merged into the same file, and waitFor blocks the caller until logcat
            // ends.
            Process p = new ProcessBuilder("logcat", "-d", "-v", "time").redirectErrorStream(true).redirectOutput(out).start();
            Log.i(LogTag, "SaveLog: logcat exit " + p.waitFor() + ", saved " + out.getAbsolutePath());
        } catch (Exception e) {
            // Removes the empty or partial file when logcat could not start or the wait was
            // interrupted.
            out.delete();
            Log.i(LogTag, "SaveLog: no logcat here, log not saved: " + e);
        }
    }
}
