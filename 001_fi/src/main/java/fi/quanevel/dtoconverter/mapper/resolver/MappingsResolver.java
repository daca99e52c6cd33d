package fi.quanevel.dtoconverter.mapper.resolver;

import fi.quanevel.dtoconverter.ReadableConversionDetails;
import fi.quanevel.dtoconverter.mapper.ConversionScope;
import fi.quanevel.dtoconverter.mapper.DtoConversionMapper;
import fi.quanevel.dtoconverter.mapper.MappedProperty;
import fi.quanevel.dtoconverter.reflection.Property;
import fi.quanevel.dtoconverter.reflection.TargetProperty;

import java.util.List;
import java.util.Map;

/**
 * Resolves the property mappings of conversions by combining the registered
 * {@link DtoConversionMapper}s.
 */
public interface MappingsResolver extends DtoConversionMapper {

	/**
	 * @return The mapped source properties to their target properties.
	 */
	Map<MappedProperty, MappedProperty> resolveMappings(ConversionScope scope);

	/**
	 * @return The mapped target properties to their source properties.
	 */
	Map<MappedProperty, MappedProperty> resolveReversedMappings(ConversionScope scope);

	/**
	 * @return The target properties of the details in the order to convert them.
	 */
	List<MappedProperty> getToPropertyHandlingOrder(ReadableConversionDetails details);

	/**
	 * @return True if the value of from can be set to to without conversion.
	 */
	boolean isAssignable(TargetProperty to, Property from);

	/**
	 * @return The property of the given name, or null.
	 */
	Property findMatchByName(Map<String, Property> properties, String name);

	/**
	 * @return The priority of the mapper, higher for mappers registered
	 *         earlier, 0 if not registered.
	 */
	int getMappingPriority(DtoConversionMapper mapper);

	/**
	 * @return The first registered mapper of the given class, or null.
	 */
	<T extends DtoConversionMapper> T findMapper(Class<T> mapperClass);
}
