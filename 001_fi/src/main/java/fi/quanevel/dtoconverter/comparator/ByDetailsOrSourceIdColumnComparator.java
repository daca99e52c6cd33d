package fi.quanevel.dtoconverter.comparator;

import fi.quanevel.dtoconverter.annotation.DtoConversionDetails;
import fi.quanevel.dtoconverter.annotation.DtoOrderBy;
import fi.quanevel.dtoconverter.annotation.OrderByColumnDetails;
import fi.quanevel.dtoconverter.mapper.ConversionScope;
import fi.quanevel.dtoconverter.mapper.DefaultConversionScope;
import fi.quanevel.dtoconverter.mapper.MappedProperty;
import fi.quanevel.dtoconverter.reflection.Property;
import fi.quanevel.dtoconverter.reflection.PropertyConversionContext;
import fi.quanevel.dtoconverter.reflection.TargetProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EmbeddedId;
import javax.persistence.Id;

/**
 * Comparator which compares on following order against a single type
 * using ({@link Property}'s compareTo method:
 * 1. Sorted by sort columns from {@link DtoConversionDetails} (see {@link DtoConversionDetails#getOrderColumns()}
 * 2. Sorted by {@link DtoOrderBy} annotation.
 * 3. Sorted by @Id columns from source type to target type for same property as type of target id.
 * 4. Sorted by natural ordering if the target type is Comparable, otherwise not sorted.
 *
 */
public class ByDetailsOrSourceIdColumnComparator extends AbstractPropertyAwareComparator<Object> {
  
  /**
   * Resolved comparator chains, keyed by source property, target property and the order columns of
   * the conversion details. Guarded by this instance's lock.
   */
  protected Map<String, List<java.util.Comparator<Object>>> resolvedComparisonsByPropertyPairs 
    = new HashMap<String, List<java.util.Comparator<Object>>>();
  
  @SuppressWarnings("unchecked")
  @Override
  public int compare(TargetProperty fromProperty, TargetProperty toProperty, 
                     PropertyConversionContext context, Object o1, Object o2) {
    DtoConversionDetails details = context.getDetails();
    // The order columns are part of the key, so one property pair converted under different
    // details gets a separate chain. With no details the key ends in "null".
    String fromToKey = fromProperty + "|" + toProperty + "|"
      + (details == null ? null : Arrays.toString(details.getOrderColumns()));
    List<java.util.Comparator<Object>> comparators;
    // Only the map access is locked. A chain is never changed after it is cached, so iterating it
    // outside the lock is allowed.
    synchronized (this) {
      if (!resolvedComparisonsByPropertyPairs.containsKey(fromToKey)) {
        resolvedComparisonsByPropertyPairs.put(fromToKey, 
          resolveComparators(fromProperty, toProperty, context));
      }
      comparators = resolvedComparisonsByPropertyPairs.get(fromToKey);
    }
    // Earlier comparators take priority, and the first non-zero result decides. An empty chain
    // makes every pair equal.
    for (java.util.Comparator<Object> c : comparators) {
      int r = c.compare(o1, o2);
      if (r != 0) {
        return r;
      }
    }
    return 0;
  }
  
  @SuppressWarnings({"unchecked", "rawtypes"})
  protected int compareByProperty(Property p, Object o1, Object o2) {    
    Object v1 = p.get(o1);
    Object v2 = p.get(o2);
    // Nulls sort before non-null values. Two values that are not both Comparable count as equal.
    if (v1 == null && v2 == null) {
      return 0;
    } else if (v1 == null && v2 != null) {
      return -1;
    } else if (v1 != null && v2 == null) {
      return 1;
    }
    if (v1 instanceof java.lang.Comparable && v2 instanceof java.lang.Comparable) {
      return ((java.lang.Comparable) v1).compareTo(v2);
    }
    return 0;
  }

  @SuppressWarnings("unchecked")
  protected List<java.util.Comparator<Object>> resolveComparators(TargetProperty from, TargetProperty to, 
                                                         PropertyConversionContext parentContext) {
    
    List<java.util.Comparator<Object>> comparators = new ArrayList<java.util.Comparator<Object>>();
    
    final Class<?> toType = to.getContainedTypeParameterWithConversion();
    
    // Check detail comparisons
    DtoConversionDetails details = parentContext.getDetails();
    // Order columns from the details override everything else. The annotation, id and
    // natural-order steps are skipped.
    if (details != null && details.getOrderColumns().length > 0) {
      OrderByColumnDetails[] columns = details.getOrderColumns();
      for (OrderByColumnDetails c : columns) {
        // Column values are dot-separated paths into the target type, e.g. "address.city" gives
        // ["address", "city"].
        final Property p = Property.findForPath(toType, c.getValue().split("\\."));
        // An unknown column fails the compare. Nothing is cached, so the next compare resolves
        // again and fails again.
        if (p == null) {
          throw new IllegalArgumentException("Property " + toType.getCanonicalName() + "." + c.getValue() + 
            " not found in OrderByColumn-annotation of " + from + " in " + c);
        }
        comparators.add(wrapComparator(p, c.getDirection() == DtoOrderBy.Direction.DESC));
      }
      return comparators;
    }
    
    // Check ordering list property annotations
    final List<Property> orderByProperties = Property.findForAnnotation(toType, DtoOrderBy.class);
    if (orderByProperties.size() > 0) {
      // Sort list properties by index and append comparators
      final Map<Property, DtoOrderBy> annotationByProperty = new HashMap<Property, DtoOrderBy>();
      for (Property p : orderByProperties) {
        annotationByProperty.put(p, p.getAnnotation(DtoOrderBy.class));
      }
      // Sort properties based on index
      Collections.sort(orderByProperties, new java.util.Comparator<Property>() {
        @Override
        public int compare(Property o1, Property o2) {
          return new Integer(annotationByProperty.get(o1).index()).compareTo(
                              new Integer(annotationByProperty.get(o2).index()));
        }
      });
      // Register sorted property comparators for every property
      for (Property p : orderByProperties) {
        DtoOrderBy a = p.getAnnotation(DtoOrderBy.class);
        comparators.add(wrapComparator(p, a.direction() == DtoOrderBy.Direction.DESC));
      }
      return comparators;
    }
    
    // Resolve @Id columns from source and find matching target property from the source type
    final Class<?> fromType = from.getContainedTypeParameterWithNext();
    final List<Property> idProperties = Property.findForAnnotation(fromType, Id.class);
        // EmbeddedId properties go after the Id ones, so Id comparisons run first.
        idProperties.addAll(Property.findForAnnotation(fromType, EmbeddedId.class));
    if (idProperties.size() > 0) {
      // We have @Id-column(s). Find matching property to source, create proxy property which maps to source and
      // create plain comparator using it.
      final Class<?> containmentTarget = to.getContainedTypeParameter();
      for (final Property idProperty : idProperties) {
        ConversionScope scope = new DefaultConversionScope(containmentTarget, fromType, parentContext);
        MappedProperty actualSource = configuration.getMappers().findSource(idProperty, scope);
        // Id properties with no mapped counterpart add no comparator.
        if (actualSource != null) {
          final Property actualSourceFinal = actualSource.getProperty().withoutConverters();
          comparators.add(new java.util.Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
              return compareByProperty(actualSourceFinal, o1, o2);
            }
          });
        }
      }
    }
    
    // Use type comparator
    if (comparators.size() < 1 && java.lang.Comparable.class.isAssignableFrom(toType)){
      comparators.add(new java.util.Comparator<Object>() {
        @SuppressWarnings({ "unchecked", "rawtypes" })
        @Override
        public int compare(Object o1, Object o2) {
          return ((Comparable) o1).compareTo(o2);
        }
      });
    }
    
    return comparators;
  }
  
  /**
   * Wrap a comparator based on property and optionally reverse the comparison.
   * @param p The property to compare.
   * @param reversed If true, compare will be reversed.
   * @return created comparator
   */
  protected java.util.Comparator<Object> wrapComparator(final Property p, final boolean reversed) {
    if (reversed) {
      return new java.util.Comparator<Object>() {
        @Override
        public int compare(Object o1, Object o2) {
          int c = compareByProperty(p, o1, o2);
          if (c == 0) {
            return 0;
          }
          // This maps the sign to 1 or -1 instead of negating, so a result of Integer.MIN_VALUE
          // still reverses correctly.
          return c < 0 ? 1 : -1;
        }
      };
    }
    return new java.util.Comparator<Object>() {
      @Override
      public int compare(Object o1, Object o2) {
        return compareByProperty(p, o1, o2);
      }
    };
  }

}
