package fi.quanevel.dtoconverter.mapper.resolver;

import fi.quanevel.dtoconverter.mapper.DtoConversionMapper;

/**
 * The {@link MappingsResolver} where the mappers are registered.
 */
public interface MappersContainer extends MappingsResolver {

	/**
	 * @return This container.
	 */
	MappersContainer add(DtoConversionMapper mapper);

	/**
	 * Sets the order of the last added mapper when comparing target
	 * properties, 0 by default; lower is compared first.
	 * 
	 * @return This container.
	 */
	MappersContainer withCompareOrder(int compareOrder);
}
