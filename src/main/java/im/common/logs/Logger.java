/*
 * Two levels, error and info, each taking plain text or a format with arguments; errors may also
 * carry a throwable.
 */
package im.common.logs;

public interface Logger {

    void error(String message);

    void error(String format, Object... args);

    void error(Throwable error, String message);

    void error(Throwable error, String format, Object... args);

    void info(String message);

    void info(String format, Object... args);

}
