package fi.quanevel.dtoconverter.constructor;

import fi.quanevel.dtoconverter.cache.Immutable;
import fi.quanevel.dtoconverter.configuration.ConfigurationAware;
import fi.quanevel.dtoconverter.reflection.PropertyConversionContext;

/**
 * Resolver which is used to resolve appropriate {@link ConstructorDetails}
 * from given class type for instantiating target object.
 */
public interface ConstructorResolver extends Immutable, ConfigurationAware {
	
	/**
	 * Resolves the constructor definition for constructing given class.
	 * 
	 * @param fromClass  the source class type to construct from.
	 * @param forClass the type to construct.
	 * @param context property conversion context. 
	 * 
	 * @return resolved constructor details or <code>null</code>
	 *         if not capable of resolving the constructor details.
	 */
	public <From, To> ConstructorDetails<To>
			resolveConstructor(Class<From> fromClass, Class<To> forClass,
					PropertyConversionContext context);
}
