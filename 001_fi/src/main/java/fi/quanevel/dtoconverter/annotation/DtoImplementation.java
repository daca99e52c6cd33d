package fi.quanevel.dtoconverter.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declaration of classes to use when there is specific implementation needed for
 * an interface object.
 *
 * The annotation can be used in the field or the getter of the property.
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@DtoConversionOverrideFeature(
		properties = {"with", "withClass", "implementationClass", "implementation", "targetImplementationClass", "targetImplementation"},
		annotationFields = {"with", "withClass", "typeClass", "type", "targetTypeClass", "targetType"})
public @interface DtoImplementation {
	
	/**
	 * The implementation class when the property type is an interface.
	 * 
	 * @return the implementation class when the property type is an interface
	 */
	Class<?> typeClass() default void.class;
	
	/**
	 * Implementation class given with a class name when the type of field is an interface.
	 * 
	 * @return the implementation class given with a class name when the type of field is an interface.
	 */
	String type() default "";
	
	/**
	 * The implementation class when the property type is an interface on target object.
	 * 
	 * @return the implementation class when the property type is an interface on target object.
	 */
	Class<?> targetTypeClass() default void.class;
	
	/**
	 * Implementation class given with a class name when the type of field is an interface on target object.
	 * 
	 * @return the implementation class given with a class name when the type of field is an interface on target object.
	 */
	String targetType() default "";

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
