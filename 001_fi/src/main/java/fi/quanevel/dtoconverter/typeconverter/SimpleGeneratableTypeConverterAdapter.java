package fi.quanevel.dtoconverter.typeconverter;

import fi.quanevel.dtoconverter.codebuilding.CodeBuildException;
import fi.quanevel.dtoconverter.codebuilding.CodeBuilder;
import fi.quanevel.dtoconverter.codebuilding.ReadableType;
import fi.quanevel.dtoconverter.reflection.PropertyConversionContext;
import fi.quanevel.dtoconverter.reflection.TargetProperty;

/**
 * Partial {@link TypeConverter} implementation that attempts to support
 * run-time code generation and works for simple use cases where only
 * property conversion method is invoked for property values. Support for all
 * context aware features is dropped.
 *
 * <p>Subclasses implement only the single argument conversion and code
 * generation methods. Context specific methods are dropped out.</p>
 *
 * @param <From> Source value type.
 * @param <To> Destination value type.
 * @see #convert(Object)
 * @see #generateCode(CodeBuilder, ReadableType)
 * @see TypeConverterAdapter
 */
public abstract class SimpleGeneratableTypeConverterAdapter<From, To>
        extends TypeConverterAdapter<From, To> {

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract To convert(final From obj);

    /**
     * {@inheritDoc}
     * Method returns true by default.
     */
    @Override
    public boolean isCodeGenerationSupported(
            TargetProperty from, TargetProperty to,
            PropertyConversionContext context) {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract ReadableType<?> generateCode(
            CodeBuilder codeBuilder, ReadableType<?> valueSymbol)
            throws CodeBuildException;

}
