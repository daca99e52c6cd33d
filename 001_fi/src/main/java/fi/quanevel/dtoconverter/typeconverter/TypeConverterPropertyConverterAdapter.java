/*
 * Adapts a TypeConverter so it can serve where a PropertyConverter is expected, forwarding both
 * runtime conversion and code generation to it. The converter is set once in the constructor and
 * every method delegates to it. Runtime conversion drops the source and target property
 * descriptors, while the code generation methods pass them through.
 */
package fi.quanevel.dtoconverter.typeconverter;

import fi.quanevel.dtoconverter.ConversionCall;
import fi.quanevel.dtoconverter.codebuilding.CodeBuildException;
import fi.quanevel.dtoconverter.codebuilding.CodeBuilder;
import fi.quanevel.dtoconverter.codebuilding.ReadableType;
import fi.quanevel.dtoconverter.reflection.PropertyConversionContext;
import fi.quanevel.dtoconverter.reflection.PropertyConverter;
import fi.quanevel.dtoconverter.reflection.TargetProperty;

/**
 * Property converter adapter for converter.
 */
public class TypeConverterPropertyConverterAdapter
    implements PropertyConverter {

    /**
     * Type converter used.
     */
    private TypeConverter typeConverter;

    /**
     * Constructor for property converter using TypeConverter.
     * @param typeConverter Type converter
     */
    public TypeConverterPropertyConverterAdapter(
            final TypeConverter<?, ?> typeConverter) {
        // The field uses the raw TypeConverter type, so the wildcard-typed argument can be stored
        // and later called with plain Object values without casts.
        this.typeConverter = typeConverter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object applyConversion(final Object val,
            final TargetProperty from, final TargetProperty to,
            final PropertyConversionContext context,
            final Object currentValue,
            final ConversionCall conversionCall) {
        // The from and to properties are not forwarded, so the type converter sees only the value,
        // context, current value and call.
        return typeConverter.convert(
                val, context, currentValue, conversionCall);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCodeGenerationSupported(
            final TargetProperty from, final TargetProperty to,
            final PropertyConversionContext context) {
        return typeConverter.isCodeGenerationSupported(from, to, context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReadableType<?> generateCode(
            final CodeBuilder codeBuilder,
            final ReadableType<?> valueSymbol,
            final ReadableType<?> currentValueSymbol,
            final ReadableType<?> conversionCallSymbol,
            final TargetProperty from, final TargetProperty to,
            final PropertyConversionContext context)
            throws CodeBuildException {
        // All arguments are forwarded in the same order, and any CodeBuildException from the type
        // converter propagates unchanged to the caller.
        return typeConverter.generateCode(codeBuilder, valueSymbol,
                currentValueSymbol, conversionCallSymbol, from, to, context);
    }
    
}
