/*
 * Gives static logging entry points by level and tag, each with an optional Throwable. A helper
 * formats the calling thread's stack trace as text.
 */
package ch.glue.fagime.util;

public final class Logger {

    //region log levels

    public static void d(String tag, String message) {
    }

    public static void d(String tag, String message, Throwable t) {
    }

    public static void i(String tag, String message) {
    }

    public static void i(String tag, String message, Throwable t) {
    }

    public static void w(String tag, String message) {
    }

    public static void w(String tag, String message, Throwable t) {
    }

    public static void e(String tag, String message) {
    }

    public static void e(String tag, String message, Throwable t) {
    }

    //endregion log levels

    public static void logStackTrace(String tag, int depth) {
    }

    public static String getStackTrace(int maxFrames) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

        int startFrame = 0;
        int endFrame = Math.min(stackTrace.length - 1, maxFrames);
        // Returns frames 0 through maxFrames, capped at the trace length, one per line as "#i:
        // file: method:line", with "<null>" for a null element. For example, maxFrames 2 gives
        // three lines, #0 to #2, while a negative maxFrames makes endFrame -1, so the loop never
        // runs and the result is empty.
        endFrame = Math.max(endFrame, -1);

        StringBuilder sb = new StringBuilder();

        for (int i = startFrame; i <= endFrame; i++) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append("#").append(i).append(": ");
            if (stackTrace[i] == null) {
                sb.append("<null>");
                continue;
            }
            sb.append(stackTrace[i].getFileName())
                    .append(": ")
                    .append(stackTrace[i].getMethodName())
                    .append(":")
                    .append(stackTrace[i].getLineNumber());
        }

        return sb.toString();
    }
}
