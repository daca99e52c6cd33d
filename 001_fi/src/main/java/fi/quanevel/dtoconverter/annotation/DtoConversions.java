package fi.quanevel.dtoconverter.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Container for multiple instances of {@link DtoConversion}, the first one applicable to the
 * converted class being used.
 *
 * @see DtoConversion
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.TYPE, ElementType.ANNOTATION_TYPE, ElementType.PARAMETER})
@Documented
public @interface DtoConversions {
	DtoConversion[] value();
}
