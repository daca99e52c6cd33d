package fi.quanevel.dtoconverter.mapper;

import fi.quanevel.dtoconverter.annotation.DtoConversionDetails;
import fi.quanevel.dtoconverter.cache.CacheKey;
import fi.quanevel.dtoconverter.cache.Immutable;
import fi.quanevel.dtoconverter.reflection.Property;

import java.io.Serializable;

/**
 * The class that presents one property of the {@link ClassPair} and is used in
 * the {@link MappingPair} that defines the match.
 * 
 */
public class MappedProperty implements CacheKey.CacheKeyProvider, Immutable,
    Serializable
{
  private static final long serialVersionUID = 2091986310749166238L;
  private CacheKey cacheKey;
  private Property property;
  private int mappingPriority = 0;
  private DtoConversionDetails details = new DtoConversionDetails();

  /**
   * Creates a new instance by the given property.
   * 
   * @param property
   *          The property.
   */
  public MappedProperty(Property property)
  {
    super();
    this.property = property;
    this.cacheKey = new CacheKey(this.property);
  }

  /**
   * Creates a new instance by the given property and details.
   * 
   * @param property
   *          The property.
   * @param details
   *          The details.
   */
  public MappedProperty(Property property, DtoConversionDetails details)
  {
    this(property);
    if (details != null)
    {
      this.details = details;
    }
  }

  /**
   * @return The property.
   */
  public Property getProperty()
  {
    return property;
  }

  /**
   * Creates copy with the new details
   * 
   * @param details
   *          The details to set to the created instance.
   * @return The new instance.
   */
  public MappedProperty withDetails(DtoConversionDetails details)
  {
    MappedProperty mapped = new MappedProperty(this.property, details);
    mapped.mappingPriority = this.mappingPriority;
    return mapped;
  }

  /**
   * Creates an instance by giving new property and current details.
   * 
   * @param property
   *          The new property.
   * @return The new instance.
   */
  public MappedProperty withProperty(Property property)
  {
    MappedProperty mapped = new MappedProperty(property, this.details);
    mapped.mappingPriority = this.mappingPriority;
    return mapped;
  }

  /**
   * @return The details.
   */
  public DtoConversionDetails getDetails()
  {
    return details;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof MappedProperty))
    {
      return false;
    }
    return this.property.equals(((MappedProperty) obj).getProperty());
  }

  @Override
  public int hashCode()
  {
    return this.property.hashCode();
  }

  /**
   * For assisting the fast cache handling with {@link CacheKey}, the cache key
   * is created from the contained {@link Property}.
   */
  @Override
  public CacheKey cacheKey()
  {
    return cacheKey;
  }

  @Override
  public String toString()
  {
    return this.property.toString() + " " + getDetails().toString();
  }

  /**
   * The mapping priority may contain additional priority that this mapped
   * property gives when decorating matcher is used and it can mutate mapper
   * by including needed converters.
   * 
   * 
   * @param mappingPriority
   *          The priority.
   * @return The new instance with given mapping priority set.
   */
  public MappedProperty withMappingPriority(int mappingPriority)
  {
    MappedProperty mapped = new MappedProperty(this.property, this.details);
    mapped.mappingPriority = mappingPriority;
    return mapped;
  }

  /**
   * The mapping priority may contain additional priority that this mapped
   * property gives when decorating matcher is used and it can mutate mapper
   * by including needed converters.
   * 
   * @return The mapping priority, 0 by default.
   */
  public int getMappingPriority()
  {
    return mappingPriority;
  }

  public String getShortDescription()
  {
    return this.property.getShortDescription() + " " + this.getDetails();
  }
}
