package flipboard.util;

import java.util.Locale;

/**
 * The project's one logger: a named channel that writes to android.util.Log. Messages are format
 * strings; a Throwable argument is logged with its stack trace, also where the format gives it as
 * %E.
 */
public class DebugLog {
    public static final DebugLog REPORTER = create("reporter");

    public final String name;
    // Guards the logging that costs work to prepare.
    public boolean enabled = true;

    private DebugLog(String name) {
        this.name = name;
    }

    public static DebugLog create(String name) {
        return new DebugLog(name);
    }

    public void debug(String format, Object... args) {
        if (enabled) {
            android.util.Log.d(name, format(format, args));
        }
    }

    public void info(String format, Object... args) {
        android.util.Log.i(name, format(format, args));
    }

    public void info(Throwable t) {
        android.util.Log.i(name, android.util.Log.getStackTraceString(t));
    }

    public void log(String format, Object... args) {
        info(format, args);
    }

    public void warning(String format, Object... args) {
        android.util.Log.w(name, format(format, args));
    }

    public void error(String format, Object... args) {
        android.util.Log.e(name, format(format, args));
    }

    public void error(Throwable t) {
        android.util.Log.e(name, android.util.Log.getStackTraceString(t));
    }

    static String format(String format, Object... args) {
        if (args.length == 0) {
            return format;
        }
        Object[] shown = args.clone();
        for (int i = 0; i < shown.length; i++) {
            if (shown[i] instanceof Throwable) {
                shown[i] = android.util.Log.getStackTraceString((Throwable) shown[i]);
            }
        }
        return String.format(Locale.US, format.replaceAll("%\\d*E", "%s"), shown);
    }
}
