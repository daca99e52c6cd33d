package fi.quanevel.dtoconverter.mapper.implementations;

import fi.quanevel.dtoconverter.configuration.ConfigurationAware;
import fi.quanevel.dtoconverter.mapper.ClassPairMappings;
import fi.quanevel.dtoconverter.mapper.ClassPairMappingsContainer;
import fi.quanevel.dtoconverter.mapper.ConversionScope;
import fi.quanevel.dtoconverter.mapper.DefaultClassPairMappingsContainer;
import fi.quanevel.dtoconverter.mapper.DtoConversionMapperAdapter;
import fi.quanevel.dtoconverter.mapper.MappedProperty;
import fi.quanevel.dtoconverter.reflection.TargetProperty;

/**
 * Abstract mapper that extends {@link DtoConversionMapperAdapter} and uses
 * predefined matches set up in
 * {@link #configureMappings(ClassPairMappingsContainer)}.<br>
 * <br>
 * The matches are stored in {@link #mappings} and both
 * {@link #findSource(TargetProperty, ConversionScope)} and
 * {@link #isMapped(MappedProperty, MappedProperty, ConversionScope)} are
 * delegated to it. The match logic is done in the mappings container, so
 * please refer to its documentation for the logic.
 * 
 */
public abstract class AbstractPreDefinedMappingsMapper extends
    DtoConversionMapperAdapter
{

  /**
   * The mappings container that has all the predefined mappings and their
   * match search logic.
   */
  protected ClassPairMappingsContainer mappings = new DefaultClassPairMappingsContainer();

  /**
   * The method meant to be overridden to set the mappings.
   * 
   * @param container
   *          The container where to set matches.
   */
  public abstract void configureMappings(ClassPairMappingsContainer container);

  /**
   * Creates mappings container. May be overridden to create custom mappings
   * container.
   * 
   * @return The container.
   */
  protected ClassPairMappingsContainer createMappingsContainer()
  {
    return new DefaultClassPairMappingsContainer();
  }

  /**
   * Creates and configures the mappings container and sets up the mappings
   * with {@link #configureMappings(ClassPairMappingsContainer)}.
   */
  @Override
  protected final synchronized void configure()
  {
    this.mappings = createMappingsContainer();
    if (this.mappings instanceof ConfigurationAware)
    {
      ((ConfigurationAware) this.mappings).configure(this.configuration);
    }
    configureMappings(this.mappings);
  }

  /**
   * Configures the given mappings with the configuration of this mapper if
   * they are configuration aware.
   * 
   * @param mappings
   *          The mappings to configure.
   * @return The given mappings instance for method chaining.
   */
  protected <T extends ClassPairMappings> T mappings(T mappings)
  {
    if (mappings instanceof ConfigurationAware)
    {
      ((ConfigurationAware) mappings).configure(this.configuration);
    }
    return mappings;
  }

  @Override
  public MappedProperty findSource(TargetProperty toProperty,
      ConversionScope scope)
  {
    return this.mappings.findMapping(toProperty, scope);
  }

  @Override
  public boolean isMapped(MappedProperty from, MappedProperty to,
      ConversionScope scope)
  {
    return this.mappings.isMapped(from, to, scope);
  }

}
