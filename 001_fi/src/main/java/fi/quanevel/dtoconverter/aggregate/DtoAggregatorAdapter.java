/*
 * Base for aggregators that only aggregate directly: subclasses supply aggregate and
 * getAggregateTypeFor, while code generation is reported as unsupported.
 */
package fi.quanevel.dtoconverter.aggregate;

import fi.quanevel.dtoconverter.codebuilding.CodeBuildException;
import fi.quanevel.dtoconverter.codebuilding.CodeBuilder;
import fi.quanevel.dtoconverter.codebuilding.ReadableType;
import fi.quanevel.dtoconverter.reflection.PropertyConversionContext;
import fi.quanevel.dtoconverter.reflection.TargetProperty;

public abstract class DtoAggregatorAdapter implements DtoAggregator {
	@Override
	public boolean isCodeGenerationSupported(TargetProperty property, AggregationParameters parameters) {
		// Returns false for every property and parameter set.
		return false;
	}
	
	@Override
	public ReadableType<?> generateCode(CodeBuilder builder, 
			ReadableType<?> valueSymbol, AggregationParameters parameters,
			TargetProperty property, PropertyConversionContext context) 
			throws CodeBuildException {
		// Always throws, so a subclass that reports support must also override this method.
		throw new CodeBuildException("Not implemented!");
	}
	
}
