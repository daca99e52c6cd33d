package fi.quanevel.dtoconverter.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Property mapping declaration to be used with {@link DtoConversion}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
@Documented
public @interface DtoMap {

    /**
     * @return the field to map.
     */
    String field();

    /**
     * @return the path the field is mapped to.
     */
    String path();
}
