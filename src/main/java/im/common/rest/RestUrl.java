/*
 * Wraps a URI to give a request's path, last path segment and query parameters. Parameters are
 * decoded from the raw query as UTF-8 on the first lookup and cached in _parameters for later
 * calls. optionalString returns null when a key is absent, optionalInt falls back to a default
 * when the key is absent or not an integer, and string throws.
 */
package im.common.rest;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.testing.TestBase;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.junit.Test;

public class RestUrl {

	public static class Tests extends TestBase {

		@Test
		public void testOptionalInt () {
			assertEquals( Integer.valueOf( 99 ), Integer.valueOf( RestUrl.from( "http://whatever" ).optionalInt( "zap", 99 ) ) );
			assertEquals( Integer.valueOf( 12 ), Integer.valueOf( RestUrl.from( "http://whatever?zap=12" ).optionalInt( "zap", 99 ) ) );
			// A non-numeric value falls back to the default instead of failing.
			assertEquals( Integer.valueOf( 123 ), Integer.valueOf( RestUrl.from( "http://whatever?zap=abc" ).optionalInt( "zap", 123 ) ) );
		}

	}

	public static RestUrl from ( String url ) {
		try {
			return new RestUrl( new URI( url ) );
		} catch ( URISyntaxException e ) {
			throw ProgramError.insteadOf( e );
		}
	}

	public static RestUrl from ( URI uri ) {
		return new RestUrl( uri );
	}

	/** Cached, may be null. */
	@Nullable
	private Map<String, String> _parameters;

	private final String _path;

	private final URI _underlying;

	private RestUrl ( URI uri ) {
		_underlying = uri;
		_path = Ensure.notNull( uri.getPath() );
	}

	public String filename () {
		// With no slash the whole path is the name; /a/b.txt gives b.txt, and a trailing slash
		// gives an empty name.
		int index = _path.lastIndexOf( "/" );
		return index == -1 ? _path : Ensure.notNull( _path.substring( index + 1 ) );
	}

	@Nullable
	private String getParameter ( String key ) {
		String queryString = _underlying.getRawQuery();
		Map<String, String> parameters = _parameters;
		if ( parameters == null ) {
			// A missing query is parsed as empty and gives an empty map, so absent and empty
			// queries behave alike.
			parameters = parseQueryString( Ensure.notNull( queryString == null ? "" : queryString ) );
			_parameters = parameters;
		}
		return parameters.get( key );
	}

	public int optionalInt ( String key, int defaultValue ) {
		String value = getParameter( key );
		try {
			if ( value == null ) {
				return defaultValue;
			} else {
				return Integer.parseInt( value );
			}
		} catch ( Exception theException ) {
			return defaultValue;
		}
	}

	@Nullable
	public String optionalString ( String key ) {
		return getParameter( key );
	}

	private Map<String, String> parseQueryString ( String query ) {
		Map<String, String> output = new HashMap<String, String>();
		String[] bits = query.split( "&" );
		for( String bit : bits ) {
			// A limit of 2 keeps later equals signs in the value, so a=b=c maps a to b=c. Pieces
			// without '=' are dropped, and a repeated key keeps its last value.
			String[] subBits = bit.split( "=", 2 );
			if ( subBits.length == 2 ) {
				// Decoding after splitting keeps encoded & and = inside names or values from
				// splitting them.
				output.put( URLDecoder.decode( subBits[0], StandardCharsets.UTF_8 ), URLDecoder.decode( subBits[1], StandardCharsets.UTF_8 ) );
			}
		}
		return output;
	}

	public String path () {
		return _path;
	}

	public String string ( String key ) {
		String value = optionalString( key );
		if ( value == null ) {
			throw ProgramError.withMessage( "Couldn't find expected key " + key );
		}
		return value;
	}

	@SuppressWarnings ( "null" )
	@Override
	public String toString () {
		return Ensure.notNull( _underlying.toString() );
	}

}
