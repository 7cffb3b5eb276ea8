/*
 * Copies an InputStream to an OutputStream or a Writer with Commons IO, rethrowing IOException
 * through ProgramError.insteadOf; captureString copies into a StringWriter and returns its text.
 */
package im.common.io;

import im.common.Ensure;
import im.common.ProgramError;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.commons.io.IOUtils;

public class Streams {
	public static String captureString(InputStream in) {
		StringWriter writer = new StringWriter();
		copy(in, writer);
		return Ensure.notNull(writer.toString());
	}
	
	public static void copy(InputStream in, OutputStream out) {
		try {
			IOUtils.copy(in, out);
		} catch (IOException exception) {
			throw ProgramError.insteadOf(exception);
		}
	}

	/**
	 * This IOUtils overload decodes with the platform default charset, and neither copy closes its
	 * streams.
	 */
	public static void copy(InputStream in, Writer out) {
		try {
			IOUtils.copy(in, out);
		} catch (IOException exception) {
			throw ProgramError.insteadOf(exception);
		}			
	}
}
