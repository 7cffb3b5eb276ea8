/*
 * A runnable unit of work with an id and a priority; JobQueue puts higher priorities first.
 */
package im.common.jobs;

public interface Job extends Runnable {
	String id();
	
	int priority();
}
