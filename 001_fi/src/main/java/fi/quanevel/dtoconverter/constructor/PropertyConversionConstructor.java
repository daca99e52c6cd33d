package fi.quanevel.dtoconverter.constructor;

import fi.quanevel.dtoconverter.ConversionCall;
import fi.quanevel.dtoconverter.reflection.PropertyConversionContext;

/**
 * 
 * Constructor for taking property value and auto-converting it
 * to given type when constructing an instance from such.
 * <p>
 * Used for example with immutable entities.
 * 
 *
 */
public interface PropertyConversionConstructor {
	
	/**
	 * Construct instance for given class type and initialize
	 * it with property value.
	 * 
	 * @param from property value
	 * @param forType instance type to construct.
	 * @param context property conversion context associated with the operation.
	 * @param call conversion call associated with the operation. 
	 * 
	 * @return If able to construct the instance ready initialized
	 */
	public <From, To> To construct(From from, Class<To> forType,
			PropertyConversionContext context, ConversionCall call)
			throws NoSuchMethodException;
}
