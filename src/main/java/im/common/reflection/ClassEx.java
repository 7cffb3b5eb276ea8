package im.common.reflection;

import im.common.ProgramError;

import java.lang.annotation.Annotation;

import javax.annotation.Nullable;

/**
 * A class, with the reflection that its callers need.
 */
public class ClassEx {
    public static ClassEx forAnnotation(final Annotation annotation) {
        return new ClassEx(annotation.annotationType());
    }

    private final Class<?> _underlying;

    private ClassEx(final Class<?> underlying) {
        _underlying = underlying;
    }

    /**
     * Finds the class nested in this one that implements the type.
     */
    @Nullable
    public ClassEx childThatImplements(final Class<?> type) {
        for (final Class<?> child : _underlying.getDeclaredClasses()) {
            if (type.isAssignableFrom(child)) {
                return new ClassEx(child);
            }
        }
        return null;
    }

    /**
     * Creates an instance through the class's constructor without parameters.
     */
    public Object create() {
        try {
            return _underlying.getDeclaredConstructor().newInstance();
        } catch (Exception theException) {
            throw ProgramError.insteadOf(theException);
        }
    }
}
