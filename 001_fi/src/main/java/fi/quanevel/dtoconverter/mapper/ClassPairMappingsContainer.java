package fi.quanevel.dtoconverter.mapper;

import fi.quanevel.dtoconverter.reflection.TargetProperty;

/**
 * Container of {@link ClassPairMappings} that matches them to conversion
 * scopes.
 */
public interface ClassPairMappingsContainer
{

  /**
   * @param mappings The mappings to add.
   * @return This container.
   */
  ClassPairMappingsContainer add(ClassPairMappings mappings);

  /**
   * @param toProperty The target property.
   * @param scope The conversion scope.
   * @return The mapped source property, or null if none is defined.
   */
  MappedProperty findMapping(TargetProperty toProperty, ConversionScope scope);

  /**
   * @return False if the mappings of the scope do not allow this mapping.
   */
  boolean isMapped(MappedProperty from, MappedProperty to, ConversionScope scope);
}
