package im.common.applications;

import im.common.Ensure;
import im.common.StringEx;
import im.common.json.Json;
import im.common.testing.TestBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.junit.Test;

/**
 * Represents a command line with arguments.
 */
public class CommandLine {
    /** Make this a mutable builder internally */
    private static class CommandLineArgumentsBuilder {
        /** Actual arguments; always -arg value. */
        private final Map<String, String> _arguments;

        /** The argument currently waiting for a value */
        @Nullable
        private String _currentArgument;

        /** Any extra values we are holding on to */
        private final List<String> _extra;

        public CommandLineArgumentsBuilder() {
            _arguments = new HashMap<>();
            _extra = new ArrayList<>();
        }

        /**
         * A token starting with "-" opens a new flag and closes any pending one with an empty
         * value. Other tokens fill the pending flag or, if there is none, become extras. Example:
         * "-a -b hello x" gives a="", b="hello" and extras ["x"].
         */
        public void add(final String next) {
            if (next.startsWith("-")) {
                // finish the current argument, if we have one
                finishCurrentArgument("");

                // this is the next argument
                _currentArgument = next.substring(1);
            } else if (_currentArgument != null) {
                // it must be a value for the _currentArgument
                finishCurrentArgument(next);
            } else {
                // this is an 'extra' argument
                _extra.add(next);
            }
        }

        /**
         * A flag left pending at the end, as in "... -v", is stored with an empty value.
         */
        public CommandLine finish() {
            // finish a trailing current argument
            finishCurrentArgument("");

            // and create our arguments bean
            return new CommandLine(Ensure.notNull(_arguments), Ensure.notNull(_extra));
        }

        /**
         * Keys are lower-cased, and a repeated flag keeps only its last value.
         */
        private void finishCurrentArgument(final String value) {
            // get and clear the current argument
            final String argument = _currentArgument;
            if (argument == null) {
                return;
            }

            // store it lower cased so lookups are case insensitive
            _arguments.put(argument.toLowerCase(), value);
            // Cleared so the next plain token becomes an extra rather than a second value.
            _currentArgument = null;
        }
    }

    public static class Tests extends TestBase {
        @Test
        public void testcreateFromString() {
            final CommandLine commandLine = CommandLine.from("-a 10 -b 20");
            System.out.println(commandLine.toString());
            assertEquals("10", commandLine.valueOf("a"));
            assertEquals("20", commandLine.valueOf("b"));
        }

        @Test
        public void testflagsAndValues() {
            final String[] values = new String[] { "-a", "-b", "hello", "-c", "goodbye" };
            final CommandLine arguments = CommandLine.from(values);

            assertTrue("check for a", arguments.hasFlag("a"));
            assertTrue("check for b", arguments.hasFlag("b"));
            assertTrue("check for c", arguments.hasFlag("c"));
            assertFalse("check for d", arguments.hasFlag("d"));
            assertTrue("check for C", arguments.hasFlag("C"));

            assertEquals("hello", arguments.valueOf("b"));
            assertEquals("goodbye", arguments.valueOf("c"));

            // There are no extras here, because each plain token attaches to the flag just before
            // it.
            assertEquals(Integer.valueOf(0), Integer.valueOf(arguments.extraValues().length));

            System.out.println(arguments.toString());
        }

        @Test
        public void testJustValues() {
            final String[] values = new String[] { "hello", "world", "this", "is", "a", "test" };
            final CommandLine arguments = CommandLine.from(values);

            assertEquals(Integer.valueOf(6), Integer.valueOf(arguments.extraValues().length));
        }

        @Test
        public void testnoValues() {
            final String[] values = new String[] { };
            CommandLine.from(values);
        }
    }

    public static CommandLine from(final String commandLine) {
        return from(StringEx.parseCommandLine(commandLine));
    }

    public static CommandLine from(final String[] args) {
        CommandLineArgumentsBuilder builder = new CommandLineArgumentsBuilder();
        for (final String arg : args) {
            builder.add(Ensure.notNull(arg));
        }
        return builder.finish();
    }

    /** Actual arguments; always -arg value. */
    private final Map<String, String> _arguments;

    /** Any extra values we are holding on to */
    private final String[] _extra;

    /**
     * Extras are copied into an array, but the map is kept as given. Its keys must be lower case
     * for hasFlag and valueOf to find them.
     */
    public CommandLine(final Map<String, String> arguments, final List<String> extra) {
        _arguments = arguments;
        _extra = new String[extra.size()];
        extra.toArray(_extra);
    }

    public String[] extraValues() {
        return Ensure.notNull(_extra);
    }

    /**
     * True even for a flag given without a value.
     */
    public boolean hasFlag(final String flag) {
        return _arguments.containsKey(flag.toLowerCase());
    }

    @Override
    public String toString() {
        return Json.encode(this);
    }

    /**
     * Returns "" for a flag given without a value and null for one not given at all.
     */
    @Nullable
    public String valueOf(final String flag) {
        return _arguments.get(flag.toLowerCase());
    }
}
