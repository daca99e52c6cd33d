/*
 * Holds the source and target classes of one conversion, the property context it is nested in, and
 * whether converting nothing counts as an error. All fields are final and the cache key is built
 * once in the constructor. withSourceClass returns a new scope instead of changing this one, so a
 * scope can be shared wherever its cache key is used.
 */
package fi.quanevel.dtoconverter.mapper;

import fi.quanevel.dtoconverter.ReadableConversionDetails;
import fi.quanevel.dtoconverter.cache.CacheKey;
import fi.quanevel.dtoconverter.reflection.PropertyConversionContext;

/**
 * Default immutable {@link ConversionScope}.
 * 
 */
public class DefaultConversionScope implements ConversionScope
{
  private static final long serialVersionUID = -3914163326471785853L;
  private final Class<?> fromClass;
  private final Class<?> toClass;
  private final PropertyConversionContext parentContext;
  private final boolean errorIfNoConversions;
  /**
   * Two scopes get equal keys when they have the same classes and, if nested, the same parent
   * conversion and the same details text.
   */
  private final CacheKey cacheKey;

  public DefaultConversionScope(Class<?> fromClass, Class<?> toClass,
      PropertyConversionContext parentContext, boolean errorIfNoConversions)
  {
    this.fromClass = fromClass;
    this.toClass = toClass;
    this.parentContext = parentContext;
    this.errorIfNoConversions = errorIfNoConversions;
    // Parent by its conversion and details, not by its property: sibling
    // properties of one recursive type then share their converters.
    this.cacheKey = parentContext == null ? new CacheKey(fromClass, toClass)
        : new CacheKey(fromClass, toClass, parentContext.getConversion(),
            parentContext.getDetails().toString());
  }

  /**
   * Creates a scope where converting nothing is an error when nested in a
   * property conversion.
   */
  public DefaultConversionScope(Class<?> fromClass, Class<?> toClass,
      PropertyConversionContext parentContext)
  {
    // A top-level scope with a null parent context tolerates converting nothing, while a nested
    // one does not: a null parent gives false, and any non-null parent gives true.
    this(fromClass, toClass, parentContext, parentContext != null);
  }

  public DefaultConversionScope(ClassPair classPair,
      PropertyConversionContext parentContext, boolean errorIfNoConversions)
  {
    this(classPair.getFromClass(), classPair.getToClass(), parentContext,
        errorIfNoConversions);
  }

  public Class<?> getFromClass()
  {
    return fromClass;
  }

  public Class<?> getToClass()
  {
    return toClass;
  }

  public PropertyConversionContext getParentContext()
  {
    return parentContext;
  }

  public ReadableConversionDetails getParentConversion()
  {
    return parentContext == null ? null : parentContext.getConversion();
  }

  public boolean isErrorIfNoConversions()
  {
    return errorIfNoConversions;
  }

  public ConversionScope withSourceClass(Class<?> sourceClass)
  {
    // Keeps the parent context and error flag, so the new scope's key still carries the same
    // parent conversion and details, with only the source class changed.
    return new DefaultConversionScope(sourceClass, toClass, parentContext,
        errorIfNoConversions);
  }

  public CacheKey cacheKey()
  {
    return cacheKey;
  }

  @Override
  public String toString()
  {
    // Prints only the class pair, so two scopes with different parents can print alike.
    return new DefaultNonTypedClassPair(fromClass, toClass).toString();
  }
}
