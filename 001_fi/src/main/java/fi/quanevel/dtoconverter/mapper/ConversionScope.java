package fi.quanevel.dtoconverter.mapper;

import fi.quanevel.dtoconverter.ReadableConversionDetails;
import fi.quanevel.dtoconverter.cache.CacheKey;
import fi.quanevel.dtoconverter.reflection.PropertyConversionContext;

import java.io.Serializable;

/**
 * The scope of one object to object conversion: the source and target class
 * and the property conversion it is nested in.
 * 
 */
public interface ConversionScope extends CacheKey.CacheKeyProvider, Serializable
{
  /**
   * @return The source class.
   */
  Class<?> getFromClass();

  /**
   * @return The target class.
   */
  Class<?> getToClass();

  /**
   * @return The property conversion that this conversion is nested in, or null.
   */
  PropertyConversionContext getParentContext();

  /**
   * @return The conversion of the parent context, or null.
   */
  ReadableConversionDetails getParentConversion();

  /**
   * @return True if converting no properties at all is an error.
   */
  boolean isErrorIfNoConversions();

  /**
   * @return The same scope with another source class.
   */
  ConversionScope withSourceClass(Class<?> sourceClass);
}
