package im.common.applications;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Result;
import im.common.ValueResult;
import im.common.reflection.ClassEx;
import im.common.testing.TestBase;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.annotation.Nullable;

import org.junit.Test;

/**
 * Applies command line arguments to an object using Option annotations and Validations.
 */
public class OptionApplier {
    /**
     * Pairs one public field with its single option handler and any validations from its
     * annotations.
     */
    private static class OptionField {
        /** The field we are going to set on the target for the option value */
        private final Field _field;

        /** The option handler that will produce the new value for the field */
        private final OptionHandler _optionHandler;

        /** The validations we will apply to the new value */
        private final List<Validation> _validations;

        public OptionField(final Field field, final OptionHandler optionHandler,
                final List<Validation> validations) {
            _field = field;
            _optionHandler = optionHandler;
            _validations = validations;
        }

        /**
         * The usage line is recorded before processing, so usage lists every option field whether
         * or not it failed. On any failure the field keeps its prior value, as the "-port abc"
         * test checks.
         */
        public void applyTo(final UsageBuilder builder) {
            // ask the option handler for what text we should process by telling it the flag we are looking for
            final String flag = _optionHandler.flag();

            // record the usage for this flag and find the command line argument with that flag
            final String description = _optionHandler.description();
            builder.record(flag, description);
            // Null when the flag is absent. The handler gets this text along with the declared
            // field type, e.g. turning "80" into an int for the port field.
            final String text = builder.getText(flag);

            // processing the text should create the value for this field - fail out if we can't process it
            final ValueResult<Object> value = _optionHandler.process(text, Ensure.notNull(_field.getType()));
            if (value.failed()) {
                builder.recordError(flag, value);
                return;
            }

            // run any validations, quitting out on the first failure
            final Object fieldValue = value.value();
            // Validations run in the order their annotations were found, and only the first
            // failure is reported for the flag.
            for (final Validation validation : _validations) {
                final Result check = validation.check(fieldValue);
                if (check.failed()) {
                    builder.recordError(flag, check);
                    return;
                }
            }

            // ok, great, we can set the field on the target and move on
            builder.setValue(_field, fieldValue);
        }
    }

    public static class Tests extends TestBase {
        private class HasOptions {
            @Required(flag = "name", description = "the name")
            @Nullable
            public String name;
        }

        private class HasDefault {
            @Optional(flag = "port", description = "the port", defaultValue = "80")
            public int port;
        }

        @Test
        public void testOptionalDefaultAndBadText() {
            final HasDefault value = new HasDefault();
            // Null means no errors. The absent optional flag took its default of 80.
            assertEquals(null, OptionApplier.apply("", value));
            assertEquals(80, value.port);
            assertNotNull("usage for text that is not a number", OptionApplier.apply("-port abc", value));
            assertEquals(80, value.port);
        }

        @Test
        public void testRequiredOption() {
            final HasOptions value = new HasOptions();
            OptionApplier.apply("-name green", value);
            assertEquals("green", value.name);
        }
    }

    /**
     * Both maps come from TreeMaps keyed by flag, so usage and errors print in flag order
     * regardless of field order.
     */
    public static class Usage {
        private final SortedMap<String, String> _errors;

        /** What usage should be printed out */
        private final SortedMap<String, String> _usage;

        public Usage(final SortedMap<String, String> usage, final SortedMap<String, String> errors) {
            _usage = usage;
            _errors = errors;
        }

        /**
         * Prints each entry as flag, tab, text: all recorded usage lines, then a blank separator,
         * then the error messages.
         */
        public void showOn(final Console console) {
            // first print out the usage that matches the command line arguments
            console.info("Usage:");
            for (final Map.Entry<String, String> value : _usage.entrySet()) {
                console.info(value.getKey() + "\t" + value.getValue());
            }

            // now the errors
            console.info("\n");
            for (final Map.Entry<String, String> value : _errors.entrySet()) {
                console.info(value.getKey() + "\t" + value.getValue());
            }
        }
    }

    private static class UsageBuilder {
        /** The arguments we are processing */
        private final CommandLine _arguments;

        /** Any errors we find */
        private final SortedMap<String, String> _errors = new TreeMap<>();

        /** What we are applying the fields to */
        private final Object _target;

        /** What usage should be printed out */
        private final SortedMap<String, String> _usage = new TreeMap<>();

        public UsageBuilder(final CommandLine arguments, final Object target) {
            _arguments = arguments;
            _target = target;
        }

        /**
         * Null means every option applied cleanly. Otherwise the Usage carries all recorded usage
         * lines, not only those of the failing flags.
         */
        @Nullable
        public Usage finish() {
            // no usage to show if there are no errors
            if (_errors.size() == 0) {
                return null;
            }

            // we have errors, just return what we've got
            return new Usage(_usage, _errors);
        }

        @Nullable
        public String getText(final String flag) {
            return _arguments.valueOf(flag);
        }

        public void record(final String flag, final String description) {
            _usage.put(flag, description);
        }

        public void recordError(final String flag, final Result message) {
            // Keyed by flag, so two fields sharing a flag keep only the later error.
            _errors.put(flag, message.toString());
        }

        public void setValue(final Field field, @Nullable final Object value) {
            try {
                // Reflection failures, such as setting null on a primitive field, surface as a
                // ProgramError.
                field.set(_target, value);
            } catch (Exception theException) {
                throw ProgramError.insteadOf(theException);
            }
        }
    }

    /**
     * Only public fields are considered, including inherited ones. getFields() has no fixed order.
     * Each field is handled on its own, so fields that pass are set even when others fail.
     */
    @Nullable
    public static Usage apply(final CommandLine arguments, final Object target) {
        // find all the fields that have an option defined on them
        final Class<? extends Object> theClass = target.getClass();
        final UsageBuilder builder = new UsageBuilder(arguments, target);
        for (final Field rawField : theClass.getFields()) {
            // does this field have an option applied?
            final Field field = Ensure.notNull(rawField);
            final OptionField option = findOption(field);
            if (option == null) {
                // not an option field - continue on
                continue;
            }

            option.applyTo(builder);
        }

        return builder.finish();
    }

    @Nullable
    public static Usage apply(final String commandLine, final Object target) {
        return apply(CommandLine.from(commandLine), target);
    }

    @Nullable
    public static Usage apply(final String[] commandLine, final Object target) {
        return apply(CommandLine.from(commandLine), target);
    }

    /**
     * Each annotation is checked for both roles separately, so one annotation may supply a
     * handler, a validation, or both.
     */
    @Nullable
    private static OptionField findOption(final Field field) {
        // does this field have an option applied?
        List<OptionHandler> handlers = new ArrayList<>();
        List<Validation> validations = new ArrayList<>();
        Annotation[] annotations = field.getAnnotations();
        for (Annotation annotation : annotations) {
            // if it is an option, add it as an option
            final ClassEx theType = ClassEx.forAnnotation(Ensure.notNull(annotation));
            final ClassEx optionHandler = theType.childThatImplements(OptionHandler.class);
            if (optionHandler != null) {
                OptionHandler newHandler = (OptionHandler) optionHandler.create();
                newHandler.setupFrom(Ensure.notNull(annotation));
                handlers.add(newHandler);
            }

            // if it is a validation, add it as a validation
            final ClassEx validation = theType.childThatImplements(Validation.class);
            if (validation != null) {
                validations.add((Validation) validation.create());
            }
        }

        // we expect either none, or one and only one option to handle a field
        if (handlers.size() == 0) {
            // A validation without a handler, or more than one handler below, throws rather than
            // being skipped. Under Application.start that ends the process with exit code 4.
            if (validations.size() != 0) {
                throw ProgramError.withMessage("Found a validation on field %s on %s with no option specification",
                        field.getName(), field.getDeclaringClass().getName());
            }
            return null;
        }

        if (handlers.size() > 1) {
            throw ProgramError.withMessage("found more than one option spec on field %s on %s", field.getName(), field
                    .getDeclaringClass().getName());
        }

        // now that we have all the pieces, we can tick off the options handled
        return new OptionField(field, Ensure.notNull(handlers.get(0)), validations);
    }

    /**
     * Utility class, keep the constructor private
     */
    private OptionApplier() {
    }
}
