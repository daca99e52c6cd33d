/*
 * Supplies the base converter's two factory hooks: the default Bean Validation factory and a
 * Hibernate-backed persistence manager. The converter itself serves as the session provider, so a
 * concrete subclass must supply the current Hibernate session.
 */
package fi.quanevel.dtoconverter;

import fi.quanevel.dtoconverter.mapper.persistence.DefaultHibernatePersistenceManagerAdapter;
import fi.quanevel.dtoconverter.mapper.persistence.DefaultHibernatePersistenceSessionManagerAdapter;
import fi.quanevel.dtoconverter.mapper.persistence.HibernatSessionProvider;
import fi.quanevel.dtoconverter.mapper.persistence.PersistenceManager;
import fi.quanevel.dtoconverter.mapper.persistence.PersistenceSessionManager;

import javax.validation.Validation;
import javax.validation.ValidatorFactory;

public abstract class AbstractAllInclusiveDtoConveter extends AbstractBaseDtoConverter implements HibernatSessionProvider{

	@Override
	protected ValidatorFactory createValidatorFactory(){
		return Validation.buildDefaultValidatorFactory();
	}
	
	@Override
	protected PersistenceManager createPersistenceManager(){
		// Passing this means each load asks the subclass for its current session at call time.
		PersistenceSessionManager sessionManager = new DefaultHibernatePersistenceSessionManagerAdapter(this); 
		return new DefaultHibernatePersistenceManagerAdapter(sessionManager);
	}
}
