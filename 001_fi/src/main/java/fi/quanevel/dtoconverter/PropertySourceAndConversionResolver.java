package fi.quanevel.dtoconverter;

import fi.quanevel.dtoconverter.reflection.PropertyConverter;

/**
 * Context for a single property to be converted. Converters resolve source
 * object and convert it to value that is set to target object. 
 */
public interface PropertySourceAndConversionResolver extends PropertyConverter {

}
