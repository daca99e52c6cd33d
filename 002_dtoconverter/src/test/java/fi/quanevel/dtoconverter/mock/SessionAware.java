/*
 * Lets test code hand a Hibernate session to a converter.
 */
package fi.quanevel.dtoconverter.mock;

import org.hibernate.Session;

public interface SessionAware {
	void setSession(Session session);
}
