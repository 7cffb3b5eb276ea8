/*
 * Logs to files in one directory and moves on to a fresh file once the current one grows past a
 * size limit. create makes sure the directory exists and wraps the choice of a new file name and
 * its opening into a function. It then builds the logger on throwaway streams and calls
 * changeStreams to open the first real file. The channel of the open file is kept so checkStreams
 * can read its size and, when it is over the limit, open the next file before closing the old one.
 */
package im.common.logs;

import im.common.Ensure;
import im.common.Habitat;
import im.common.ProgramError;
import im.common.Unique;
import im.common.functions.Functions;
import im.common.io.Filename;
import im.common.time.Clock;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.channels.FileChannel;

import javax.annotation.Nullable;

import org.apache.commons.io.output.NullOutputStream;

public class FileLogger extends PrintStreamLogger {

    public static long defaultRollThreshold = 10000000; // 10 megabytes

    /**
     * Discards all output; it only fills the parent's streams until changeStreams installs the
     * first file.
     */
    private static PrintStream dummy = new PrintStream(NullOutputStream.NULL_OUTPUT_STREAM);

    @Nullable
    private FileChannel _outputChannel;
    private final long _rollThreshold;
    private final Functions.Func<FileOutputStream> _streamOpener;

    /**
     * Calculate a new filename
     * @param logFileStem Stem for all files, usually program name
     * @return a nice new filename we can write in
     */
    private static Filename calculateFilename(final Filename directory, final String logFileStem) {
        // Tries stem.time.log first, then stem.time_0001.log up to _9999; for example, if
        // app.T.log exists the second try is app.T_0001.log. Clock.now() is read again on every
        // try.
        for (int i = 0; i < 10000; ++i) {
            Filename file = directory.slash(
                logFileStem + "." + Clock.now().toStringSortableShort() +
                    (i > 0 ? String.format("_%04d.log", i) : ".log"));
            if (!file.exists())
                return file;
        }

        // Reached only when all 10000 numbered names are taken; a unique id is appended to the
        // time instead.
        return directory.slash(logFileStem + "." + Clock.now().toStringSortableShort() + Unique.id() + ".log");
    }

    public static FileLogger create(final Filename directory) {
        return create(directory, Habitat.applicationName(), defaultRollThreshold);
    }

    public static FileLogger create(final Filename directory, final long rollThreshold) {
        return create(directory, Habitat.applicationName(), rollThreshold);
    }

    /**
     * Create a new logger in specified directory, using the specified stem for file names.
     * @param directory Directory where to create log files.
     * @param logFileStem Stem for all files, usually program name
     * @return a new logger writing into the directory
     */
    public static FileLogger create(final Filename directory, final String logFileStem) {
        return create(directory, logFileStem, defaultRollThreshold);
    }

    public static FileLogger create(final Filename directory, final String logFileStem, final long rollThreshold) {
        directory.ensureDirectory();

        FileLogger logger = new FileLogger(new Functions.Func<FileOutputStream>() {
            @Override
            public FileOutputStream run() {
                try {
                    // Opens in append mode, so a file that appeared under the chosen name is added
                    // to rather than truncated.
                    return new FileOutputStream(calculateFilename(directory, logFileStem).asFile(), true);
                } catch (FileNotFoundException theException) {
                    throw ProgramError.insteadOf(theException);
                }
            }
        }, rollThreshold);
        // Until this call the logger writes only into the discarding dummy streams.
        logger.changeStreams();

        return logger;
    }

    private FileLogger(final Functions.Func<FileOutputStream> streamOpener, final long rollThreshold) {
        super(dummy, dummy);
        _streamOpener = streamOpener;
        // Limits below 100000 bytes are raised to it; for example 5000 becomes 100000.
        _rollThreshold = Math.max(rollThreshold, 100000L);
    }

    protected void changeStreams() {
        FileOutputStream stream = Ensure.notNull(_streamOpener.run());
        _outputChannel = Ensure.notNull(stream.getChannel());
        PrintStream printStream = new PrintStream(stream, true);
        setStreams(printStream, printStream);
    }

    @Override
    protected void checkStreams() {
        try {
            FileChannel previous = Ensure.notNull(_outputChannel);
            // Size is only checked when checkStreams runs, so a file can pass the limit by
            // whatever was written since the last check; the new streams are installed before the
            // old channel is closed, so writes after the swap go to the new file.
            if (previous.size() > _rollThreshold) {
                changeStreams();
                previous.close();
            }
        } catch (Exception theException) {
            throw ProgramError.insteadOf(theException);
        }
    }
}
