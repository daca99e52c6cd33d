package fi.quanevel.dtoconverter.typeconverter;

import fi.quanevel.dtoconverter.ConversionCall;
import fi.quanevel.dtoconverter.reflection.PropertyConversionContext;

/**
 * Type conversion container. For example for storing list of {@linkplain TypeConverter}
 * instances. When property values are converting and no exact conversion method is found,
 * this container is invoked with Java runtime types for source and destination objects.
 */
public interface ReadableTypeConversionContainer {

    /**
     * Find existing converter.
     *
     * @see TypeConverterAdapter#convert(Object, PropertyConversionContext, Object) {@linkplain #tryConverter(Object, Class, PropertyConversionContext, Object, ConversionCall)}
     * @param fromClz Source value class
     * @param toClz Intended destination value class
     * @param context Current conversion context
     * @param <A> Source type
     * @param <B> Destination type
     * @return Found type converter or {@code null} if no matching converter found.
     */
    <A, B> TypeConverter<A, B> findConverter(Class<? extends A> fromClz,
            Class<? extends B> toClz, PropertyConversionContext context);

    /**
     * Attempts to call try available type conversion methods.
     *
     * @see #findConverter(Class, Class, PropertyConversionContext)
     * @param <A> Source type
     * @param <B> Destination type
     * @param from Value that is attempted to convert
     * @param to Class of intended destination object
     * @param context Current conversion context
     * @param currentValue Previous  conversion result
     * @param call Attempted conversion control
     * @throws NoConverterException If no conversion method could be found
     * @return Conversion result.
     */
    <A, B> B tryConverter(A from, Class<? extends B> to,
        PropertyConversionContext context, Object currentValue,
        ConversionCall call)
            throws NoConverterException;

    /**
     * Finds converter by class.
     * @param cls Converter class
     * @param <A> Converted type.
     * @param <B> Converted to type.
     * @return The converter or null.
     */
    <A, B> TypeConverter<A, B> findConverterByClass(Class<?> cls);

}
