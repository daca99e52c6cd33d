/*
 * Holds two classes, either of which may be null, and compares them by identity with any
 * ClassPair.
 */
package fi.quanevel.dtoconverter.mapper;

/**
 * {@link ClassPair} of any two classes, equal to any other class pair of the
 * same classes.
 * 
 */
public class DefaultNonTypedClassPair implements ClassPair
{
  private static final long serialVersionUID = -6460127463535364290L;
  private Class<?> fromClass;
  private Class<?> toClass;

  public DefaultNonTypedClassPair(Class<?> fromClass, Class<?> toClass)
  {
    this.fromClass = fromClass;
    this.toClass = toClass;
  }

  public Class<?> getFromClass()
  {
    return fromClass;
  }

  public Class<?> getToClass()
  {
    return toClass;
  }

  @Override
  public boolean equals(Object obj)
  {
    // Compares with ==, so the classes must be the very same Class objects. A typed pair and an
    // untyped pair of the same classes are therefore equal.
    return obj instanceof ClassPair && fromClass == ((ClassPair) obj).getFromClass()
        && toClass == ((ClassPair) obj).getToClass();
  }

  @Override
  public int hashCode()
  {
    // Objects.hash accepts nulls, which matches equals treating two null classes as equal.
    return java.util.Objects.hash(fromClass, toClass);
  }

  @Override
  public String toString()
  {
    // Simple names drop the package, and a null class prints as null.
    return (fromClass == null ? null : fromClass.getSimpleName()) + " -> "
        + (toClass == null ? null : toClass.getSimpleName());
  }
}
