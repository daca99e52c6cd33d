/*
 * Lazily builds and holds the shared conversion components: type conversions, type resolver,
 * mappers, persistence manager, validator factory, interceptors and constructor resolvers. Each
 * getter creates its component on first use through a protected create method and installs it
 * through a setter, and an explicit with/set call installs a given instance instead. Every setter
 * runs handleBindings first and then, for most components, lets each registered callback add its
 * own entries, so callbacks must be added with withCallback before the first get of a component to
 * take part. Readiness is tracked by volatile flags, checked once outside and once inside the
 * lock.
 */
package fi.quanevel.dtoconverter.configuration;

import fi.quanevel.dtoconverter.aggregate.DefaultDtoAggregator;
import fi.quanevel.dtoconverter.aggregate.DtoAggregator;
import fi.quanevel.dtoconverter.comparator.ByDetailsOrSourceIdColumnComparator;
import fi.quanevel.dtoconverter.constructor.ConstructorResolver;
import fi.quanevel.dtoconverter.intercept.DtoConversionInterceptor;
import fi.quanevel.dtoconverter.mapper.persistence.DefaultPersistenceManagerAdapter;
import fi.quanevel.dtoconverter.mapper.persistence.PersistenceManager;
import fi.quanevel.dtoconverter.mapper.resolver.DefaultMappingResolver;
import fi.quanevel.dtoconverter.mapper.resolver.MappersContainer;
import fi.quanevel.dtoconverter.reflection.PropertyConverter;
import fi.quanevel.dtoconverter.typeconverter.DefaultTypeConversionContainer;
import fi.quanevel.dtoconverter.typeconverter.TypeConversionContainer;
import fi.quanevel.dtoconverter.types.DefaultTypeResolver;
import fi.quanevel.dtoconverter.types.TypeResolver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.validation.ValidatorFactory;

public class DefaultConfiguration implements Configuration {

  /**
   * The flag is kept apart from the value because the value may stay null (createValidationFactory
   * returns null), and the flag stops the getter from retrying creation on every call.
   */
  protected volatile ValidatorFactory validationFactory;
  protected volatile Boolean validationFactoryInitialized = false;
  
  protected volatile PersistenceManager persistenceManager;
  protected volatile Boolean persistenceManagerInitialized = false;
  
  /**
   * Setters and getters loop over a copy of this list, so a callback that adds another callback
   * while being notified causes no ConcurrentModificationException; the newly added one is not
   * notified in that round.
   */
  protected List<ConfigurationCallback> callbacks = new ArrayList<ConfigurationCallback>();
  
  protected PropertyConverter converter;
  
  protected volatile TypeResolver typeResolver;
  protected volatile Boolean typeResolverInitialized = false;
  
  protected volatile MappersContainer mappers;
  protected volatile Boolean mappersInitialized = false;
  
  protected volatile TypeConversionContainer typeConversions;
  protected volatile Boolean typeConversionsInitialized = false;
  
  protected volatile List<DtoConversionInterceptor> interceptors;
  protected volatile Boolean interceptorsInitialized = false;
  
  protected volatile List<ConstructorResolver> constructorResolvers;
  protected volatile Boolean constructorResolversInitialized = false;
  
  /**
   * Only stored and returned here; withDefaultComparatorClass replaces it without handleBindings,
   * so the class is never instantiated or configured by this configuration.
   */
  private Class<? extends Comparator<?>> defaultComparator = ByDetailsOrSourceIdColumnComparator.class;
  private Class<? extends DtoAggregator> defaultAggregator = DefaultDtoAggregator.class;
  
  /**
   * Filled by relatedCache and walked by purgeCaches; nothing is removed from it.
   */
  private List<ClassCacheContainer> classCacheDependencies = new ArrayList<ClassCacheContainer>();
  
  /**
   * The converter is fixed at construction and is the only component with no lazy default.
   */
  public DefaultConfiguration(PropertyConverter converter) {
    this.converter = converter;
  }
  
  /**
   * The object is added as a callback before configure is called, so a component that is both
   * callback and ConfigurationAware is already in the callback list while it configures itself.
   * Since setters call this before their notification loop, such a component also receives its own
   * registration call, e.g. a TypeConversionContainer that is a callback gets
   * handleRegisterConverters with itself.
   */
  protected <T> T handleBindings(T o) {
    if (o instanceof ConfigurationCallback) {
      withCallback((ConfigurationCallback) o); 
    }
    if (o instanceof ConfigurationAware) {
      ((ConfigurationAware) o).configure(this);
    }
    return o;
  }
  /*
   * (non-Javadoc)
   * @see fi.quanevel.dtoconverter.configuration.Configuration#withCallback(fi.quanevel.dtoconverter.configuration.ConfigurationCallback)
   */
  @Override
  public synchronized Configuration withCallback(ConfigurationCallback callback) {
    callbacks.add(callback);
    return this;
  }
  
  /*
   * (non-Javadoc)
   * @see fi.quanevel.dtoconverter.configuration.Configuration#withPersistenceManager(fi.quanevel.dtoconverter.mapper.persistence.PersistenceManager)
   */
  @Override
  public synchronized Configuration withPersistenceManager(PersistenceManager persistenceManager) {
    setPersistenceManager(persistenceManager);
    return this;
  }
  
  /*
   * (non-Javadoc)
   * @see fi.quanevel.dtoconverter.configuration.Configuration#withValidationFactory(javax.validation.ValidatorFactory)
   */
  @Override
  public synchronized Configuration withValidationFactory(ValidatorFactory validatorFactory) {
    setValidationFactory(validatorFactory);
    return this;
  }
  
  /*
   * (non-Javadoc)
   * @see fi.quanevel.dtoconverter.configuration.Configuration#withMappersContainer(fi.quanevel.dtoconverter.mapper.resolver.MappersContainer)
   */
  @Override
  public synchronized Configuration withMappersContainer(MappersContainer mappers) {
    setMappersContainer(mappers);
    return this;
  }

  /*
   * (non-Javadoc)
   * @see fi.quanevel.dtoconverter.configuration.Configuration#withTypeResolver(fi.quanevel.dtoconverter.types.TypeResolver)
   */
  @Override
  public synchronized Configuration withTypeResolver(TypeResolver typeResolver) {
    setTypeResolver(typeResolver);
    return this;
  }
  
  /*
   * (non-Javadoc)
   * @see fi.quanevel.dtoconverter.configuration.Configuration#withTypeConversionContainer(fi.quanevel.dtoconverter.typeconverter.TypeConversionContainer)
   */
  @Override
  public synchronized Configuration withTypeConversionContainer(TypeConversionContainer conversions) {
    setTypeConversionContainer(conversions);
    return this;
  }
  
  protected TypeConversionContainer createTypeConversionContainer() {
    return new DefaultTypeConversionContainer();
  }
  
  /*
   * (non-Javadoc)
   * @see fi.quanevel.dtoconverter.configuration.ReadableConfiguration#getTypeConversions()
   */
  @Override
  public TypeConversionContainer getTypeConversions() {
    // First check avoids locking once initialized; the second, under the lock, keeps two racing
    // threads from both creating a container.
    if (!typeConversionsInitialized) {
      synchronized (this) {
        if (!typeConversionsInitialized) {
          TypeConversionContainer typeConversions = createTypeConversionContainer();
          setTypeConversionContainer(typeConversions);
        }
      }
    }
    return this.typeConversions;
  }
  
  /**
   * Order matters: bindings, then the field, then callbacks registering converters, then ready(),
   * and the flag last. A thread that sees the volatile flag true outside the lock therefore sees a
   * container that has already had ready() called.
   */
  protected synchronized void setTypeConversionContainer(TypeConversionContainer typeConversions) {
    handleBindings(typeConversions);
    this.typeConversions = typeConversions;
    for (ConfigurationCallback callback : new ArrayList<ConfigurationCallback>(callbacks)) {
      callback.handleRegisterConverters(typeConversions);
    }
    typeConversions.ready();
    typeConversionsInitialized = true;
  }
  
  protected TypeResolver createTypeResolver() {
    return new DefaultTypeResolver();
  }
  
  /*
   * (non-Javadoc)
   * @see fi.quanevel.dtoconverter.configuration.ReadableConfiguration#getTypeResolver()
   */
  @Override
  public TypeResolver getTypeResolver() {
    if (!typeResolverInitialized) {
      synchronized (this) {
        if (!typeResolverInitialized) {
          TypeResolver typeResolver = createTypeResolver();
          setTypeResolver(typeResolver);
        }
      }
    }
    return this.typeResolver;
  }
  
  /**
   * Unlike type conversions, the resolver gets no ready() call after callbacks have registered
   * types.
   */
  protected synchronized void setTypeResolver(TypeResolver typeResolver) {
    handleBindings(typeResolver);
    this.typeResolver = typeResolver;
    for (ConfigurationCallback callback : new ArrayList<ConfigurationCallback>(callbacks)) {
      callback.handleRegisterTypes(typeResolver);
    }
    typeResolverInitialized = true;
  }
  
  protected MappersContainer createMappersContainer() {
    return new DefaultMappingResolver();
  }
  
  /*
   * (non-Javadoc)
   * @see fi.quanevel.dtoconverter.configuration.ReadableConfiguration#getMappers()
   */
  @Override
  public synchronized MappersContainer getMappers() {
    if (!mappersInitialized) {
      synchronized (this) {
        if (!mappersInitialized) {
          MappersContainer mappers = createMappersContainer();
          setMappersContainer(mappers);
        }
      }
    }
    return this.mappers;
  }
  
  /*
   * (non-Javadoc)
   * @see fi.quanevel.dtoconverter.configuration.Configuration#getMappersUninitialized()
   */
  @Override
  public MappersContainer getMappersUninitialized() {
    // The field is assigned in setMappersContainer before the callbacks run, so code called from
    // handleRegisterMappers can reach the container here while the flag is still false. When the
    // field is null it falls back to getMappers, which creates and registers a default container.
    if (mappers == null) {
      return getMappers();
    }
    return mappers;
  }
  
  protected synchronized void setMappersContainer(MappersContainer mappers) {
    handleBindings(mappers);
    this.mappers = mappers;
    for (ConfigurationCallback callback : new ArrayList<ConfigurationCallback>(callbacks)) {
      callback.handleRegisterMappers(mappers);
    }
    mappersInitialized = true;
  }
  
  /*
   * (non-Javadoc)
   * @see fi.quanevel.dtoconverter.configuration.Configuration#registerInterceptor(fi.quanevel.dtoconverter.intercept.DtoConversionInterceptor)
   */
  @Override
  public synchronized Configuration registerInterceptor(DtoConversionInterceptor interceptor) {
    // A non-null list with a false flag means getInterceptors is still running its callbacks on
    // this thread (both hold this monitor), so the interceptor is added straight to the list.
    // Calling getInterceptors there instead would re-enter the uninitialized branch, replace the
    // list and run the callbacks again.
    if (!interceptorsInitialized && interceptors != null) {
      interceptors.add(handleBindings(interceptor));
    } else {
      getInterceptors().add(handleBindings(interceptor));
    }
    // Every registration is announced, including ones made by callbacks during the initial
    // handleRegisterInterceptors pass.
    for (ConfigurationCallback callback : new ArrayList<ConfigurationCallback>(callbacks)) {
      callback.handleInterceptorRegistered(interceptor);
    }
    return this;
  }
  
  /*
   * (non-Javadoc)
   * @see fi.quanevel.dtoconverter.configuration.ReadableConfiguration#getInterceptors()
   */
  @Override
  public List<DtoConversionInterceptor> getInterceptors() {
    if (!interceptorsInitialized) {
      synchronized (this) {
        if (!interceptorsInitialized) {
          // The list is assigned before callbacks run so that registerInterceptor calls made from
          // them find it non-null.
          interceptors = new ArrayList<DtoConversionInterceptor>();
          for (ConfigurationCallback callback : new ArrayList<ConfigurationCallback>(callbacks)) {
            callback.handleRegisterInterceptors(this);
          }
          interceptorsInitialized = true;
        }
      }
    }
    return interceptors;
  }
  
  /*
   * (non-Javadoc)
   * @see fi.quanevel.dtoconverter.configuration.ReadableConfiguration#getConstructorResolvers()
   */
  @Override
  public List<ConstructorResolver> getConstructorResolvers() {
    if (!constructorResolversInitialized) {
      synchronized (this) {
        if (!constructorResolversInitialized) {
          constructorResolvers = new ArrayList<ConstructorResolver>();
          for (ConfigurationCallback callback : new ArrayList<ConfigurationCallback>(callbacks)) {
            callback.handleRegisterConstructorResolvers(this);
          }
          constructorResolversInitialized = true;
        }
      }
    }
    return constructorResolvers;
  }
  
  /*
   * (non-Javadoc)
   * @see fi.quanevel.dtoconverter.configuration.Configuration#registerConstructorResolver(fi.quanevel.dtoconverter.constructor.ConstructorResolver)
   */
  @Override
  public synchronized Configuration registerConstructorResolver(ConstructorResolver constructorResolver) {
    // Same re-entry guard as registerInterceptor, but the resolver only gets configure through
    // handleConfigurationAware; it is never added as a callback and no callback is notified.
    if (!constructorResolversInitialized && constructorResolvers != null) {
      constructorResolvers.add(constructorResolver);
    } else {
      getConstructorResolvers().add(constructorResolver);
    }
    handleConfigurationAware(constructorResolver);
    return this;
  }

  /**
   * Called after the resolver is already in the list, so its configure may see itself among
   * getConstructorResolvers.
   */
  protected void handleConfigurationAware(Object constructorResolver) {
    if (constructorResolver instanceof ConfigurationAware) {
      ((ConfigurationAware) constructorResolver).configure(this);
    }
  }

  /*
   * (non-Javadoc)
   * @see fi.quanevel.dtoconverter.configuration.ReadableConfiguration#getPersistenceManager()
   */
  @Override
  public PersistenceManager getPersistenceManager() {
    if (!persistenceManagerInitialized) {
      synchronized (this) {
        if (!persistenceManagerInitialized) {
          setPersistenceManager(createPersistenceManager());
        }
      }
    }
    return persistenceManager;
  }
  
  protected PersistenceManager createPersistenceManager() {
    return new DefaultPersistenceManagerAdapter();
  }

  /**
   * Unlike the container setters, no callback is notified for the persistence manager.
   */
  protected synchronized void setPersistenceManager(PersistenceManager persistenceManager) {
    handleBindings(persistenceManager);
    this.persistenceManager = persistenceManager;
    persistenceManagerInitialized = true;
  }

  /*
   * (non-Javadoc)
   * @see fi.quanevel.dtoconverter.configuration.ReadableConfiguration#getValidationFactory()
   */
  @Override
  public ValidatorFactory getValidationFactory() {
    if (!validationFactoryInitialized) {
      synchronized (this) {
        if (!validationFactoryInitialized) {
          setValidationFactory(createValidationFactory());
        }
      }
    }
    return validationFactory;
  }
  
  /**
   * Default is null, so getValidationFactory returns null unless a factory was supplied or a
   * subclass overrides this; handleBindings on null does nothing because instanceof fails.
   */
  protected ValidatorFactory createValidationFactory() {
    return null;
  }
  
  protected synchronized void setValidationFactory(ValidatorFactory validationFactory) {
    handleBindings(validationFactory);
    this.validationFactory = validationFactory;
    validationFactoryInitialized = true;
  }
  
  /*
   * (non-Javadoc)
   * @see fi.quanevel.dtoconverter.configuration.ReadableConfiguration#getDefaultComparatorClass()
   */
  @Override
  public Class<? extends Comparator<?>> getDefaultComparatorClass() {
    return defaultComparator;
  }
  
  /*
   * (non-Javadoc)
   * @see fi.quanevel.dtoconverter.configuration.ReadableConfiguration#getDefaultAggregatorClass()
   */
  @Override
  public Class<? extends DtoAggregator> getDefaultAggregatorClass() {
    return defaultAggregator;
  }
  
  /*
   * (non-Javadoc)
   * @see fi.quanevel.dtoconverter.configuration.Configuration#withDefaultComparatorClass(java.lang.Class)
   */
  @Override
  public synchronized Configuration withDefaultComparatorClass(Class<? extends Comparator<?>> clz) {
    this.defaultComparator = clz;
    return this;
  }
  
  /*
   * (non-Javadoc)
   * @see fi.quanevel.dtoconverter.configuration.Configuration#withDefaultAggregatorClass(java.lang.Class)
   */
  @Override
  public synchronized Configuration withDefaultAggregatorClass(Class<? extends DtoAggregator> clz) {
    this.defaultAggregator = clz;
    return this;
  }
  
  /*
   * (non-Javadoc)
   * @see fi.quanevel.dtoconverter.configuration.ReadableConfiguration#getConverter()
   */
  @Override
  public PropertyConverter getConverter() {
    return converter;
  }
  
  /*
   * (non-Javadoc)
   * @see fi.quanevel.dtoconverter.configuration.Configuration#relatedCache(fi.quanevel.dtoconverter.configuration.ClassCacheContainer)
   */
  @Override
  public synchronized Configuration relatedCache(ClassCacheContainer cache) {
    // Duplicates are kept, so a cache added twice is purged twice.
    classCacheDependencies.add(cache);
    return this;
  }
  
  /*
   * (non-Javadoc)
   * @see fi.quanevel.dtoconverter.configuration.ClassCacheContainer#purgeCaches()
   */
  @Override
  public synchronized void purgeCaches() {
    // Only the caches added through relatedCache are purged; the lazily created components here
    // are not purged unless they were also added.
    for (ClassCacheContainer cache : classCacheDependencies) {
      cache.purgeCaches();
    }
  }
  
}
