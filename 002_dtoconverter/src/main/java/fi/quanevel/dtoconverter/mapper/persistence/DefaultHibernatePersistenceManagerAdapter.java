/*
 * Reports an object's entity class, seeing through Hibernate lazy-loading proxies; all other
 * behaviour comes from the default adapter built on a session manager.
 */
package fi.quanevel.dtoconverter.mapper.persistence;

import org.hibernate.proxy.HibernateProxy;

public class DefaultHibernatePersistenceManagerAdapter extends DefaultPersistenceManagerAdapter {

	public DefaultHibernatePersistenceManagerAdapter(PersistenceSessionManager sessionManager) {
		super(sessionManager);
	}

	public Class<?> getClassWithoutProxiesForObject(Object obj) {
		if(obj instanceof HibernateProxy){
			// A proxy's own class is a generated subclass, so the lazy initializer supplies the
			// mapped entity class instead.
			return ((HibernateProxy)obj).getHibernateLazyInitializer().getPersistentClass();
		}else{
			return obj.getClass();
		}
	}
	
}
