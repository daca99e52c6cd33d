/*
 * Keeps the results of one conversion call in two identity maps keyed by source instance. Each
 * source holds a list of results in registration order, so one source may map to several targets
 * of different classes. Lookups scan that list and return the first fitting result, so the
 * earliest registration wins, and registering never replaces an earlier entry.
 */
package fi.quanevel.dtoconverter.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Default {@link ConversionPool} matching sources by identity.
 */
public class DefaultConversionPool implements ConversionPool {

	private static final long serialVersionUID = 4235791628911302571L;

	private Map<Object, List<Object>> results = new IdentityHashMap<Object, List<Object>>();

	/**
	 * Each entry is a two-element array of the target collection and the element class it was
	 * registered with, which may be null.
	 */
	private Map<Object, List<Object[]>> collectionResults = new IdentityHashMap<Object, List<Object[]>>();

	@SuppressWarnings("unchecked")
	public <From, To> To findConversionResult(From from, Class<To> toClass) {
		if (from != null && toClass != null && results.containsKey(from)) {
			for (Object result : results.get(from)) {
				if (toClass.isInstance(result)) {
					return (To) result;
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public <FromC, ToC> ToC findCollectionConversionResult(FromC from, Class<?> toCollectionClass, Class<?> elementClass) {
		if (from != null && collectionResults.containsKey(from)) {
			for (Object[] result : collectionResults.get(from)) {
				// The element class must be equal, and a null element class matches only a
				// registration made with null.
				if (toCollectionClass.isInstance(result[0])
						&& (elementClass == null ? result[1] == null : elementClass.equals(result[1]))) {
					return (ToC) result[0];
				}
			}
		}
		return null;
	}

	public void registerResult(Object from, Object to) {
		// Null sources or targets are dropped, so a lookup for a null source always returns null.
		if (from != null && to != null) {
			register(results, from, to);
		}
	}

	public void registerCollectionResult(Collection<?> from, Collection<?> to, Class<?> elementClass) {
		if (from != null && to != null) {
			register(collectionResults, from, new Object[]{to, elementClass});
		}
	}

	private static <T> void register(Map<Object, List<T>> map, Object from, T result) {
		if (!map.containsKey(from)) {
			map.put(from, new ArrayList<T>());
		}
		map.get(from).add(result);
	}
}
