package fi.quanevel.dtoconverter.reflection;

import fi.quanevel.dtoconverter.ConversionCall;
import fi.quanevel.dtoconverter.cache.Immutable;

/**
 * 
 * Resolves properties of object to convert its values and to
 * create target container (which contains actual property values
 * to be converted) for a property in the object going to be converted.
 *
 */
public interface ContainerObjectResolver extends Immutable {
	
	/**
	 * Resolves a object from the property of the target object for any kind property resolver path.
	 * 
	 * @param pathProperty The property to resolve. Used contextual information.
	 * @param value The value to be set, for which the container is resolved or created.
	 * @param context The current conversion context.
	 * @param call The conversion call.
	 * @param create <code>true</code> if create missing values, false otherwise.
	 */
    public Object resolveContainerProperty(Property pathProperty,
			Object value, PropertyConversionContext context, 
			ConversionCall call, boolean create);

    /**
     * An enum constant rather than null, so that resolveCurrentValue can ask for the value on the
     * property to be ignored. No value a property holds can be confused with it.
     */
    public static enum SpecialValue {
        /**
         * This value can be assigned to the currentValue preventing the
         * propertyResolver to use the actual value found currently on
         * the property of the resolved container object. 
         */
        FORCE_NULL;
    }
    
    /**
     * Resolves the current value of the property in the target.
     * 
     * @param pathProperty The property to resolve. Used contextual information.
     * @param currentValue The value currently found on the property.
     * @param newValue The value to be set.
     * @param context The current conversion context.
     * @param call The conversion call.
     * @return Value to be used as current value, or {@link SpecialValue#FORCE_NULL}.
     */
    public Object resolveCurrentValue(Property pathProperty,
            Object currentValue, Object newValue, PropertyConversionContext context, 
            ConversionCall call);
}
