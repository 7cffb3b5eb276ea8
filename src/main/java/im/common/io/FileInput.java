/*
 * Wraps a FileInputStream so that open, skip and close throw ProgramError instead of a checked
 * IOException. The usual order is to open, optionally skip, copy the rest to an output, then
 * close.
 */
package im.common.io;

import im.common.Disposable;
import im.common.ProgramError;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileInput implements Disposable {
	public static FileInput open(File file) {
		try {
			return new FileInput(new FileInputStream(file));
		} catch (IOException exception) {
			throw ProgramError.insteadOf(exception);
		}
	}

	private final FileInputStream _stream;

	private FileInput(FileInputStream stream) {
		_stream = stream;
	}

	@Override
	public void close() {
		try {
			_stream.close();
		} catch (IOException exception) {
			throw ProgramError.insteadOf(exception);
		}
	}

	public void copyTo(OutputStream output) {
		// Copies from the current position, so bytes passed over by skip are left out.
		Streams.copy(_stream, output);
	}

	public void skip(long count) {
		try {
			_stream.skip(count);
		} catch (IOException exception) {
			throw ProgramError.insteadOf(exception);
		}
	}
}
