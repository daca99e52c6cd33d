/*
 * Tests conversion between fields of the same name but different types, and the rules that decide
 * whether and how a field is copied. Covered cases: numbers and strings both ways, direction
 * limits set by DtoNotImported and DtoNotExported, Joda and java.util dates, custom converters
 * that read extra call arguments, field converters set by DtoConverted, converter lookup by most
 * specific source type, arrays and enums. Most tests register nothing and rely on the converter's
 * built-in conversions.
 */
package fi.quanevel.dtoconverter;

import static junit.framework.Assert.assertNotNull;

import fi.quanevel.dtoconverter.annotation.DtoConversion;
import fi.quanevel.dtoconverter.annotation.DtoConverted;
import fi.quanevel.dtoconverter.annotation.DtoNotExported;
import fi.quanevel.dtoconverter.annotation.DtoNotImported;
import fi.quanevel.dtoconverter.data.dto.DoubleContainer;
import fi.quanevel.dtoconverter.data.dto.IntegerContainer;
import fi.quanevel.dtoconverter.reflection.PropertyConversionContext;
import fi.quanevel.dtoconverter.typeconverter.DefaultTypeConversionContainer;
import fi.quanevel.dtoconverter.typeconverter.TypeConverterAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.Assert;
import org.junit.Test;

public class TypeConversionsTest extends AbstractDtoConverterTest {

	public TypeConversionsTest(ImplementationType testedConverter) {
		super(testedConverter);
	}

	@Test
	public void testConvertLongToString() {
		// The annotation is only on LongContainer, yet the test expects copying both ways: Long 20
		// becomes "20", then "30" becomes Long 30.
		LongContainer l = new LongContainer();
		l.field = 20L;
		StringContainer s = new StringContainer();
		converter.convert(l, s);
		Assert.assertEquals(s.field, "20");
		
		s.field = "30";
		converter.convert(s, l);
		Assert.assertEquals(l.field, new Long(30));
		
		// A null source value must overwrite the old value with null rather than be skipped.
		s.field = null;
		converter.convert(s, l);
		Assert.assertNull(l.field);
	}
	
	@Test
	public void testConvertLongToStringOnlyExport() {
		LongContainerOnlyOut l = new LongContainerOnlyOut();
		l.field = 20L;
		StringContainer s = new StringContainer();
		
		s.field = "30";
		// DtoNotImported stops writes into l, so l.field stays 20, while export to s still works.
		converter.convert(s, l);
		Assert.assertEquals(l.field, new Long(20));
		
		converter.convert(l, s);
		Assert.assertEquals(s.field, "20");
		
		l.field = null;
		converter.convert(l, s);
		Assert.assertNull(s.field);
	}

	@Test
	public void testConvertLongToStringOnlyImport() {
		LongContainerOnlyIn l = new LongContainerOnlyIn();
		l.field = 20L;
		StringContainer s = new StringContainer();
		
		s.field = "30";
		converter.convert(s, l);
		Assert.assertEquals(l.field, new Long(30));
		
		l.field = 20L;
		// DtoNotExported stops reads from l, so s.field keeps "30" even though l.field is 20.
		converter.convert(l, s);
		Assert.assertEquals(s.field, "30");
		
		s.field = null;
		converter.convert(s, l);
		Assert.assertNull(l.field);
	}

	@Test
	public void testDoNotConvert() {
		LongContainerNoConversion l = new LongContainerNoConversion();
		StringContainer s = new StringContainer();
		
		l.field = 20L;
		// Neither class is annotated, so matching names alone do not cause a copy.
		converter.convert(l, s);
		Assert.assertNull(s.field);
		ObjectContainer o = new ObjectContainer();
		o.field = 20L;
		Assert.assertNull(converter.convert(o, s).field);
	}
	
	public static class LongContainer {
		@DtoConversion
		public Long field;
	}
	
	public static class StringContainer {
		public String field;
	}
	
	public static class LongContainerOnlyOut {
		@DtoNotImported
		public Long field;
	}

	public static class LongContainerOnlyIn {
		@DtoNotExported
		public Long field;
	}
	
	public static class LongContainerNoConversion {
		public Long field;
	}

	public static class ObjectContainer {
		public Object field;
	}
	
	@Test
	public void testDateConversions() {
		// Uses the current instant; each round trip must give back the same instant, shifted by
		// the change made in between.
		DateTime dt = new DateTime();
		
		DateContainer date = new DateContainer();
		date.date = dt.toDate();
		DateTimeContainer dtc = converter.convert(date, new DateTimeContainer());
		Assert.assertEquals(dtc.date, dt);
		dtc.date = dtc.date.plusDays(1);
		converter.convert(dtc, date);
		Assert.assertEquals(date.date, dt.plusDays(1).toDate());
		
		date.date = dt.toDate();
		LocalTimeContainer ltc = converter.convert(date, new LocalTimeContainer());
		Assert.assertEquals(ltc.date, dt.toLocalTime());
		ltc.date = ltc.date.plusHours(1);
		converter.convert(ltc, date);
		// Going from LocalTime back to Date, the test expects today's date with the adjusted time.
		Assert.assertEquals(date.date, ltc.date.toDateTimeToday().toDate());
		
		date.date = dt.toDate();
		LocalDateContainer ldc = converter.convert(date, new LocalDateContainer());
		Assert.assertEquals(ldc.date, dt.toLocalDate());
		ldc.date = ldc.date.plusDays(1);
		converter.convert(ldc, date);
		Assert.assertEquals(date.date, dt.plusDays(1).toLocalDate().toDate());
		
		date.date = null;
		// A null Date clears the LocalDate field.
		converter.convert(date, ldc);
		Assert.assertNull(ldc.date);
	}

	@Test 
	public void testCombinedDateTimeConversion() {
		LocalTime time = new LocalTime(12, 0);
		LocalDate day = new LocalDate().minusDays(1);

		DateTimeContainer combined = new DateTimeContainer();
		// Yesterday at 12:00; the DTO splits this one DateTime into a LocalTime and a LocalDate.
		combined.date = day.toDateTime(time);

		DateAndTimeContainerDto dto = converter.convert(combined, new DateAndTimeContainerDto());

		Assert.assertEquals(dto.time.getMinuteOfHour(), time.getMinuteOfHour());
		Assert.assertEquals(dto.date.getDayOfMonth(), day.getDayOfMonth());

		dto.time = time = new LocalTime(13, 30);
		dto.date = day = new LocalDate().plusDays(1);

		// Both DTO fields write to combined.date; the test expects the day from dto.date and the
		// minute from dto.time to both survive, so one write must not erase the other.
		converter.convert(dto, combined);

		Assert.assertEquals(combined.date.getDayOfMonth(), day.getDayOfMonth());
		Assert.assertEquals(combined.date.getMinuteOfHour(), time.getMinuteOfHour());
	}
	
	public static class DateAndTimeContainerDto {
		/**
		 * path="date" maps this field to the source's date property, the same one the date field
		 * below uses.
		 */
		@DtoConversion(path="date")
		public LocalTime time;
		@DtoConversion
		public LocalDate date;
	}
	
	public static class DateContainer {
		@DtoConversion
		public Date date;
	}
	
	public static class DateTimeContainer {
		public DateTime date;
	}
	
	public static class LocalDateContainer {
		public LocalDate date;
	}
	
	public static class LocalTimeContainer {
		public LocalTime date;
	}
	
	@Test
	public void testStringAndIntegerOrDoubleConversions() {
		StringFieldContainer s = new StringFieldContainer();
		s.field = "20";
		DoubleContainer d = converter.convert(s, new DoubleContainer());
		Assert.assertEquals(d.field, new Double(20));
		
		s.field = "20.1";
		converter.convert(s, d);
		Assert.assertEquals(d.field, new Double(20.1));
		
		s.field = "foo";
		// Called before each conversion the test expects to fail.
		noFailureReporting();
		try {
			converter.convert(s, d);
			Assert.fail("Should have thrown something");
		} catch (Throwable e) {}
		
		s.field = "232323";
		IntegerContainer i = converter.convert(s, new IntegerContainer());
		Assert.assertEquals(i.field, new Integer(232323));
		
		s.field = "-50";
		converter.convert(s, i);
		Assert.assertEquals(i.field, new Integer(-50));
	}

	public class StringFieldContainer {
		@DtoConversion
		public String field;
	}

	/**
	 * Reads the first String among the call arguments as a language code and formats the date in
	 * that locale's DEFAULT style. Worked: arguments ("fi", "foo") give "fi" and "1.1.2000";
	 * arguments (23, "en", null) skip the Integer, giving "en" and "Jan 1, 2000". With no String
	 * argument it throws IllegalArgumentException.
	 */
	protected static final TypeConverterAdapter<LocalDate, String> DATE_LOCALIZER = 
			new TypeConverterAdapter<LocalDate, String>() {
		
		@Override public String convert(LocalDate obj,
				PropertyConversionContext context, String oldValue,
				ConversionCall call) {
			if (countParametersOfType(String.class, call) > 0) {
				String langCode = parameterOfType(String.class, 0, call);
				DateFormat df = DateFormat.getDateInstance(DateFormat.DEFAULT, new Locale(langCode));
				return df.format(obj.toDate());
			}
			throw new IllegalArgumentException("Date pattern missing!");
		}
		
	};

	@Test
	public void testCustomerParametrizedConverter() {
		LocalDateContainer dateContainer = new LocalDateContainer();
		dateContainer.date = new LocalDate(2000, 1, 1);
		
		converter.registerTypeConversion(LocalDate.class, String.class, DATE_LOCALIZER);
		
		LocalizedDateContainerDto dto = 
				converter.convert(dateContainer, 
						new LocalizedDateContainerDto(), "fi", "foo");
		Assert.assertEquals(dto.localizedDate, "1.1.2000");
		dto = converter.convert(dateContainer, 
				new LocalizedDateContainerDto(), 23, "en", null);
		Assert.assertEquals(dto.localizedDate, "Jan 1, 2000");
		noFailureReporting();
		try {
			// No arguments are given, so DATE_LOCALIZER throws; the test expects the
			// IllegalArgumentException to reach the caller as that type.
			converter.convert(dateContainer, new LocalizedDateContainerDto());
			Assert.fail("Should fail conversion!");
		} catch (IllegalArgumentException e) {}
	}
	
	@Test
	public void testCollectionConversionParameters() {
		LocalDateContainer dateContainer = new LocalDateContainer();
		dateContainer.date = new LocalDate(2000, 1, 1);
		MultipleLocalDateContainer container = new MultipleLocalDateContainer();
		container.dtos.add(dateContainer);
		
		// The "fi" argument must reach the converters for the elements inside the list, not only
		// the top-level object.
		converter.registerTypeConversion(LocalDate.class, String.class, DATE_LOCALIZER);
		MultipleLocalizedDateContainerDto multipleDates = 
				converter.convert(container, 
						new MultipleLocalizedDateContainerDto(), "fi");
		
		Assert.assertEquals(1, multipleDates.dtos.size());
		Assert.assertEquals(multipleDates.dtos.get(0).localizedDate, "1.1.2000");
	}

	public static class MultipleLocalDateContainer {
		@DtoConversion
		public List<LocalDateContainer> dtos = new ArrayList<TypeConversionsTest.LocalDateContainer>();
	}
	
	public static class MultipleLocalizedDateContainerDto {
		@DtoConversion
		public List<LocalizedDateContainerDto> dtos = new ArrayList<TypeConversionsTest.LocalizedDateContainerDto>();
	}
	
	public static class LocalizedDateContainerDto {
		/**
		 * Maps this String field to the source's LocalDate date, so the registered
		 * LocalDate-to-String converter is the one applied.
		 */
		@DtoConversion(path="date")
		public String localizedDate;
	}
	
	@Test
	public void testDtoFieldConverterAppliedBothWays() {
		GenreContainer entity = new GenreContainer();
		entity.genre = "sf";
		// The export converter runs from entity to DTO ("sf" to "SF"), and the import converter
		// from DTO to entity ("novel" to "NOVEL").
		Assert.assertEquals("SF", converter.convert(entity, new GenreContainerDto()).genre);
		GenreContainerDto dto = new GenreContainerDto();
		dto.genre = "novel";
		Assert.assertEquals("NOVEL", converter.convert(dto, entity).genre);
	}

	public static class GenreContainer {
		public String genre;
	}

	public static class GenreContainerDto {
		@DtoConverted(exportConverterClass = UpperCaseConverter.class, importConverterClass = UpperCaseConverter.class)
		public String genre;
	}

	public static class UpperCaseConverter extends TypeConverterAdapter<String, String> {
		@Override public String convert(String obj, PropertyConversionContext context, String oldValue,
				ConversionCall call) {
			return obj.toUpperCase();
		}
	}

	@Test
	public void testMostSpecificSourceTypeConverter() {
		// The instance initializer replaces typeConverters with a LinkedHashMap, which keeps
		// insertion order, so Number is registered before Integer.
		DefaultTypeConversionContainer container = new DefaultTypeConversionContainer() { {
			typeConverters = new LinkedHashMap<>();
		} };
		// Empty anonymous subclasses are used only for their identity in assertSame.
		TypeConverterAdapter<Integer, String> forInteger = new TypeConverterAdapter<Integer, String>() { };
		container.add(Number.class, String.class, new TypeConverterAdapter<Number, String>() { });
		container.add(String.class, String.class, new UpperCaseConverter());
		container.add(Integer.class, String.class, forInteger);
		// Number was added first and also matches Integer, so getting forInteger back shows that
		// the most specific source type wins over registration order.
		Assert.assertSame(forInteger, container.findConverter(Integer.class, String.class, null));
	}

	@Test
	public void testConstructWithParameters() {
		LocalDateContainer dateContainer = new LocalDateContainer();
		dateContainer.date = new LocalDate(2000, 1, 1);
		converter.registerTypeConversion(LocalDate.class, String.class, DATE_LOCALIZER);
		LocalizedDateContainerDto dto =
				converter.construct(dateContainer, LocalizedDateContainerDto.class, "fi");
		Assert.assertEquals(dto.localizedDate, "1.1.2000");
	}

	@Test
	public void testArrayOfValuesConversion() {
		IntegersContainer ic = new IntegersContainer();
		ic.values = new Integer[] {1,2,3};
		
		StringsContainer sc = converter.convert(ic, new StringsContainer());
		assertNotNull(sc.values);
		// Each Integer is converted to a String element by element, and the array length is kept.
		Assert.assertEquals(ic.values.length, sc.values.length);
		Assert.assertEquals(sc.values[0], "1");
		Assert.assertEquals(sc.values[2], "3");
	}
	
	public static class IntegersContainer {
		@DtoConversion
		public Integer[] values;
	}
	
	public static class StringsContainer {
		public String[] values;
	}
	
	/**
	 * BAR has no counterpart in TargetEnum, which the failing by-name tests below rely on.
	 */
	public static enum SourceEnum {
		FOO,
		BAR
	}
	
	public static enum TargetEnum {
		FOO
	}
	
	public static class SourceEnumContainer {
		public SourceEnum type;
	}
	
	public static class TargetEnumContainer {
		@DtoConversion
		public TargetEnum type;
	}
	
	public static class EnumStringContainer {
		@DtoConversion
		public String type;
	}
	
	@Test
	public void testEnumByNameConversion() {
		SourceEnumContainer src = new SourceEnumContainer();
		src.type = SourceEnum.FOO;
		TargetEnumContainer target = converter.convert(src, new TargetEnumContainer());
		Assert.assertEquals(TargetEnum.FOO, target.type);
	}
	
	@Test
	public void testStringToEnum() {
		EnumStringContainer container = new EnumStringContainer();
		container.type = "FOO";
		TargetEnumContainer target = converter.convert(container, new TargetEnumContainer());
		Assert.assertEquals(TargetEnum.FOO, target.type);
		
		// SourceEnumContainer has no annotation, but the String field of EnumStringContainer does,
		// and "FOO" still maps to SourceEnum.FOO.
		SourceEnumContainer src = converter.convert(container, new SourceEnumContainer());
		Assert.assertEquals(SourceEnum.FOO, src.type);
	}
	
	@Test(expected=IllegalArgumentException.class)
	public void testEnumByNameConversionNonExisting() {
		noFailureReporting();
		SourceEnumContainer src = new SourceEnumContainer();
		src.type = SourceEnum.BAR;
		// Matching is by constant name, so BAR has nowhere to go and IllegalArgumentException is
		// expected.
		converter.convert(src, new TargetEnumContainer());
	}
	
	@Test(expected=IllegalArgumentException.class)
	public void testEnumByNameStringConversionNonExisting() {
		noFailureReporting();
		EnumStringContainer container = new EnumStringContainer();
		container.type = "BAR";
		// The same by-name rule applies to strings: "BAR" names no TargetEnum constant.
		converter.convert(container, new TargetEnumContainer());
	}
	
}
