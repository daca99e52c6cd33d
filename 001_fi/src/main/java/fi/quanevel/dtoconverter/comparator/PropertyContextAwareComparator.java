package fi.quanevel.dtoconverter.comparator;

import fi.quanevel.dtoconverter.reflection.PropertyConversionContext;
import fi.quanevel.dtoconverter.reflection.TargetProperty;

import java.util.Comparator;

/**
 * A Comparator which compares target properties with each other
 * in sorted list context during mapping from source to target.
 *
 * @param <T> Target type to compare.
 */
public interface PropertyContextAwareComparator<T> extends Comparator<T> {
  
  /**
   * Property context aware compare method. Compares first and second object.
   * @param fromProperty The source list property.
   * @param toProperty The list target property.
   * @param context The conversion context.
   * @param o1 First object of type T to compare.
   * @param o2 Second object of type T to compare.
   * @return an integer < 0 if o1 is less than o2, 0 if they are equal, and > 0 if o1 is greater than o2.
   */
  int compare(TargetProperty fromProperty, TargetProperty toProperty, 
              PropertyConversionContext context, T o1, T o2);

}
