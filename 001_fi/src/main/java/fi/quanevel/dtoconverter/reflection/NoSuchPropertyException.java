package fi.quanevel.dtoconverter.reflection;

/**
 * Indicates that a property could not be converted because have not found from any of the converting sides. 
 *
 */
public class NoSuchPropertyException extends RuntimeException {

    private static final long serialVersionUID = 8875198261395406532L;
    
    private Class<?> clz;
    private String property;

    public NoSuchPropertyException(Class<?> clz, String property) {
        super("Class " + clz + " does not have a property named " + property);
        this.clz = clz;
        this.property = property;
    }
    
    public Class<?> getPropertyClass() {
        return clz;
    }

    public String getPropertyName() {
        return property;
    }

}
