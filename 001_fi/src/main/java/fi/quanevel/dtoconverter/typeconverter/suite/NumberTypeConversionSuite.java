/*
 * Converts between boxed Integer, Long, Float and Double values, with seven converters registered
 * by source and target class. Each converter pairs a runtime convert, which calls the Number
 * accessor for the target type, with a generateCode that emits an equivalent expression from the
 * value symbol. For the widening pairs, that expression unboxes, casts to the primitive and boxes
 * again. For the two narrowing pairs from Double, it calls intValue or longValue.
 */
package fi.quanevel.dtoconverter.typeconverter.suite;

import fi.quanevel.dtoconverter.codebuilding.CodeBuildException;
import fi.quanevel.dtoconverter.codebuilding.CodeBuilder;
import fi.quanevel.dtoconverter.codebuilding.ReadableType;
import fi.quanevel.dtoconverter.typeconverter.SimpleGeneratableTypeConverterAdapter;
import fi.quanevel.dtoconverter.typeconverter.TypeConversionContainer;
import fi.quanevel.dtoconverter.typeconverter.TypeConversionSuite;
import fi.quanevel.dtoconverter.typeconverter.TypeConverter;

/**
 * A module which contains number conversions between various {@link Number} types.
 */
public class NumberTypeConversionSuite implements TypeConversionSuite {

	/**
	 * Registers converters to given {@code container}.
	 * @param container Collection of converters.
	 */
	@Override
	public void registerConverters(TypeConversionContainer container) {
		// Only the directions listed here are registered; for instance, there is no
		// Long-to-Integer or Float-to-Double entry in this suite.
		container
			.add(Integer.class, Double.class, INTEGER_TO_DOUBLE)
			.add(Integer.class, Long.class, INTEGER_TO_LONG)
			.add(Long.class, Double.class, LONG_TO_DOUBLE)
			.add(Long.class, Float.class, LONG_TO_FLOAT)
			.add(Integer.class, Float.class, INTEGER_TO_FLOAT)
			.add(Double.class, Integer.class, DOUBLE_TO_INTEGER)
			.add(Double.class, Long.class, DOUBLE_TO_LONG);
	}

	/**
	 * For a value v, the generated code is a boxed (double) cast of the unboxed v; this conversion
	 * is exact for every int.
	 */
	public static final TypeConverter<Integer, Double> INTEGER_TO_DOUBLE = new SimpleGeneratableTypeConverterAdapter<Integer, Double>() {
		@Override
		public Double convert(Integer obj) { return obj.doubleValue(); }
		@Override
		public ReadableType<?> generateCode(CodeBuilder builder, ReadableType<?> valueSymbol) throws CodeBuildException {
			return valueSymbol.unboxed().cast(double.class).boxed();
		}
	};
	public static final TypeConverter<Integer, Long> INTEGER_TO_LONG = new SimpleGeneratableTypeConverterAdapter<Integer, Long>() {
		@Override
		public Long convert(Integer obj) { return obj.longValue(); }
		@Override
		public ReadableType<?> generateCode(CodeBuilder builder, ReadableType<?> valueSymbol) throws CodeBuildException {
			return valueSymbol.unboxed().cast(long.class).boxed();
		}
	};
	/**
	 * A double holds 53 bits of precision, so longs beyond 2^53 may round; for example,
	 * 9007199254740993 becomes 9007199254740992.0.
	 */
	public static final TypeConverter<Long, Double> LONG_TO_DOUBLE = new SimpleGeneratableTypeConverterAdapter<Long, Double>() {
		@Override
		public Double convert(Long obj) { return obj.doubleValue(); }
		@Override
		public ReadableType<?> generateCode(CodeBuilder builder, ReadableType<?> valueSymbol) throws CodeBuildException {
			return valueSymbol.unboxed().cast(double.class).boxed();
		}
	};
	/**
	 * A float holds 24 bits of precision, so larger values are rounded; for example, 16777217
	 * becomes 16777216.0f. The same rounding applies to INTEGER_TO_FLOAT below.
	 */
	public static final TypeConverter<Long, Float> LONG_TO_FLOAT = new SimpleGeneratableTypeConverterAdapter<Long, Float>() {
		@Override
		public Float convert(Long obj) { return obj.floatValue(); }
		@Override
		public ReadableType<?> generateCode(CodeBuilder builder, ReadableType<?> valueSymbol) throws CodeBuildException {
			return valueSymbol.unboxed().cast(float.class).boxed();
		}
	};
	public static final TypeConverter<Integer, Float> INTEGER_TO_FLOAT = new SimpleGeneratableTypeConverterAdapter<Integer, Float>() {
		@Override
		public Float convert(Integer obj) { return obj.floatValue(); }
		@Override
		public ReadableType<?> generateCode(CodeBuilder builder, ReadableType<?> valueSymbol) throws CodeBuildException {
			return valueSymbol.unboxed().cast(float.class).boxed();
		}
	};
	/**
	 * intValue follows Java's double-to-int narrowing: fractions are truncated toward zero (2.9
	 * gives 2 and -2.9 gives -2), NaN gives 0, and values outside the int range clamp to
	 * Integer.MIN_VALUE or Integer.MAX_VALUE. The generated code calls the same method.
	 */
	public static final TypeConverter<Double, Integer> DOUBLE_TO_INTEGER = new SimpleGeneratableTypeConverterAdapter<Double, Integer>() {
		@Override
		public Integer convert(Double obj) { return obj.intValue(); }
		@Override
		public ReadableType<?> generateCode(CodeBuilder builder, ReadableType<?> valueSymbol) throws CodeBuildException {
			return valueSymbol.call("intValue").canNotBeNull().boxed();
		}
	};
	/**
	 * Uses the same truncation rules as DOUBLE_TO_INTEGER but against the long range, so 1e19
	 * becomes Long.MAX_VALUE.
	 */
	public static final TypeConverter<Double, Long> DOUBLE_TO_LONG = new SimpleGeneratableTypeConverterAdapter<Double, Long>() {
		@Override
		public Long convert(Double obj) { return obj.longValue(); }
		@Override
		public ReadableType<?> generateCode(CodeBuilder builder, ReadableType<?> valueSymbol) throws CodeBuildException {
			return valueSymbol.call("longValue").canNotBeNull().boxed();
		}
	};

}
