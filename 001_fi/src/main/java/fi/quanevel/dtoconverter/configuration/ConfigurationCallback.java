package fi.quanevel.dtoconverter.configuration;

import fi.quanevel.dtoconverter.intercept.DtoConversionInterceptor;
import fi.quanevel.dtoconverter.mapper.resolver.MappersContainer;
import fi.quanevel.dtoconverter.typeconverter.TypeConversionContainer;
import fi.quanevel.dtoconverter.types.TypeResolver;

/**
 * Callback interface for the cascading configuration.
 *
 */
public interface ConfigurationCallback {

  /**
   * Executed when mappers are being registered.
   * @param mappers
   */
  void handleRegisterMappers(MappersContainer mappers);
  
  /**
   * Executed when types are being registered.
   * @param typeResolver
   */
  void handleRegisterTypes(TypeResolver typeResolver);
  
  /**
   * Executed when interceptors are being resolved.
   * @param configuration
   */
  void handleRegisterInterceptors(Configuration configuration);
  
  /**
   * Executed when converters are being resolved.
   * @param typeConversions
   */
  void handleRegisterConverters(TypeConversionContainer typeConversions);
  
  /**
   * Called on new interceptor registration.
   * @param interceptor
   */
  void handleInterceptorRegistered(DtoConversionInterceptor interceptor);

  /**
   * Executed when constructor resolvers are being resolved.
   * @param configuration
   */
  void handleRegisterConstructorResolvers(Configuration configuration);
  
}
