/*
 * Checks the aggregation API: a source holds a list, or an array, of one-field holders, and each
 * DTO field is set by reducing the values found under a path such as "values.field" with the
 * aggregate its annotation names. The class-level path on each DTO gives the path, and each
 * field's annotation picks the reduction. The parameterized base class runs every test once per
 * converter implementation and builds a fresh converter before each test. CustomConcatenator is
 * named by the custom fields and gets its prefix, separator and suffix as custom parameters.
 */
package fi.quanevel.dtoconverter;

import fi.quanevel.dtoconverter.aggregate.AggregationParameters;
import fi.quanevel.dtoconverter.aggregate.DtoAggregatorAdapter;
import fi.quanevel.dtoconverter.annotation.DtoAggregate;
import fi.quanevel.dtoconverter.annotation.DtoConversion;
import fi.quanevel.dtoconverter.annotation.DtoConversion.Aggregate;
import fi.quanevel.dtoconverter.data.dto.DoubleContainer;
import fi.quanevel.dtoconverter.data.dto.IntegerContainer;
import fi.quanevel.dtoconverter.reflection.PropertyConversionContext;
import fi.quanevel.dtoconverter.reflection.TargetProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * The test for aggregation API.
 */
public class AggregationTest extends AbstractDtoConverterTest {

	/**
	 * Receives one implementation type per run, taken from the base class's parameters().
	 */
	public AggregationTest(ImplementationType testedConverter) {
		super(testedConverter);
	}


	/**
	 * Tests aggregation of DTO fields.
	 */
	@Test
	public void testAggregation() {
		// With -1.0 and 15.4 the expected results are sum 14.4 and average (-1.0 + 15.4) / 2 =
		// 7.2.
		DoublesContainer doubles = new DoublesContainer();
		doubles.add(-1.0);
		doubles.add(15.4);
		IntegersContainer integers = new IntegersContainer();
		integers.add(3);
		integers.add(4);
		integers.add(-2);
		integers.add(0);
		// add(null) stores a holder whose field is null, while the next line stores a null element
		// itself; both count toward size 6, and neither counts toward valueCount 4.
		integers.add(null);
		integers.values.add(null);
		IntegersContainer empty = new IntegersContainer();

		// Doubles to double aggregate.
		AggregationsDto doublesAgg = converter.convert(doubles, new AggregationsDto(), new Object[0]);
		Assert.assertEquals(doublesAgg.avg, new Double(7.2));
		Assert.assertEquals(doublesAgg.sum, new Double(14.4));
		Assert.assertEquals(doublesAgg.maxValue, new Double(15.4));
		Assert.assertEquals(doublesAgg.minValue, new Double(-1.0));
		Assert.assertEquals(doublesAgg.size, new Integer(2));
		Assert.assertEquals(doublesAgg.valueCount, new Integer(2));
		// With two values the test expects the upper one, 15.4, as the median.
		Assert.assertEquals(doublesAgg.med, new Double(15.4));
		Assert.assertEquals(doublesAgg.first, new Double(-1.0));
		// The last field is a String, so the test expects the number converted to its text form.
		Assert.assertEquals(doublesAgg.last, "15.4");
		Assert.assertEquals(doublesAgg.concat, "-1.0, 15.4");
		// The separator here is a backslash, a double quote and a newline, as the Java literal on
		// the field's annotation spells them.
		Assert.assertEquals(doublesAgg.concatEscaped, "-1.0\\\"\n15.4");
		Assert.assertEquals(doublesAgg.custom, "(-1.0, 15.4)");

		// Integers to double aggregate.
		AggregationsDto integersAgg = converter.convert(integers, new AggregationsDto(), new Object[0]);
		// Only the four non-null values count: (3 + 4 - 2 + 0) / 4 = 1.25, and their sum is 5.0.
		Assert.assertEquals(integersAgg.avg, new Double(1.25));
		Assert.assertEquals(integersAgg.sum, new Double(5.0));
		Assert.assertEquals(integersAgg.maxValue, new Double(4.0));
		Assert.assertEquals(integersAgg.minValue, new Double(-2.0));
		Assert.assertEquals(integersAgg.valueCount, new Integer(4));
		Assert.assertEquals(integersAgg.med, new Double(-2.0));
		Assert.assertEquals(integersAgg.first, new Double(3.0));
		// The last element is null, so LAST yields null rather than skipping back to a non-null
		// value.
		Assert.assertEquals(integersAgg.last, null);
		Assert.assertEquals(integersAgg.size, new Integer(6));
		// Both kinds of null, a null field and a null element, show up as "null" in the joined
		// text.
		Assert.assertEquals(integersAgg.concat, "3, 4, -2, 0, null, null");
		Assert.assertEquals(integersAgg.custom, "(3, 4, -2, 0, null, null)");

		// With empty collection.
		AggregationsDto emptyAgg = converter.convert(empty, new AggregationsDto(), new Object[0]);
		// On an empty source the wrapper fields for average, min, max, median, first and last stay
		// null, while sum is 0.0, counts are 0 and CONCAT gives "".
		Assert.assertEquals(emptyAgg.avg, null);
		Assert.assertEquals(emptyAgg.sum, new Double(0.0));
		Assert.assertEquals(emptyAgg.maxValue, null);
		Assert.assertEquals(emptyAgg.minValue, null);
		Assert.assertEquals(emptyAgg.size, new Integer(0));
		Assert.assertEquals(emptyAgg.valueCount, new Integer(0));
		Assert.assertEquals(emptyAgg.med, null);
		Assert.assertEquals(emptyAgg.first, null);
		Assert.assertEquals(emptyAgg.last, null);
		Assert.assertEquals(emptyAgg.concat, "");
		Assert.assertEquals(emptyAgg.custom, "()");
		// The same empty source written into primitive fields yields 0 wherever the wrapper DTO
		// got null.
		AggregationsHardTypesDto hardEmpty = converter.convert(empty, new AggregationsHardTypesDto(), new Object[0]);
		Assert.assertEquals(new Double(hardEmpty.avg), new Double(0.0));
		Assert.assertEquals(new Double(hardEmpty.sum), new Double(0.0));
		Assert.assertEquals(new Double(hardEmpty.maxValue), new Double(0.0));
		Assert.assertEquals(new Double(hardEmpty.minValue), new Double(0.0));
		Assert.assertEquals(new Double(hardEmpty.med), new Double(0.0));
		Assert.assertEquals(new Double(hardEmpty.first), new Double(0.0));
		Assert.assertEquals(new Double(hardEmpty.last), new Double(0.0));
		Assert.assertEquals(new Integer(hardEmpty.size), new Integer(0));
		Assert.assertEquals(new Integer(hardEmpty.valueCount), new Integer(0));
		Assert.assertEquals(hardEmpty.concat, "");
		Assert.assertEquals(hardEmpty.custom, "()");
	}
	
	/**
	 * Tests aggregation of an array source.
	 */
	@Test
	public void testAggregationOfArray() {
		// Integer values 3 and 4 in an array are expected to sum to 7.0; this call uses the
		// two-argument convert.
		IntegerArrayContainer source = new IntegerArrayContainer();
		source.values = new Integer[] {3, 4};
		Assert.assertEquals(new Double(7.0), converter.convert(source, new ArraySumDto()).sum);
	}

	public static class IntegerArrayContainer {
		public Integer[] values;
	}

	public static class ArraySumDto {
		/**
		 * The path sits on the field itself, so the array elements are aggregated directly without
		 * a class-level path.
		 */
		@DtoConversion(path = "values", aggregate = Aggregate.SUM)
		public Double sum;
	}

	/**
	 * Container class containing DoubleContainers.
	 */
	public static class DoublesContainer {
		/**
		 * add wraps each value in a DoubleContainer so that the path "values.field" reaches it.
		 */
		public List<DoubleContainer> values = new ArrayList<DoubleContainer>();
		public void add(Double d) {
			DoubleContainer dc = new DoubleContainer();
			dc.field = d;
			values.add(dc);
		}
	}

	/**
	 * Container class containing IntegerContainers.
	 */
	public static class IntegersContainer {
		/**
		 * add wraps each value in an IntegerContainer; a null argument still adds a holder.
		 */
		public List<IntegerContainer> values = new ArrayList<IntegerContainer>();
		public void add(Integer i) {
			IntegerContainer ic = new IntegerContainer();
			ic.field = i;
			values.add(ic);
		}
	}
	
	
	/**
	 * Single double aggregate.
	 */
	@DtoConversion(path="values.field")
	public class SingleAggregationDto {
		@DtoConversion(aggregate = Aggregate.MIN)
		public Double minValue;		
	}
	
	/**
	 * All aggregate types into wrapper typed fields.
	 */
	@DtoConversion(path="values.field")
	public class AggregationsDto {
		/**
		 * DtoAggregate is used here as the alternative to the aggregate attribute of
		 * DtoConversion.
		 */
		@DtoAggregate(Aggregate.MIN)
		public Double minValue;
		@DtoConversion(aggregate = Aggregate.MAX)
		public Double maxValue;
		@DtoConversion(aggregate = Aggregate.AVG)
		public Double avg;
		@DtoConversion(aggregate = Aggregate.SUM)
		public Double sum;
		@DtoConversion(aggregate = Aggregate.SIZE)
		public Integer size;
		@DtoConversion(aggregate = Aggregate.VALUE_COUNT)
		public Integer valueCount;
		@DtoConversion(aggregate = Aggregate.FIRST)
		public Double first;
		@DtoConversion(aggregate = Aggregate.LAST)
		public String last;
		@DtoConversion(aggregate = Aggregate.MED)
		public Double med;
		/**
		 * For CONCAT the single aggregation parameter is the separator placed between values.
		 */
		@DtoConversion(aggregate = Aggregate.CONCAT, aggregationParameters=", ")
		public String concat;
		@DtoConversion(aggregate = Aggregate.CONCAT, aggregationParameters="\\\"\n")
		public String concatEscaped;
		/**
		 * The three parameters are handed to CustomConcatenator as prefix, separator and suffix.
		 */
		@DtoConversion(aggregate = Aggregate.CUSTOM, aggregatorClass=CustomConcatenator.class,
				aggregationParameters={"(", ", ", ")"})
		public String custom;
	}
	
	
	/**
	 * All aggregate types into primitive typed fields.
	 */
	@DtoConversion(path="values.field")
	public class AggregationsHardTypesDto {
		@DtoConversion(aggregate = Aggregate.MIN)
		public double minValue;
		@DtoConversion(aggregate = Aggregate.MAX)
		public double maxValue;
		@DtoConversion(aggregate = Aggregate.AVG)
		public double avg;
		@DtoConversion(aggregate = Aggregate.SUM)
		public double sum;
		@DtoConversion(aggregate = Aggregate.SIZE)
		public int size;
		@DtoConversion(aggregate = Aggregate.VALUE_COUNT)
		public int valueCount;
		@DtoConversion(aggregate = Aggregate.FIRST)
		public double first;
		@DtoConversion(aggregate = Aggregate.LAST)
		public double last;
		@DtoConversion(aggregate = Aggregate.MED)
		public double med;
		@DtoConversion(aggregate = Aggregate.CONCAT, aggregationParameters=", ")
		public String concat;
		/**
		 * On DtoAggregate the custom arguments go in the parameters attribute instead of
		 * aggregationParameters.
		 */
		@DtoAggregate(value = Aggregate.CUSTOM, aggregatorClass=CustomConcatenator.class,
				parameters={"(", ", ", ")"})
		public String custom;
	}
	
	
	/**
	 * Custom aggregator joining the values with a prefix, separator and suffix.
	 */
	public static class CustomConcatenator extends DtoAggregatorAdapter {

		@Override
		public Object aggregate(Collection<Object> values, AggregationParameters parameters,
				PropertyConversionContext context) {
			// Exactly three custom parameters are required; any other count throws
			// IllegalStateException.
			if (parameters.getCustomParameters().length != 3) {
				throw new IllegalStateException("Expected 3 custom parameters for CustomConcatenator.");
			}
			StringBuffer b = new StringBuffer(parameters.getCustomParameters()[0]);
			String concatenator = parameters.getCustomParameters()[1];
			// The flag puts the separator only between values; StringBuffer.append writes a null
			// value as "null".
			boolean first = true;
			for (Object v : values) {
				if (!first) {
					b.append(concatenator);
				} else {
					first = false;
				}
				b.append(v);
			}
			// The suffix is appended even when there are no values, so an empty source gives "()",
			// and -1.0 and 15.4 give "(-1.0, 15.4)".
			b.append(parameters.getCustomParameters()[2]);
			return b.toString();
		}

		@Override
		public Class<?> getAggregateTypeFor(TargetProperty property, AggregationParameters parameters) {
			// Reports String as the aggregate type regardless of the target property or
			// parameters.
			return String.class;
		}
		
	}
	
}
