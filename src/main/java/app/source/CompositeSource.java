/*
 * Merges the Lookup and Marker interfaces into one type, adding no members of its own.
 */
package app.source;

import shared.Marker;

public interface CompositeSource extends Lookup, Marker {
}
