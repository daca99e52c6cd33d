package fi.quanevel.dtoconverter.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Register annotation features for meta-annotation behavior by defining which properties of
 * {@link DtoConversionDetails} the annotation overrides and which annotation fields carry the values.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.ANNOTATION_TYPE})
public @interface DtoConversionOverrideFeature {

	/**
	 * The properties with public getters/setters in {@link DtoConversionDetails}, which are overridden
	 * by this annotation.
	 *
	 * @return the list of properties that are used for 'overriding'.
	 */
	String[] properties();

	/**
	 * The fields of the annotation, which are used for the overrides. These should have same index as elements
	 * in #properties, so for example if ['order'] is used for #properties here it should contain ['value'], since
	 * the order is set with $value in {@link DtoConversionOrder}.
	 *
	 * @return the list of fields in annotations.
	 */
	String[] annotationFields();
}
