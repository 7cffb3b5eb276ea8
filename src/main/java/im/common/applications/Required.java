/*
 * Marks a field as a command line flag that must be given, and nests the Handler that is set up
 * from the annotation. The handler fails when the flag is absent. Otherwise it converts the flag's
 * text to a String or an int, and it gives back every outcome as a ValueResult rather than
 * throwing.
 */
package im.common.applications;

import im.common.Result;
import im.common.ValueResult;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.annotation.Nullable;

/**
 * A command line flag that must be given.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Required {
    class Handler implements OptionHandler {
        /**
         * Both fields start empty and are filled only by setupFrom, here or in a subclass such as
         * Optional.Handler.
         */
        protected String _description = "";

        protected String _flag = "";

        /**
         * Converts the text to a String or an int.
         */
        protected static ValueResult<Object> convert(final String text, final Class<?> type) {
            // The check is on the exact class, so a field typed as CharSequence or Object falls
            // through to the unsupported failure.
            if (type == String.class) {
                return Result.success(text);
            }
            // Covers both the primitive and the boxed int. The text is trimmed first, so " 42 "
            // gives 42, while "4.2" or "2147483648" throws NumberFormatException and becomes a
            // failure.
            if (type == int.class || type == Integer.class) {
                try {
                    return Result.success(Integer.valueOf(text.trim()));
                } catch (NumberFormatException theException) {
                    return Result.failure("'" + text + "' is not a whole number");
                }
            }
            return Result.failure("options of type " + type.getName() + " are not supported");
        }

        @Override
        public String description() {
            return _description;
        }

        @Override
        public String flag() {
            return _flag;
        }

        @Override
        public ValueResult<Object> process(@Nullable final String text, final Class<?> type) {
            if (text == null) {
                // With flag "port", an absent value fails with "-port is required".
                return Result.failure("-" + _flag + " is required");
            }
            return convert(text, type);
        }

        @Override
        public void setupFrom(final Annotation annotation) {
            // The cast holds only for a Required annotation; Optional.Handler overrides this to
            // read its own annotation.
            final Required required = (Required) annotation;
            _flag = required.flag();
            _description = required.description();
        }
    }

    String description();

    String flag();
}
