package fi.quanevel.dtoconverter.typeconverter;

import fi.quanevel.dtoconverter.ConversionCall;
import fi.quanevel.dtoconverter.codebuilding.CodeBuildException;
import fi.quanevel.dtoconverter.codebuilding.CodeBuilder;
import fi.quanevel.dtoconverter.codebuilding.ReadableType;
import fi.quanevel.dtoconverter.reflection.PropertyConversionContext;
import fi.quanevel.dtoconverter.reflection.ReflectionUtil;
import fi.quanevel.dtoconverter.reflection.TargetProperty;

/**
 * Partial {@link TypeConverter} implementation that allows subclass
 * implementations only to override relevant methods.
 *
 * @param <From> Source value type.
 * @param <To> Destination value type.
 * @see TypeConverter#convert(Object, PropertyConversionContext, Object, ConversionCall)
 * @see #convert(Object, PropertyConversionContext, Object)
 * @see #convert(Object, Object)
 * @see #convert(Object)
 * @see #generateCode(CodeBuilder, ReadableType, ReadableType, ReadableType, TargetProperty, TargetProperty, PropertyConversionContext)
 * @see #generateCode(CodeBuilder, ReadableType, ReadableType)
 * @see #generateCode(CodeBuilder, ReadableType)
 */
public abstract class TypeConverterAdapter<From, To>
        implements TypeConverter<From, To> {

    /**
     * {@inheritDoc}.
     * Method invokes {@linkplain #convert(Object, PropertyConversionContext, Object)}.
     */
    @Override
    public To convert(
            final From obj,
            final PropertyConversionContext context,
            final To currentValue,
            final ConversionCall conversionCall) {
        return convert(obj, context, currentValue);
    }

    /**
     * Conversion method. Method is invoked by
     * the default {@linkplain #convert(Object, PropertyConversionContext, Object, ConversionCall)}
     * implementation with no changes. Method should override the previous
     * on when context and conversion call object is not used, ie. when patched
     * is simple and/or not context aware.
     * @param obj Source property value
     * @param currentValue Running (partial) conversion result or null.
     * @param context Current conversion context.
     * @return Conversion result.
     */
    public To convert(final From obj,
            final PropertyConversionContext context,
            final To currentValue) {
        return convert(obj, currentValue);
    }

    /**
     * Conversion method. Method is invoked by
     * the default {@linkplain #convert(Object, PropertyConversionContext, Object)}
     * implementation with no changes. Method should override the previous
     * on when context and conversion call object is not used, ie. when patched
     * is simple and/or not context aware.
     * @param obj Source property value
     * @param currentValue Running (partial) conversion result or null.
     * @return Conversion result.
     */
    public To convert(final From obj, final To currentValue) {
        return convert(obj);
    }

    /**
     * Conversion method. Method is invoked by
     * the default {@linkplain #convert(Object, Object)}
     * implementation with no changes. Method should override the previous
     * on when previous conversion result is not relevant, ie. when patched
     * is simple and/or not context aware.
     * @param obj Source property value
     * @return Conversion result.
     */
    public To convert(final From obj) {
        return null;
    }

    /**
     * Finds the nth non-null parameter of the conversion call matching
     * the given type.
     * @param type Parameter type
     * @param nth Zero based index among the matching parameters
     * @param call Conversion call, may be null
     * @param <T> Parameter type
     * @return The parameter or null if not found.
     */
    public static <T> T parameterOfType(
            Class<T> type, int nth, ConversionCall call) {
        int i = 0;
        if (call != null && call.getParamters() != null) {
            for (Object o : call.getParamters()) {
                if (o == null) {
                    // Not relevant
                } else if (ReflectionUtil.isAssignableFrom(o.getClass(), type)) {
                    if (i == nth) {
                        return type.cast(o);
                    }
                    i++;
                }
            }
        }
        return null;
    }

    /**
     * Counts the non-null parameters of the conversion call matching
     * the given type.
     * @param type Parameter type
     * @param call Conversion call, may be null
     * @return Amount of matching parameters.
     */
    public static int countParametersOfType(
            Class<?> type, ConversionCall call) {
        int amount = 0;
        if (call != null && call.getParamters() != null) {
            for (Object o : call.getParamters()) {
                if (o == null) {
                    // Not relevant
                } else if (ReflectionUtil.isAssignableFrom(o.getClass(), type)) {
                    amount++;
                }
            }
        }
        return amount;
    }

    /**
     * Checks whether the conversion call has a parameter equal to the value.
     * @param value Value to look for
     * @param call Conversion call, may be null
     * @param <T> Value type
     * @return True, if an equal parameter is present.
     */
    public static <T> boolean isParameterPresent(
            T value, ConversionCall call) {
        if (call != null && call.getParamters() != null) {
            for (Object o : call.getParamters()) {
                if (o == null) {
                    // Not relevant
                } else if (o.equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     * Method returns false by default.
     */
    @Override
    public boolean isCodeGenerationSupported(
            TargetProperty from, TargetProperty to,
            PropertyConversionContext context) {
        return false;
    }

    /**
     * {@inheritDoc}
     * Method invokes
     * {@linkplain #generateCode(CodeBuilder, ReadableType, ReadableType)}.
     */
    @Override
    public ReadableType<?> generateCode(
            CodeBuilder codeBuilder, final ReadableType<?> valueSymbol,
            final ReadableType<?> currentValueSymbol,
            final ReadableType<?> conversionCallSymbol,
            final TargetProperty from, final TargetProperty to,
            final PropertyConversionContext context)
            throws CodeBuildException {
        return generateCode(codeBuilder, valueSymbol, currentValueSymbol);
    }

    /**
     * Generate code method. Method is invoked by
     * {@linkplain #generateCode(CodeBuilder, ReadableType, ReadableType, ReadableType, TargetProperty, TargetProperty, PropertyConversionContext)}
     * and can be overridden when context and conversion call object
     * is not used.
     * @param codeBuilder Code builder.
     * @param valueSymbol Symbol containing the value to be converted.
     * @param currentValueSymbol Symbol containing the running conversion result.
     * @return Reference to converted value.
     * @throws CodeBuildException Thrown by default.
     */
    public ReadableType<?> generateCode(
            CodeBuilder codeBuilder, final ReadableType<?> valueSymbol,
            final ReadableType<?> currentValueSymbol)
            throws CodeBuildException {
        return generateCode(codeBuilder, valueSymbol);
    }

    /**
     * Generate code method. Method is invoked by
     * {@linkplain #generateCode(CodeBuilder, ReadableType, ReadableType)}
     * implementation with no changes. Method should override the previous
     * on when previous conversion result is not relevant, ie. when patched
     * is simple and/or not context aware.
     * @param codeBuilder Code builder.
     * @param valueSymbol Symbol containing the value to be converted.
     * @return Reference to converted value.
     * @throws CodeBuildException Thrown by default.
     */
    public ReadableType<?> generateCode(CodeBuilder codeBuilder,
            final ReadableType<?> valueSymbol)
            throws CodeBuildException {
        throw new CodeBuildException("Not implemented");
    }

}
