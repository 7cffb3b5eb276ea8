/*
 * Stands in for a live connection in tests. Every send method returns a FakeRestResult holding a
 * label and the payload as text, and its sendTo writes nothing. A handler's response can therefore
 * be inspected without a socket or an HttpExchange.
 */
package im.common.rest;

import com.sun.net.httpserver.HttpExchange;

import im.common.Result;
import im.common.io.Filename;
import im.common.io.Streams;

import java.io.InputStream;

public class RestConnectionFake implements RestConnection {

	/**
	 * Records what a send call asked for: message names the operation and data carries the payload
	 * text, for assertions.
	 */
	public class FakeRestResult implements RestResult {

		public final String data;
		public final String message;

		public FakeRestResult ( String message, String data ) {
			this.message = message;
			this.data = data;
		}

		@SuppressWarnings ( "resource" )
		@Override
		public void sendTo ( HttpExchange connection ) {
		}

	}

	public final static RestConnectionFake create () {
		// With no query in this address, every parameter lookup on url() returns null, so handlers
		// take their no-callback paths.
		return create ( "http://notreal" );
	}

	public final static RestConnectionFake create ( String url ) {
		return new RestConnectionFake( url );
	}

	private final RestUrl _url;

	public RestConnectionFake ( String url ) {
		_url = RestUrl.from( url );
	}

	@Override
	public RestResult fileNotFound () {
		return new FakeRestResult( "File not found", "" );
	}

	@Override
	public RestResult sendFile ( Filename fileToSend ) {
		return new FakeRestResult( "sendFile", fileToSend.toString() );
	}

	@Override
	public RestResult sendFile ( Filename fileToSend, int startPosition ) {
		return new FakeRestResult( "sendFile starting at " + startPosition, fileToSend.toString() );
	}

	@Override
	public RestResult sendResult ( Result result ) {
		return new FakeRestResult( "result", result.toString() );
	}

	@Override
	public RestResult sendStream ( String mimeType, InputStream stream ) {
		// Unlike the real connection, the stream is consumed here when the result is built rather
		// than later in sendTo.
		return new FakeRestResult( "sent " + mimeType, Streams.captureString( stream ) );
	}

	@Override
	public RestResult sendString ( String mimeType, String data ) {
		return new FakeRestResult( "returning string as " + mimeType, data );
	}

	@Override
	public RestUrl url () {
		return _url;
	}

}
