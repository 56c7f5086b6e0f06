/*
 * Records where an error was raised (the top stack frame's class and line), plus an error code and
 * an optional message. One report at a time is kept in a shared static slot guarded by a lock.
 * setLastError overwrites that slot, and getLastError returns it and clears it, so each stored
 * report is handed out at most once.
 */
package jp.obnotia.vamp.player;

public class VAMPPlayerReport {
    private String className;
    private String line;
    private VAMPPlayerError errorCode;
    private String message;

    /**
     * Guards lastError, so a read-and-clear can't interleave with another thread's write.
     */
    private static final Object lock = new Object();
    /**
     * Holds only the newest report; an earlier one is replaced if nobody read it first.
     */
    private static VAMPPlayerReport lastError = null;

    /**
     * The throwable must carry at least one stack frame, since only traces[0] is read; message
     * stays null with this constructor.
     */
    public VAMPPlayerReport(Throwable e, VAMPPlayerError errorCode) {
        StackTraceElement[] traces = e.getStackTrace();
        className = traces[0].getClassName();
        line = String.valueOf(traces[0].getLineNumber());
        this.errorCode = errorCode;
    }

    public VAMPPlayerReport(Throwable e, VAMPPlayerError errorCode, String msg) {
        this(e, errorCode);
        message = msg;
    }

    /**
     * Read and clear happen under one lock, so two callers can never both receive the same report.
     */
    public static VAMPPlayerReport getLastError() {
        synchronized (lock) {
            VAMPPlayerReport ret = lastError;
            lastError = null;
            return ret;
        }
    }

    public static void setLastError(VAMPPlayerReport error) {
        synchronized (lock) {
            lastError = error;
        }
    }

    public String getClassName() {
        return className;
    }

    public VAMPPlayerError getErrorCode() {
        return errorCode;
    }

    public String getLine() {
        return line;
    }

    public String getMessage() {
        return message;
    }
}
