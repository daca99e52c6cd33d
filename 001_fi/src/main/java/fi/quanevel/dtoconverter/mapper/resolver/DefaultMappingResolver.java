package fi.quanevel.dtoconverter.mapper.resolver;

import fi.quanevel.dtoconverter.ConversionCall;
import fi.quanevel.dtoconverter.ReadableConversionDetails;
import fi.quanevel.dtoconverter.cache.CacheKey;
import fi.quanevel.dtoconverter.configuration.ClassCacheContainer;
import fi.quanevel.dtoconverter.configuration.Configuration;
import fi.quanevel.dtoconverter.mapper.ConversionScope;
import fi.quanevel.dtoconverter.mapper.DefaultConversionScope;
import fi.quanevel.dtoconverter.mapper.DtoConversionMapper;
import fi.quanevel.dtoconverter.mapper.MappedProperty;
import fi.quanevel.dtoconverter.reflection.Property;
import fi.quanevel.dtoconverter.reflection.PropertyConversionContext;
import fi.quanevel.dtoconverter.reflection.ReflectionUtil;
import fi.quanevel.dtoconverter.reflection.TargetProperty;
import fi.quanevel.dtoconverter.typeconverter.NoConversionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Default {@link MappersContainer}. The mappers are asked in their
 * registration order: the source found by the first mapper that finds one is
 * used, and every mapper may decorate and veto mappings. Same-named
 * assignable properties are mapped when no mapper finds a source.
 */
public class DefaultMappingResolver implements MappersContainer, ClassCacheContainer {

	/**
	 * Registration order: earlier mappers are asked first and get a higher mapping priority.
	 */
	private final List<DtoConversionMapper> mappers = new ArrayList<DtoConversionMapper>();

	/** The mappers in their compare order. */
	private final List<DtoConversionMapper> comparers = new ArrayList<DtoConversionMapper>();

	/**
	 * Parallel to comparers, index for index, and kept ascending.
	 */
	private final List<Integer> compareOrders = new ArrayList<Integer>();

	/** The resolved reversed mappings by the cache keys of their scopes. */
	private final Map<CacheKey, Map<MappedProperty, MappedProperty>> resolved =
			new ConcurrentHashMap<CacheKey, Map<MappedProperty, MappedProperty>>();

	/** The handling orders of the target properties of unmodified mappings. */
	private final Map<CacheKey, List<MappedProperty>> orders = new ConcurrentHashMap<CacheKey, List<MappedProperty>>();

	/** The same mappings from the sources to the targets. */
	private final Map<CacheKey, Map<MappedProperty, MappedProperty>> resolvedForward =
			new ConcurrentHashMap<CacheKey, Map<MappedProperty, MappedProperty>>();

	/**
	 * Registers this resolver with the configuration, then passes the configuration to every
	 * mapper in registration order.
	 */
	@Override
	public synchronized void configure(Configuration configuration) {
		configuration.relatedCache(this);
		for (DtoConversionMapper m : mappers) {
			m.configure(configuration);
		}
	}

	/**
	 * Clears all three caches, so every scope is resolved and sorted again on next use.
	 */
	@Override
	public void purgeCaches() {
		resolved.clear();
		resolvedForward.clear();
		orders.clear();
	}

	/**
	 * A new mapper is compared with order 0 until withCompareOrder is called for it.
	 */
	@Override
	public synchronized MappersContainer add(DtoConversionMapper mapper) {
		mappers.add(mapper);
		return withCompareOrder(0);
	}

	/**
	 * Always applies to the last added mapper, so at least one mapper must have been added. A
	 * repeated call first removes its old entry. It is inserted after all entries of equal or
	 * lower order, so ties keep registration order: orders [0, 0, 5] with a new 0 insert at index
	 * 2.
	 */
	@Override
	public synchronized MappersContainer withCompareOrder(int compareOrder) {
		DtoConversionMapper last = mappers.get(mappers.size() - 1);
		int i = comparers.indexOf(last);
		if (i >= 0) {
			comparers.remove(i);
			compareOrders.remove(i);
		}
		i = 0;
		while (i < comparers.size() && compareOrders.get(i) <= compareOrder) {
			i++;
		}
		comparers.add(i, last);
		compareOrders.add(i, compareOrder);
		return this;
	}

	/**
	 * With three mappers the first gets 3 and the last gets 1. 0 is left for unregistered mappers
	 * and for matches by name.
	 */
	@Override
	public int getMappingPriority(DtoConversionMapper mapper) {
		int i = mappers.indexOf(mapper);
		return i < 0 ? 0 : mappers.size() - i;
	}

	@Override
	public <T extends DtoConversionMapper> T findMapper(Class<T> mapperClass) {
		for (DtoConversionMapper m : mappers) {
			if (mapperClass.isInstance(m)) {
				return mapperClass.cast(m);
			}
		}
		return null;
	}

	/**
	 * The first mapper with a source wins. A match by name gets no mapper priority and must be
	 * assignable.
	 */
	@Override
	public MappedProperty findSource(TargetProperty toProperty, ConversionScope scope) {
		for (DtoConversionMapper m : mappers) {
			MappedProperty source = m.findSource(toProperty, scope);
			if (source != null) {
				return source.withMappingPriority(getMappingPriority(m));
			}
		}
		Property p = findMatchByName(Property.mapForClass(scope.getFromClass()), toProperty.getName());
		return p != null && isAssignable(toProperty, p) ? new MappedProperty(p) : null;
	}

	@Override
	public MappedProperty decorate(MappedProperty property, ConversionScope scope) {
		// Each mapper decorates the result of the previous one.
		for (DtoConversionMapper m : mappers) {
			property = m.decorate(property, scope);
		}
		return property;
	}

	@Override
	public boolean isMapped(MappedProperty from, MappedProperty to, ConversionScope scope) {
		// Any single mapper vetoes.
		for (DtoConversionMapper m : mappers) {
			if (!m.isMapped(from, to, scope)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isValueCopied(MappedProperty from, MappedProperty to) {
		for (DtoConversionMapper m : mappers) {
			if (!m.isValueCopied(from, to)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int compareToProperties(MappedProperty p1, MappedProperty p2) {
		// Asked in compare order, not registration order; the first nonzero result decides.
		for (DtoConversionMapper m : comparers) {
			int result = m.compareToProperties(p1, p2);
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	@Override
	public Map<MappedProperty, MappedProperty> resolveMappings(ConversionScope scope) {
		// Inverts the reversed map, so when two targets share one source, the later target wins.
		// Built without a lock, so concurrent callers may each build an equal map.
		Map<MappedProperty, MappedProperty> mappings = resolvedForward.get(scope.cacheKey());
		if (mappings == null) {
			mappings = new LinkedHashMap<MappedProperty, MappedProperty>();
			for (Map.Entry<MappedProperty, MappedProperty> e : resolveReversedMappings(scope).entrySet()) {
				mappings.put(e.getValue(), e.getKey());
			}
			mappings = Collections.unmodifiableMap(mappings);
			resolvedForward.put(scope.cacheKey(), mappings);
		}
		return mappings;
	}

	/**
	 * Resolved once per scope, see {@link #resolve(ConversionScope)}.
	 */
	@Override
	public Map<MappedProperty, MappedProperty> resolveReversedMappings(ConversionScope scope) {
		Map<MappedProperty, MappedProperty> mappings = resolved.get(scope.cacheKey());
		if (mappings == null) {
			// Do a double locking cache-check.
			synchronized (this) {
				mappings = resolved.get(scope.cacheKey());
				if (mappings == null) {
					mappings = Collections.unmodifiableMap(resolve(scope));
					resolved.put(scope.cacheKey(), mappings);
				}
			}
		}
		return mappings;
	}

	/**
	 * Maps the target properties to the sources found for them, then the
	 * source properties to the targets found for them in the reversed scope,
	 * so that the mappings declared on either side apply. The looked up side
	 * gets the priority of the mapper that found the other side.
	 */
	private Map<MappedProperty, MappedProperty> resolve(ConversionScope scope) {
		// Targets are looked up first, so on equal priority their mapping is kept over one found
		// from the source side.
		Map<MappedProperty, MappedProperty> reverse = new LinkedHashMap<MappedProperty, MappedProperty>();
		for (Property to : Property.mapForClass(scope.getToClass()).values()) {
			MappedProperty from = findSource(to, scope);
			if (from != null) {
				addMapping(reverse, decorate(from, scope), decorate(new MappedProperty(to)
						.withMappingPriority(from.getMappingPriority()), scope), scope);
			}
		}
		// Swaps only the classes; the parent context and the error flag stay the same.
		ConversionScope reversed = new DefaultConversionScope(scope.getToClass(), scope.getFromClass(),
				scope.getParentContext(), scope.isErrorIfNoConversions());
		for (Property from : Property.mapForClass(scope.getFromClass()).values()) {
			MappedProperty to = findSource(from, reversed);
			// A match by name only (no mapper, priority 0) must be assignable forwards too.
			if (to != null && (to.getMappingPriority() > 0 || isAssignable(to.getProperty(), from))) {
				addMapping(reverse, decorate(new MappedProperty(from)
						.withMappingPriority(to.getMappingPriority()), scope), decorate(to, scope), scope);
			}
		}
		return reverse;
	}

	private void addMapping(Map<MappedProperty, MappedProperty> reverse, MappedProperty from,
			MappedProperty to, ConversionScope scope) {
		// A target found again with other converters keeps its first mapping,
		// unless found again by a mapper of higher priority.
		Property target = to.getProperty().withoutConverters();
		MappedProperty replaced = null;
		for (MappedProperty mapped : reverse.keySet()) {
			if (mapped.getProperty().withoutConverters().equals(target)) {
				if (to.getMappingPriority() <= mapped.getMappingPriority()) {
					return;
				}
				replaced = mapped;
			}
		}
		// If the new mapping is vetoed, the replaced mapping stays. With nothing replaced,
		// remove(null) removes nothing.
		if (isMapped(from, to, scope)) {
			reverse.remove(replaced);
			// The target is the key. Removing and re-putting moves it to the end, which sets its
			// place before sorting.
			reverse.put(to, from);
		}
	}

	/**
	 * Sorts the target properties with {@link #compareToProperties(MappedProperty, MappedProperty)}
	 * by a stable insertion sort, which tolerates inconsistent comparisons.
	 * The order of unmodified mappings is resolved once per scope.
	 */
	@Override
	public List<MappedProperty> getToPropertyHandlingOrder(ReadableConversionDetails details) {
		// Modified details are never cached, because their mappings differ from the scope's.
		List<MappedProperty> order = details.isModified() ? null : orders.get(details.getScope().cacheKey());
		if (order != null) {
			return order;
		}
		order = new ArrayList<MappedProperty>(details.getReverseMappings().keySet());
		for (int i = 1; i < order.size(); i++) {
			MappedProperty p = order.get(i);
			int j = i - 1;
			// Moves p left only past strictly greater elements, so equal elements keep their
			// relative order.
			while (j >= 0 && compareToProperties(order.get(j), p) > 0) {
				order.set(j + 1, order.get(j));
				j--;
			}
			order.set(j + 1, p);
		}
		if (!details.isModified()) {
			orders.put(details.getScope().cacheKey(), Collections.unmodifiableList(order));
		}
		return order;
	}

	/**
	 * For collection and array targets only the element types are compared, so
	 * that the value of a path through a collection is assignable.
	 */
	@Override
	public boolean isAssignable(TargetProperty to, Property from) {
		Class<?> toType = to.getType();
		// A null element type on either side counts as assignable.
		if (Collection.class.isAssignableFrom(toType) || toType.isArray()) {
			Class<?> toElement = to.getContainedTypeParameter();
			Class<?> fromElement = from.getContainedTypeParameterWithConversion();
			return toElement == null || fromElement == null || ReflectionUtil.isAssignableFrom(toElement, fromElement);
		}
		Class<?> fromType = from.getType();
		// A primitive source matches its box or a supertype of it: int fits Integer, Number or
		// Object.
		return !from.isDirectTypeWithNextCollection() && !from.isDirectTypeWithNextArray()
				&& (ReflectionUtil.isAssignableFrom(toType, fromType) || fromType.isPrimitive()
						&& toType.isAssignableFrom(ReflectionUtil.getBoxedClassForPrimitive(fromType)));
	}

	/**
	 * Matches the exact name first, then the name with the case of the first
	 * letter as in {@link Property#findForName(Class, String)}, then the plural
	 * or the singular form of the name.
	 */
	@Override
	public Property findMatchByName(Map<String, Property> properties, String name) {
		// Null or empty names never match.
		if (name == null || name.length() < 1) {
			return null;
		}
		Property p = properties.get(name);
		// For example "xName" also tries "XName", "item" tries "items", and "items" tries "item".
		if (p == null && name.length() > 1 && Character.isLowerCase(name.charAt(0))
				&& Character.isUpperCase(name.charAt(1))) {
			p = properties.get(name.substring(0, 1).toUpperCase() + name.substring(1));
		}
		if (p == null) {
			p = properties.get(name + "s");
		}
		if (p == null && name.endsWith("s")) {
			p = properties.get(name.substring(0, name.length() - 1));
		}
		return p;
	}

	/**
	 * The first value resolved by a mapper, or a new instance of the
	 * (element) type of the property if create is true.
	 */
	@Override
	public Object resolveContainerProperty(Property pathProperty, Object value,
			PropertyConversionContext context, ConversionCall call, boolean create) {
		for (DtoConversionMapper m : mappers) {
			Object container = m.resolveContainerProperty(pathProperty, value, context, call, create);
			// FORCE_NULL stops the chain with null; a plain null only means no opinion, and the
			// next mapper is asked.
			if (container == SpecialValue.FORCE_NULL) {
				return null;
			} else if (container != null) {
				return container;
			}
		}
		if (!create) {
			return null;
		}
		// For a collection or an array, an element is created, not the container.
		Class<?> type = pathProperty.isDirectTypeCollection() || pathProperty.isDirectTypeArray()
				? pathProperty.getContainedTypeParameter() : pathProperty.getDirectType();
		try {
			return ReflectionUtil.createObjectInstance(context.getTypeResolver().getImplementationClass(type,
					context.getTo().getDetails().getImplementationClass(),
					context.getTo().getDetails().getImplementation(), Void.TYPE));
		} catch (NoSuchMethodException e) {
			throw new NoConversionException("Could not create an instance of " + type
					+ " for property " + pathProperty, e);
		}
	}

	@Override
	public Object resolveCurrentValue(Property pathProperty, Object currentValue, Object newValue,
			PropertyConversionContext context, ConversionCall call) {
		for (DtoConversionMapper m : mappers) {
			// Each mapper gets the value returned by the previous one.
			currentValue = m.resolveCurrentValue(pathProperty, currentValue, newValue, context, call);
			if (currentValue == SpecialValue.FORCE_NULL) {
				return null;
			}
		}
		return currentValue;
	}
}
