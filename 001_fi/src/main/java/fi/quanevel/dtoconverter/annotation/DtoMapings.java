package fi.quanevel.dtoconverter.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declaration of property mappings, overriding {@link DtoConversion#map()}. The annotation can be
 * used in the field or the getter of the property.
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@DtoConversionOverrideFeature(
		properties = {"map", "with", "withClass"},
		annotationFields = {"value", "with", "withClass"})
public @interface DtoMapings {

	/**
	 * The property mappings.
	 *
	 * @return the mappings of the properties.
	 */
	DtoMap[] value();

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
