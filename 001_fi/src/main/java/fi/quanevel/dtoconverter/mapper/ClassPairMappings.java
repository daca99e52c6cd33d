package fi.quanevel.dtoconverter.mapper;

import fi.quanevel.dtoconverter.reflection.TargetProperty;

import java.io.Serializable;
import java.util.List;

/**
 * Predefined property mappings of one {@link ClassPair}.
 */
public interface ClassPairMappings extends Serializable
{

  /**
   * @return The mapping pairs in the order they were added.
   */
  List<? extends MappingPair> getMappings();

  /**
   * @return The class pair these mappings map.
   */
  ClassPair getClassPair();

  /**
   * @return False if only the explicitly mapped properties are mapped.
   */
  boolean isMappedByDefault();

  /**
   * @param property A property of either class.
   * @return The pair whose from side is the given property, or null.
   */
  MappingPair findMapping(TargetProperty property);

  /**
   * @return The same mappings with the class pair reversed.
   */
  ClassPairMappings reversed();
}
