/*
 * Converts between java.util.Date and the Joda-Time DateTime, LocalDate and LocalTime types in
 * both directions. Each converter is a static constant that pairs a runtime convert method with a
 * generateCode method. generateCode builds a Java expression that makes the same calls on a value
 * symbol, and registerConverters adds ten of these constants to a container keyed by source and
 * target class. The two converters into DateTime from LocalDate or LocalTime also receive the
 * property's current value and reuse its other half, time or date, when it is present.
 */
package fi.quanevel.dtoconverter.typeconverter.suite;

import fi.quanevel.dtoconverter.codebuilding.CodeBuildException;
import fi.quanevel.dtoconverter.codebuilding.CodeBuilder;
import fi.quanevel.dtoconverter.codebuilding.ReadableType;
import fi.quanevel.dtoconverter.typeconverter.GeneratableTypeConverterAdapter;
import fi.quanevel.dtoconverter.typeconverter.SimpleGeneratableTypeConverterAdapter;
import fi.quanevel.dtoconverter.typeconverter.TypeConversionContainer;
import fi.quanevel.dtoconverter.typeconverter.TypeConversionSuite;
import fi.quanevel.dtoconverter.typeconverter.TypeConverter;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.base.AbstractDateTime;

/**
 * A module which contains conversions between Joda-Time types and {@link Date}.
 */
public class JodaDateTypeConversionSuite implements TypeConversionSuite {

	/**
	 * Registers converters to given {@code container}.
	 * @param container Collection of converters.
	 */
	@Override
	public void registerConverters(TypeConversionContainer container) {
		// The entry into Date is keyed on AbstractDateTime, while the entry out of Date targets
		// DateTime itself, so the two directions are not registered on the same class.
		container
			.add(AbstractDateTime.class, Date.class, DATETIME_TO_DATE)
			.add(LocalDate.class, Date.class, LOCALDATE_TO_DATE)
			.add(LocalTime.class, Date.class, LOCALTIME_TO_DATE)
			.add(Date.class, LocalTime.class, DATE_TO_LOCALTIME)
			.add(Date.class, LocalDate.class, DATE_TO_LOCALDATE)
			.add(Date.class, DateTime.class, DATE_TO_DATETIME)
			.add(DateTime.class, LocalTime.class, DATETIME_TO_LOCALTIME)
			.add(DateTime.class, LocalDate.class, DATETIME_TO_LOCALDATE)
			.add(LocalDate.class, DateTime.class, LOCALDATE_TO_DATETIME)
			.add(LocalTime.class, DateTime.class, LOCALTIME_TO_DATETIME);
	}
	
	public static final TypeConverter<AbstractDateTime, Date> DATETIME_TO_DATE = new SimpleGeneratableTypeConverterAdapter<AbstractDateTime, Date>() {
		@Override
		public Date convert(AbstractDateTime obj) { return obj.toDate(); }
		@Override
		public ReadableType<?> generateCode(CodeBuilder builder, ReadableType<?> valueSymbol) throws CodeBuildException {
			return valueSymbol.call("toDate").canNotBeNull();
		}
	};
	public static final TypeConverter<LocalDate, Date> LOCALDATE_TO_DATE = new SimpleGeneratableTypeConverterAdapter<LocalDate, Date>() {
		@Override
		public Date convert(LocalDate obj) { return obj.toDate(); }
		@Override
		public ReadableType<?> generateCode(CodeBuilder builder, ReadableType<?> valueSymbol) throws CodeBuildException {
			return valueSymbol.call("toDate").canNotBeNull();
		}
	};
	/**
	 * A LocalTime carries no date, so toDateTimeToday places it on today's date in the default
	 * time zone before toDate is taken; the generated expression chains the same two calls.
	 */
	public static final TypeConverter<LocalTime, Date> LOCALTIME_TO_DATE = new SimpleGeneratableTypeConverterAdapter<LocalTime, Date>() {
		@Override
		public Date convert(LocalTime obj) { return obj.toDateTimeToday().toDate(); }
		@Override
		public ReadableType<?> generateCode(CodeBuilder builder, ReadableType<?> valueSymbol) throws CodeBuildException {
			return valueSymbol.call("toDateTimeToday").canNotBeNull().call("toDate").canNotBeNull();
		}
	};
	public static final TypeConverter<Date, LocalTime> DATE_TO_LOCALTIME = new SimpleGeneratableTypeConverterAdapter<Date, LocalTime>() {
		@Override
		public LocalTime convert(Date obj) { return LocalTime.fromDateFields(obj); }
		@Override
		public ReadableType<?> generateCode(CodeBuilder builder, ReadableType<?> valueSymbol) throws CodeBuildException {
			return builder.subBuilder(LocalTime.class)
					.append("org.joda.time.LocalTime.fromDateFields(").append(valueSymbol)
					.append(")")
					.canNotBeNull();
		}
	};
	public static final TypeConverter<Date, LocalDate> DATE_TO_LOCALDATE = new SimpleGeneratableTypeConverterAdapter<Date, LocalDate>() {
		@Override
		public LocalDate convert(Date obj) { return LocalDate.fromDateFields(obj); }
		@Override
		public ReadableType<?> generateCode(CodeBuilder builder, ReadableType<?> valueSymbol) throws CodeBuildException {
			return builder.subBuilder(LocalDate.class)
					.append("org.joda.time.LocalDate.fromDateFields(").append(valueSymbol)
					.append(")")
					.canNotBeNull();
		}
	};
	/**
	 * Reads the Date's fields twice, once as a LocalDate and once as a LocalTime, and joins them
	 * with LocalDate.toDateTime(LocalTime); in the emitted code, valueSymbol therefore appears
	 * inside both fromDateFields calls.
	 */
	public static final TypeConverter<Date, DateTime> DATE_TO_DATETIME = new SimpleGeneratableTypeConverterAdapter<Date, DateTime>() {
		@Override
		public DateTime convert(Date obj) { return LocalDate.fromDateFields(obj).toDateTime(LocalTime.fromDateFields(obj)); }
		@Override
		public ReadableType<?> generateCode(CodeBuilder builder, ReadableType<?> valueSymbol) throws CodeBuildException {
			return builder.subBuilder(LocalDate.class)
					.append("org.joda.time.LocalDate.fromDateFields(")
					.append(valueSymbol).append(")")
					.canNotBeNull()
					.call("toDateTime", builder.subBuilder(LocalTime.class)
							.append("org.joda.time.LocalTime.fromDateFields(").append(valueSymbol).append(")"))
					.canNotBeNull();
		}
	};
	
	/**
	 * Drops the date part and keeps the time of day as the DateTime itself shows it;
	 * DATETIME_TO_LOCALDATE below does the reverse and keeps only the date.
	 */
	public static final TypeConverter<DateTime, LocalTime> DATETIME_TO_LOCALTIME = new SimpleGeneratableTypeConverterAdapter<DateTime, LocalTime>() {
		@Override
		public LocalTime convert(DateTime obj) { return obj.toLocalTime(); }
		@Override
		public ReadableType<?> generateCode(CodeBuilder builder, ReadableType<?> valueSymbol) throws CodeBuildException {
			return valueSymbol.call("toLocalTime").canNotBeNull();
		}
	};
	public static final TypeConverter<DateTime, LocalDate> DATETIME_TO_LOCALDATE = new SimpleGeneratableTypeConverterAdapter<DateTime, LocalDate>() {
		@Override
		public LocalDate convert(DateTime obj) { return obj.toLocalDate(); }
		@Override
		public ReadableType<?> generateCode(CodeBuilder builder, ReadableType<?> valueSymbol) throws CodeBuildException {
			return valueSymbol.call("toLocalDate").canNotBeNull();
		}
	};
	
	/**
	 * Takes the time of day from the property's current DateTime when one exists, and otherwise
	 * from new LocalTime(), the current time; for example, a LocalDate applied over a current
	 * value at 14:30 yields that date at 14:30.
	 */
	public static final TypeConverter<LocalDate, DateTime> LOCALDATE_TO_DATETIME = new GeneratableTypeConverterAdapter<LocalDate, DateTime>() {
		@Override
		public DateTime convert(LocalDate obj, DateTime currentValue) { return obj.toDateTime(currentValue != null ? currentValue.toLocalTime() : new LocalTime()); }
		@Override
		public ReadableType<?> generateCode(CodeBuilder builder, ReadableType<?> valueSymbol,
				ReadableType<?> currentValueSymbol) throws CodeBuildException {
			// Emits value.toDateTime(current != null ? current.toLocalTime() : new LocalTime()),
			// the same branch that convert takes, so generated and runtime conversion agree.
			return valueSymbol.call("toDateTime",
					builder.subBuilder(LocalTime.class)
						.append(currentValueSymbol).append(" != null ").append(" ? ")
						.append(currentValueSymbol.canNotBeNull().call("toLocalTime").canNotBeNull())
						.append(" : ").append(new ReadableType.Constructor(LocalTime.class)))
					.canNotBeNull();
		}
	};
	
	/**
	 * Counterpart of the converter above: it keeps the date of the current value and puts the new
	 * time on it, or falls back to today's date when the property has no current value yet.
	 */
	public static final TypeConverter<LocalTime, DateTime> LOCALTIME_TO_DATETIME = new GeneratableTypeConverterAdapter<LocalTime, DateTime>() {
		@Override
		public DateTime convert(LocalTime obj, DateTime currentValue) {
			return currentValue != null ? currentValue.toLocalDate().toDateTime(obj) : obj.toDateTimeToday();
		}
		@Override
		public ReadableType<?> generateCode(CodeBuilder builder, ReadableType<?> valueSymbol,
				ReadableType<?> currentValueSymbol) throws CodeBuildException {
			// The emitted ternary tests currentValueSymbol for null before calling toLocalDate on
			// it, which is the same guard that convert applies.
			return builder.subBuilder(DateTime.class)
					.append(currentValueSymbol).append(" != null ").append(" ? ")
					.append(currentValueSymbol.canNotBeNull()
							.call("toLocalDate").canNotBeNull()
							.call("toDateTime", valueSymbol).canNotBeNull())
					.append(" : ")
					.append(valueSymbol.call("toDateTimeToday").canNotBeNull())
					.canNotBeNull();
		}
	};

}
