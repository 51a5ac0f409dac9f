package opt.log;

import android.util.Log;

/**
 * Stand-in for the maker's network library (opt.*), which is not served. A leveled logger: the
 * static {@link #logger} works before {@link #setLogger}; records under the level set with
 * {@link #setLogLevel} are dropped. The default output is standard output, or android.util.Log
 * once {@link #enableAndroidLogging} was called; subclasses route the output methods elsewhere.
 */
public class OmLogger {

    public enum LogLevel {OFF, FATAL, ERROR, WARN, INFO, DEBUG, TRACE, ALL}

    private static final String DEFAULT_TAG = "OmLogger";

    public static OmLogger logger = new OmLogger();

    private static volatile LogLevel level = LogLevel.INFO;

    private static volatile boolean androidLogging = false;

    public static void setLogger(OmLogger newLogger) {
        logger = newLogger;
    }

    public static void setLogLevel(LogLevel newLevel) {
        level = newLevel;
    }

    public static void enableAndroidLogging() {
        androidLogging = true;
    }

    /**
     * Records are written on the caller's thread, so there is nothing to begin here.
     */
    public void start() {
    }

    private boolean enabled(LogLevel recordLevel) {
        return recordLevel.ordinal() <= level.ordinal();
    }

    public void info(Object tag, String str) {
        if (enabled(LogLevel.INFO)) info(new LogData(tag, str, null));
    }

    public void info(String str) {
        info(DEFAULT_TAG, str);
    }

    public void debug(Object tag, String str) {
        if (enabled(LogLevel.DEBUG)) debug(new LogData(tag, str, null));
    }

    public void debug(String str) {
        debug(DEFAULT_TAG, str);
    }

    public void debug(String str, Throwable ex) {
        if (enabled(LogLevel.DEBUG)) debug(new LogData(DEFAULT_TAG, str, ex));
    }

    public void trace(String str) {
        if (enabled(LogLevel.TRACE)) trace(new LogData(DEFAULT_TAG, str, null));
    }

    public void warn(String str) {
        if (enabled(LogLevel.WARN)) warn(new LogData(DEFAULT_TAG, str, null));
    }

    public void error(String str) {
        if (enabled(LogLevel.ERROR)) error(new LogData(DEFAULT_TAG, str, null));
    }

    public void fatal(String str) {
        if (enabled(LogLevel.FATAL)) fatal(new LogData(DEFAULT_TAG, str, null));
    }

    protected void info(LogData ld) {
        write(Log.INFO, ld);
    }

    protected void debug(LogData ld) {
        write(Log.DEBUG, ld);
    }

    protected void trace(LogData ld) {
        write(Log.VERBOSE, ld);
    }

    protected void warn(LogData ld) {
        write(Log.WARN, ld);
    }

    protected void error(LogData ld) {
        write(Log.ERROR, ld);
    }

    protected void fatal(LogData ld) {
        write(Log.ASSERT, ld);
    }

    private void write(int priority, LogData ld) {
        String text = ld.threadName + ld.str + (ld.ex != null ? "\n" + Log.getStackTraceString(ld.ex) : "");
        if (androidLogging) {
            Log.println(priority, String.valueOf(ld.tag), text);
        } else {
            System.out.println(ld.tag + ": " + text);
        }
    }
}
