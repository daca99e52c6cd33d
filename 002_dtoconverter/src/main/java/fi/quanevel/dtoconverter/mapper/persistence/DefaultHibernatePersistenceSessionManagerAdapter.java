/*
 * Loads entities by primary key through whichever Hibernate session the provider returns at call
 * time. A single key goes through the session's get, while a list of keys runs one HQL query that
 * filters on the key property's last name segment with an in clause.
 */
package fi.quanevel.dtoconverter.mapper.persistence;

import fi.quanevel.dtoconverter.reflection.Property;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;

public class DefaultHibernatePersistenceSessionManagerAdapter implements PersistenceSessionManager {

	protected HibernatSessionProvider sessionProvider;
	
	public DefaultHibernatePersistenceSessionManagerAdapter(
			HibernatSessionProvider sessionProvider) {
		this.sessionProvider = sessionProvider;
	}

	protected HibernatSessionProvider getSessionProvider(){
		return sessionProvider;
	}
	
	@SuppressWarnings("unchecked")
	public <T> T loadEntityByPrimaryKey(Class<T> entityType, Property pkProperty, Serializable value) {
		// A null key returns null without opening or touching a session.
		if(value == null){ return null; }
		
		return (T) getSessionProvider().getCurrentSession().get(entityType, value);
	}
	
	@SuppressWarnings("unchecked")
	public <T> List<T> loadEntitiesByPrimaryKeys(Class<T> entityType, Property pkProperty, List<Serializable> values) {
		// A null or empty list returns a new empty list, so no query with an empty in clause is
		// ever built.
		if(values == null || values.size() < 1) { return new ArrayList<T>(); }
		
		// For a key property whose last segment is named id, this builds "select e from <canonical
		// class name> e where e.id in (:ids) ".
		Query q = getSessionProvider().getCurrentSession().createQuery(
				"select e from " + entityType.getCanonicalName() + " e " +
				"where e."+pkProperty.getLast().getName()+" in (:ids) ");
		q.setParameterList("ids", values);
		return q.list();
	}
}
