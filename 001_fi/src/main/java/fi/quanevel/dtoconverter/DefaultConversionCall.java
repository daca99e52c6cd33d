package fi.quanevel.dtoconverter;

import fi.quanevel.dtoconverter.cache.ConversionPool;
import fi.quanevel.dtoconverter.cache.DefaultConversionPool;

/**
 * Default conversion call implementation that is just passed around for every
 * mapping. 
 */
public class DefaultConversionCall implements ConversionCall {

	private static final long serialVersionUID = 8967047076413190048L;

	private Object source;
	
	private Object target;
	
	private Object[] params;

	private ConversionPool pool;
	
	private boolean partiallyDone = false;

	private ConversionCall parent;
	
	/**
	 * Creates conversion context from parent context and source/target objects.
	 * @param parent
	 * @param source
	 * @param target
	 */
	public DefaultConversionCall(ConversionCall parent, Object source, Object target){
		this.source = source;
		this.target = target;
		this.parent = parent;
		params = parent.getParamters();
		pool = parent.getConversionPool();
	}

	/**
	 * Creates new conversion pool for this conversion context.
	 * @param source
	 * @param target
	 * @param params
	 */
	public DefaultConversionCall(Object source, Object target, Object... params){
		this.source = source;
		this.target = target;
		this.params = params;
		pool = new DefaultConversionPool();
	}

	/**
	 * @return Pool used in this conversion that can be used to resolve
	 * infinite loops and reuse created conversion results. 
	 */
	public ConversionPool getConversionPool(){
		return pool;
	}
	
	/**
	 * @return Parameters of this conversions.
	 */
	public Object[] getParamters(){
		return params;
	}
	
	/**
	 * Sets that simple properties of this conversion are set, and it can be
	 * later used by other calls to get original results.
	 * @param done
	 */
	public void setPartialConversionDone(boolean done){
		partiallyDone = done;
	}
	
	/**
	 * @return is this conversion used by someone and has already made simple conversion.
	 */
	public boolean isPartialConversionDone(){
		return partiallyDone;
	}
	
	/**
	 * @return Conversion context of parent.
	 */
	public ConversionCall getParent() {
		return parent;
	}

	
	public Object getSource() {
		return source;
	}

	/**
	 * @return Target of this conversion.
	 */
	public Object getTarget() {
		return target;
	}
}
