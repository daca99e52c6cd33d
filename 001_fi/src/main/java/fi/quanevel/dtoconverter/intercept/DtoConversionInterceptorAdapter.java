/*
 * Gives the four conversion and property callbacks empty bodies, so a subclass overrides only the
 * before or after hooks it needs. The static helpers delegate to TypeConverterAdapter so that
 * interceptors can inspect the parameters of a ConversionCall.
 */
package fi.quanevel.dtoconverter.intercept;

import fi.quanevel.dtoconverter.ConversionCall;
import fi.quanevel.dtoconverter.ConversionDetails;
import fi.quanevel.dtoconverter.PropertyConversion;
import fi.quanevel.dtoconverter.ReadableConversionDetails;
import fi.quanevel.dtoconverter.typeconverter.TypeConverterAdapter;

/**
 * Interceptor that does nothing; override the callbacks needed.
 */
public abstract class DtoConversionInterceptorAdapter implements DtoConversionInterceptor {

	public void handleBeforeConversion(ConversionDetails details, Object from, Object to, ConversionCall call) {
	}

	public void handleAfterConversion(ReadableConversionDetails details, Object from, Object to, ConversionCall call) {
	}

	public void handleBeforePropertyConvert(PropertyConversion conversion, Object from, Object to, ConversionCall call) {
	}

	public void handleAfterPropertyConvert(PropertyConversion conversion, Object from, Object to, ConversionCall call) {
	}

	/**
	 * @return Is the object an instance of the type.
	 */
	public static boolean isA(Class<?> type, Object obj) {
		// Class.isInstance returns false for a null object, so null is never an instance of any
		// type.
		return type.isInstance(obj);
	}

	/**
	 * @see TypeConverterAdapter#countParametersOfType(Class, ConversionCall)
	 */
	public static int countParametersOfType(Class<?> type, ConversionCall call) {
		// Delegates directly, so interceptors and type converters count call parameters the same
		// way.
		return TypeConverterAdapter.countParametersOfType(type, call);
	}

	/**
	 * @see TypeConverterAdapter#parameterOfType(Class, int, ConversionCall)
	 */
	public static <T> T parameterOfType(Class<T> type, int nth, ConversionCall call) {
		return TypeConverterAdapter.parameterOfType(type, nth, call);
	}
}
