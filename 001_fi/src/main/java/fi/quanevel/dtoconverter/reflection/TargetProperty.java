package fi.quanevel.dtoconverter.reflection;

import fi.quanevel.dtoconverter.cache.Immutable;

import java.io.Serializable;
import java.lang.reflect.AnnotatedElement;

public interface TargetProperty extends AnnotatedElement, Immutable, Serializable {
    public String getName();
    
    /**
     * @return Property class.
     */
    public Class<?> getType();
    /**
     * @return Property class type, resolving generic types to class types.
     */
    public Class<?> getTypeWithoutConversion();
    
    /**
     * @return The first generic type parameter type.
     */
    public Class<?> getContainedTypeParameter();
    
    /**
     * @return The first generic type parameter type. Respects super type containing definition of property.
     */
    public Class<?> getContainedTypeParameterWithNext();
    
    /**
     * @return The first generic type parameter type. Respects applied conversion (collection <-> array).
     */
    public Class<?> getContainedTypeParameterWithConversion();
    
    /**
     * @return Declaring class, whether defined in super or subclass.
     */
    public Class<?> getDeclaringClass();
    
    /**
     * @return Declaring class, always the directly declaring one.
     */
    public Class<?> getDirectDeclaringClass();   
    
    public String getShortDescription();
}
