package fi.quanevel.dtoconverter.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declaration that a property is not imported, a shortcut for {@link DtoImported}({@code imported = false}).
 * The annotation can be used in the field or the getter of the property or in the class level.
 */
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@DtoConversionOverrideFeature(
		properties = {"imported", "with", "withClass"},
		annotationFields = {"imported", "with", "withClass"})
public @interface DtoNotImported {

	/**
	 * Whether the property should be imported; not meant to be set.
	 *
	 * @return false.
	 */
	boolean imported() default false;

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
