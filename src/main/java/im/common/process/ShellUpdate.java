package im.common.process;

/**
 * A piece of a running command's output, as ShellOutput.updates will deliver it.
 */
public interface ShellUpdate {
}
