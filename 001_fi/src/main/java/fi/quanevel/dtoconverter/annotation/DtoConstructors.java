/*
 * Declares an annotation, kept at runtime and documented, that groups several DtoConstructor
 * annotations on one field or method.
 */
package fi.quanevel.dtoconverter.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * Container for multiple instances of {@link DtoConstructor}
 * 
 * @see DtoConstructor
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD})
@Documented
public @interface DtoConstructors {
    // Naming this element value lets users write the array directly without an element name.
    DtoConstructor[] value();
}
