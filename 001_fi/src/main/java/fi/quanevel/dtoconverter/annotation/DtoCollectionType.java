package fi.quanevel.dtoconverter.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to override the contained types of the annotated collection field/method.
 * The override applies when the class being converted is assignable to one of {@link #withClass()}
 * or to one of the classes resolved from {@link #with()}.
 */
@Target({ ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@DtoConversionOverrideFeature(
        properties = {"with", "withClass",
                "containedTypeClass", "containedType",
                "targetContainedTypeClass", "targetContainedType"},
        annotationFields = { "with", "withClass",
                "typeClass", "type",
                "targetTypeClass", "targetType"})
public @interface DtoCollectionType {
    /**
     * Overrides {@link DtoConversion#containedTypeClass()}.
     * @return contained type class
     */
    Class<?> typeClass() default void.class;
    
    /**
     * Overrides {@link DtoConversion#containedType()}, lexically resolved.
     * @return contained type, lexically resolved
     */
    String type() default "";
    
    /**
     * Overrides {@link DtoConversion#targetContainedTypeClass()}.
     * @return target contained type class
     */
    Class<?> targetTypeClass() default void.class;
    
    /**
     * Overrides {@link DtoConversion#targetContainedType()}, lexically resolved.
     * @return target contained type, lexically resolved
     */
    String targetType() default "";
    
    /**
     * The classes of the converted source this override applies to, matched by assignability.
     * By default `Object.class` which may match any Object.
     * @return applicable source classes
     */
    Class<?>[] withClass() default { Object.class };
    
    /**
     * Lexically referred applicable source classes resolved with the type resolver.
     * When given, these are used instead of {@link #withClass()}.
     * @return lexically referred applicable source classes
     */
    String[] with() default { "" };
}
