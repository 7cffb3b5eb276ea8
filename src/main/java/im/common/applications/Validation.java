package im.common.applications;

import im.common.Result;

/**
 * Checks the value of an option. A validation annotation nests a class that implements this.
 */
public interface Validation {
    Result check(Object value);
}
