package fi.quanevel.dtoconverter.configuration;

/**
 * Interface for instances which require configuration
 * settings.
 *
 */
public interface ConfigurationAware {
  
  /**
   * Reference to the {@link Configuration}.
   * @param configuration the configuration in use
   */
  void configure(Configuration configuration);

}
