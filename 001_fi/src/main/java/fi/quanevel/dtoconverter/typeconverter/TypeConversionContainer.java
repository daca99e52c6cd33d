package fi.quanevel.dtoconverter.typeconverter;

import fi.quanevel.dtoconverter.configuration.ConfigurationAware;

/**
 * Type conversion container. For example for storing list of {@linkplain TypeConverter}
 * instances. When property values are converting and no exact conversion method is found,
 * this container is invoked with Java runtime types for source and destination objects.
 */
public interface TypeConversionContainer extends ReadableTypeConversionContainer,
        ConfigurationAware {

    /**
     * Register new type converter as fall back for situations where no
     * specific property converter is found.
     *
     * @param <A> Source type
     * @param <B> Destination type
     * @param from Source value class
     * @param to Intended destination value class
     * @param converter Converter to register
     * @return This container
     */
    <A, B> TypeConversionContainer add(final Class<A> from,
            final Class<B> to, final TypeConverter<A, B> converter);
    
    /**
     * Register new type converter as fall back for situations where no
     * specific property converter is found.
     *
     * @param <A> Source type
     * @param <B> Destination type
     * @param alias Converter alias
     * @param from Source value class
     * @param to Intended destination value class
     * @param converter Converter to register
     * @return This container
     */
    <A, B> TypeConversionContainer add(final String alias, final Class<A> from,
            final Class<B> to, final TypeConverter<A, B> converter);

    /**
     * Add {@code TypeConverter}s provided by {@code TypeConversionSuite}.
     *
     * @param suite Suite
     * @return this container
     */
    TypeConversionContainer add(final TypeConversionSuite suite);

    /**
     * This method should sort converters from most specific to most general
     * or otherwise make converters ready for converting.
     */
    void ready();

}
