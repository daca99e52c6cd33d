/*
 * Unit tests of cache keys and the default conversion pool. The first test checks three things: a
 * key built from a provider equals one built from the key that provider returns, join adds a value
 * to form a new key, and key equality depends on argument order. The second checks that pool
 * lookups match a source by identity and a result by the requested type, and that a null source
 * gives null.
 */
package fi.quanevel.dtoconverter.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class CacheTest {

	@Test
	public void testKeysResolveProvidersAndJoinIntoNewKeys() {
		final CacheKey base = new CacheKey(String.class, Integer.class);
		CacheKey.CacheKeyProvider provider = new CacheKey.CacheKeyProvider() {
			public CacheKey cacheKey() {
				return base;
			}
		};
		// The provider's cacheKey() returns base, so both keys wrap the same content and compare
		// equal.
		Assert.assertEquals(new CacheKey(base, null), new CacheKey(provider, null));
		Assert.assertEquals(new CacheKey(String.class, Integer.class, 1), base.join(1));
		Assert.assertEquals(new CacheKey(String.class, Integer.class), base);
		Assert.assertFalse(base.equals(new CacheKey(Integer.class, String.class)));
	}

	@Test
	public void testPoolFindsResultsBySourceIdentity() {
		ConversionPool pool = new DefaultConversionPool();
		List<String> source = new ArrayList<String>(Arrays.asList("a"));
		StringBuilder target = new StringBuilder();
		pool.registerResult(source, target);
		// StringBuilder implements CharSequence, so the result is found; String is unrelated, and
		// an equal copy of the source list is a different object, so both miss.
		Assert.assertSame(target, pool.findConversionResult(source, CharSequence.class));
		Assert.assertNull(pool.findConversionResult(source, String.class));
		Assert.assertNull(pool.findConversionResult(new ArrayList<String>(source), StringBuilder.class));
		Assert.assertNull(pool.findConversionResult(null, StringBuilder.class));

		HashSet<Integer> targets = new HashSet<Integer>();
		pool.registerCollectionResult(source, targets, Integer.class);
		// Collection results match here only when both the collection class and the element class
		// agree; asking for Long elements or an ArrayList misses.
		Assert.assertSame(targets, pool.findCollectionConversionResult(source, HashSet.class, Integer.class));
		Assert.assertNull(pool.findCollectionConversionResult(source, HashSet.class, Long.class));
		Assert.assertNull(pool.findCollectionConversionResult(source, ArrayList.class, Integer.class));
		Assert.assertNull(pool.findCollectionConversionResult(null, HashSet.class, Integer.class));
	}
}
