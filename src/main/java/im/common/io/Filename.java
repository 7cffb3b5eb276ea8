/*
 * Wraps a single java.io.File and adds path navigation, name parsing, regex-filtered directory
 * listing, whole-file UTF-8 reading and writing, and deletion. Instances are immutable: the only
 * state is the wrapped File, and every derived path, such as slash, returns a new Filename. Each
 * checked IOException is rethrown through ProgramError.insteadOf, so callers see no checked
 * exceptions. The nested Tests class covers name parsing, a UTF-8 round trip and a write that
 * fails only when the file is closed.
 */
package im.common.io;

import static im.common.Ensure.notNull;
import static im.common.ProgramError.insteadOf;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Safe;
import im.common.collections.LinqList;
import im.common.functions.Functions;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.eclipse.jgit.util.FileUtils;
import org.junit.Test;

public class Filename {
	private final File _underlying;
	
	/**
	 * Adapter that files() uses to turn each File from a directory listing into a Filename.
	 */
	public static final Functions.Func1<File, Filename> fileToFilenameFunc = new Functions.Func1<File, Filename>() {
		@Override
		public Filename apply(File file) {
			return Filename.from(file);
		}
	};
	
	/**
	 * Strips only the last extension, so "a.b.txt" maps to "a.b"; it can reach the protected
	 * method because it lives in this class.
	 */
	public static final Functions.Func1<Filename, String> fileToNameWithoutExtensionFunc = new Functions.Func1<Filename, String>() {
		@Override
		public String apply(Filename input) {
			return input.filenameWithoutExtension();
		}		
	};
	public static Filename from(File underlying) {
		return new Filename(underlying);
	}
	
	public static Filename from(String filePath) {
		return new Filename(new File(filePath));
	}
	
	public static Filename fromExistingDirectory(String filePath) {
		Filename filename = from(filePath);
		// Existence is tested first, so a missing path and a path naming a plain file fail with
		// different messages.
		if (!filename.exists())
			throw ProgramError.withMessage("File path " + Safe.string(filePath) + " does not exist");
		if (!filename.isDirectory())
			throw ProgramError.withMessage("Directory " + Safe.string(filePath) + " is not a directory");
		return filename;
	}
	
	public static Filename ifBlank(@Nullable String directory, Filename defaultValue) {
		// A null, empty or whitespace-only string picks the default; any other string is used as
		// given, without trimming.
		if (directory == null || directory.trim().length() == 0)
			return defaultValue;
		else
			return Filename.from(directory);
	}
	
	private Filename(File underlying) {
		_underlying = underlying;
	}
	
	public void append (String string) {
		writeInternal(string, true);
	}

	public File asFile() {
		return _underlying;
	}

	public String asUrlString() {
		try {
			return "file://" + _underlying.getCanonicalFile().toURI().getPath();
		} catch (IOException exception) {
			throw insteadOf(exception);
		}
	}	
	
	public void deleteDirectory() {
		try {
			// RECURSIVE makes JGit delete the directory's contents before the directory itself.
			FileUtils.delete(_underlying, FileUtils.RECURSIVE);
		} catch (IOException exception) {
			throw insteadOf(exception);
		}
	}

	public void deleteIfExists() {
		// At most one branch deletes: once a file is removed isDirectory is false, and a missing
		// path matches neither branch.
		if (isFile())
			_underlying.delete();
		if (isDirectory())
			deleteDirectory();
	}
	
	public Filename ensureDirectory() {
		if (isDirectory())
			return this;
		if (isFile())
			throw ProgramError.withMessage(_underlying + " is a file, not a directory");
		if (!mkdir())
			throw ProgramError.withMessage("Failed to create directory structure " + _underlying);
		// mkdirs also creates missing parent directories; this second check catches a true result
		// that still left no directory behind.
		if (isDirectory())
			return this;
		throw ProgramError.withMessage("Unknown error creating directory structure " + _underlying);
	}
	
	public boolean exists() {
		return _underlying.exists();
	}

	public String extension() {
		String name = _underlying.getName();
		// Splits at the last dot: "x.y.z" gives "z", "green" gives "", ".bashrc" gives "bashrc"
		// and "a." gives "".
		int index = name.lastIndexOf('.');
		return index == -1 ? "" : notNull(name.substring(index + 1));
	}

	public String filename() {
		return notNull(_underlying.getName());
	}	

	protected String filenameWithoutExtension() {
		String rawName = _underlying.getName();
		int dotPosition = rawName.lastIndexOf(".");
		return dotPosition == -1 ? rawName : notNull(rawName.substring(0, dotPosition));
	}
	
	public LinqList<Filename> files(final Pattern fileRegex) {
		if (!isDirectory())
			throw ProgramError.withMessage("Filename " + _underlying + " is not a directory");
		// Only direct children are listed, directories included, and the regex must match the
		// whole name because matches() is used rather than find().
		File[] files = Ensure.notNull(_underlying.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(@Nullable File dir, @Nullable String name) {
				return fileRegex.matcher(name).matches();
			}
		}));
		return LinqList.fromArray(files).select(fileToFilenameFunc);
	}
	
	public LinqList<Filename> files(String filePattern) {
		return files(Ensure.notNull(Pattern.compile(filePattern)));
	}

	public LinqList<Filename> filesWithExtension(String extension) {
		// The extension goes into the regex as is, so "txt" becomes ".*\.txt", matching "a.txt"
		// but not "atxt"; any regex characters in it keep their regex meaning.
		return files(".*\\." + extension);
	}
	
	public String fullPath() {
		try {
			return notNull(_underlying.getCanonicalPath());
		} catch (IOException exception) {
			throw insteadOf(exception);
		}
	}
	
	public boolean isDirectory() {
		return _underlying.isDirectory();
	}
	
	public boolean isFile() {
		return _underlying.isFile();
	}
	
	public long length() {
		// File.length gives 0 for a missing path as well as for an empty file.
		return _underlying.length();
	}
	
	public void makeExecutable() {
		if (!_underlying.canExecute())
			_underlying.setExecutable(true);
	}
	
	public boolean mkdir() {
		return _underlying.mkdirs();
	}
	
	public FileInput openForInput() {
		return FileInput.open(_underlying);
	}
	
	public PrintStream output() {
		try {
			// false truncates any existing file and true makes the stream flush on each println;
			// the caller must close the returned stream.
			return new PrintStream(new FileOutputStream(_underlying, false), true);
		} catch (FileNotFoundException exception) {
			throw insteadOf(exception);
		}
	}
	
	public String path() {
		return notNull(_underlying.getPath());
	}
	
	public String read() {
		try {
			// The whole file is loaded into memory, and Charset.decode replaces malformed UTF-8
			// sequences instead of failing.
			byte[] encoded = Files.readAllBytes(Paths.get(_underlying.toString()));
			return notNull(StandardCharsets.UTF_8.decode(ByteBuffer.wrap(encoded)).toString());
		} catch (Exception exception) {
			throw insteadOf(exception);
		}
	}
	
	public Filename slash(String name) {
		// Only builds the child path; nothing on disk is checked or created.
		return from(new File(_underlying, name));
	}
	
	@Override
	public String toString() {
		return notNull(_underlying.toString());
	}
	
	public void write(String string) {
		writeInternal(string, false);
	}
	
	private void writeInternal(String string, boolean append) {
		try {
			BufferedWriter bufferedWriter = null;
			try {
				// append chooses between adding to the end and truncating; the text is always
				// encoded as UTF-8, whatever the platform default.
				bufferedWriter = new BufferedWriter(new FileWriter(_underlying, StandardCharsets.UTF_8, append));
				bufferedWriter.write(string);
			} finally {
				if (bufferedWriter != null) {
					// close runs even when write throws, and it sits inside the outer try, so an
					// error raised while flushing the buffer on close still becomes a
					// ProgramError.
					bufferedWriter.close();
				}
			}
		} catch (Exception exception) {
			throw insteadOf(exception);
		}
	}
	
	public static class Tests extends TestBase {
		@Test
		public void testextension() {
			assertEquals("js", Filename.from("hello.js").extension());
			assertEquals("html", Filename.from("hi.html").extension());
			assertEquals("z", Filename.from("x.y.z").extension());
			assertEquals("", Filename.from("green").extension());
		}
		

		@Test
		public void testReadWrite() {
			try (TemporaryDirectory directory = TemporaryDirectory.create()) {
				Filename testFile = directory.path().slash("blah.txt");
				testFile.write("fugly");
				String result = testFile.read();
				assertEquals("fugly", result);
				// Non-ASCII characters check that writing and reading both use UTF-8.
				testFile.write("f\u00fcgly \u20ac");
				assertEquals("f\u00fcgly \u20ac", testFile.read());
			}
		}

		@Test
		public void testWriteFailingAtCloseThrows() {
			try {
				// The short write fits in the buffer, so on /dev/full the failure appears only
				// when close flushes it.
				Filename.from("/dev/full").write("fugly");
				fail("writing to a full disk should fail");
			} catch (ProgramError expected) {
			}
		}
	}
}
