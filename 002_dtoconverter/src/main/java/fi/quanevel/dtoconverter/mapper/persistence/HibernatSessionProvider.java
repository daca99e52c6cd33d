/*
 * Single-method source of a Hibernate Session for code that needs one.
 */
package fi.quanevel.dtoconverter.mapper.persistence;

import org.hibernate.Session;

public interface HibernatSessionProvider {
	Session getCurrentSession();
}
