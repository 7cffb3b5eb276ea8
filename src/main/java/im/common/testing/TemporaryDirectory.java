package im.common.testing;

import im.common.Disposable;
import im.common.ProgramError;
import im.common.io.Filename;

import java.nio.file.Files;

/**
 * A directory for the files of a test, deleted when it is closed.
 */
public class TemporaryDirectory implements Disposable {

  public static TemporaryDirectory create() {
    try {
      return new TemporaryDirectory(Filename.from(Files.createTempDirectory("cycles").toFile()), true);
    } catch (Exception theException) {
      throw ProgramError.insteadOf(theException);
    }
  }

  /** Creates a directory holding files given as name, content, name, content... */
  public static TemporaryDirectory createWith(String... namesAndContents) {
    TemporaryDirectory directory = create();
    for (int i = 0; i + 1 < namesAndContents.length; i += 2) {
      directory.write(namesAndContents[i], namesAndContents[i + 1]);
    }
    return directory;
  }

  /** Uses a fixed directory, emptied first and kept afterwards so it can be looked at. */
  public static TemporaryDirectory use(String path) {
    Filename directory = Filename.from(path);
    directory.deleteIfExists();
    return new TemporaryDirectory(directory.ensureDirectory(), false);
  }

  private final boolean _deleteOnClose;
  private final Filename _path;

  private TemporaryDirectory(Filename path, boolean deleteOnClose) {
    _path = path;
    _deleteOnClose = deleteOnClose;
  }

  @Override
  public void close() {
    if (_deleteOnClose) _path.deleteIfExists();
  }

  public Filename path() {
    return _path;
  }

  public Filename slash(String name) {
    return _path.slash(name);
  }

  @Override
  public String toString() {
    return _path.toString();
  }

  public Filename write(String name, String content) {
    Filename file = slash(name);
    file.write(content);
    return file;
  }
}
