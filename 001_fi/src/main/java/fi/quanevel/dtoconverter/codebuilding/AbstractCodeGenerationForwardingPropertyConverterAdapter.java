/*
 * Adapter base that forwards both code-generation methods to a wrapped PropertyConverter, so the
 * wrapped converter decides whether code generation is supported and emits the code, while the
 * other PropertyConverter methods are left to subclasses.
 */
package fi.quanevel.dtoconverter.codebuilding;

import fi.quanevel.dtoconverter.reflection.PropertyConversionContext;
import fi.quanevel.dtoconverter.reflection.PropertyConverter;
import fi.quanevel.dtoconverter.reflection.TargetProperty;

public abstract class AbstractCodeGenerationForwardingPropertyConverterAdapter extends AbstractPropertyConverterAdapter {
	/**
	 * Must be non-null before either method is called, since both dereference it without a check.
	 */
	private PropertyConverter target;
	
	public AbstractCodeGenerationForwardingPropertyConverterAdapter(
			PropertyConverter target) {
		this.target = target;
	}

	@Override
	public boolean isCodeGenerationSupported(TargetProperty from, TargetProperty to,
			PropertyConversionContext context) {
		return target.isCodeGenerationSupported(from, to, context);
	}

	@Override
	public ReadableType<?> generateCode(CodeBuilder builder,
			ReadableType<?> valueSymbol, ReadableType<?> currentValueSymbol,
			ReadableType<?> conversionCallSymbol, TargetProperty from, TargetProperty to,
			PropertyConversionContext context) throws CodeBuildException {
		return target.generateCode(builder, valueSymbol, currentValueSymbol, conversionCallSymbol, from, to, context);
	}
	
	
}
