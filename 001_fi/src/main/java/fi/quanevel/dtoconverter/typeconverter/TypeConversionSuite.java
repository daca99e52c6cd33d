package fi.quanevel.dtoconverter.typeconverter;

/**
 * Suite of {@linkplain TypeConverter} instances that are registered together
 * into a {@linkplain TypeConversionContainer}.
 */
public interface TypeConversionSuite {

    /**
     * Register converters into target container.
     * 
     * @param container Target container.
     */
    void registerConverters(TypeConversionContainer container);

}
