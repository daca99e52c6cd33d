package fi.quanevel.dtoconverter.mapper;

import fi.quanevel.dtoconverter.ConversionCall;
import fi.quanevel.dtoconverter.aggregate.AggregateUtil;
import fi.quanevel.dtoconverter.annotation.DtoConversionDetails;
import fi.quanevel.dtoconverter.codebuilding.AbstractCodeGenerationForwardingPropertyConverterAdapter;
import fi.quanevel.dtoconverter.configuration.Configuration;
import fi.quanevel.dtoconverter.reflection.Property;
import fi.quanevel.dtoconverter.reflection.PropertyConversionContext;
import fi.quanevel.dtoconverter.reflection.TargetProperty;
import fi.quanevel.dtoconverter.typeconverter.NoConversionException;
import fi.quanevel.dtoconverter.typeconverter.TypeConverter;
import fi.quanevel.dtoconverter.typeconverter.TypeConverterPropertyConverterAdapter;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * DTO property mapper adapter implementation of the
 * {@link DtoConversionMapper}, just to give a convenient adapter base for
 * mapper implementation by minimizing the need for implementing all the
 * operations with {@link DtoConversionMapper}<br>
 * <br>
 * All the methods work in opt-out style as in they don't have any pre-defined
 * mapping logic except for {@link #isMapped(MappedProperty, MappedProperty, ConversionScope)} which
 * returns true for properties that are not skipped and are exported on the
 * from side and imported on the to side. Similarly
 * {@link #compareToProperties(MappedProperty, MappedProperty)} returns 0. So
 * each method does something obvious and neutral by default, which can then be
 * overridden in the extending class as needed.
 * 
 */
public abstract class DtoConversionMapperAdapter implements DtoConversionMapper
{

  /**
   * The configuration.
   */
  protected Configuration configuration;

  @Override
  public final synchronized void configure(Configuration configuration)
  {
    // The field is assigned before the subclass hook runs, so an overriding configure() can
    // already read this.configuration.
    this.configuration = configuration;
    configure();
  }

  /**
   * Method to override to do the configuration.
   */
  protected void configure()
  {
  }

  @Override
  public MappedProperty findSource(TargetProperty toProperty,
      ConversionScope scope)
  {
    // Returning null means this mapper offers no source for the target property.
    return null;
  }

  @Override
  public Object resolveContainerProperty(Property currentProperty,
      Object valueToSet, PropertyConversionContext context, ConversionCall call,
      boolean createEmptyValue)
  {
    // Returning null means no container value is resolved by default.
    return null;
  }

  @Override
  public Object resolveCurrentValue(Property currentProperty,
      Object currentValue, Object newValue, PropertyConversionContext context,
      ConversionCall call)
  {
    // The current value is kept as is, and the new value is ignored by default.
    return currentValue;
  }

  @Override
  public boolean isValueCopied(MappedProperty from, MappedProperty to)
  {
    // By default the value of every mapped pair is copied.
    return true;
  }

  /**
   * Default implementation: Always returns 0
   * 
   * @see DtoConversionMapper#compareToProperties(MappedProperty, MappedProperty)
   */
  @Override
  public int compareToProperties(MappedProperty p1, MappedProperty p2)
  {
    // Only the mappers with overrides need to compare
    return 0;
  }

  /**
   * Default implementation: Returns the given property as is.
   * 
   * @see #decorateWithConversion(MappedProperty, TargetProperty)
   */
  @Override
  public MappedProperty decorate(MappedProperty property, ConversionScope scope)
  {
    return property;
  }

  /**
   * Default implementation that tests that none of the mapping details are
   * skipped and that when from is exported and to imported, it is valid. Note!
   * Other details like warnings, etc., can be enabled and/or disabled by the
   * sub-class implementations.
   */
  @Override
  public boolean isMapped(MappedProperty from, MappedProperty to,
      ConversionScope scope)
  {
    DtoConversionDetails cFrom = from.getDetails();
    DtoConversionDetails cTo = to.getDetails();
    // All four conditions must hold. A skip on either side wins over the export and import flags.
    return !cFrom.isSkip() && !cTo.isSkip() && cFrom.isExported()
        && cTo.isImported();
  }

  /**
   * @return Gets the mapping priority for this mapper from the configured
   *         mappers.
   */
  protected int getMyMappingPriority()
  {
    // Requires configure(Configuration) to have been called first, otherwise the field is still
    // null.
    return this.configuration.getMappers().getMappingPriority(this);
  }

  /**
   * Use this method when you want the call to attach converters and aggregators
   * that might be needed because of given match configuration from your
   * {@link #decorate(MappedProperty, ConversionScope)} implementation, but you
   * don't want to go any further.
   * 
   * @param mapped
   *          The mapped property, or null.
   * @param toConvertProperty
   *          Property to convert.
   * @return The decorated property, or null if the given mapped property is
   *         null or not converted.
   * 
   * @see #decorateWithConversion(Property, DtoConversionDetails,
   *      TargetProperty)
   */
  protected MappedProperty decorateWithConversion(MappedProperty mapped,
      TargetProperty toConvertProperty)
  {
    if (mapped == null)
    {
      return null;
    }
    return decorateWithConversion(mapped.getProperty(), mapped.getDetails(),
        toConvertProperty);
  }

  /**
   * Use this method when you want the call to attach converters and aggregators
   * that might be needed because of given match configuration from your
   * {@link #decorate(MappedProperty, ConversionScope)} implementation, but you
   * don't want to go any further.
   * 
   * @param foundProperty
   *          Property that maps to {@link DtoConversionDetails#getPath()}.
   * @param details
   *          Details with the converted declaration.
   * @param toConvertProperty
   *          Property to convert.
   * @return The decorated property, or null if the details are not converted.
   */
  protected MappedProperty decorateWithConversion(Property foundProperty,
      DtoConversionDetails details, TargetProperty toConvertProperty)
  {
    assert this.configuration != null;
    // Details that are not marked as converted get no decoration at all, and no converters are
    // resolved for them.
    if (!details.isConverted())
    {
      return null;
    }
    TypeConverter<?, ?> typeConverter;
    boolean isConversionSpecified = false;
    // The import and export converters are independent, so both can be attached to the same
    // property.
    if (details.isImportConverterUsed())
    {
      typeConverter = this.configuration.getTypeResolver()
          .resolveTypeConverter(details.getImportConverter(),
              details.getImportConverterClass(),
              details.getImportConverterImplementation());
      foundProperty = foundProperty.withImportConverter(
          new TypeConverterPropertyConverterAdapter(typeConverter),
          toConvertProperty);
      isConversionSpecified = true;
    }
    if (details.isExportConverterUsed())
    {
      typeConverter = this.configuration.getTypeResolver()
          .resolveTypeConverter(details.getExportConverter(),
              details.getExportConverterClass(),
              details.getExportConverterImplementation());
      foundProperty = foundProperty.withExportConverter(
          new TypeConverterPropertyConverterAdapter(typeConverter),
          toConvertProperty);
      isConversionSpecified = true;
    }
    // The configured fallback converter is only added when no explicit converter was declared and
    // the types are not directly assignable.
    if (!isConversionSpecified && !this.configuration.getMappers()
        .isAssignable(toConvertProperty, foundProperty))
    {
      foundProperty = foundProperty
          .withConverters(
              new AbstractCodeGenerationForwardingPropertyConverterAdapter(
                  this.configuration.getConverter())
              {
                @Override
                public Object applyConversion(Object from,
                    TargetProperty fromProperty, TargetProperty targetProperty,
                    PropertyConversionContext context, Object currentValue,
                    ConversionCall call)
                {
                  try
                  {
                    // The converter is read from the configuration on every call, not once when
                    // this adapter is built.
                    return DtoConversionMapperAdapter.this.configuration
                        .getConverter().applyConversion(from, fromProperty,
                            targetProperty, context, currentValue, call);
                  }
                  catch (NoConversionException e)
                  {
                    // Rethrown with the declared path to locate the failing mapping. For example,
                    // path {"a", "b"} appears as "a, b". The original exception is kept as the
                    // cause.
                    throw new NoConversionException(
                        "Conversion failed when handling path "
                            + DtoConversionMapperAdapter
                                .concat(details.getPath()) + " of property "
                            + toConvertProperty + " and converting from "
                            + fromProperty + " to " + targetProperty + ": ."
                            + " Cause: " + e.getMessage(),
                        e);
                  }
                }
              },
              toConvertProperty);
    }

    // Add aggregator
    if (details != null)
    {
      foundProperty = AggregateUtil.attachAggregatorByDtoConversion(
          foundProperty, details, toConvertProperty, this.configuration);
    }

    // Create mapped and return
    MappedProperty p = new MappedProperty(foundProperty);
    // The validate flag is only ever raised here, never cleared.
    if (details.isValidate())
    {
      p.getDetails().setValidate(true);
    }
    return p;
  }

  /**
   * Concatenates a string array to a string.
   * 
   * @param strs
   *          Strings to concatenate.
   * @return The given strings with ", " as a separator.
   */
  protected static String concat(String[] strs)
  {
    // An empty array gives "". For example, {"a", "b", "c"} gives "a, b, c".
    StringBuffer buffer = new StringBuffer();
    for (String s : strs)
    {
      if (buffer.length() > 0)
      {
        buffer.append(", ");
      }
      buffer.append(s);
    }
    return buffer.toString();
  }

  /**
   * Traverses the given dot separated path from the source class of the scope
   * and returns the {@link Property} it resolves to.
   * 
   * @param path
   *          Path in the source class that is to be looked forward in this
   *          method and return.
   * @param details
   *          The conversion details for this parent scope that is being copied.
   * @param toPropertyVal
   *          The target property that is being mapped.
   * @param scope
   *          The conversion scope provided for fromClass and toClass of the
   *          {@link DtoConversionDetails#getPath()} which remains same in each
   *          class on the path.
   * @return The property, or null if a parent reference can not be resolved.
   * @throws NoConversionException
   *           If a property on the path is not found.
   */
  protected Property tryPath(String path, DtoConversionDetails details,
      TargetProperty toPropertyVal, ConversionScope scope)
  {
    assert this.configuration != null;
    // split() takes a regular expression, so the dot is quoted to split on a literal dot. For
    // example, "a.b" gives {"a", "b"}.
    String[] pathParts = path.split(Pattern.quote("."));
    Map<String, Property> fromPropertiesResolved = Property
        .mapForClass(scope.getFromClass());
    Class<?> type = scope.getFromClass();
    Property current = Property.getVirtualThisPropertyForClass(scope
        .getFromClass());
    PropertyConversionContext parentContext = scope.getParentContext();
    // Net steps taken: +1 for each named property and -1 for each "@parent". It is only read when
    // climbing into an enclosing conversion.
    int depth = 0;
    for (int i = 0; i < pathParts.length; i++)
    {
      String propertyName = pathParts[i];
      // "@parent" first climbs within the property chain built so far. Only at its root does it
      // move to the source type of the enclosing conversion.
      if ("@parent".equals(propertyName))
      {
        depth--;
        if (current.getParent() != null)
        {
          current = current.asParentReference();
          type = current.getContainedTypeOrType();
          fromPropertiesResolved = Property.mapForClass(type);
        }
        else
        {
          if (parentContext == null || parentContext.getConversion() == null)
          {
            // Returns null instead of throwing when there is no enclosing conversion to climb to.
            return null;
          }
          else
          {
            type = parentContext.getConversion().getSourceType();
            fromPropertiesResolved = Property.mapForClass(type);
            current = Property.getVirtualThisPropertyForClass(type);
            // The loop runs -depth times. For example, depth -2 wraps the virtual "this" in two
            // parent references.
            if (depth < 0)
            {
              for (int j = 0; j > depth; j--)
              {
                current = Property.asParentReference(current);
              }
            }
            // Move one conversion level up, so a further "@parent" climbs further out.
            parentContext = parentContext.getConversion().getParent();
          }
        }
      }
      else if ("@".equals(propertyName) || "@this".equals(propertyName))
      {
        // Skip
      }
      else
      {
        // An unknown name throws, unlike an unresolvable "@parent", which returns null.
        if (fromPropertiesResolved.containsKey(propertyName))
        {
          depth++;
          Property next = fromPropertiesResolved.get(propertyName);
          current = current.concat(next);
          type = next.getContainedTypeOrType();
          fromPropertiesResolved = Property.mapForClass(type);
        }
        else
        {
          // Property to map to not found, will have to give up and declare
          // invalid path
          throw new NoConversionException("Invalid path " + path
              + " with details " + details + " of property " + toPropertyVal
              + ": The property path not found from "
              + type.getCanonicalName() + ". Property not found: "
              + propertyName);
        }
      }
    }
    return current;
  }

  /**
   * Convenience method that checks that property mapper class is compatible
   * with the class of this.
   * 
   * @param property
   *          The property to check.
   * @return True if class of this compatible with the mapper class defined in
   *         details of given property.
   */
  protected boolean mapperEquals(MappedProperty property)
  {
    // A mapper declared in the details matches when its class is this class or a subclass of it. A
    // null mapper never matches.
    return property.getDetails().getMapper() != null
        && this.getClass().isAssignableFrom(
            property.getDetails().getMapper().getClass());
  }
}
