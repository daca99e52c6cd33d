/*
 * Code-generating test converter wired to a Hibernate session: it acts as its own session provider
 * for the persistence adapters and uses the default Bean Validation factory. A test stores the
 * session with setSession, and getCurrentSession returns it as is.
 */
package fi.quanevel.dtoconverter.mock;

import fi.quanevel.dtoconverter.mapper.persistence.DefaultHibernatePersistenceManagerAdapter;
import fi.quanevel.dtoconverter.mapper.persistence.DefaultHibernatePersistenceSessionManagerAdapter;
import fi.quanevel.dtoconverter.mapper.persistence.HibernatSessionProvider;
import fi.quanevel.dtoconverter.mapper.persistence.PersistenceManager;

import javax.validation.Validation;
import javax.validation.ValidatorFactory;

import org.hibernate.Session;

public class DefaultCodeGeneratingDtoConverterWithHibernate extends DefaultCodeGeneratingDtoConverter
		implements HibernatSessionProvider, SessionAware {

	/**
	 * Stays null until setSession runs, so getCurrentSession returns null before then.
	 */
	private Session session;

	public DefaultCodeGeneratingDtoConverterWithHibernate(Object test) {
		super(test);
	}

	@Override
	protected PersistenceManager createPersistenceManager() {
		DefaultHibernatePersistenceSessionManagerAdapter sessionManager 
			= new DefaultHibernatePersistenceSessionManagerAdapter(this);
		return new DefaultHibernatePersistenceManagerAdapter(sessionManager);
	}

	@Override
	protected ValidatorFactory createValidatorFactory() {
		// Each call builds a new factory from the validation provider found on the classpath.
		return Validation.buildDefaultValidatorFactory();
	}

	@Override
	public Session getCurrentSession() {
		return this.session;
	}

	@Override
	public void setSession(Session session) {
		this.session = session;
	}

}
