package im.common.process;

import im.common.rx.Observable;

import javax.annotation.Nullable;

/**
 * A command that Shell started, or the exception that stopped it from starting.
 */
public interface ShellOutput {

    @Nullable
    Throwable exception();

    Observable<ShellUpdate> updates();

    /**
     * Waits for the command to end and collects all that it wrote.
     */
    ShellResult waitForCompletion();

    /**
     * Hands each line that the command writes to the listener as it comes, and returns the exit code.
     */
    int waitForCompletion(ShellOutputListener listener);

    boolean wasException();
}
