/*
 * Parses strings into Long, Integer, Double, Float and Short, and registers one converter per
 * target under its String source pair. Each converter does the same work in two forms: convert
 * parses a live value, and generateCode emits source text that makes the same parse call on the
 * given value expression. The emitted expression is built with the primitive type and then passed
 * through canNotBeNull and boxed. Malformed input fails in both forms with the parse method's
 * exception.
 */
package fi.quanevel.dtoconverter.typeconverter.suite;

import fi.quanevel.dtoconverter.codebuilding.CodeBuildException;
import fi.quanevel.dtoconverter.codebuilding.CodeBuilder;
import fi.quanevel.dtoconverter.codebuilding.ReadableType;
import fi.quanevel.dtoconverter.typeconverter.SimpleGeneratableTypeConverterAdapter;
import fi.quanevel.dtoconverter.typeconverter.TypeConversionContainer;
import fi.quanevel.dtoconverter.typeconverter.TypeConversionSuite;
import fi.quanevel.dtoconverter.typeconverter.TypeConverter;

public class StringToNumberTypeConversionSuite implements TypeConversionSuite {

	/**
	 * Adds all five pairs in one chain, which relies on add returning the container; the source
	 * type is always String.
	 */
	@Override
	public void registerConverters(final TypeConversionContainer conversions) {
		conversions
			.add(String.class, Long.class, STRING_TO_LONG)
			.add(String.class, Integer.class, STRING_TO_INTEGER)
			.add(String.class, Double.class, STRING_TO_DOUBLE)
			.add(String.class, Float.class, STRING_TO_FLOAT)
			.add(String.class, Short.class, STRING_TO_SHORT)
		;
	}

	/**
	 * Example: "42" gives 42L, while "4.2" or "" throws NumberFormatException.
	 */
	public static final TypeConverter<String, Long> STRING_TO_LONG = new SimpleGeneratableTypeConverterAdapter<String, Long>() {
		@Override
		public Long convert(final String obj) {
			// A null input also throws NumberFormatException here, because parseLong rejects null
			// that way.
			return Long.parseLong(obj);
		}
		@Override
		public ReadableType<?> generateCode(CodeBuilder builder,
				final ReadableType<?> valueSymbol) throws CodeBuildException {
			// The sub-builder is typed as long because parseLong returns a primitive, which can
			// never be null.
			return builder.subBuilder(long.class)
					.append("java.lang.Long.parseLong("). append(valueSymbol).append(")")
					.canNotBeNull().boxed();
		}
	};

	public static final TypeConverter<String, Integer> STRING_TO_INTEGER = new SimpleGeneratableTypeConverterAdapter<String, Integer>() {
		@Override
		public Integer convert(final String obj) {
			// Values outside the int range, such as "3000000000", throw NumberFormatException.
			return Integer.parseInt(obj);
		}
		@Override
		public ReadableType<?> generateCode(CodeBuilder builder,
				final ReadableType<?> valueSymbol) throws CodeBuildException {
			return builder.subBuilder(int.class)
					.append("java.lang.Integer.parseInt("). append(valueSymbol).append(")")
					.canNotBeNull().boxed();
		}
	};

	public static final TypeConverter<String, Double> STRING_TO_DOUBLE = new SimpleGeneratableTypeConverterAdapter<String, Double>() {
		@Override
		public Double convert(final String obj) {
			// A null input throws NullPointerException here rather than NumberFormatException,
			// because parseDouble behaves differently from the integer parsers.
			return Double.parseDouble(obj);
		}
		@Override
		public ReadableType<?> generateCode(CodeBuilder builder,
				final ReadableType<?> valueSymbol) throws CodeBuildException {
			return builder.subBuilder(double.class)
					.append("java.lang.Double.parseDouble("). append(valueSymbol).append(")")
					.canNotBeNull().boxed();
		}
	};

	public static final TypeConverter<String, Float> STRING_TO_FLOAT = new SimpleGeneratableTypeConverterAdapter<String, Float>() {
		@Override
		public Float convert(final String obj) {
			// Like parseDouble, this throws NullPointerException on null.
			return Float.parseFloat(obj);
		}
		@Override
		public ReadableType<?> generateCode(CodeBuilder builder,
				final ReadableType<?> valueSymbol) throws CodeBuildException {
			return builder.subBuilder(float.class)
					.append("java.lang.Float.parseFloat("). append(valueSymbol).append(")")
					.canNotBeNull().boxed();
		}
	};

	public static final TypeConverter<String, Short> STRING_TO_SHORT = new SimpleGeneratableTypeConverterAdapter<String, Short>() {
		@Override
		public Short convert(final String obj) {
			// "40000" throws NumberFormatException because it is outside the short range of -32768
			// to 32767.
			return Short.parseShort(obj);
		}
		@Override
		public ReadableType<?> generateCode(CodeBuilder builder,
				final ReadableType<?> valueSymbol) throws CodeBuildException {
			// This matches the other converters, with the primitive short type and the emitted
			// parseShort call.
			return builder.subBuilder(short.class)
					.append("java.lang.Short.parseShort("). append(valueSymbol).append(")")
					.canNotBeNull().boxed();
		}
	};

}
