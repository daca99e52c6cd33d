package fi.quanevel.dtoconverter.annotation;

import fi.quanevel.dtoconverter.typeconverter.TypeConverter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declaration of properties used in the case where some specific property in the object structure requires more
 * specific conversion than the value or the type of the property would provide. The annotation can be used in the field
 * or the getter of the property or in the class level.
 *
 * Annotation carries instructions how and with what code the data is converted.
 */
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@DtoConversionOverrideFeature(
        properties = {"converted", "with", "withClass", "importConverterClass", "importConverter", "exportConverterClass", "exportConverter"},
        annotationFields = {"converted", "with", "withClass", "importConverterClass", "importConverter", "exportConverterClass", "exportConverter"})
public @interface DtoConverted {
    /**
     * Whether the property should be converted.
     *
     * @return the boolean value indicating, whether the property should be converted.
     */
    boolean converted() default true;

    /**
     * The converter class to use as {@link TypeConverter} for the import conversion.
     *
     * @return the converter class to use as {@link TypeConverter} for the import conversion. Default is {@code TypeConverter.class}.
     */
    Class<? extends TypeConverter> importConverterClass() default TypeConverter.class;

    /**
     * The converter bean name to use {@link TypeConverter} for the import conversion.
     *
     * @return the converter bean name to use {@link TypeConverter} for the import conversion. Default is empty string.
     */
    String importConverter() default "";

    /**
     * The converter class to use as {@link TypeConverter} for the export conversion.
     *
     * @return the converter class to use as {@link TypeConverter} for the export conversion. Default is {@code TypeConverter.class}.
     */
    Class<? extends TypeConverter> exportConverterClass() default TypeConverter.class;

    /**
     * The converter bean name to use {@link TypeConverter} for the export conversion.
     *
     * @return the converter bean name to use {@link TypeConverter} for the export conversion. Default is empty string.
     */
    String exportConverter() default "";


    /**
     * The classes to which this annotation is applied. Default is {@code Object.class}, meaning the annotation
     * is applied to ALL classes.
     *
     * @return the candidate types for this.
     */
    Class<?>[] withClass() default {Object.class};

    /**
     * The classes, including subtypes, to which this annotation is applied.
     *
     * @return the candidate types for this, including subtypes.
     */
    String[] with() default {""};
}
