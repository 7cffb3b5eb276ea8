/*
 * Runs a JDK HttpServer, started in the constructor, and maps URL path prefixes to RestHandlers.
 * For each request, the handler receives a RestConnectionReal and returns a RestResult, which is
 * then written to the same exchange. Testing provides a server on a free port and a socket-free
 * run on a fake connection.
 */
package im.common.rest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Safe;
import im.common.io.Sockets;
import im.common.io.Web;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.annotation.Nullable;

@SuppressWarnings ( "restriction" )
public class RestServer implements AutoCloseable {

	public static class Testing {

		public static RestServer create () {
			return RestServer.onPort( Sockets.freePort() );
		}

		/** Run a Rest handler on a fake connection - doesn't involve sockets. */
		public static RestConnectionFake.FakeRestResult run ( String url, RestHandler handler ) {
			RestConnectionFake connection = RestConnectionFake.create( url );
			// The cast works only if the handler returns a FakeRestResult, such as one produced by
			// the fake connection's methods; any other RestResult type throws ClassCastException.
			return ( RestConnectionFake.FakeRestResult ) handler.handle( connection );
		}

	}

	public static RestServer onPort ( int port ) {
		return new RestServer( port );
	}

	private String _host;

	private final int _port;

	private HttpServer _server;

	public RestServer ( int port ) {
		_port = port;
		try {
			// The local host name is used only to build the addresses url returns.
			_host = Ensure.notNull( InetAddress.getLocalHost().getHostName() );
			_server = Ensure.notNull( HttpServer.create( new InetSocketAddress( port ), 0 ) );
			// A null executor makes the server use its default, handling requests on its own
			// dispatch thread.
			_server.setExecutor( null );
			_server.start();
		} catch ( IOException theError ) {
			throw ProgramError.insteadOf( theError );
		}
	}

	public void add ( String context, RestHandler handler ) {
		_server.createContext( context, new HttpHandler() {
			@Override
			public void handle ( @Nullable HttpExchange exchange ) throws IOException {
				RestResult result = handler.handle( RestConnectionReal.wrapping( Ensure.notNull( exchange ) ) );
				result.sendTo( Ensure.notNull( exchange ) );
			}
		} );
	}

	@Override
	public void close () {
		_server.stop( 0 );
	}

	public URL url ( String path ) {
		return Web.makeUrl( Safe.format( "http://%s%s%s", _host, _port == 80 ? "" : ":" + _port, path ) );
	}

}
