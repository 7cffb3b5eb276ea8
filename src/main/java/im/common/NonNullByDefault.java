package im.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marks a type whose fields, parameters and results are not null unless they say so. */
@Target(ElementType.TYPE)
public @interface NonNullByDefault {
}
