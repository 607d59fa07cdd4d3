/*
 * Joins the Holder and Accessor interfaces into one type that declares a single value getter.
 */
package app.source;

import accessor.Accessor;

public interface ValueSource extends Holder, Accessor {
    /**
     * The getter returns Object, so callers must cast the result to use it as a specific type.
     */
    Object get();
}
