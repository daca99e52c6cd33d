/*
 * Supplies properties from Map sources by looking up the entry whose key is the target property's
 * name, and supplies an empty Map when a Map-backed container value must be created. findSource
 * builds the mapped source property, and when its type is not assignable to the target it attaches
 * an inline converter that delegates to the configured converter. resolveContainerProperty is
 * independent of findSource. Both rely on state inherited from DtoConversionMapperAdapter:
 * findSource on the configuration, and resolveContainerProperty on the conversion context when one
 * is given.
 */
package fi.quanevel.dtoconverter.mapper.implementations;

import fi.quanevel.dtoconverter.ConversionCall;
import fi.quanevel.dtoconverter.codebuilding.AbstractPropertyConverterAdapter;
import fi.quanevel.dtoconverter.mapper.ConversionScope;
import fi.quanevel.dtoconverter.mapper.DtoConversionMapperAdapter;
import fi.quanevel.dtoconverter.mapper.MappedProperty;
import fi.quanevel.dtoconverter.reflection.Property;
import fi.quanevel.dtoconverter.reflection.PropertyConversionContext;
import fi.quanevel.dtoconverter.reflection.ReflectionUtil;
import fi.quanevel.dtoconverter.reflection.TargetProperty;
import fi.quanevel.dtoconverter.typeconverter.NoConversionException;

import java.util.HashMap;
import java.util.Map;

/**
 * Fall-back conversion mapper for mapping properties to Map key values.
 *
 */
public class MapDtoconversionMapper extends DtoConversionMapperAdapter {
    /** {@inheritDoc} */
    @Override
    public MappedProperty findSource(TargetProperty toProperty, ConversionScope scope) {
        // The configuration must be set before this is called; the assertion is checked only when
        // assertions are enabled.
        assert (configuration != null);
        // Only a Map source paired with a concrete Property target is handled; any other case
        // falls through to return null.
        if (Map.class.isAssignableFrom(scope.getFromClass())
                && toProperty instanceof Property) {
            Property p = Property.getMapProperty(scope.getFromClass(),
                    toProperty.getName());
            if (p != null) {
                // If the map entry property is already assignable to the target, it is returned as
                // is; otherwise a converter is attached to it.
                if (!configuration.getMappers().isAssignable(toProperty, p)) {
                    Property toConvertProperty = (Property)toProperty;
                    p = p.withConverters(new AbstractPropertyConverterAdapter() {
                        @Override
                        public Object applyConversion(Object from,
                                TargetProperty fromProperty,
                                TargetProperty targetProperty,
                                PropertyConversionContext context,
                                Object currentValue, ConversionCall call) {
                            // A null or missing map value stays null and is never handed to the
                            // converter.
                            if (from == null) {
                                return null;
                            } else if (ReflectionUtil.isAssignableFrom(
                                    from.getClass(), targetProperty.getTypeWithoutConversion())) {
                                // A value whose runtime class already fits the target's
                                // unconverted type is returned unchanged, skipping the converter.
                                return from;
                            } else {
                                try {
                                    return configuration.getConverter().applyConversion(from, fromProperty,
                                            targetProperty, context, currentValue, call);
                                } catch (NoConversionException e) {
                                    // When the configured converter has no conversion for this
                                    // pair, the raw value is returned instead of propagating the
                                    // exception.
                                    return from;
                                }
                            }
                        }
                    }, toConvertProperty);
                }
                return new MappedProperty(p);
            }
        }
        // A null result means this mapper found no source for the property.
        return null;
    }


    @Override
    public Object resolveContainerProperty(Property currentProperty, Object valueToSet,
            PropertyConversionContext context, ConversionCall call, boolean createEmptyValue) {
        // A value is created only when the caller asks for an empty value and the property's
        // declaring class is a Map.
        if (isMap(currentProperty)
                && createEmptyValue) {
            if (context != null) {
                try {
                    // The Map implementation class is chosen by the context's type resolver from
                    // the details' implementation settings, then instantiated reflectively.
                    return ReflectionUtil.createObjectInstance(
                            context.getTypeResolver().getImplementationClass(
                                    Map.class,
                                    context.getDetails().getImplementationClass(),
                                    context.getDetails().getImplementation(),
                                    Void.TYPE
                            ));
                } catch (NoSuchMethodException e) {
                    // A NoSuchMethodException during creation becomes an unchecked exception that
                    // names the context's target.
                    throw new IllegalStateException("Could not create default container property value for Map property "
                            + context.getTo(), e);
                }
            } else {
                // Without a context there is nothing to resolve an implementation from, so a plain
                // HashMap is the default.
                return new HashMap<Object, Object>();
            }
        }
        return null;
    }

    /**
     * Tests the class that declares the property, not the property's own type.
     */
    private boolean isMap(Property prop) {
        return Map.class.isAssignableFrom(prop.getDeclaringClass());
    }
}
