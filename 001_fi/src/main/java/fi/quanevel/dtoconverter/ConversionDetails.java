package fi.quanevel.dtoconverter;

import fi.quanevel.dtoconverter.mapper.MappedProperty;

/**
 * Writable conversion details. After modifying these details a new instance
 * should be returned from getter. Modification is not allowed if current
 * conversion is dependant from a parent conversion which has been set only
 * after one additional mapping has been resolved.
 */
public interface ConversionDetails extends ReadableConversionDetails {

	public abstract ConversionDetails addMapping(
			MappedProperty from, MappedProperty to);

	public abstract ConversionDetails removeMapping(
			MappedProperty from, MappedProperty to);

}
