/*
 * A response that can write itself to an HttpExchange.
 */
package im.common.rest;

import com.sun.net.httpserver.HttpExchange;

public interface RestResult {

	void sendTo ( HttpExchange connection );

}
