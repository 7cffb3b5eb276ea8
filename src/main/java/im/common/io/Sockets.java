package im.common.io;

import im.common.ProgramError;

import java.io.IOException;
import java.net.ServerSocket;

public class Sockets {
	/** A port that nothing listens on now. */
	public static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException exception) {
			throw ProgramError.insteadOf(exception);
		}
	}

	private Sockets() {
		// don't instantiate this class
	}
}
