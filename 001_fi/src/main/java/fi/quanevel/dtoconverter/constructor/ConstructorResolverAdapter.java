package fi.quanevel.dtoconverter.constructor;

import fi.quanevel.dtoconverter.configuration.Configuration;

/**
 * An adapter class which implements boilerplate code required by
 * implementations of {@link ConstructorResolver} interface.
 */
public abstract class ConstructorResolverAdapter implements ConstructorResolver {

	protected Configuration configuration;
	
	@Override
	public final void configure(Configuration configuration) {
		this.configuration = configuration;
		doConfigure();
	}
	
	/**
	 * Perform possible configuration. Currently this is invoked
	 * after {@link #configure(Configuration)} has provided the
	 * appropriate {@link #configuration}.
	 */
	protected void doConfigure() {
		
	}
	
}
