/*
 * Presents one constructor parameter as a TargetProperty, so code reading target properties can
 * query its type, resolved generic argument and annotations. The parameter type also answers the
 * declaring-class queries, and all three contained-type-parameter queries return the same resolved
 * class.
 */
package fi.quanevel.dtoconverter.constructor.resolver;

import fi.quanevel.dtoconverter.reflection.TargetProperty;

import java.lang.annotation.Annotation;

public class ConstructorParameterTargetPropertyAdapter implements TargetProperty {

	private static final long serialVersionUID = -8812343496315066377L;

	private Class<?> type;
	private Class<?> resolvedTypeParam;
	private Annotation[] annotations;
	
	public ConstructorParameterTargetPropertyAdapter(
			Class<?> type, Class<?> resolvedTypeParam, Annotation[] annotations) {
		super();
		this.type = type;
		this.resolvedTypeParam = resolvedTypeParam;
		this.annotations = annotations;
	}

	@Override
	public String getName() {
		// A constructor parameter has no property name here, so the empty string is returned.
		return "";
	}

	@Override
	public Class<?> getType() {
		return type;
	}

	@Override
	public Class<?> getTypeWithoutConversion() {
		return type;
	}

	@Override
	public Class<?> getDeclaringClass() {
		return type;
	}

	@Override
	public Class<?> getDirectDeclaringClass() {
		return type;
	}

	@Override
	public Class<?> getContainedTypeParameterWithNext() {
		return resolvedTypeParam;
	}

	@Override
	public Class<?> getContainedTypeParameter() {
		return resolvedTypeParam;
	}

	@Override
	public Class<?> getContainedTypeParameterWithConversion() {
		return resolvedTypeParam;
	}

	@Override
	public <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
		// Returns the first annotation, in array order, that is an instance of the requested
		// class, or null if none matches; isAnnotationPresent relies on that null.
		for (Annotation a: annotations) {
			if (annotationClass.isInstance(a)) {
				@SuppressWarnings("unchecked")
				T aAsT = (T) a;
				return aAsT;
			}
		}
		return null;
	}

	@Override
	public Annotation[] getAnnotations() {
		// Both annotation getters return the array given to the constructor, not a copy.
		return annotations;
	}

	@Override
	public Annotation[] getDeclaredAnnotations() {
		return annotations;
	}

	@Override
	public boolean isAnnotationPresent(
			Class<? extends Annotation> annotationClass) {
		return getAnnotation(annotationClass) != null;
	}

	@Override
	public String toString() {
		return getShortDescription();
	}
	
	@Override
	public String getShortDescription() {
		// For a String parameter this gives "[Constructor parameter class java.lang.String]",
		// since Class.toString prefixes "class".
		return "[Constructor parameter " + type + "]";
	}
}
