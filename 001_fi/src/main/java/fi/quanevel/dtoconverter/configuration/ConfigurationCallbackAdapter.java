package fi.quanevel.dtoconverter.configuration;

import fi.quanevel.dtoconverter.intercept.DtoConversionInterceptor;
import fi.quanevel.dtoconverter.mapper.resolver.MappersContainer;
import fi.quanevel.dtoconverter.typeconverter.TypeConversionContainer;
import fi.quanevel.dtoconverter.types.TypeResolver;

/**
 * No-op adapter for configuration callbacks.
 *
 */
public class ConfigurationCallbackAdapter implements ConfigurationCallback {

  /*
   * (non-Javadoc)
   * @see fi.quanevel.dtoconverter.configuration.ConfigurationCallback#handleRegisterMappers(fi.quanevel.dtoconverter.mapper.resolver.MappersContainer)
   */
  @Override
  public synchronized void handleRegisterMappers(MappersContainer mappers) {}
  
  /*
   * (non-Javadoc)
   * @see fi.quanevel.dtoconverter.configuration.ConfigurationCallback#handleRegisterTypes(fi.quanevel.dtoconverter.types.TypeResolver)
   */
  @Override
  public synchronized void handleRegisterTypes(TypeResolver typeResolver) {}
  
  /*
   * (non-Javadoc)
   * @see fi.quanevel.dtoconverter.configuration.ConfigurationCallback#handleRegisterInterceptors(fi.quanevel.dtoconverter.configuration.Configuration)
   */
  @Override
  public synchronized void handleRegisterInterceptors(Configuration configuration) {}
  
  /*
   * (non-Javadoc)
   * @see fi.quanevel.dtoconverter.configuration.ConfigurationCallback#handleRegisterConverters(fi.quanevel.dtoconverter.typeconverter.TypeConversionContainer)
   */
  @Override
  public synchronized void handleRegisterConverters(TypeConversionContainer typeConversions) {}
  
  /*
   * (non-Javadoc)
   * @see fi.quanevel.dtoconverter.configuration.ConfigurationCallback#handleInterceptorRegistered(fi.quanevel.dtoconverter.intercept.DtoConversionInterceptor)
   */
  @Override
  public synchronized void handleInterceptorRegistered(DtoConversionInterceptor interceptor) {}
  
  /*
   * (non-Javadoc)
   * @see fi.quanevel.dtoconverter.configuration.ConfigurationCallback#handleRegisterConstructorResolvers(fi.quanevel.dtoconverter.configuration.Configuration)
   */
  @Override
  public synchronized void handleRegisterConstructorResolvers(Configuration configuration) {}
  
}
