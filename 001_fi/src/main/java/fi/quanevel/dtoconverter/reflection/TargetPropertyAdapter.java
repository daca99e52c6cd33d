/*
 * Wraps another TargetProperty and forwards each call to it unchanged, returning the delegate's
 * result as is. A subclass can override selected methods while the rest pass through. The delegate
 * is set once in the constructor and never checked, so a null argument only fails, with a
 * NullPointerException, at the first forwarded call.
 */
package fi.quanevel.dtoconverter.reflection;

import java.lang.annotation.Annotation;

public class TargetPropertyAdapter implements TargetProperty {
    
    /**
     * A fixed serialization id keeps earlier serialized forms readable after compatible edits to
     * this class.
     */
    private static final long serialVersionUID = 5842955942610136352L;
    private TargetProperty property;
    
    /**
     * Keeps the reference, not a copy, so later changes to the wrapped property show through every
     * getter.
     */
    public TargetPropertyAdapter(TargetProperty property) {
        this.property = property;
    }

    @Override
    public String getName() {
        return property.getName();
    }

    @Override
    public Class<?> getType() {
        return property.getType();
    }
    
    @Override
    public Class<?> getContainedTypeParameter() {
        return property.getContainedTypeParameter();
    }
    
    @Override
    public Class<?> getTypeWithoutConversion() {
        return property.getTypeWithoutConversion();
    }

    @Override
    public Class<?> getContainedTypeParameterWithConversion() {
        return property.getContainedTypeParameterWithConversion();
    }

    @Override
    public <T extends Annotation> T getAnnotation(Class<T> annotationType) {
        return property.getAnnotation(annotationType);
    }

    @Override
    public Annotation[] getAnnotations() {
        return property.getAnnotations();
    }

    @Override
    public Annotation[] getDeclaredAnnotations() {
        return property.getDeclaredAnnotations();
    }

    @Override
    public boolean isAnnotationPresent(
            Class<? extends Annotation> annotationType) {
        return property.isAnnotationPresent(annotationType);
    }

    @Override
    public Class<?> getDirectDeclaringClass() {
        return property.getDirectDeclaringClass();
    }

    @Override
    public Class<?> getContainedTypeParameterWithNext() {
        return property.getContainedTypeParameterWithNext();
    }
    
    @Override
    public Class<?> getDeclaringClass() {
        return property.getDeclaringClass();
    }
    
    /**
     * Reuses the wrapped property's description, so messages cannot tell the adapter apart from
     * it.
     */
    @Override
    public String getShortDescription() {
        return property.getShortDescription();
    }
}
