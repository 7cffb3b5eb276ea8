package im.common.process;

/**
 * What a finished command returned and wrote.
 */
public interface ShellResult {

    int exitCode();

    String standardError();

    String standardOutput();
}
