/*
 * Marks a field as a command line flag that may be left out. The nested Handler reuses the
 * conversion in Required.Handler, but it puts the annotation's defaultValue in place of an absent
 * flag, so a missing flag never fails as required.
 */
package im.common.applications;

import im.common.ValueResult;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.annotation.Nullable;

/**
 * A command line flag that may be left out, when the default value stands in for it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Optional {
    class Handler extends Required.Handler {
        private String _defaultValue = "";

        @Override
        public ValueResult<Object> process(@Nullable final String text, final Class<?> type) {
            // With the default defaultValue of "" and an int field, an absent flag converts "" and
            // fails with "'' is not a whole number".
            return convert(text == null ? _defaultValue : text, type);
        }

        @Override
        public void setupFrom(final Annotation annotation) {
            // The cast holds only for an Optional annotation. Unlike Required.Handler, this also
            // reads defaultValue.
            final Optional optional = (Optional) annotation;
            _flag = optional.flag();
            _description = optional.description();
            _defaultValue = optional.defaultValue();
        }
    }

    String defaultValue();

    String description();

    String flag();
}
