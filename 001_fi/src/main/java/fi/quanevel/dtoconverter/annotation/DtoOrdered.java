package fi.quanevel.dtoconverter.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declaration of the ordering of a collection, overriding {@link DtoConversion#orderedOnlyFromUnordered()}
 * and {@link DtoConversion#orderColumns()}. The annotation can be used in the field or the getter of the property.
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@DtoConversionOverrideFeature(
		properties = {"orderedOnlyFromUnordered", "orderColumns", "with", "withClass"},
		annotationFields = {"onlyFromUnordered", "columns", "with", "withClass"})
public @interface DtoOrdered {

	/**
	 * Whether ordering is applied only to unordered source collections.
	 *
	 * @return by default true.
	 */
	boolean onlyFromUnordered() default true;

	/**
	 * Properties to order by.
	 *
	 * @return the ordering properties.
	 */
	DtoConversion.OrderByColumn[] columns() default {};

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
