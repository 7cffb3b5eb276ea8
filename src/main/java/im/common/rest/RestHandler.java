/*
 * Handles a REST request on a connection and returns the result to send.
 */
package im.common.rest;

public interface RestHandler {

	RestResult handle ( RestConnection connection );

}
