/*
 * Wraps a property's export converter so that its source value is first reduced by a DtoAggregator
 * when the conversion details ask for aggregation. The aggregator is either the instance given in
 * the conversion details or one resolved from the configuration and cached per class. The wrapper
 * supports runtime conversion and generated code. Its steps are: normalise the value to a
 * collection, aggregate it, and then pass the result to the original export converter when the
 * result does not already fit the destination type.
 */
package fi.quanevel.dtoconverter.aggregate;

import fi.quanevel.dtoconverter.ConversionCall;
import fi.quanevel.dtoconverter.annotation.DtoConversionDetails;
import fi.quanevel.dtoconverter.codebuilding.AbstractPropertyConverterAdapter;
import fi.quanevel.dtoconverter.codebuilding.CodeBuildException;
import fi.quanevel.dtoconverter.codebuilding.CodeBuilder;
import fi.quanevel.dtoconverter.codebuilding.ReadableType;
import fi.quanevel.dtoconverter.configuration.Configuration;
import fi.quanevel.dtoconverter.configuration.ConfigurationAware;
import fi.quanevel.dtoconverter.reflection.Property;
import fi.quanevel.dtoconverter.reflection.PropertyConversionContext;
import fi.quanevel.dtoconverter.reflection.PropertyConverter;
import fi.quanevel.dtoconverter.reflection.ReflectionUtil;
import fi.quanevel.dtoconverter.reflection.TargetProperty;
import fi.quanevel.dtoconverter.reflection.TargetPropertyAdapter;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AggregateUtil {
	/**
	 * One shared instance per resolved aggregator class, kept across every call. Later properties
	 * using the same class reuse the instance and its configuration.
	 */
	private static Map<Class<? extends DtoAggregator>, DtoAggregator> aggregators 
		= new HashMap<Class<? extends DtoAggregator>, DtoAggregator>();
	
	@SuppressWarnings("serial")
	public static Property attachAggregatorByDtoConversion(Property to, 
			final DtoConversionDetails conversion, TargetProperty target, final Configuration configuration) {
		// Without aggregation the property is returned as it was, and no aggregator is resolved or
		// created.
		if (!conversion.getAggregate().isUsed()) {
			return to;
		}
		final AggregationParameters parameters = new DtoConversionAggregationParameters(conversion);
		DtoAggregator aggregator;
		// An explicitly supplied instance is used directly and never cached. Configuration is
		// applied to it on each call.
		if (conversion.getAggreagatorImplementation() != null) {
			aggregator = conversion.getAggreagatorImplementation();
			if (aggregator instanceof ConfigurationAware) {
				((ConfigurationAware) aggregator).configure(configuration);
			}
		} else {
			Class<? extends DtoAggregator> aggregatorClz = configuration.getDefaultAggregatorClass();
			// Resolution starts from the configuration's default class and lets the type resolver
			// pick a more specific implementation from the conversion's aggregator class or
			// aggregator setting.
			aggregatorClz = configuration.getTypeResolver().getImplementationClass(
					aggregatorClz, conversion.getAggregatorClass(), conversion.getAggregator(), 
					DtoAggregator.class);
			// Creation and configure() run only the first time a class is seen. A class without an
			// accessible no-arg constructor fails with IllegalArgumentException.
			if (!aggregators.containsKey(aggregatorClz)) {
				try {
					DtoAggregator aggregatorImpl = ReflectionUtil.createObjectInstance(aggregatorClz);
					if (aggregatorImpl instanceof ConfigurationAware) {
						((ConfigurationAware) aggregatorImpl).configure(configuration);
					}
					aggregators.put(aggregatorClz, aggregatorImpl);
				} catch (NoSuchMethodException e) {
					throw new IllegalArgumentException(
							"No accessable default constructor for custom aggregator class " 
							+ aggregatorClz + " when aggregating property " + to);
				}
			}
			aggregator = aggregators.get(aggregatorClz);
		}
		final DtoAggregator aggregator2 = aggregator;
		final PropertyConverter converter = to.getExportConverter();
		// The aggregated type becomes the "from" type for the original export converter, so that
		// converter sees, for example, a Double instead of the source list.
		final Class<?> resultType = aggregator2.getAggregateTypeFor(to, parameters);
		final TargetProperty aggregatedTarget = new TargetPropertyAdapter(to) {
			private static final long serialVersionUID = -3455791689105037797L;
			@Override
			public Class<?> getType() {
				return resultType;
			}
			@Override
			public Class<?> getTypeWithoutConversion() {
				return resultType;
			}
			@Override
			public Class<?> getContainedTypeParameterWithConversion() {
				return null;
			}
		};
		// When no target is given, the adapter reporting resultType is attached as the property's
		// target.
		if (target == null) {
			target = aggregatedTarget;
		}
		return to.withExportConverter(new AbstractPropertyConverterAdapter() {
			@SuppressWarnings("unchecked")
			@Override
			public Object applyConversion(Object val, TargetProperty from, TargetProperty to,
					PropertyConversionContext context, Object currentValue,
					ConversionCall call) {
				// A value already assignable to the destination type is passed through untouched,
				// with no aggregation or conversion.
				if (val != null
						&& ReflectionUtil.isAssignableFrom(context.getTo().getProperty().getTypeWithoutConversion(), 
								val.getClass())) {
					return val;
				}
				Collection<Object> c = null;
				// Arrays become a list view, collections are used as they are, and any other
				// value, including null, becomes a one-element list. For example, a null input
				// aggregates over [null].
				if (val instanceof Object[]) {
					c = Arrays.asList((Object[]) val);
				} else if (!(val instanceof Collection<?>)) {
					c = Arrays.<Object>asList(val);
				} else {
					c = (Collection<Object>) val;
				}
				Object result = aggregator2.aggregate(c, parameters, context);
				// The original converter runs only for a non-null result that does not already fit
				// the destination. A null result is returned without conversion.
				if (converter != null && result != null 
						&& !ReflectionUtil.isAssignableFrom(context.getTo().getProperty().getTypeWithoutConversion(), 
								result.getClass())) {
					result = converter.applyConversion(result, aggregatedTarget, to, context, currentValue, call);
				}
				return result;
			}
			@Override
			public boolean isCodeGenerationSupported(TargetProperty from, TargetProperty to, PropertyConversionContext context) {
				if (!aggregator2.isCodeGenerationSupported(to, parameters)) {
					return false;
				}
				// The original converter's support matters only when resultType is not assignable
				// to the destination, which mirrors the check in applyConversion.
				if (converter != null && !ReflectionUtil.isAssignableFrom(
						context.getTo().getProperty().getTypeWithoutConversion(), 
						resultType)
						&& !converter.isCodeGenerationSupported(aggregatedTarget, to, context)) {
					return false;
				}
				return true;
			}
			@Override
			public ReadableType<?> generateCode(CodeBuilder builder, ReadableType<?> valueSymbol, ReadableType<?> currentValueSymbol, ReadableType<?> conversionCallSymbol,
					TargetProperty from, TargetProperty to, PropertyConversionContext context) throws CodeBuildException {
				ReadableType<?> sourceToUse = valueSymbol;
				// Matches the runtime wrapping. Arrays go through Arrays.asList, and any other
				// non-collection value becomes a boxed singleton list.
				if (!Collection.class.isAssignableFrom(sourceToUse.getType())) {
					CodeBuilder.Symbol<?> asList = builder.getUniqueSymbol(List.class);
					builder.assign(asList, builder.subBuilder(List.class)
							.append(sourceToUse.getType().isArray() ? 
									"java.util.Arrays.asList( " : "java.util.Collections.singletonList(")
							.append(valueSymbol.boxed()).append(")"));
					sourceToUse = asList;
				}
				ReadableType<?> result = aggregator2.generateCode(builder, sourceToUse, parameters, from, context);
				// Primitive aggregate types such as int for SIZE must be boxed before they go into
				// a non-primitive destination.
				if (!to.getTypeWithoutConversion().isPrimitive() && resultType.isPrimitive()) { 
					result = result.boxed(); // Need to be boxed...
				}
				if (converter != null && !ReflectionUtil.isAssignableFrom(to.getTypeWithoutConversion(), resultType)) {
					// A possibly-null result gets a declared symbol, and conversion is emitted
					// only inside a null check. The symbol keeps its unassigned value when the
					// result is null, which matches the runtime path that skips the converter for
					// null.
					if (result.mayBeNull()) {
						CodeBuilder.Symbol<?> resultSym = builder.getUniqueSymbol(to.getType());
						builder.assign(resultSym);
						builder.append("if( ").append(result).append(" != null )").beginBracket();
						builder.assign(resultSym, converter.generateCode(builder, result.canNotBeNull(), 
								currentValueSymbol, conversionCallSymbol, aggregatedTarget, to, context));
						builder.endBracket();
						return resultSym;
					} else {
						return converter.generateCode(builder, result.canNotBeNull(), 
								currentValueSymbol, conversionCallSymbol, aggregatedTarget, to, context);
					}
				}
				return result;
			}

		}, target);
	}
}
