package fi.quanevel.dtoconverter.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicate the order how the conversions should take place.
 */
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@DtoConversionOverrideFeature(
		properties = {"order", "with", "withClass"},
		annotationFields = {"value", "with", "withClass"})
public @interface DtoConversionOrder {

	/**
	 * The order in which the conversions are performed.
	 *
	 * @return the order.
	 */
	int value();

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
