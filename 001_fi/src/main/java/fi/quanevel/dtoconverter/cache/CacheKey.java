package fi.quanevel.dtoconverter.cache;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Immutable value key built from its parts in order. Parts that are
 * {@link CacheKeyProvider}s are replaced with their own keys.
 */
public final class CacheKey implements Serializable {

	private static final long serialVersionUID = -2925480390262658571L;

	/**
	 * Object that can be identified by a cache key.
	 */
	public interface CacheKeyProvider {
		CacheKey cacheKey();
	}

	private final Object[] parts;

	private final int hash;

	public CacheKey(Object... parts) {
		this.parts = new Object[parts.length];
		for (int i = 0; i < parts.length; ++i) {
			Object part = parts[i];
			if (part instanceof CacheKeyProvider && ((CacheKeyProvider) part).cacheKey() != null) {
				part = ((CacheKeyProvider) part).cacheKey();
			}
			this.parts[i] = part;
		}
		this.hash = Arrays.deepHashCode(this.parts);
	}

	/**
	 * @return New key with the part appended.
	 */
	public CacheKey join(Object part) {
		Object[] joined = Arrays.copyOf(parts, parts.length + 1);
		joined[parts.length] = part;
		return new CacheKey(joined);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CacheKey && hash == ((CacheKey) obj).hash
				&& Arrays.deepEquals(parts, ((CacheKey) obj).parts);
	}

	@Override
	public int hashCode() {
		return hash;
	}

	@Override
	public String toString() {
		return "CacheKey" + Arrays.toString(parts);
	}
}
