package fi.quanevel.dtoconverter.mapper.implementations;

import fi.quanevel.dtoconverter.ConversionCall;
import fi.quanevel.dtoconverter.annotation.DtoConversionDetails;
import fi.quanevel.dtoconverter.codebuilding.AbstractCodeGenerationForwardingPropertyConverterAdapter;
import fi.quanevel.dtoconverter.configuration.Configuration;
import fi.quanevel.dtoconverter.configuration.ConfigurationAware;
import fi.quanevel.dtoconverter.mapper.ClassPair;
import fi.quanevel.dtoconverter.mapper.ClassPairMappings;
import fi.quanevel.dtoconverter.mapper.DefaultMappingPair;
import fi.quanevel.dtoconverter.mapper.DefaultTypedClassPair;
import fi.quanevel.dtoconverter.mapper.MappedProperty;
import fi.quanevel.dtoconverter.mapper.MappingPair;
import fi.quanevel.dtoconverter.reflection.PropertyConversionContext;
import fi.quanevel.dtoconverter.reflection.TargetProperty;
import fi.quanevel.dtoconverter.typeconverter.NoConversionException;
import fi.quanevel.dtoconverter.typeconverter.TypeConverter;
import fi.quanevel.dtoconverter.typeconverter.TypeConverterPropertyConverterAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract class pair mappings interface implementation that doesn't do much
 * except provide the property storage map and caching.
 * 
 * @param <A>
 *          From class
 * @param <B>
 *          To class
 */
public abstract class AbstractClassPairMappings<A, B> implements
    ClassPairMappings, ConfigurationAware
{
  private static final long serialVersionUID = 7922062866270492853L;

  /**
   * The class pair of this mappings.
   */
  protected volatile DefaultTypedClassPair<A, B> classPair;

  /**
   * The mapping pairs.
   */
  protected volatile List<MappingPair> pairs = new ArrayList<MappingPair>();

  /**
   * The map of mapped properties.
   */
  protected volatile Map<TargetProperty, MappingPair> mappedPairs = new HashMap<TargetProperty, MappingPair>();

  /**
   * The reverse version of this instance.
   */
  protected volatile AbstractClassPairMappings<B, A> reversed = null;

  /**
   * The order counter of the added mappings.
   */
  protected volatile int order = 0;

  /**
   * The defaults of this mapping.
   */
  protected volatile DtoConversionDetails defaults;

  /**
   * The configuration.
   */
  protected volatile Configuration configuration;

  /**
   * Default protected constructor for sub types.
   * 
   * @param a
   *          From class.
   * @param b
   *          To class.
   */
  protected AbstractClassPairMappings(Class<A> a, Class<B> b)
  {
    this(new DtoConversionDetails(), a, b);
  }

  /**
   * Constructor by the provided class pair.
   * 
   * @param classPair
   *          The class pair to use.
   */
  protected AbstractClassPairMappings(DefaultTypedClassPair<A, B> classPair)
  {
    this(new DtoConversionDetails(), classPair);
  }

  /**
   * Default protected constructor for sub types.
   * 
   * @param defaults
   *          Defaults of the classes that are used as the default for new
   *          matches if nothing else found.
   * @param a
   *          From class.
   * @param b
   *          To class.
   */
  protected AbstractClassPairMappings(DtoConversionDetails defaults, Class<A> a,
      Class<B> b)
  {
    super();
    this.classPair = new DefaultTypedClassPair<A, B>(a, b);
    this.defaults = defaults;
  }

  /**
   * Constructor by the provided class pair.
   * 
   * @param defaults
   *          Defaults of the classes that are used as the default for new
   *          matches if nothing else found.
   * @param classPair
   *          The class pair to use.
   */
  protected AbstractClassPairMappings(DtoConversionDetails defaults,
      DefaultTypedClassPair<A, B> classPair)
  {
    super();
    this.classPair = classPair;
    this.defaults = defaults;
  }

  /**
   * Creates the reversed instance to use in the reversed method.
   * 
   * @param defaults
   *          The defaults.
   * @param fromClass
   *          The class to return reversed.
   * @param toClass
   *          The class to use to map to.
   * @return The reversed instance of this.
   */
  protected abstract AbstractClassPairMappings<B, A> createReversedInstance(
      DtoConversionDetails defaults, Class<B> fromClass, Class<A> toClass);

  /**
   * Adds mapping of given properties.
   * 
   * @param from
   *          From property.
   * @param to
   *          To property.
   */
  protected void addMapping(MappedProperty from, MappedProperty to)
  {
    // Both chains are walked pairwise through getNext(). If one chain is shorter, the rest of the
    // longer chain is paired with the last property of the shorter one. There is no return after
    // the recursion, so the outer pair is added as well, after the inner pairs.
    if (from.getProperty().getNext() != null
        && to.getProperty().getNext() != null)
    {
      // When two sub paths provided, then process the sub paths instead
      addMapping(from.withProperty(from.getProperty().getNext()),
          to.withProperty(to.getProperty().getNext()));
    }
    else if (from.getProperty().getNext() != null)
    {
      // When one path provided and the other has null, then try process the
      // next property of the current from
      addMapping(from.withProperty(from.getProperty().getNext()), to);
    }
    else if (to.getProperty().getNext() != null)
    {
      // When one path has null and the other has one, then try process the next
      // property of the current to
      addMapping(from, to.withProperty(to.getProperty().getNext()));
    }
    // Add order
    if (isOrdered()) // When ordered is enabled
    {
      // Both sides get the same number. Inner path pairs are added first, so they receive lower
      // numbers than their outer pair.
      int order = getOrder(from, to);
      from.getDetails().setOrder(order);
      to.getDetails().setOrder(order);
    }

    // Add the mapping combination
    MappingPair pair = applyTypeConversion(new DefaultMappingPair(
        from, to));
    this.pairs.add(pair);
    // Lookups are keyed by property on either side. The from key is always overwritten.
    this.mappedPairs.put(from.getProperty(), pair);
    // An existing entry for the to property is kept. The reversed pair is only stored when that
    // key is still free.
    if (!this.mappedPairs.containsKey(to.getProperty()))
    {
      // Put in the reversed match only if having this mapping does not overlap
      // with the existing reversed mapping, they usually are the same thing,
      // then they would just overwrite each other
      this.mappedPairs.put(to.getProperty(), pair.reverse());
    }
  }

  /**
   * Method that is meant to be overridden by the sub-classes where the order
   * needs to be calculated from the from and to paths.
   * 
   * @param from
   *          The from property.
   * @param to
   *          The to property.
   * @return The order to use.
   */
  protected int getOrder(MappedProperty from, MappedProperty to)
  {
    // The counter is pre-incremented, so the first mapping gets order 1.
    return ++order;
  }

  /**
   * Override as false to leave the order unset in
   * {@link #addMapping(MappedProperty, MappedProperty)}.
   * 
   * @return True by default.
   */
  protected boolean isOrdered()
  {
    return true;
  }

  /**
   * Adds (if needed) the converter to the mapping pair if the property requires
   * conversion.
   * 
   * @param pair
   *          The mapping pair from the known mappings.
   * @return The possibly modified copy of this pair.
   */
  protected <E extends MappingPair> MappingPair applyTypeConversion(E pair)
  {
    // Needs configuration to be set through configure() before converters can be resolved.
    boolean isConversionSpecified = false;
    MappedProperty from = pair.getFrom();
    MappedProperty to = pair.getTo();
    MappingPair result = pair;

    // Handle import and export converters if defined on either side
    // (import on the receiving side is preferred over export on the sending
    // side)
    if (to.getDetails().isImportConverterUsed())
    {
      TypeConverter<?, ?> typeConverter = this.configuration.getTypeResolver()
          .resolveTypeConverter(to.getDetails().getImportConverter(),
              to.getDetails().getImportConverterClass(),
              to.getDetails().getImportConverterImplementation());
      to = to.withProperty(to.getProperty().withImportConverter(
          new TypeConverterPropertyConverterAdapter(typeConverter),
          from.getProperty()));
      isConversionSpecified = true;
      result = new DefaultMappingPair(from, to);
    }
    else if (from.getDetails().isExportConverterUsed())
    {
      TypeConverter<?, ?> typeConverter = this.configuration.getTypeResolver()
          .resolveTypeConverter(from.getDetails().getExportConverter(),
              from.getDetails().getExportConverterClass(),
              from.getDetails().getExportConverterImplementation());
      from = from.withProperty(from.getProperty().withExportConverter(
          new TypeConverterPropertyConverterAdapter(typeConverter),
          to.getProperty()));
      isConversionSpecified = true;
      result = new DefaultMappingPair(from, to);
    }

    // The reverse direction is checked separately, so one pair may end up with converters for both
    // directions.
    if (from.getDetails().isImportConverterUsed())
    {
      TypeConverter<?, ?> typeConverter = this.configuration.getTypeResolver()
          .resolveTypeConverter(from.getDetails().getImportConverter(),
              from.getDetails().getImportConverterClass(),
              from.getDetails().getImportConverterImplementation());
      from = from.withProperty(from.getProperty().withImportConverter(
          new TypeConverterPropertyConverterAdapter(typeConverter),
          to.getProperty()));
      isConversionSpecified = true;
      result = new DefaultMappingPair(from, to);
    }
    else if (to.getDetails().isExportConverterUsed())
    {
      TypeConverter<?, ?> typeConverter = this.configuration.getTypeResolver()
          .resolveTypeConverter(to.getDetails().getExportConverter(),
              to.getDetails().getExportConverterClass(),
              to.getDetails().getExportConverterImplementation());
      to = to.withProperty(to.getProperty().withExportConverter(
          new TypeConverterPropertyConverterAdapter(typeConverter),
          from.getProperty()));
      isConversionSpecified = true;
      result = new DefaultMappingPair(from, to);
    }

    // If conversion can not be done by the implied Java conversion, do the last
    // resolvable conversion
    if (!isConversionSpecified
            && !this.configuration.getMappersUninitialized().isAssignable(
                to.getProperty(),
                from.getProperty()))
    {
      // Forward the conversion to the configured converter
      final MappedProperty fromOriginal = from;
      final MappedProperty toOriginal = to;
      AbstractCodeGenerationForwardingPropertyConverterAdapter converter = new AbstractCodeGenerationForwardingPropertyConverterAdapter(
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
            // The converter is read from the configuration on every call.
            return AbstractClassPairMappings.this.configuration.getConverter()
                .applyConversion(from, fromProperty, targetProperty, context,
                    currentValue, call);
          }
          catch (NoConversionException e)
          {
            throw new NoConversionException(
                "Conversion failed when converting from " + fromOriginal + " to "
                    + toOriginal + "." + " Cause: " + e.getMessage(), e);
          }
        }
      };
      // The same converter is used as the export converter of from and the
      // import converter of to
      from = from.withProperty(from.getProperty().withExportConverter(converter,
          to.getProperty()));
      // from already holds the new export converter at this point, so the import converter of to
      // refers to the decorated from property.
      to = to.withProperty(to.getProperty().withImportConverter(converter,
          from.getProperty()));
      result = new DefaultMappingPair(from, to);
    }
    return result;
  }

  @Override
  public synchronized void configure(Configuration configuration)
  {
    this.configuration = configuration;
  }

  @Override
  public List<? extends MappingPair> getMappings()
  {
    // The live list is returned and is shared with the reversed instance.
    return this.pairs;
  }

  @Override
  public ClassPair getClassPair()
  {
    return this.classPair;
  }

  @Override
  public boolean isMappedByDefault()
  {
    // The imported flag of the defaults plays no part here.
    return !this.defaults.isSkip() && this.defaults.isExported();
  }

  @Override
  public MappingPair findMapping(TargetProperty property)
  {
    return this.mappedPairs.get(property);
  }

  @Override
  public AbstractClassPairMappings<B, A> reversed()
  {
    if (this.reversed == null)
    {
      // Created lazily with reversed defaults. It shares both collections with this instance, so
      // mappings added to either one show up in both.
      this.reversed = createReversedInstance(this.defaults.reversed(),
          this.classPair.getToClass(), this.classPair.getFromClass());
      this.reversed.mappedPairs = this.mappedPairs;
      this.reversed.pairs = this.pairs;
      // The back link makes reversed().reversed() return this same instance.
      this.reversed.reversed = this;
    }
    return this.reversed;
  }

  @Override
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("[ClassPair: ").append(this.classPair).append(" mappings:");
    boolean first = true;
    // Entries appear in HashMap iteration order, which is unspecified.
    for (Map.Entry<TargetProperty, MappingPair> e : this.mappedPairs.entrySet())
    {
      if (first)
      {
        buffer.append("\n");
        first = false;
      }
      else
      {
        buffer.append(",\n");
      }
      buffer.append("    ").append(e.getKey().getShortDescription()).append(" -> ")
          .append(e.getValue().getShortDescription());
    }
    buffer.append("]");
    return buffer.toString();
  }
}
