package parselog;

import android.util.Log;

/**
 * Logs where the server's JSON did not have the type the client expected.
 */
public class TypeMismatchLogger {
    private static final String TAG = "TypeMismatch";

    public static void logMismatch(String message) {
        Log.w(TAG, message);
    }

    public static void logConverted(String message) {
        Log.i(TAG, message);
    }
}
