package im.common.applications;

import im.common.ValueResult;

import java.lang.annotation.Annotation;

import javax.annotation.Nullable;

/**
 * Turns the text given for one command line flag into the value of a field. Each option annotation nests a class that
 * implements this, which OptionApplier creates and sets up from the annotation.
 */
public interface OptionHandler {
    String description();

    String flag();

    /**
     * Converts the text given for the flag, null when the flag is absent, to the field's type.
     */
    ValueResult<Object> process(@Nullable String text, Class<?> type);

    void setupFrom(Annotation annotation);
}
