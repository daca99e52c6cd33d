package fi.quanevel.dtoconverter.configuration;

import fi.quanevel.dtoconverter.aggregate.DtoAggregator;
import fi.quanevel.dtoconverter.constructor.ConstructorResolver;
import fi.quanevel.dtoconverter.intercept.DtoConversionInterceptor;
import fi.quanevel.dtoconverter.mapper.persistence.PersistenceManager;
import fi.quanevel.dtoconverter.mapper.resolver.MappersContainer;
import fi.quanevel.dtoconverter.typeconverter.TypeConversionContainer;
import fi.quanevel.dtoconverter.types.TypeResolver;

import java.util.Comparator;

import javax.validation.ValidatorFactory;

/**
 * Configuration settings and configuration element repository interface
 */
public interface Configuration extends ReadableConfiguration, ClassCacheContainer {

  MappersContainer getMappers();
  MappersContainer getMappersUninitialized();
  
  TypeResolver getTypeResolver();
  
  TypeConversionContainer getTypeConversions();
  
  Configuration registerConstructorResolver(ConstructorResolver r);
  Configuration registerInterceptor(DtoConversionInterceptor interceptor);
  Configuration withPersistenceManager(PersistenceManager persistenceManager);
  Configuration withValidationFactory(ValidatorFactory validatorFactory);
  Configuration withCallback(ConfigurationCallback callback);
  Configuration withMappersContainer(MappersContainer mappers);
  Configuration withTypeResolver(TypeResolver typeResolver);
  Configuration withTypeConversionContainer(TypeConversionContainer typeConversions);
  Configuration withDefaultComparatorClass(Class<? extends Comparator<?>> clz);
  Configuration withDefaultAggregatorClass(Class<? extends DtoAggregator> clz);
  
  /**
   * Provide cache container dependency for the mappers and
   * converters. This allows purging the caches the mappers
   * will use.
   * @param cache the cache container to purge along with this configuration
   * @return this configuration
   */
  Configuration relatedCache(ClassCacheContainer cache);
  
}
