/*
 * Declares one request's operations: each send method builds a RestResult describing a response,
 * and url exposes the parsed request address.
 */
package im.common.rest;

import im.common.Result;
import im.common.io.Filename;

import java.io.InputStream;

public interface RestConnection {

	RestResult fileNotFound();

	RestResult sendFile ( Filename fileToSend );

	RestResult sendFile ( Filename fileToSend, int startPosition );

	RestResult sendResult ( Result result );

	RestResult sendStream ( String mimeType, InputStream stream );

	RestResult sendString ( String mimeType, String data );

	RestUrl url ();

}
