/*
 * Implements the built-in aggregate kinds twice: aggregate computes them on a live collection, and
 * generateCode emits equivalent Java source through CodeBuilder. getAggregateTypeFor reports the
 * type each kind produces. The three methods switch on the same AggregationParameters value, so
 * adding a kind means extending all three switches. Numeric kinds work in double and ignore
 * non-Number elements. The element-picking kinds return elements of the property's contained type.
 */
package fi.quanevel.dtoconverter.aggregate;

import fi.quanevel.dtoconverter.codebuilding.CodeBuildException;
import fi.quanevel.dtoconverter.codebuilding.CodeBuilder;
import fi.quanevel.dtoconverter.codebuilding.ReadableType;
import fi.quanevel.dtoconverter.reflection.PropertyConversionContext;
import fi.quanevel.dtoconverter.reflection.TargetProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class DefaultDtoAggregator extends DtoAggregatorAdapter {

	@Override
	public Object aggregate(Collection<Object> values,
			AggregationParameters parameters,
			PropertyConversionContext context) {
		// NONE returns the collection itself, and CUSTOM is rejected because it needs a dedicated
		// aggregator.
		switch (parameters.getAggregate()) {
			case NONE: return values;
			case CUSTOM: throw new IllegalStateException(
					"Can not use DefaultDtoAggregator for CUSTOM-typed Dto aggregation "
					+ " while performing conversion from " + context.getFrom()
					+ " to " + context.getTo());
			// Non-numbers are skipped in both the sum and the count. For example, [2, "x", 4]
			// gives 6/2 = 3.0, while an input with no numbers gives null instead of dividing by
			// zero.
			case AVG:
				Double asum = 0d;
				int count = 0;
				for (Object value : values) {
					if (value instanceof Number) {
						asum += ((Number) value).doubleValue();
						count++;
					}
				}
				if (count == 0) {
					return null;
				}
				return asum / ((double) count); 
			case SUM: 
				// Unlike AVG, an input with no numbers yields 0.0, not null.
				Double sum = 0d;
				for (Object value : values) {
					if (value instanceof Number) {
						sum += ((Number) value).doubleValue();
					}
				}
				return sum;
			case MAX:
				// MAX and MIN stay null until the first Number is seen, so a collection without
				// numbers yields null.
				Double max = null;
				for (Object value : values) {
					if (value instanceof Number) {
						double v = ((Number) value).doubleValue();
						if (max == null || max < v) {
							max = v;
						}
					}
				}
				return max;
			case MIN:
				Double min = null;
				for (Object value : values) {
					if (value instanceof Number) {
						double v = ((Number) value).doubleValue();
						if (min == null || min > v) {
							min = v;
						}
					}
				}
				return min;
			
			// SIZE counts every element including nulls, whereas VALUE_COUNT counts only non-null
			// ones. For example, [a, null] gives 2 and 1.
			case SIZE: return values.size();
			case VALUE_COUNT:
				int vCount = 0;
				for (Object v : values) {
					if (v != null) {
						vCount++;
					}
				}
				return vCount;
			// COALESCE returns the first non-null element. FIRST returns the first element even if
			// it is null.
			case COALESCE:
				for (Object v : values) {
					if (v != null) {
						return v;
					}
				}
				return null;
			case FIRST:
				if (!values.isEmpty()) {
					return values.iterator().next();
				}
				return null;
			case LAST:
				Object last = null;
				for (Iterator<?> it = values.iterator(); it.hasNext();) {
					last = it.next();
				}
				return last;
			case CONCAT:
				// A separator is inserted only once the buffer is non-empty, and the custom
				// parameters are used in rotation. For example, values a,b,c,d with parameters ","
				// and ";" give "a,b;c,d". With no parameters the values are joined directly, and a
				// null value appends "null".
				StringBuffer b = new StringBuffer();
				String[] concatenators = parameters.getCustomParameters();
				int i = 0;
				for (Object v : values) {
					if (b.length() > 0) {
						String concatenator = concatenators.length > 0 ? 
								concatenators[(i++) % concatenators.length] : "";
						b.append(concatenator);
					}
					b.append(v);
				}
				return b.toString();
			case MED:
				// Middle element of the non-null values in their given order
				List<Object> nonNulls = new ArrayList<Object>();
				for (Object o : values) {
					if (o != null) {
						nonNulls.add(o);
					}
				}
				if (nonNulls.size() < 1) {
					return null;
				}
				// The values are not sorted. With 4 non-null values the index is 4/2 = 2, the
				// third element, and with 3 values it is 1, the exact middle.
				return nonNulls.get(nonNulls.size() / 2);
		}
		// Reached only for an enum constant that has no case above.
		throw new IllegalStateException("Aggregate type " + parameters.getAggregate() 
				+ " is not implemented.");
	}

	@Override
	public boolean isCodeGenerationSupported(TargetProperty property, AggregationParameters parameters) {
		// Every kind is claimed as generatable, and CUSTOM fails only when generateCode runs.
		return true;
	}

	@Override
	public ReadableType<?> generateCode(CodeBuilder builder, ReadableType<?> valueSymbol, 
			AggregationParameters parameters, TargetProperty property, PropertyConversionContext context) 
			throws CodeBuildException {
		// Typed symbols for the element-picking kinds come from the property's contained type
		// parameter.
		Class<?> containedType = property.getContainedTypeParameterWithNext();
		
		CodeBuilder.Symbol<?> result, sum, count, object, doubleVal;
		switch (parameters.getAggregate()) {
		case NONE:
			return valueSymbol;
		case CUSTOM:
			throw new IllegalStateException(
					"Can not use DefaultDtoAggregator for CUSTOM-typed Dto aggregation "
					+ " while performing conversion from " + context.getFrom()
					+ " to " + context.getTo());
		// The generated AVG code mirrors the runtime version: it accumulates a primitive sum and
		// count, then leaves the Double result null when the count is 0 or assigns the boxed
		// quotient otherwise.
		case AVG:
			result = builder.getUniqueSymbol(Double.class);
			sum = builder.getUniqueSymbol(double.class);
			count = builder.getUniqueSymbol(int.class);
			builder.assign(result);
			builder.assign(sum, ReadableType.Double.ZERO);
			builder.assign(count, ReadableType.Integer.ZERO);
			object = builder.getUniqueSymbol(Object.class);
			builder
			.forEach(valueSymbol, object).append("if( ").append(object).append(" instanceof ")
				.append(Number.class.getCanonicalName()).append(" )").beginBracket()
					.append(sum).append(" += ").append(object.canNotBeNull().cast(Number.class).canNotBeNull().call("doubleValue").canNotBeNull()).append(";")
					.nl()
					.append(count).append("++;")
					.nl()
				.endBracket()
			.endBracket();
			builder
			.append("if( ").append(count).append(" == 0 )").beginBracket()
				.assign(result, ReadableType.Double.NULL)
			.endBracket()
			.append(" else ").beginBracket()
				.assign(result, builder.subBuilder(double.class)
						.append(sum).append(" / ").append(count).boxed())
			.endBracket();
			return result;
		case SUM:
			result = builder.getUniqueSymbol(Double.class);
			sum = builder.getUniqueSymbol(double.class);
			builder.assign(sum, ReadableType.Double.ZERO);
			object = builder.getUniqueSymbol(Object.class);
			builder
			.forEach(valueSymbol, object).append("if( ").append(object).append(" instanceof ")
				.append(Number.class.getCanonicalName()).append(" )").beginBracket()
					.append(sum).append(" += ").append(object.canNotBeNull().cast(Number.class).canNotBeNull().call("doubleValue").canNotBeNull()).append(";")
					.nl()
				.endBracket()
			.endBracket();
			builder.assign(result, sum.boxed());
			// The boxed sum is always assigned, so the symbol is marked non-null, and callers skip
			// null guards such as the one in AggregateUtil.
			return result.canNotBeNull();
		case MAX:
			// The boxed result doubles as the "seen a number" flag. It starts unassigned, and the
			// null test in the generated comparison replaces a separate flag.
			result = builder.getUniqueSymbol(Double.class);
			sum = builder.getUniqueSymbol(double.class);
			doubleVal = builder.getUniqueSymbol(double.class);
			builder.assign(sum, ReadableType.Double.ZERO);
			builder.assign(result);
			object = builder.getUniqueSymbol(Object.class);
			builder
			.forEach(valueSymbol, object).append("if( ").append(object).append(" instanceof ")
				.append(Number.class.getCanonicalName()).append(" )").beginBracket()
					.assign(doubleVal, object.canNotBeNull().cast(Number.class).canNotBeNull().call("doubleValue").canNotBeNull())
					.append("if( ").append(result).append(" == null || ").append(result.canNotBeNull().unboxed()).append(" < ").append(doubleVal).append(" )").beginBracket()
						.assign(result, doubleVal.boxed())
					.endBracket()
				.endBracket()
			.endBracket();
			return result;
		case MIN:
			result = builder.getUniqueSymbol(Double.class);
			sum = builder.getUniqueSymbol(double.class);
			doubleVal = builder.getUniqueSymbol(double.class);
			builder.assign(sum, ReadableType.Double.ZERO);
			builder.assign(result);
			object = builder.getUniqueSymbol(Object.class);
			builder
			.forEach(valueSymbol, object).append("if( ").append(object).append(" != null && ")
				.append(object).append(" instanceof ")
				.append(Number.class.getCanonicalName()).append(" )").beginBracket()
					.assign(doubleVal, object.canNotBeNull().cast(Number.class).canNotBeNull().call("doubleValue").canNotBeNull())
					.append("if( ").append(result).append(" == null || ").append(result.canNotBeNull().unboxed()).append(" > ").append(doubleVal).append(" )").beginBracket()
						.assign(result, doubleVal.boxed())
					.endBracket()
				.endBracket()
			.endBracket();
			return result;
		
		// The generated call relies on valueSymbol having a size() method, which holds because
		// AggregateUtil wraps non-collections into a List before calling.
		case SIZE: return valueSymbol.call("size").canNotBeNull();
		case VALUE_COUNT: 
			count = builder.getUniqueSymbol(int.class);
			builder.assign(count, ReadableType.Integer.ZERO);
			object = builder.getUniqueSymbol(Object.class);
			builder
			.forEach(valueSymbol, object)
			.append("if( ").append(object).append(" != null )")
			.beginBracket()
					.append(count).append("++;").nl()
			.endBracket()
			.endBracket();
			return count.canNotBeNull();
		case COALESCE:
			// The loop variable is declared with the contained type, and a break stops at the
			// first non-null element, as the runtime loop does.
			result = builder.getUniqueSymbol(containedType);
			builder.assign(result, new ReadableType.Null(result.getType()));
			object = builder.getUniqueSymbol(containedType);
			builder
			.forEach(valueSymbol, object)
			.append("if( ").append(object).append(" != null )")
			.beginBracket()
					.assign(result, object).append("break;").nl()
			.endBracket()
			.endBracket();
			return result;
			
		case FIRST:
			result = builder.getUniqueSymbol(containedType);
			// A ternary on isEmpty avoids calling next() on an empty collection. The element is
			// cast to the contained type, and a null literal is used otherwise.
			builder.assign(result, builder.subBuilder(containedType)
					.append("( ")
					.append("!").append(valueSymbol.call("isEmpty"))
					.append(" ? ")
					.append(valueSymbol.call("iterator").canNotBeNull()
							.call("next").cast(containedType))
					.append(" : ").append(new ReadableType.Null(containedType)).append(" )"));
			return result;
		case LAST:
			result = builder.getUniqueSymbol(containedType);
			builder.assign(result, new ReadableType.Null(result.getType()));
			object = builder.getUniqueSymbol(containedType);
			// Each iteration overwrites the result, so the last element remains, and an empty
			// collection leaves it null.
			builder.forEach(valueSymbol, object).assign(result, object).endBracket();
			return result;
		case CONCAT:
			CodeBuilder.Symbol<?> strBuffer = builder.getUniqueSymbol(StringBuffer.class);
			builder.assign(strBuffer, new ReadableType.Constructor(StringBuffer.class));
			strBuffer = strBuffer.canNotBeNull();
			CodeBuilder.Symbol<?> concatenators = builder.getUniqueSymbol(String[].class);
			// The separators are fixed at generation time as a string array literal, so the
			// generated code does not read the parameters at runtime.
			builder.assign(concatenators, new ReadableType.StringArray(parameters.getCustomParameters()));
			concatenators = concatenators.canNotBeNull();
			
			count = builder.getUniqueSymbol(int.class);
			builder.assign(count, ReadableType.Integer.ZERO);
			object = builder.getUniqueSymbol(Object.class);
			CodeBuilder.Symbol<?> concatenator = builder.getUniqueSymbol(String.class);
			// The generated loop rotates separators with count++ modulo the array length, as the
			// runtime version does. It writes null elements through the builder's null text
			// constant.
			builder.forEach(valueSymbol, object)
				.append("if( ").append(strBuffer.call("length")).append(" > 0 )")
				.beginBracket()
					.assign(concatenator, 
							builder.subBuilder(String.class)
								.append("(")
								.append(concatenators.getField("length")).append(" > 0 ? ").append(concatenators).append("[").append(count).append("++ % ")
									.append(concatenators.getField("length"))
									.append("]").append(" : ").append(ReadableType.String.EMPTY)
								.append(")"))
					.append(strBuffer.call("append", concatenator)).append(";").nl()
				.endBracket()
				.append("if( ").append(object).append(" != null )")
					.beginBracket()
						.append(strBuffer.call("append", object.canNotBeNull().call("toString"))).append(";").nl()
					.endBracket()
				.append("else")
					.beginBracket()
						.append(strBuffer.call("append", ReadableType.String.FOR_NULL)).append(";").nl()
					.endBracket()
				.endBracket();
			return strBuffer.call("toString").canNotBeNull();
		case MED:
			result = builder.getUniqueSymbol(containedType);
			builder.assign(result, new ReadableType.Null(containedType));
			CodeBuilder.Symbol<?> list = builder.getUniqueSymbol(List.class);
			builder.assign(list, new ReadableType.Constructor(ArrayList.class));
			list = list.canNotBeNull();
			
			object = builder.getUniqueSymbol(Object.class);
			builder.forEach(valueSymbol, object)
				.append("if( ").append(object).append(" != null )")
				.beginBracket()
					.append(list.call("add", object.canNotBeNull())).append(";").nl()
				.endBracket()
			.endBracket();
			// The result stays null unless at least one non-null element was collected. Otherwise
			// the element at index size/2 is cast to the contained type.
			builder.append("if( ").append(list.call("size")).append(" > 0 )").beginBracket()
				.assign(result, list.call("get", builder.subBuilder(int.class)
						.append(list.call("size")).append(" / 2")).cast(containedType)) 
					.endBracket();
			return result;
		}
		throw new IllegalStateException("Aggregate type " + parameters.getAggregate() 
				+ " is not implemented.");
	}
	
	@Override
	public Class<?> getAggregateTypeFor(TargetProperty property,
			AggregationParameters parameters) {
		switch (parameters.getAggregate()) {
		// NONE keeps the property's own type, because aggregate returns the collection unchanged.
		case NONE: return property.getType();
		case AVG:
		case SUM:
		case MAX:
		case MIN: return Double.class;
		
		case SIZE: 
		// A primitive int, which is why AggregateUtil boxes generated results going into
		// non-primitive destinations.
		case VALUE_COUNT: return int.class;
		case COALESCE:
		case FIRST:
		case LAST:
		case MED:
			// These kinds return an element, so the property must declare a contained type
			// parameter, or else type resolution fails here.
			if (property.getContainedTypeParameterWithNext() == null) {
				throw new IllegalStateException(
						"There must be a non null value!");
			}
			return property.getContainedTypeParameterWithNext();
		case CONCAT:
			return String.class;
		}
		throw new IllegalStateException("Aggregate type " + parameters.getAggregate() 
				+ " is not implemented in DefaultDtoAggregator.");
	}
}
