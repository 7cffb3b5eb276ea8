/*
 * Logs information to one PrintStream and errors to another. Each line starts with a sortable
 * timestamp, and error lines also carry ERROR. Every line goes through one synchronized write,
 * which first calls checkStreams, so a subclass can swap the streams through setStreams under the
 * same lock. The format overloads format their text with Safe.format and pass it to the plain
 * methods.
 */
package im.common.logs;

import im.common.Safe;
import im.common.time.Clock;

import java.io.PrintStream;

/**
 * Writes information to one stream and errors to another, each line stamped with the time.
 */
public class PrintStreamLogger implements Logger {

    private PrintStream _err;
    private PrintStream _out;

    public PrintStreamLogger(final PrintStream out, final PrintStream err) {
        _out = out;
        _err = err;
    }

    /**
     * Called before each write, so a subclass can change the streams first.
     */
    protected void checkStreams() {
    }

    @Override
    public void error(final String message) {
        write(true, message);
    }

    @Override
    public void error(final String format, final Object... args) {
        error(Safe.format(format, args));
    }

    @Override
    public void error(final Throwable error, final String message) {
        // The message line and then the stack trace are written under the lock separately, so
        // another thread's line may fall between them.
        write(true, message + "\n" + error);
        synchronized (this) {
            error.printStackTrace(_err);
        }
    }

    @Override
    public void error(final Throwable error, final String format, final Object... args) {
        error(error, Safe.format(format, args));
    }

    @Override
    public void info(final String message) {
        write(false, message);
    }

    @Override
    public void info(final String format, final Object... args) {
        info(Safe.format(format, args));
    }

    protected synchronized void setStreams(final PrintStream out, final PrintStream err) {
        _out = out;
        _err = err;
    }

    private synchronized void write(final boolean isError, final String message) {
        // Runs inside the lock, so streams a subclass sets here are the ones this same write uses.
        checkStreams();
        (isError ? _err : _out).println(Clock.now().toStringSortable() + (isError ? " ERROR " : " ") + message);
    }

}
