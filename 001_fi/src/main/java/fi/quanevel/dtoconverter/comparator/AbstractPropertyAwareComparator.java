package fi.quanevel.dtoconverter.comparator;

import fi.quanevel.dtoconverter.configuration.Configuration;
import fi.quanevel.dtoconverter.configuration.ConfigurationAware;
import fi.quanevel.dtoconverter.configuration.ReadableConfiguration;

/**
 * Base class for PropertyContextAwareComparators which
 * provides the configuration and also disables default
 * compare(T1, T2) method.
 *
 * @param <T> Target type.
 */
public abstract class AbstractPropertyAwareComparator<T> implements PropertyContextAwareComparator<T>, ConfigurationAware {
  
  protected ReadableConfiguration configuration;
  
  @Override
  public int compare(T pv1, T pv2) {
    throw new IllegalStateException("PropertyAwareComparator " + getClass().getCanonicalName()
      + " must be called using signature int compare(Property, Property, Object, Object), not int compare(Object,Object)");
  }

  /*
   * (non-Javadoc)
   * @see fi.quanevel.dtoconverter.configuration.ConfigurationAware#configure(fi.quanevel.dtoconverter.configuration.Configuration)
   */
  @Override
  public final synchronized void configure(Configuration configuration) {
    this.configuration = configuration;
    configure();
  }
  
  /**
   * Override in implementations which need access to the configuration.
   */
  protected void configure() {}
  
}
