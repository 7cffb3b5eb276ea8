/*
 * Adapts a JDK HttpServer exchange to RestConnection. Each send method only builds a deferred
 * RestResult, and nothing reaches the client until RestServer calls sendTo on the same exchange.
 * sendTo sets headers, sends the status and length, then writes the body and closes it. File and
 * result sends check the request's callback query parameter and, when it is present, wrap the
 * payload in a JavaScript call to that name. url reparses the request URI on every call.
 */
package im.common.rest;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Result;
import im.common.io.FileInput;
import im.common.io.Filename;
import im.common.io.Streams;
import im.common.json.Json;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

@SuppressWarnings ( "restriction" )
public class RestConnectionReal implements RestConnection {

	private class RestResultFileNotFound implements RestResult {

		@Override
		public void sendTo ( HttpExchange connection ) {
			try {
				// A length of -1 tells HttpExchange there is no body, so the 404 goes out with an
				// empty response.
				connection.sendResponseHeaders( HttpURLConnection.HTTP_NOT_FOUND, -1 );
			} catch ( Exception theException ) {
				throw ProgramError.insteadOf( theException );
			}
		}

	}

	private class RestResultSendFile implements RestResult {

		private final Filename _file;
		private final int _startPosition;

		public RestResultSendFile ( Filename file, int startPosition ) {
			_file = file;
			_startPosition = startPosition;
		}

		@Override
		public void sendTo ( HttpExchange connection ) {
			Headers response = connection.getResponseHeaders();
			response.set( "Content-type", "text/html" );
			try {
				// The declared length is the file size minus the skipped bytes; for example, a
				// 1000-byte file from position 200 announces 800. Headers must be sent before
				// anything is written to getResponseBody.
				connection.sendResponseHeaders( HttpURLConnection.HTTP_OK, _file.length() - _startPosition );
			} catch ( Exception theException ) {
				throw ProgramError.insteadOf( theException );
			}
			FileInput input = _file.openForInput();
			if ( _startPosition != 0 ) {
				input.skip( _startPosition );
			}
			try {
				OutputStream output = connection.getResponseBody();
				input.copyTo( Ensure.notNull( output ) );
				output.close();
			} catch ( IOException theException ) {
				throw ProgramError.insteadOf( theException );
			} finally {
				// The file is closed whether or not the copy succeeds.
				input.close();
			}
		}

	}

	private static class RestResultSendFileJson implements RestResult {

		private final String _callback;
		private final Filename _file;
		private final int _startPosition;

		public RestResultSendFileJson ( Filename fileToSend, int startPosition, String callback ) {
			_file = fileToSend;
			_startPosition = startPosition;
			_callback = callback;
		}

		@Override
		public void sendTo ( HttpExchange connection ) {
			try {
				Headers response = connection.getResponseHeaders();
				response.set( "Content-type", "application/javascript" );
				// A length of 0 selects chunked transfer, since the size after escaping isn't
				// known in advance.
				connection.sendResponseHeaders( HttpURLConnection.HTTP_OK, 0 );
				FileInputStream input = new FileInputStream( _file.asFile() );
				if ( _startPosition != 0 ) {
					// Skipping advances the raw file, so the escaped output starts at that byte.
					input.skip( _startPosition );
				}
				try {
					int i;
					OutputStream output = connection.getResponseBody();
					// The body becomes (callback("content")); with the file as a JavaScript string
					// literal; for example, callback cb and a file holding a"b and a newline gives
					// (cb("a\"b\n"));.
					output.write( ( "(" + _callback + "(\"" ).getBytes() );
					while ( true ) {
						// Bytes are read one at a time so each can be escaped. Multi-byte UTF-8
						// characters pass through unchanged, because only ASCII newline, return,
						// quote and backslash are matched.
						i = input.read();
						if ( i == -1 ) {
							break;
						} else {
							if ( i == '\n' ) {
								output.write( '\\' );
								output.write( 'n' );
							} else if ( i == '\r' ) {
								// carriage returns are dropped
							} else if ( i == '"' ) {
								output.write( '\\' );
								output.write( '"' );
							} else if ( i == '\\' ) {
								output.write( '\\' );
								output.write( '\\' );
							} else {
								output.write( i );
							}
						}
					}
					output.write( "\"));".getBytes() );
					output.close();
				} finally {
					input.close();
				}
			} catch ( Exception theException ) {
				throw ProgramError.insteadOf( theException );
			}
		}

	}

	// Sends any InputStream with the given MIME type; Cache-Control no-cache and a past Expires
	// date keep clients from reusing the response.
	private static class ResultSendStream implements RestResult {

		private final String _mimeType;
		private final int _startPosition;
		private final InputStream _stream;

		public ResultSendStream ( InputStream stream, String mimeType, int startPosition ) {
			_stream = stream;
			_mimeType = mimeType;
			_startPosition = startPosition;
		}

		@Override
		public void sendTo ( HttpExchange connection ) {
			Headers response = connection.getResponseHeaders();
			response.set( "Content-type", _mimeType );
			response.set( "Cache-Control", "no-cache" );
			response.set( "Expires", "Thu, 01 Dec 1994 16:00:00 GMT" );
			try {
				// A length of 0 means chunked encoding, because the stream's size is unknown.
				connection.sendResponseHeaders( HttpURLConnection.HTTP_OK, 0 );
				if ( _startPosition != 0 ) {
					_stream.skip( _startPosition );
				}
				try {
					// The nested finally blocks close the response body and then the source
					// stream, even if copying throws.
					OutputStream output = Ensure.notNull( connection.getResponseBody() );
					try {
						Streams.copy( _stream, output );
					} finally {
						output.close();
					}
				} finally {
					_stream.close();
				}
			} catch ( Exception theException ) {
				throw ProgramError.insteadOf( theException );
			}
		}

	}

	// Wrapping is the only way to build one, since the constructor is private.
	public static RestConnection wrapping ( HttpExchange underlying ) {
		return new RestConnectionReal( underlying );
	}

	private final HttpExchange _underlying;

	private RestConnectionReal ( HttpExchange underlying ) {
		_underlying = underlying;
	}

	@Override
	public RestResult fileNotFound () {
		return new RestResultFileNotFound();
	}

	/* (non-Javadoc)
	 * @see im.common.rest.RestConnection#sendFile(im.common.io.Filename)
	 */
	@Override
	public RestResult sendFile ( Filename fileToSend ) {
		return sendFile( fileToSend, 0 );
	}

	/* (non-Javadoc)
	 * @see im.common.rest.RestConnection#sendFile(im.common.io.Filename, int)
	 */
	@Override
	public RestResult sendFile ( Filename fileToSend, int startPosition ) {
		// A callback query parameter switches to the JavaScript-wrapped form; otherwise the raw
		// file is sent.
		String callback = url().optionalString( "callback" );
		if ( callback != null ) {
			return new RestResultSendFileJson( fileToSend, startPosition, callback );
		} else {
			return new RestResultSendFile( fileToSend, startPosition );
		}
	}

	/* (non-Javadoc)
	 * @see im.common.rest.RestConnection#sendResult(im.common.Result)
	 */
	@Override
	public RestResult sendResult ( Result result ) {
		String output = Json.encode( result );
		// With callback cb, a result encoding to {"a":1} becomes cb({"a":1}); both forms are
		// labelled application/javascript.
		String callback = url().optionalString( "callback" );
		String toSend;
		if ( callback == null ) {
			toSend = output;
		} else {
			toSend = callback + "(" + output + ");";
		}
		return sendString( "application/javascript", toSend );
	}

	/* (non-Javadoc)
	 * @see im.common.rest.RestConnection#sendStream(java.lang.String, java.io.InputStream)
	 */
	@Override
	public RestResult sendStream ( String mimeType, InputStream stream ) {
		return new ResultSendStream( stream, mimeType, 0 );
	}

	/* (non-Javadoc)
	 * @see im.common.rest.RestConnection#sendString(java.lang.String, java.lang.String)
	 */
	@Override
	public RestResult sendString ( String mimeType, String data ) {
		// getBytes uses the platform default charset, so the bytes sent depend on the JVM's
		// setting.
		InputStream stream = new ByteArrayInputStream( data.getBytes() );
		return new ResultSendStream( stream, mimeType, 0 );
	}

	/* (non-Javadoc)
	 * @see im.common.rest.RestConnection#url()
	 */
	@Override
	public RestUrl url () {
		// A new RestUrl is built on each call, so the parameter cache is not shared between calls.
		return RestUrl.from( Ensure.notNull( _underlying.getRequestURI() ) );
	}

}
