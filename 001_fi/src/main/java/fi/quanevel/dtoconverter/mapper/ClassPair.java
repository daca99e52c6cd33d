package fi.quanevel.dtoconverter.mapper;

import java.io.Serializable;

/**
 * The source and target {@link Class} of a conversion.
 * 
 */
public interface ClassPair extends Serializable
{
  /**
   * @return The source class.
   */
  Class<?> getFromClass();

  /**
   * @return The target class.
   */
  Class<?> getToClass();
}
