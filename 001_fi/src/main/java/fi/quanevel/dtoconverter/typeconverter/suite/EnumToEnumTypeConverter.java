/*
 * Converts an enum constant into the constant with the same name in the target property's enum
 * type, either at runtime through convert or by emitting equivalent Java source through
 * generateCode. Both paths take the target enum class from
 * context.getTo().getProperty().getTypeWithoutConversion() and resolve it with Enum.valueOf on the
 * source constant's name, so matching is by name and not by ordinal. The throwWhenNotFound flag,
 * set once at construction, decides whether a name missing from the target enum raises
 * IllegalArgumentException or yields null.
 */
package fi.quanevel.dtoconverter.typeconverter.suite;

import fi.quanevel.dtoconverter.ConversionCall;
import fi.quanevel.dtoconverter.codebuilding.CodeBuildException;
import fi.quanevel.dtoconverter.codebuilding.CodeBuilder;
import fi.quanevel.dtoconverter.codebuilding.ReadableType;
import fi.quanevel.dtoconverter.reflection.PropertyConversionContext;
import fi.quanevel.dtoconverter.reflection.TargetProperty;
import fi.quanevel.dtoconverter.typeconverter.TypeConverterAdapter;

@SuppressWarnings("rawtypes")
public class EnumToEnumTypeConverter extends TypeConverterAdapter<Enum, Enum> {
    
    /**
     * Defaults to true, so the no-argument constructor gives the strict behaviour; the flag is
     * assigned only in the constructor and is read by both convert and generateCode.
     */
    private boolean throwWhenNotFound = true;

    /**
     * Constructs a new instance of {@link EnumToEnumTypeConverter}.
     * Throws exception when using an enum value that doesn't exist in target enum.
     */
    public EnumToEnumTypeConverter() {
    }

    /**
     * Constructs a new instance of {@link EnumToEnumTypeConverter}.
     *
     * @param throwWhenNotFound
     *            If false sets null when using an enum value that doesn't
     *            exist in target enum.
     */
    public EnumToEnumTypeConverter(final boolean throwWhenNotFound) {
        this.throwWhenNotFound = throwWhenNotFound;
    }

    @Override
    public Enum convert(Enum obj, PropertyConversionContext context, Enum currentValue, ConversionCall call) {
        Class<? extends Enum> toType = (Class<? extends Enum>) context.getTo().getProperty().getTypeWithoutConversion();
        // In lenient mode, the IllegalArgumentException that Enum.valueOf throws for an unknown
        // name becomes null; for example, a source RED against a target declaring only GREEN gives
        // null.
        if (!this.throwWhenNotFound) {
            try {
                return Enum.valueOf(toType, obj.name());
            } catch (IllegalArgumentException e) {
                return null;
            }
        } else {
            return Enum.valueOf(toType, obj.name());
        }
    }
    
    @Override
    public boolean isCodeGenerationSupported(TargetProperty from, TargetProperty to, PropertyConversionContext context) {
        return true;
    }
    
    @Override
    public ReadableType<?> generateCode(CodeBuilder builder, ReadableType<?> valueSymbol,
            ReadableType<?> currentValueSymbol, ReadableType<?> conversionCallSymbol,
            TargetProperty from, TargetProperty to, PropertyConversionContext context)
                    throws CodeBuildException {
        CodeBuilder.Symbol<?> target = builder.getUniqueSymbol(Enum.class);
        if (!this.throwWhenNotFound) {
            // The target variable is first set to null so that it still holds a value when valueOf
            // throws and the empty catch block below swallows the exception.
            builder.assign(target, new ReadableType.Null(Enum.class));
            builder.append("try ").beginBracket();
        }
        builder.assign(target,
            builder.subBuilder(Enum.class)
                .append(Enum.class.getCanonicalName()).append(".valueOf(")
                .append(context.getTo().getProperty()
                            .getTypeWithoutConversion().getCanonicalName())
                .append(".class, ").append(valueSymbol.call("name")).append(")"));
        if (!this.throwWhenNotFound) {
            builder.endBracket();
            builder.append(" catch( ").append(IllegalArgumentException.class.getCanonicalName())
                    .append(" e )").beginBracket().endBracket();
        }
        return target;
    }

}
