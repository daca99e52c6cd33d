package fi.quanevel.dtoconverter.cache;

/**
 * Marker for objects that are not changed after construction and so may be
 * shared between conversions and threads.
 */
public interface Immutable {

}
