package fi.quanevel.dtoconverter.typeconverter;

import fi.quanevel.dtoconverter.ConversionCall;
import fi.quanevel.dtoconverter.cache.Immutable;
import fi.quanevel.dtoconverter.codebuilding.CodeBuildException;
import fi.quanevel.dtoconverter.codebuilding.CodeBuilder;
import fi.quanevel.dtoconverter.codebuilding.ReadableType;
import fi.quanevel.dtoconverter.reflection.PropertyConversionContext;
import fi.quanevel.dtoconverter.reflection.TargetProperty;

/**
 * Method for conversion between two types. Runtime types of the objects
 * are provided when no exact {@linkplain PropertyConverter} was registered
 * for the conversion between properties.
 *
 * @param <From> Source type.
 * @param <To> Destination type.
 */
public interface TypeConverter<From, To> extends Immutable {

    /**
     * Invoked to do type conversion.
     *
     * @param fromValue From value.
     * @param context Current conversion context.
     * @param currentValue Current value.
     * @param conversionCall Current conversion call.
     * @return Converted value.
     * @throws NoConversionException If there is no matching
     *     converter available.
     */
    To convert(final From fromValue,
            final PropertyConversionContext context,
               final To currentValue, final ConversionCall conversionCall);

    /**
     * Is run-time code generation supported for properties being converter.
     * Method is invoked when source/destination properties' object types are
     * known.
     *
     * @param from Source property.
     * @param to Destination property.
     * @param context Compile time
     *     {@linkplain PropertyConversionContext conversion context}.
     * @return True, if this convertet supports code generation for conversion.
     */
    boolean isCodeGenerationSupported(TargetProperty from,
            TargetProperty to, PropertyConversionContext context);

    /**
     * Method is invoked to generate source code `{@linkplain ReadableType}`
     * for given source symbol.
     * Method is invoked when source and destination type are known
     * and context aware conversion and conversion technique can be arranged
     * run-time. Otherwise conversion will happen runtime for runtime objects.
     *
     * @param codeBuilder Code builder.
     * @param valueSymbol Symbol containing the value to be converted.
     * @param currentValueSymbol Symbol containing the running conversion result.
     * @param conversionCallSymbol Symbol to provide running conversion call to
     *     nested invocations of conversion code.
     * @param from Source property descriptor.
     * @param to Destination property descriptor.
     * @param context Compile time
     *     {@linkplain PropertyConversionContext conversion context}.
     * @return Reference to converted value.
     *     Returning symbol should not be from a child scope that will be closed.
     * @throws CodeBuildException if valueSpec cannot be handled properly
     * @see CodeBuilder#duplicate(ReadableType)
     * @see CodeBuilder#freeze(ReadableType)
     */
    ReadableType<?> generateCode(final CodeBuilder codeBuilder,
            final ReadableType<?> valueSymbol,
            final ReadableType<?> currentValueSymbol,
            final ReadableType<?> conversionCallSymbol,
            final TargetProperty from, final TargetProperty to,
            final PropertyConversionContext context)
            throws CodeBuildException;

}
