/*
 * Default PropertyConverter base that opts out of code generation: support is always reported as
 * false and generateCode throws a CodeBuildException, so callers should check support before
 * asking for code.
 */
package fi.quanevel.dtoconverter.codebuilding;

import fi.quanevel.dtoconverter.reflection.PropertyConversionContext;
import fi.quanevel.dtoconverter.reflection.PropertyConverter;
import fi.quanevel.dtoconverter.reflection.TargetProperty;

public abstract class AbstractPropertyConverterAdapter implements PropertyConverter {

	@Override
	public boolean isCodeGenerationSupported(TargetProperty from, TargetProperty to,
			PropertyConversionContext context) {
		return false;
	}

	@Override
	public ReadableType<?> generateCode(CodeBuilder builder,
			ReadableType<?> valueSymbol, ReadableType<?> currentValueSymbol,
			ReadableType<?> conversionCallSymbol, TargetProperty from, TargetProperty to,
			PropertyConversionContext context) throws CodeBuildException {
		throw new CodeBuildException("Not implemented");
	}

}
