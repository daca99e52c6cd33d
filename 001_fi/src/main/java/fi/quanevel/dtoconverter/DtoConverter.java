package fi.quanevel.dtoconverter;

import fi.quanevel.dtoconverter.configuration.ClassCacheContainer;

import java.util.Collection;

/**
 * Interface defining contract for Dto converter.
 */
public interface DtoConverter extends ClassCacheContainer{
	
	/**
	 * Converts object source to given target.
	 * @param source Source object which values are copied to target.
	 * @param target Target which values are set from given source object.
	 * @param params Extra parameters that may be needed in conversion
	 * @return given target object.
	 */
	public <From,To> To convert(From source, To target, Object... params);
	
	/**
	 * Constructs targetClass object from the given source object.
	 * @param source Source object which is used to construct the target
	 * @param targetClass Class of the constructed object.
	 * @param params Extra parameters that may be needed in conversion
	 * @return target object that is constructed.
	 */
	public <From,To> To construct(From source, Class<To> targetClass, Object... params);
	
	/**
	 * Converts collection of objects to collection of another.
	 * @param sources Source collection
	 * @param targets Target collection
	 * @param targetItemClass Class of the objects that are contained in 
	 * written collection.
	 * @param params Parameters used for converting
	 * @return targets collection that is written.
	 */
	public <From, To, FromC extends Collection<From>, ToC extends Collection<To>> ToC convert(
			FromC sources, ToC targets, Class<To> targetItemClass, Object... params);
	
}
