/*
 * Static front for logging: error and info always go to one global logger, console by default,
 * while loggerFor hands out per-category loggers that fall back to the global one. toDirectory
 * switches the global or a category logger to files in a directory, except under a debugger, where
 * console output is kept.
 */
package im.common.logs;

import im.common.Ensure;
import im.common.Habitat;
import im.common.collections.MapEx;
import im.common.io.Filename;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

public final class Log {

    private static final Map<String, Logger> _categoryLogger = new HashMap<>();

    private static Logger _logger = ConsoleLogger.instance;

    public static void error(final String message) {
        _logger.error(message);
    }

    public static void error(final String format, final Object... args) {
        _logger.error(format, args);
    }

    public static void error(final Throwable error, final String message) {
        _logger.error(error, message);
    }

    public static void error(final Throwable error, final String format, final Object... args) {
        _logger.error(error, format, args);
    }

    public static void info(final String message) {
        _logger.info(message);
    }

    public static void info(final String format, final Object... args) {
        _logger.info(format, args);
    }

    public static Logger loggerFor(final String category) {
        // A category with no entry gets whatever global logger is current at the time of the call.
        return MapEx.getDefault(_categoryLogger, category, _logger);
    }

    public static void stackTrace(final Throwable theError) {
        try {
            // The trace is rendered into memory and logged as one error message; any throwable
            // while doing so is swallowed, so this never throws.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(baos);
            theError.printStackTrace(ps);
            ps.close();
            error(Ensure.notNull(baos.toString()));
        } catch (Throwable t) {}
    }

    public static void toDefault() {
        _logger = ConsoleLogger.instance;
    }

    public static void toDefault(final String category) {
        // Stores the console logger rather than removing the entry, so the category no longer
        // follows the global logger.
        _categoryLogger.put(category, ConsoleLogger.instance);
    }

    public static void toDirectory(final Filename directory) {
        if (Habitat.isUnderDebugger())
            toDefault();
        else
            _logger = FileLogger.create(directory);
    }

    public static void toDirectory(final String category, final Filename directory) {
        if (Habitat.isUnderDebugger())
            toDefault(category);
        else
            _categoryLogger.put(category, FileLogger.create(directory, category));
    }

    private Log() {}

}
