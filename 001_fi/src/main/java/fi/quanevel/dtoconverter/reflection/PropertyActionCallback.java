package fi.quanevel.dtoconverter.reflection;

import fi.quanevel.dtoconverter.DtoConverter;
import fi.quanevel.dtoconverter.cache.Immutable;

import java.util.Collection;

/**
 * Callback used by ConvertAction's to return
 * objects not normally returned by them (i.e. order information).
 * 
 *
 */
public interface PropertyActionCallback extends Immutable {
    
    /**
     * Give sorting used by the collection of the source
     * of target conversion to the target collection.
     * <p>
     * This method is used with the assumption that first
     * collection's objects sorting should be used also
     * in the target collection.
     * 
     * @param fromCollection Source collection used in conversion.
     * @param toCollection Converted target collection.
     */
    public void applySortingForPathRelyingCollection(Collection<?> fromCollection, Collection<?> toCollection);
    
    /**
     * @return The DTO converter instance. 
     */
    public DtoConverter getConverter();

    public ContainerObjectResolver getContainerObjectResolver();
    
    public PropertyConverter getPropertyConverter();
    
}
