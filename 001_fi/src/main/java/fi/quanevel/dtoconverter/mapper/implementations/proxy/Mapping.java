/*
 * Runtime method annotation carrying a DtoConversion used as defaults; when none is given, an
 * empty DtoConversion applies.
 */
package fi.quanevel.dtoconverter.mapper.implementations.proxy;

import fi.quanevel.dtoconverter.annotation.DtoConversion;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value=RetentionPolicy.RUNTIME)
@Target(value=ElementType.METHOD)
public @interface Mapping {
    DtoConversion defaults() default @DtoConversion;
}
