/*
 * Reduces many values to one result for a target property, either directly through aggregate or by
 * emitting code through a CodeBuilder when isCodeGenerationSupported allows it.
 */
package fi.quanevel.dtoconverter.aggregate;

import fi.quanevel.dtoconverter.cache.Immutable;
import fi.quanevel.dtoconverter.codebuilding.CodeBuildException;
import fi.quanevel.dtoconverter.codebuilding.CodeBuilder;
import fi.quanevel.dtoconverter.codebuilding.ReadableType;
import fi.quanevel.dtoconverter.reflection.PropertyConversionContext;
import fi.quanevel.dtoconverter.reflection.TargetProperty;

import java.util.Collection;

public interface DtoAggregator extends Immutable {
	/**
	 * Combines the collected values into one result, using the aggregate kind and custom
	 * parameters given.
	 */
	Object aggregate(Collection<Object> values, 
			AggregationParameters parameters, PropertyConversionContext context);
	
	public Class<?> getAggregateTypeFor(TargetProperty property, AggregationParameters parameters);
	
	boolean isCodeGenerationSupported(TargetProperty property, AggregationParameters parameters);
	
	/**
	 * Emits aggregation code through the builder, starting from valueSymbol; errors are raised as
	 * CodeBuildException.
	 */
	ReadableType<?> generateCode(CodeBuilder builder, ReadableType<?> valueSymbol, 
			AggregationParameters parameters, TargetProperty property, PropertyConversionContext context) 
			throws CodeBuildException;
}
