/*
 * Supplies the session manager given at construction, or null if there is none. It reports an
 * object's class as its plain runtime class, with no proxy unwrapping.
 */
package fi.quanevel.dtoconverter.mapper.persistence;

/**
 * Default {@link PersistenceManager}, without persistence session unless a session manager is given.
 */
public class DefaultPersistenceManagerAdapter implements PersistenceManager {

	private final PersistenceSessionManager sessionManager;

	public DefaultPersistenceManagerAdapter() {
		this(null);
	}

	public DefaultPersistenceManagerAdapter(PersistenceSessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	public PersistenceSessionManager getSessionManager() {
		return sessionManager;
	}

	public Class<?> getClassWithoutProxiesForObject(Object obj) {
		// Returns null for a null object instead of throwing.
		return obj == null ? null : obj.getClass();
	}
}
