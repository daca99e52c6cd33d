package fi.quanevel.dtoconverter.mapper;

import fi.quanevel.dtoconverter.ReadableConversionDetails;
import fi.quanevel.dtoconverter.annotation.DtoConversionDetails;
import fi.quanevel.dtoconverter.reflection.Property;
import fi.quanevel.dtoconverter.reflection.PropertyConversionContext;
import fi.quanevel.dtoconverter.reflection.TargetProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Default {@link ClassPairMappingsContainer}. The mappings of the class pairs
 * of the parent conversions are tried first, so that the mappings of a parent
 * property path apply to its nested conversion. Then the mappings of the class
 * pair of the scope itself (or of its super types) are tried. A class pair of
 * the scope that is not mapped by default vetoes all but its own mappings.
 */
public class DefaultClassPairMappingsContainer implements ClassPairMappingsContainer
{

  private final List<ClassPairMappings> mappings = new ArrayList<ClassPairMappings>();

  @Override
  public synchronized ClassPairMappingsContainer add(ClassPairMappings mappings)
  {
    this.mappings.add(mappings);
    this.mappings.add(mappings.reversed());
    return this;
  }

  @Override
  public MappedProperty findMapping(TargetProperty toProperty, ConversionScope scope)
  {
    List<ClassPairMappings> candidates = new ArrayList<ClassPairMappings>();
    addScoped(candidates, scope);
    addLoose(candidates, scope);
    for (ClassPairMappings m : candidates)
    {
      MappingPair pair = m.findMapping(toProperty);
      if (pair != null && pair.getTo().getProperty().getDirectDeclaringClass()
          .isAssignableFrom(scope.getFromClass()))
      {
        return pair.getTo();
      }
    }
    return null;
  }

  @Override
  public boolean isMapped(MappedProperty from, MappedProperty to, ConversionScope scope)
  {
    List<ClassPairMappings> candidates = new ArrayList<ClassPairMappings>();
    addScoped(candidates, scope);
    int scoped = candidates.size();
    addLoose(candidates, scope);
    for (int i = 0; i < candidates.size(); i++)
    {
      MappingPair pair = candidates.get(i).findMapping(plain(to.getProperty()));
      if (pair != null)
      {
        DtoConversionDetails source = pair.getTo().getDetails();
        DtoConversionDetails target = pair.getFrom().getDetails();
        return plain(pair.getTo().getProperty()).equals(plain(from.getProperty()))
          && !source.isSkip() && !target.isSkip()
          && source.isExported() && target.isImported();
      }
      if (i >= scoped && !candidates.get(i).isMappedByDefault())
      {
        return false;
      }
    }
    return true;
  }

  /**
   * @return The property without converters and without the leading virtual
   *         this property, as the mapped properties are stored.
   */
  private static Property plain(Property property)
  {
    property = property.withoutConverters();
    return property.isSelfClass() && property.getNext() != null ? property.getNext() : property;
  }

  /**
   * Adds the mappings of the class pairs of the parent conversions.
   */
  private void addScoped(List<ClassPairMappings> candidates, ConversionScope scope)
  {
    PropertyConversionContext context = scope.getParentContext();
    while (context != null && context.getConversion() != null)
    {
      ReadableConversionDetails conversion = context.getConversion();
      for (ClassPairMappings m : this.mappings)
      {
        if (m.getClassPair().getFromClass().equals(conversion.getSourceType())
            && m.getClassPair().getToClass().equals(conversion.getTargetType()))
        {
          candidates.add(m);
        }
      }
      context = conversion.getParent();
    }
  }

  /**
   * Adds the mappings of the class pair of the scope or of its super types.
   */
  private void addLoose(List<ClassPairMappings> candidates, ConversionScope scope)
  {
    for (ClassPairMappings m : this.mappings)
    {
      if (m.getClassPair().getFromClass().isAssignableFrom(scope.getFromClass())
          && m.getClassPair().getToClass().isAssignableFrom(scope.getToClass()))
      {
        candidates.add(m);
      }
    }
  }
}
