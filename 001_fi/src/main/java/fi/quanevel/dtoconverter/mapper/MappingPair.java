package fi.quanevel.dtoconverter.mapper;

/**
 * {@link ClassPair} combined with {@link MappedProperty} pair from both source
 * and target {@link Class} and property.
 * 
 */
public interface MappingPair
{
  /**
   * @return The from property.
   */
  MappedProperty getFrom();

  /**
   * @return The to property.
   */
  MappedProperty getTo();

  /**
   * @return True if mapped one way or the other.
   */
  boolean isMapped();

  /**
   * @return The same mapping with from and to swapped around.
   */
  MappingPair reverse();

  /**
   * @return The description with short names that is used in logs.
   */
  String getShortDescription();
}
