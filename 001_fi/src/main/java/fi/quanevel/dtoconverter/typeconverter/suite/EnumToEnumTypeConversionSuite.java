package fi.quanevel.dtoconverter.typeconverter.suite;

import fi.quanevel.dtoconverter.codebuilding.CodeBuildException;
import fi.quanevel.dtoconverter.codebuilding.CodeBuilder;
import fi.quanevel.dtoconverter.codebuilding.ReadableType;
import fi.quanevel.dtoconverter.typeconverter.GeneratableTypeConverterAdapter;
import fi.quanevel.dtoconverter.typeconverter.TypeConversionContainer;
import fi.quanevel.dtoconverter.typeconverter.TypeConversionSuite;

public class EnumToEnumTypeConversionSuite implements TypeConversionSuite {

    private boolean throwWhenNotFound = true;

    /**
     * Constructs a new instance of {@link EnumToEnumTypeConversionSuite}
     * that throws an exception when an enum value doesn't exist in the
     * target enum.
     */
    public EnumToEnumTypeConversionSuite() {
    }

    /**
     * Constructs a new instance of {@link EnumToEnumTypeConversionSuite}.
     *
     * @param throwWhenNotFound
     *            If true throws exception when using an enum value that doesn't
     *            exist in target enum.
     */
    public EnumToEnumTypeConversionSuite(final boolean throwWhenNotFound) {
        this.throwWhenNotFound = throwWhenNotFound;
    }

    @Override
    public void registerConverters(TypeConversionContainer container) {
        container.add(Enum.class, Enum.class, new EnumToEnumTypeConverter(this.throwWhenNotFound));
        container.add(String.class, Enum.class, new StringToEnumTypeConverter(this.throwWhenNotFound));
        container.add(Enum.class, String.class, new GeneratableTypeConverterAdapter<Enum, String>() {
            @Override
            public String convert(Enum obj, String currentValue) { return obj.name(); }
            @Override
            public ReadableType<?> generateCode(CodeBuilder builder, ReadableType<?> valueSymbol,
                    ReadableType<?> currentValueSymbol) throws CodeBuildException {
                return valueSymbol.call("name");
            }
        });
    }

}
