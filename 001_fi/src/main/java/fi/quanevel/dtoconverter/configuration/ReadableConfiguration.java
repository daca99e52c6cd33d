/*
 * Read-only view of converter settings: each method hands back one collaborator, such as
 * persistence, validation, type resolution, mappings, type conversions, interceptors, constructor
 * resolvers or property conversion, and none offers a way to change them.
 */
package fi.quanevel.dtoconverter.configuration;

import fi.quanevel.dtoconverter.aggregate.DtoAggregator;
import fi.quanevel.dtoconverter.constructor.ConstructorResolver;
import fi.quanevel.dtoconverter.intercept.DtoConversionInterceptor;
import fi.quanevel.dtoconverter.mapper.persistence.PersistenceManager;
import fi.quanevel.dtoconverter.mapper.resolver.MappingsResolver;
import fi.quanevel.dtoconverter.reflection.PropertyConverter;
import fi.quanevel.dtoconverter.typeconverter.ReadableTypeConversionContainer;
import fi.quanevel.dtoconverter.types.ReadableTypeResolver;

import java.util.Comparator;
import java.util.List;

import javax.validation.ValidatorFactory;

/**
 * Settings repository interface which provides
 * reading only operations for Configurations
 */
public interface ReadableConfiguration {

  PersistenceManager getPersistenceManager();
  ValidatorFactory getValidationFactory();
  
  ReadableTypeResolver getTypeResolver();
  
  MappingsResolver getMappers();
  ReadableTypeConversionContainer getTypeConversions();
  
  /**
   * Both are exposed as List, so callers see entries in whatever order the implementation keeps
   * them.
   */
  List<DtoConversionInterceptor> getInterceptors();
  List<ConstructorResolver> getConstructorResolvers();
  
  /**
   * These two return classes rather than instances, so a caller must create the default comparator
   * or aggregator itself.
   */
  Class<? extends Comparator<?>> getDefaultComparatorClass();
  Class<? extends DtoAggregator> getDefaultAggregatorClass();

  PropertyConverter getConverter();
  
}
