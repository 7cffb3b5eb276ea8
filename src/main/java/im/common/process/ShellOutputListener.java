package im.common.process;

/**
 * Hears each line of a running command's output, and its end.
 */
public interface ShellOutputListener {

    void onStderr(String data);

    void onStdout(String data);

    void onTerminate(int exitCode);
}
