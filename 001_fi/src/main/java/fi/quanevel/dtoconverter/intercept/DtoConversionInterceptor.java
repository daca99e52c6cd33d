package fi.quanevel.dtoconverter.intercept;

import fi.quanevel.dtoconverter.ConversionCall;
import fi.quanevel.dtoconverter.ConversionDetails;
import fi.quanevel.dtoconverter.PropertyConversion;
import fi.quanevel.dtoconverter.ReadableConversionDetails;

/**
 * Interceptor that joins in every conversion: before and after the conversion
 * of an object and before and after the conversion of each of its properties.
 */
public interface DtoConversionInterceptor {

	/**
	 * Called before properties are converted; mappings of the details may be changed.
	 */
	void handleBeforeConversion(ConversionDetails details, Object from, Object to, ConversionCall call);

	/**
	 * Called after all properties are converted.
	 */
	void handleAfterConversion(ReadableConversionDetails details, Object from, Object to, ConversionCall call);

	/**
	 * Called before a property is converted; the conversion may be skipped.
	 */
	void handleBeforePropertyConvert(PropertyConversion conversion, Object from, Object to, ConversionCall call);

	/**
	 * Called after a property that was not skipped is converted.
	 */
	void handleAfterPropertyConvert(PropertyConversion conversion, Object from, Object to, ConversionCall call);
}
