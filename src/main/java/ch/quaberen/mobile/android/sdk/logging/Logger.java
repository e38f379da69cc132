/*
 * Each public method builds a tag from the current call stack, attaches it with Timber.tag and
 * forwards the message, arguments and Throwable unchanged to Timber's matching method. getTag
 * takes a fresh stack trace, in which frame 0 is getTag, frame 1 is the public Logger method and
 * frame 2 is the code that called Logger. createStackElementTag reduces that frame's class name to
 * a short simple name. Because of this fixed depth, getTag must be called directly from the public
 * methods and not through any further helper.
 */
package ch.quaberen.mobile.android.sdk.logging;

import android.os.Build;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NonNls;

import timber.log.Timber;

/**
 * Static front for Timber. Each call is tagged "QUABEREN_SDK/" plus the calling class's simple name;
 * FileLoggingTree keeps only lines with this prefix.
 */
public class Logger {
    /**
     * Package-private so FileLoggingTree in the same package can filter on it.
     */
    static String QUABEREN_SDK_LOG_TAG_PREFIX = "QUABEREN_SDK/";
    /**
     * Frame index of Logger's caller, given the call chain caller → public method → getTag.
     */
    private static final int CALL_STACK_INDEX = 2;
    /**
     * Length cut applied to the class-name part only, and only below API 24.
     */
    private static final int MAX_TAG_LENGTH = 23;
    /**
     * Matches one or more trailing "$<digits>" groups that anonymous classes add to a class name.
     */
    private static final Pattern ANONYMOUS_CLASS = Pattern.compile("(\\$\\d+)+$");

    //Public Methods

    public static void v(@NonNls String message, Object... args) {
        // Tag and log call are chained in one expression because Timber.tag only applies to the
        // very next log call.
        Timber.tag(getTag()).v(message, args);
    }

    public static void v(Throwable t, @NonNls String message, Object... args) {
        Timber.tag(getTag()).v(t, message, args);
    }

    public static void v(Throwable t) {
        Timber.tag(getTag()).v(t);
    }

    public static void d(@NonNls String message, Object... args) {
        Timber.tag(getTag()).d(message, args);
    }

    public static void d(Throwable t, @NonNls String message, Object... args) {
        Timber.tag(getTag()).d(t, message, args);
    }

    public static void d(Throwable t) {
        Timber.tag(getTag()).d(t);
    }

    public static void i(@NonNls String message, Object... args) {
        Timber.tag(getTag()).i(message, args);
    }

    public static void i(Throwable t, @NonNls String message, Object... args) {
        Timber.tag(getTag()).i(t, message, args);
    }

    public static void i(Throwable t) {
        Timber.tag(getTag()).i(t);
    }

    public static void w(@NonNls String message, Object... args) {
        Timber.tag(getTag()).w(message, args);
    }

    public static void w(Throwable t, @NonNls String message, Object... args) {
        Timber.tag(getTag()).w(t, message, args);
    }

    public static void w(Throwable t) {
        Timber.tag(getTag()).w(t);
    }

    public static void e(@NonNls String message, Object... args) {
        Timber.tag(getTag()).e(message, args);
    }

    public static void e(Throwable t, @NonNls String message, Object... args) {
        Timber.tag(getTag()).e(t, message, args);
    }

    public static void e(Throwable t) {
        Timber.tag(getTag()).e(t);
    }

    public static void wtf(@NonNls String message, Object... args) {
        Timber.tag(getTag()).wtf(message, args);
    }

    public static void wtf(Throwable t, @NonNls String message, Object... args) {
        Timber.tag(getTag()).wtf(t, message, args);
    }

    public static void wtf(Throwable t) {
        Timber.tag(getTag()).wtf(t);
    }

    public static void log(int priority, @NonNls String message, Object... args) {
        Timber.tag(getTag()).log(priority, message, args);
    }

    public static void log(int priority, Throwable t, @NonNls String message, Object... args) {
        Timber.tag(getTag()).log(priority, t, message, args);
    }

    public static void log(int priority, Throwable t) {
        Timber.tag(getTag()).log(priority, t);
    }

    //Private Methods

    private static String getTag() {
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        // Fewer than three frames means the stack was stripped and the caller cannot be found, so
        // this fails loudly rather than tagging with the wrong class.
        if(stackTrace.length <= CALL_STACK_INDEX) {
            throw new IllegalStateException(
                    "Synthetic stacktrace didn't have enough elements: are you using proguard?");
        }
        // If building the tag throws, the bare prefix is still returned, so the line keeps passing
        // FileLoggingTree's prefix filter.
        String tag ="";
        try {
            tag = createStackElementTag(stackTrace[CALL_STACK_INDEX]);

        } catch (Exception e) {
            Timber.e(e);
        }

        return QUABEREN_SDK_LOG_TAG_PREFIX + tag;
    }

    private static String createStackElementTag(StackTraceElement element) {
        // Worked example: "a.b.Outer$Inner$1" loses "$1" to give "a.b.Outer$Inner", and the cut
        // after the last dot then yields "Outer$Inner".
        String tag = element.getClassName();
        Matcher m = ANONYMOUS_CLASS.matcher(tag);
        if(m.find()) {
            tag = m.replaceAll("");
        }

        // With no dot, lastIndexOf gives -1 and substring(0) keeps the whole name.
        tag = tag.substring(tag.lastIndexOf('.') + 1);

        // Truncate long tags below API 24.
        if(tag.length() > MAX_TAG_LENGTH && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return tag.substring(0, MAX_TAG_LENGTH);
        }
        return tag;
    }
}
