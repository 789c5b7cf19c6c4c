/*
 * Thin wrappers over android.util.Log: a class's simple name as tag, and debug logging.
 */
package app.util;

import android.util.Log;

public final class LogUtils {

    private LogUtils() {
    }

    public static String makeLogTag(Class<?> cls) {
        return cls.getSimpleName();
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
