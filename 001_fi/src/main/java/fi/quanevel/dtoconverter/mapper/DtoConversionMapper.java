package fi.quanevel.dtoconverter.mapper;

import fi.quanevel.dtoconverter.configuration.ConfigurationAware;
import fi.quanevel.dtoconverter.reflection.ContainerObjectResolver;
import fi.quanevel.dtoconverter.reflection.TargetProperty;

/**
 * Mapper that resolves which properties are mapped to each other and how.
 * Each operation may give no opinion, see {@link DtoConversionMapperAdapter}.
 */
public interface DtoConversionMapper extends ContainerObjectResolver, ConfigurationAware
{

  /**
   * @param toProperty The target property.
   * @param scope The conversion scope.
   * @return The source property in the from class of the scope, or null if
   *         no opinion.
   */
  MappedProperty findSource(TargetProperty toProperty, ConversionScope scope);

  /**
   * @param property The mapped property.
   * @param scope The conversion scope.
   * @return The given property or its decorated copy.
   */
  MappedProperty decorate(MappedProperty property, ConversionScope scope);

  /**
   * @return False to veto the mapping of the given properties.
   */
  boolean isMapped(MappedProperty from, MappedProperty to, ConversionScope scope);

  /**
   * @return False if the converted value is not written to the target.
   */
  boolean isValueCopied(MappedProperty from, MappedProperty to);

  /**
   * Compares target properties to define the order of their conversion.
   */
  int compareToProperties(MappedProperty p1, MappedProperty p2);
}
