package net.solledor.geolib.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Utils {
    private static final String TAG = "Utils";
    private static final String LOG_FILE = "solledor_log.txt";

    /**
     * Appends the line to the library's log file on external storage; a failure is only logged.
     */
    public static void write(String line) {
        try {
            FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), LOG_FILE), true);
            writer.write(line + "\n");
            writer.close();
        } catch (IOException e) {
            Log.e(TAG, "Cannot write the log file: " + e.getMessage());
        }
    }
}
