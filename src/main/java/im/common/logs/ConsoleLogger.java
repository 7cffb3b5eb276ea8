/*
 * Gives the process one shared logger, built through PrintStreamLogger over its standard output
 * and standard error streams.
 */
package im.common.logs;

import im.common.Ensure;

/**
 * Logs to the terminal.
 */
public final class ConsoleLogger extends PrintStreamLogger {

    public static final ConsoleLogger instance = new ConsoleLogger();

    private ConsoleLogger() {
        super(Ensure.notNull(System.out), Ensure.notNull(System.err));
    }

}
