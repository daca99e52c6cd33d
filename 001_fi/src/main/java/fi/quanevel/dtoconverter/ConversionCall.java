package fi.quanevel.dtoconverter;

import fi.quanevel.dtoconverter.cache.ConversionPool;
import fi.quanevel.dtoconverter.cache.Immutable;

import java.io.Serializable;

/**
 * Details about conversion call. Used to chain calls and save details about 
 * calls before properties are used.
 */
public interface ConversionCall extends Immutable, Serializable{

	/**
	 * @return Source of this call's data.
	 */
	Object getSource(); 

	/**
	 * @return Target of this call's data.
	 */
	Object getTarget(); 

	/**
	 * @return Conversion pool used in this conversion.
	 */
	ConversionPool getConversionPool();
	
	/**
	 * @return Parameters given for the conversion.
	 */
	Object[] getParamters();

	/**
	 * Marked that partial conversion has been done.
	 * @param done
	 */
	void setPartialConversionDone(boolean done);
	
	/**
	 * @return Has partial conversion been done.
	 */
	boolean isPartialConversionDone();

	/**
	 * @return Parent conversion data if any.
	 */
	ConversionCall getParent();
	
}
