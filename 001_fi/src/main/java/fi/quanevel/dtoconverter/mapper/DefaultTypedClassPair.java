package fi.quanevel.dtoconverter.mapper;

/**
 * {@link ClassPair} that knows the types of its classes.
 * 
 * @param <A> The source type.
 * @param <B> The target type.
 */
public class DefaultTypedClassPair<A, B> extends DefaultNonTypedClassPair
{
  private static final long serialVersionUID = 3263507287164530473L;

  public DefaultTypedClassPair(Class<A> fromClass, Class<B> toClass)
  {
    super(fromClass, toClass);
  }

  @SuppressWarnings("unchecked")
  @Override
  public Class<A> getFromClass()
  {
    return (Class<A>) super.getFromClass();
  }

  @SuppressWarnings("unchecked")
  @Override
  public Class<B> getToClass()
  {
    return (Class<B>) super.getToClass();
  }
}
