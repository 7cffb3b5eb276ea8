package im.common.applications;

import im.common.Result;

/**
 * Where an application talks to its user; the real one is the terminal.
 */
public class Console {
    public static Console real() {
        return new Console();
    }

    private Console() {
    }

    public void info(final String message) {
        System.out.println(message);
    }

    public void show(final Result result) {
        System.err.println(result.toString());
    }
}
