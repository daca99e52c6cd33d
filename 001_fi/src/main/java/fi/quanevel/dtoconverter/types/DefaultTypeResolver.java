/*
 * Resolves which concrete class to use for a requested type, either by an exact registered
 * mapping, by the newest registered key that is a subtype of the request, by a string alias, or by
 * a class name. It also builds or configures type converters from these lookups. Class
 * registrations append to a key list and clear a cached reversed copy, which is rebuilt lazily
 * under the instance lock. With assertions enabled, each public method except configure fails
 * until configure has supplied a configuration.
 */
package fi.quanevel.dtoconverter.types;

import fi.quanevel.dtoconverter.configuration.Configuration;
import fi.quanevel.dtoconverter.configuration.ConfigurationAware;
import fi.quanevel.dtoconverter.reflection.ReflectionUtil;
import fi.quanevel.dtoconverter.typeconverter.TypeConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultTypeResolver implements TypeResolver, ConfigurationAware {

	private Map<String, Class<?>> implementationByAlias = Collections.synchronizedMap(new HashMap<String, Class<?>>());
	private Map<Class<?>, Class<?>> implementations = Collections.synchronizedMap(new HashMap<Class<?>, Class<?>>());
	/**
	 * Class keys in registration order, guarded by this object's lock; registering the same type
	 * twice adds it twice.
	 */
	private List<Class<?>> keys = new ArrayList<Class<?>>();
	/**
	 * Newest-first copy of keys; null means it must be rebuilt.
	 */
	private volatile List<Class<?>> reversed;
	private Configuration configuration;

	@Override
	public <T> Class<? extends T> getImplementationClass(
			final Class<T> forClass) {
		assert configuration != null;
		@SuppressWarnings("unchecked")
		final Class<? extends T> impl = (Class<? extends T>) implementations
				.get(forClass);
		if (impl != null) {
			return impl;
		}
		// Newest registration wins: after registering List then ArrayList, a request for
		// Collection returns the ArrayList mapping.
		for (final Class<?> key : getReversed()) {
			if (forClass.isAssignableFrom(key)) {
				@SuppressWarnings("unchecked")
				final Class<? extends T> clzSafe = (Class<? extends T>) implementations
						.get(key);
				return clzSafe;
			}
		}
		return forClass;
	}

	private List<Class<?>> getReversed() {
		assert configuration != null;
		// Read the volatile field once so a concurrent reset to null cannot slip between the check
		// and the return.
		final List<Class<?>> current = reversed;
		if (current == null) {
			synchronized (this) {
				if (reversed == null) {
					reversed = new ArrayList<Class<?>>(keys);
					Collections.reverse(reversed);
				}
				// Returned inside the lock so a registration in another thread cannot hand back
				// null.
				return reversed;
			}
		}
		return current;
	}

	@Override
	public TypeResolver registerType(final Class<?> type,
			final Class<?> implementationType) {
		assert configuration != null;
		synchronized (this) {
			// Cleared under the same lock as the key list, so the next lookup sees the new key.
			reversed = null;
			implementations.put(type, implementationType);
			keys.add(type);
		}
		return this;
	}

	@Override
	public TypeResolver registerType(final String alias,
			final Class<?> implementationType) {
		assert configuration != null;
		implementationByAlias.put(alias, implementationType);
		return this;
	}

	@Override
	public Class<?> getImplementationClass(final String forAlias) {
		assert configuration != null;
		if (forAlias == null || forAlias.length() < 1) {
			return null;
		}
		final Class<?> byAlias = implementationByAlias.get(forAlias);
		if (byAlias != null) {
			return byAlias;
		}
		final Class<?> byClass;
		try {
			// An unregistered alias is retried as a class name; unknown names give null.
			byClass = Class.forName(forAlias);
		} catch (final ClassNotFoundException e) {
			return null;
		}
		return getImplementationClass(byClass); // NOSONAR - no cyclical
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> Class<? extends T> getImplementationClass(
			final Class<T> known,
			final Class<?> forClass,
			final String forAlias, final Class<?> defaultType) {
		assert configuration != null;
		Class<? extends T> resolved = getImplementationClass(known);
		// A forClass equal to defaultType counts as not given.
		if (forClass != null && !forClass.equals(defaultType)) {
			final Class<? extends T> byType = (Class<? extends T>) getImplementationClass(forClass);
			resolved = byType;
			// If forClass maps only to itself, the alias may still override it; for an
			// unregistered MyConv and a known alias, the alias wins, otherwise MyConv is returned.
			if (!resolved.equals(forClass)) {
				return resolved;
			}
		}
		if (forAlias != null && forAlias.length() >= 1) {
			final Class<?> byAlias = getImplementationClass(forAlias);
			if (byAlias != null) {
				return (Class<? extends T>) byAlias;
			}
		}
		return resolved;
	}

	@Override
	public TypeConverter<?, ?> resolveTypeConverter(
			final String importConverter,
			final Class<? extends TypeConverter> importConverterClass,
			final TypeConverter importConverterImplementation) {
		assert configuration != null;
		if (importConverterImplementation != null) {
			if (importConverterImplementation instanceof ConfigurationAware) {
				((ConfigurationAware) importConverterImplementation)
						.configure(configuration);
			}
			return importConverterImplementation;
		}
		final Class<? extends TypeConverter> clz = getImplementationClass(
				TypeConverter.class,
				importConverterClass,
				importConverter,
			TypeConverter.class);
		// TypeConverter itself means no converter was named, so null is returned.
		if (clz != null && !clz.equals(TypeConverter.class)) {
			try {
				final TypeConverter<?, ?> converter = ReflectionUtil.createObjectInstance(clz);
				if (converter instanceof ConfigurationAware) {
					((ConfigurationAware) converter).configure(configuration);
				}
				return converter;
			} catch (NoSuchMethodException e) {
				// A NoSuchMethodException from instance creation surfaces as an
				// IllegalStateException with no message.
				throw new IllegalStateException();
			}
		}
		return null;
	}

	@Override
	public void configure(final Configuration configuration) {
		this.configuration = configuration;
	}

}
