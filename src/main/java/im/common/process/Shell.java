/*
 * Runs an external command with ProcessBuilder and hands back a ShellOutput for its outcome.
 * execute prefixes cmd.exe /C for .bat and .cmd files on Windows and otherwise marks the first
 * element executable. Any failure while preparing or starting comes back as a ShellOutputException
 * instead of being thrown. For a started process, each waitForCompletion starts one reader thread
 * per stream, which either collects lines into buffers or forwards each line to a listener. It
 * then waits for the exit code and joins the readers. The readers run while the process runs, so
 * it is not left blocked writing into a full pipe.
 */
package im.common.process;

import im.common.Ensure;
import im.common.Habitat;
import im.common.ProgramError;
import im.common.functions.Actions;
import im.common.io.Filename;
import im.common.rx.Observable;
import im.common.testing.TestBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.junit.Ignore;
import org.junit.Test;

/**
 * Encapsulates the sometimes bizarre process of executing commands, providing easy access of execution and storage for its
 * output made available to callers.
 */
public class Shell {

    /**
     * Consume data from an input stream, storing it for retrieval when complete.
     */
    private static class CollectingStreamReader extends StreamReader {

        public static CollectingStreamReader create(final InputStream in) {
            CollectingStreamReader reader = new CollectingStreamReader(in);
            // The thread is started before the reader is returned, so reading begins at once.
            reader.start();
            return reader;
        }

        private final StringBuilder _buffer = new StringBuilder(10000);

        private CollectingStreamReader(final InputStream in) {
            super(in);
        }

        /**
         * Get the output that we have.
         *
         * @return Accumulated output.
         */
        public String output() {
            return Ensure.notNull(_buffer.toString());
        }

        @Override
        protected void processException(final Exception ex) {
            // A read failure ends up as text inside the collected output, so it shows in
            // standardOutput or standardError.
            _buffer.append(ex);
        }

        @Override
        protected void processLine(final String line) {
            // readLine strips line endings, so every line gets '\n'; for example one\r\ntwo is
            // collected as one\ntwo\n.
            _buffer.append(line).append('\n');
        }
    }

    /**
     * Asynchronously consume an input stream, calling a callback.
     */
    private static class OutputStreamReader extends StreamReader {

        /**
         * Called on the reader's own thread, so the stdout and stderr callbacks can run at the
         * same time.
         */
        private final Actions.Action1<String> _output;

        public static OutputStreamReader create(final InputStream in, final Actions.Action1<String> output) {
            OutputStreamReader reader = new OutputStreamReader(in, output);
            reader.start();
            return reader;
        }

        private OutputStreamReader(final InputStream in, final Actions.Action1<String> output) {
            super(in);
            _output = output;
        }

        /**
         * Read failures are dropped, so a listener is not told that a stream stopped early.
         */
        @Override
        protected void processException(final Exception ex) {
            // drop this on the floor.
        }

        @Override
        protected void processLine(final String line) {
            _output.run(line);
        }
    }

    /**
     * Captured exception.
     */
    private static class ShellOutputException implements ShellOutput {

        private final Throwable _exception;

        public ShellOutputException(final Throwable exception) {
            _exception = exception;
        }

        @Override
        @Nullable
        public Throwable exception() {
            return _exception;
        }

        @Override
        public String toString() {
            return Ensure.notNull(_exception.toString());
        }

        @Override
        public Observable<ShellUpdate> updates() {
            // No process ran, so the update stream fails at once with the captured exception.
            return Observable.error(_exception);
        }

        @Override
        public ShellResult waitForCompletion() {
            // Without a process there is nothing to wait for: the empty result reports exit code
            // -1 and empty text, and the listener form returns -1 without calling the listener.
            return ShellResultEmpty.instance;
        }

        @Override
        public int waitForCompletion(final ShellOutputListener listener) {
            return -1;
        }

        @Override
        public boolean wasException() {
            return true;
        }
    }

    /**
     * Capture process output for later retrieval, concatenating as appropriate.
     */
    private static class ShellOutputImpl implements ShellOutput {

        private final Process _process;

        public ShellOutputImpl(final Process process) {
            _process = process;
        }

        @Override
        @Nullable
        public Throwable exception() {
            return null;
        }

        @Override
        public Observable<ShellUpdate> updates() {
            // todo: Rx magic!
            throw ProgramError.notImplementedYet();
        }

        @Override
        public ShellResult waitForCompletion() {
            try {
                // Both readers start before waitFor; a process that fills its output pipe while no
                // one reads would otherwise never exit.
                CollectingStreamReader stdout = CollectingStreamReader.create(Ensure.notNull(_process.getInputStream()));
                CollectingStreamReader stderr = CollectingStreamReader.create(Ensure.notNull(_process.getErrorStream()));
                // An interrupt or other failure while waiting is rethrown as a ProgramError.
                int exitCode = _process.waitFor();
                // let the readers finish consuming the streams before taking their output
                stdout.join();
                stderr.join();
                // The constructor takes standard output before standard error.
                return new ShellResultImpl(exitCode, stdout.output(), stderr.output());
            } catch (Exception ex) {
                throw ProgramError.insteadOf(ex);
            }
        }

        @Override
        public int waitForCompletion(final ShellOutputListener handler) {
            // The handler's onStdout and onStderr run on the two reader threads, not on the
            // caller's.
            final OutputStreamReader stdout = OutputStreamReader.create(Ensure.notNull(_process.getInputStream()), new Actions.Action1<String>() {
                public void run(final String data) {
                    handler.onStdout(data);
                }
            });
            final OutputStreamReader stderr = OutputStreamReader.create(Ensure.notNull(_process.getErrorStream()), new Actions.Action1<String>() {
                public void run(final String data) {
                    handler.onStderr(data);
                }
            });

            try {
                int exitCode = _process.waitFor();
                // let the readers finish consuming the streams before reporting the end
                stderr.join();
                stdout.join();
                // onTerminate comes after both joins, so no line callback follows it.
                handler.onTerminate(exitCode);
                return exitCode;
            } catch (InterruptedException e) {
                throw ProgramError.insteadOf(e);
            }
        }

        @Override
        public boolean wasException() {
            return false;
        }
    }

    /**
     * Empty result singleton for when you want to avoid returning null.
     */
    private static class ShellResultEmpty implements ShellResult {

        /**
         * Holds no state, so one shared instance serves every caller.
         */
        public static final ShellResult instance = new ShellResultEmpty();

        @Override
        public int exitCode() {
            return -1;
        }

        @Override
        public String standardError() {
            return "";
        }

        @Override
        public String standardOutput() {
            return "";
        }
    }

    /**
     * ShellResult is a concatenated view of the sometimes bizarre output from executing a process.
     * In particular, we pay attention to the exit code, and the standard output and error streams.
     */
    private static class ShellResultImpl implements ShellResult {

        public int _exitCode;
        public String _standardError;
        public String _standardOutput;

        public ShellResultImpl(final int exitCode, final String standardOutput, final String standardError) {
            _exitCode = exitCode;
            _standardOutput = standardOutput;
            _standardError = standardError;
        }

        @Override
        public int exitCode() {
            return _exitCode;
        }

        @Override
        public String standardError() {
            return _standardError;
        }

        @Override
        public String standardOutput() {
            return _standardOutput;
        }
    }

    /**
     * Thread to read a stream line by line, handing each line to the subclass.
     */
    private static abstract class StreamReader extends Thread {

        private final InputStream in;

        public StreamReader(final InputStream in) {
            this.in = in;
        }

        public void close() {
            try {
                in.close();
            } catch (Exception ex) {
                throw ProgramError.insteadOf(ex);
            }
        }

        /**
         * Handle an exception thrown during line reading gracefully.
         *
         * @param ex Exception.
         */
        protected abstract void processException(final Exception ex);

        protected abstract void processLine(final String line);

        @Override
        public void run() {
            BufferedReader br = null;
            try {
                // InputStreamReader decodes the process output with the platform's default
                // charset.
                br = new BufferedReader(new InputStreamReader(in));

                String line = null;
                // The loop ends at end of stream, which comes when the process closes that output;
                // any exception instead goes to processException.
                while ((line = br.readLine()) != null)
                    processLine(line);
            } catch (Exception e) {
                processException(e);
            } finally {
                try {
                    // Closing the BufferedReader also closes the wrapped process stream.
                    Ensure.notNull(br).close();
                } catch (IOException e) {
                    processException(e);
                }
            }
        }
    }

    public static class Tests extends TestBase {

        @Test
        public void runBatchFile42() {

            // On other systems the test returns early and passes without running anything.
            if (!Habitat.isWindows())
                return;

            Filename file = tempDir().write("hello.bat", "exit /B 42\r\n");
            // The .bat name takes the cmd.exe /C path in execute, and exit /B 42 sets the exit
            // code read back here.
            ShellOutput output = Shell.execute(file.fullPath());
            assertEquals(42, output.waitForCompletion().exitCode());

        }

        @Test
        public void runBatchFileZero() {

            if (!Habitat.isWindows())
                return;

            Filename file = tempDir().write("hello.cmd", "exit /B 0\r\n");
            ShellOutput output = Shell.execute(file.fullPath());
            assertEquals(0, output.waitForCompletion().exitCode());

        }

        @Test
        public void runScriptKeepsItsLines() {

            if (Habitat.isWindows())
                return;

            // execute marks the script executable before starting it; the expected text shows each
            // echo line ending in '\n'.
            Filename file = tempDir().write("hello.sh", "#!/bin/sh\necho one\necho two\n");
            ShellOutput output = Shell.execute(file.fullPath());
            assertEquals("one\ntwo\n", output.waitForCompletion().standardOutput());

        }

        /**
         * Ignored, so it only runs when enabled by hand; it prints the exit code and both streams
         * of a local program.
         */
        @Test
        @Ignore("for local fun")
        public void testLocal() {

            ShellOutput output = Shell.execute("D:\\Temp\\ConsoleApplication1.exe");
            ShellResult result = output.waitForCompletion();

            System.out.println("Exit code is " + result.exitCode());
            System.out.println("Standard Output");
            System.out.println(result.standardOutput());
            System.out.println("Standard Error");
            System.out.println(result.standardError());

        }

    }

    public static ShellOutput execute(final List<String> commands) {
        try {
            List<String> actualCommands = commands;

            // An empty list makes get(0) throw, which the catch below turns into a
            // ShellOutputException; the suffix check is case sensitive, so RUN.BAT is not sent
            // through cmd.exe.
            if (Habitat.isWindows() && (commands.get(0).endsWith(".bat") || commands.get(0).endsWith(".cmd"))) {

                // Works on a copy, leaving the caller's list unchanged; for example [x.bat, a]
                // becomes [C:\windows\system32\cmd.exe, /C, x.bat, a].
                List<String> newList = new ArrayList<>(commands);
                newList.add(0, "C:\\windows\\system32\\cmd.exe");
                newList.add(1, "/C");
                
                actualCommands = newList;
            } else {
                // We are not windows, OR this is probably a binary executable that can be run
                Filename first = Filename.from(Ensure.notNull(commands.get(0)));
                // Runs for every first element outside the batch case, including other commands on
                // Windows.
                first.makeExecutable();
            }

            ProcessBuilder pb = new ProcessBuilder(actualCommands);
            Process process = Ensure.notNull(pb.start());
            return new ShellOutputImpl(process);
        } catch (Exception ex) {
            // Failures are returned rather than thrown, so callers check wasException or
            // exception.
            return new ShellOutputException(ex);
        }

    }

    public static ShellOutput execute(final String... commands) {
        return execute(Ensure.notNull(Arrays.asList(commands)));
    }
}
