/*
 * Turns any value into a String by calling its toString method, and registers this as the
 * conversion from Object to String. convert does this at run time, and generateCode emits the
 * matching call on the value expression.
 */
package fi.quanevel.dtoconverter.typeconverter.suite;

import fi.quanevel.dtoconverter.codebuilding.CodeBuildException;
import fi.quanevel.dtoconverter.codebuilding.CodeBuilder;
import fi.quanevel.dtoconverter.codebuilding.ReadableType;
import fi.quanevel.dtoconverter.typeconverter.SimpleGeneratableTypeConverterAdapter;
import fi.quanevel.dtoconverter.typeconverter.TypeConversionContainer;
import fi.quanevel.dtoconverter.typeconverter.TypeConversionSuite;
import fi.quanevel.dtoconverter.typeconverter.TypeConverter;

public class ToStringTypeConversionSuite implements TypeConversionSuite {

	@Override
	public void registerConverters(final TypeConversionContainer conversions) {
		conversions
			.add(Object.class, String.class, OBJECT_TO_STRING)
		;
	}

	public static final TypeConverter<Object, String> OBJECT_TO_STRING = new SimpleGeneratableTypeConverterAdapter<Object, String>() {
		@Override
		public String convert(final Object obj) {
			// A null obj throws NullPointerException, so the caller must handle null before
			// converting.
			return obj.toString();
		}
		@Override
		public ReadableType<?> generateCode(CodeBuilder builder,
				final ReadableType<?> valueSymbol) throws CodeBuildException {
			// The value expression goes through cast(Object.class) before toString is called on
			// it, so one converter serves any source type.
			return valueSymbol.cast(Object.class).call("toString");
		}
	};

}
