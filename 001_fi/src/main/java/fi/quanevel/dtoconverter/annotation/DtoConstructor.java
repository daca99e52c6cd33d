package fi.quanevel.dtoconverter.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to mark a constructor, or a field/method, used for constructing instances in conversion.
 */
@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.CONSTRUCTOR })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface DtoConstructor {

    /**
     * The classes the constructor is applicable for.
     * 
     * @return the classes applicable for the constructor
     */
    Class<?>[] withClass() default { Object.class };

    /**
     * Conversion details used with the constructor.
     *
     * @return the conversion details
     */
    DtoConversion[] value() default {};
}
