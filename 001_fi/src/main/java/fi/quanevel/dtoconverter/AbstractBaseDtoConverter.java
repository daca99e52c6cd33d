package fi.quanevel.dtoconverter;

import fi.quanevel.dtoconverter.configuration.Configuration;
import fi.quanevel.dtoconverter.constructor.resolver.ByAnnotationConstructorResolver;
import fi.quanevel.dtoconverter.mapper.implementations.AnnotationResolvingDtoConversionMapper;
import fi.quanevel.dtoconverter.mapper.implementations.CamelCaseResolvingDtoConversionMapper;
import fi.quanevel.dtoconverter.mapper.implementations.MapDtoconversionMapper;
import fi.quanevel.dtoconverter.mapper.implementations.PersistenceEntityDtoConverterMapper;
import fi.quanevel.dtoconverter.mapper.implementations.ValidatorFeatureDtoConverterMapper;
import fi.quanevel.dtoconverter.mapper.implementations.proxy.ProxyObjectDtoConversionMapper;
import fi.quanevel.dtoconverter.mapper.persistence.DefaultPersistenceManagerAdapter;
import fi.quanevel.dtoconverter.mapper.persistence.PersistenceManager;
import fi.quanevel.dtoconverter.mapper.resolver.MappersContainer;
import fi.quanevel.dtoconverter.typeconverter.TypeConversionContainer;
import fi.quanevel.dtoconverter.typeconverter.suite.AllConvertersTypeConversionSuite;
import fi.quanevel.dtoconverter.types.TypeResolver;

import javax.validation.ValidatorFactory;

/**
 * Abstract base class for dto converters that automatically uses java reflection
 * to do the conversions.
 */
public abstract class AbstractBaseDtoConverter extends AbstractDtoConverterImpl {

	@Override
	protected Configuration initializeConfiguration(Configuration configuration) {
		return configuration
				.withPersistenceManager(createPersistenceManager())
				.withValidationFactory(createValidatorFactory());
	}
	
	@Override
	protected void registerTypes(TypeResolver typeResolver) {
		
	}

	@Override
	protected void registerMappers(MappersContainer mappers) {
		mappers.add(new ProxyObjectDtoConversionMapper(getProxyMappers()))
			   .add(new AnnotationResolvingDtoConversionMapper())
			   .add(new CamelCaseResolvingDtoConversionMapper())
			   .add(new PersistenceEntityDtoConverterMapper(configuration().getPersistenceManager())).withCompareOrder(-1)
			   .add(new MapDtoconversionMapper())
			   .add(new ValidatorFeatureDtoConverterMapper(configuration().getValidationFactory()));
	}

	@Override
	protected void registerConstructorResolvers(Configuration configuration) {
		configuration.registerConstructorResolver(new ByAnnotationConstructorResolver());
	}

	@Override
	protected void registerConverters(TypeConversionContainer conversions) {
		conversions.add(new AllConvertersTypeConversionSuite());
	}
	/**
	 * @return mappers that are done using last declared mapping mechanism. Default behavior
	 * is to make this object to be used.
	 */
	protected Object[] getProxyMappers() {
		return new Object[]{getThis()};
	}
	
	@Override
	protected void registerInterceptors(Configuration configuration) {
		
	}
	
	/**
	 * @return Optionally created validator that handles fluent and annotation
	 * based validations. If returned service requires initialization, this
	 * method is a good place to init that.
	 */
	protected ValidatorFactory createValidatorFactory(){
		return null;	
	}

	/**
	 * @return Persistence manager implementation if your dtos are used in
	 * Persistence context. 
	 */
	protected PersistenceManager createPersistenceManager(){
		return new DefaultPersistenceManagerAdapter();
	}

}
