package fi.quanevel.dtoconverter.mapper.persistence;

import fi.quanevel.dtoconverter.reflection.Property;

import java.io.Serializable;
import java.util.List;

/**
 * Loads entities from the persistence session.
 */
public interface PersistenceSessionManager {

	/**
	 * @param entityType the type of the entity
	 * @param pkProperty the primary key property
	 * @param value the primary key value
	 * @return the entity with the given primary key
	 */
	<T> T loadEntityByPrimaryKey(Class<T> entityType, Property pkProperty, Serializable value);

	/**
	 * @param entityType the type of the entities
	 * @param pkProperty the primary key property
	 * @param values the primary key values
	 * @return the entities with the given primary keys
	 */
	<T> List<T> loadEntitiesByPrimaryKeys(Class<T> entityType, Property pkProperty, List<Serializable> values);
}
