/*
 * Compares a new job with a running one; true means they are compatible.
 */
package im.common.jobs;

public interface JobCompatibility<T extends Job> {
	boolean isCompatible(T jobNew, T jobRunning);
}
