package fi.quanevel.dtoconverter.mapper.persistence;

/**
 * Access to the persistence layer used in conversions.
 */
public interface PersistenceManager {

	/**
	 * @return the session manager used for loading entities, or null when no persistence session is available
	 */
	PersistenceSessionManager getSessionManager();

	/**
	 * @param obj the object
	 * @return the real class of the object, without persistence proxies
	 */
	Class<?> getClassWithoutProxiesForObject(Object obj);
}
