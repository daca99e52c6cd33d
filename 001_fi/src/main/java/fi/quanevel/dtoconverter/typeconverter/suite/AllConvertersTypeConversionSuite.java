package fi.quanevel.dtoconverter.typeconverter.suite;

import fi.quanevel.dtoconverter.typeconverter.TypeConversionContainer;
import fi.quanevel.dtoconverter.typeconverter.TypeConversionSuite;

/**
 * A module which contains all type conversions in compound form.
 */
public class AllConvertersTypeConversionSuite implements TypeConversionSuite {

    /**
     * Registers a list of all compatible converters to given {@code container}.
     * @param container Collection of converters.
     */
    @Override
    public void registerConverters(TypeConversionContainer container) {
        container
            .add(new StringToNumberTypeConversionSuite())
            .add(new NumberTypeConversionSuite())
            .add(new JodaDateTypeConversionSuite())
            .add(new ToStringTypeConversionSuite())
            .add(new EnumToEnumTypeConversionSuite());
    }
    
}
