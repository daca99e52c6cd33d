/*
 * Supplies an empty default for the sorting callback of PropertyActionCallback, so subclasses
 * implement only what else the interface requires.
 */
package fi.quanevel.dtoconverter.reflection;

import java.util.Collection;

public abstract class PropertyActionCallbackAdapter implements PropertyActionCallback {

    @Override
    public void applySortingForPathRelyingCollection(Collection<?> fromCollection, Collection<?> toCollection) {
    }
}
