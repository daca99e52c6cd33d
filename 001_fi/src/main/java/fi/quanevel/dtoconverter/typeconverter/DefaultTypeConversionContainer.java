/*
 * Keeps fallback type converters keyed by source and target class, and picks one for a given pair
 * of runtime classes. The add methods fill a nested map, an ordered list, a by-class map and an
 * alias map. Each registration also drops the resolution cache and the sorted source-class list.
 * ready, called directly or lazily through getClassList, re-sorts the registered source classes.
 * findConverter then scans them in that order and caches the first hit per class pair, and
 * tryConverter resolves and invokes a converter on top of it.
 */
package fi.quanevel.dtoconverter.typeconverter;

import fi.quanevel.dtoconverter.ConversionCall;
import fi.quanevel.dtoconverter.cache.CacheKey;
import fi.quanevel.dtoconverter.configuration.Configuration;
import fi.quanevel.dtoconverter.configuration.ConfigurationAware;
import fi.quanevel.dtoconverter.reflection.PropertyConversionContext;
import fi.quanevel.dtoconverter.reflection.ReflectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of {@link TypeConversionContainer}.
 */
public class DefaultTypeConversionContainer implements TypeConversionContainer {
    
    /**
     * Type converters ordered by the order they were added.
     */
    protected List<TypeConverter<?, ?>> typeConvertersInOrder = new ArrayList<>();
    /**
     * Used type converters divided by their conversion from (key of outer map)
     * and to (key of inner map) types.
     */
    protected Map<Class<?>, Map<Class<?>, TypeConverter<?, ?>>> typeConverters = new HashMap<>();
    
    /**
     * Type converters ordered to list for traversal in resolution.
     */
    protected volatile List<Class<?>> clzList = new ArrayList<>();
    /**
     * Cached resolved type converters where the key is the types given to
     * converter {@linkplain CacheKey}.
     */
    protected volatile Map<CacheKey, TypeConverter<?, ?>> resolvedTypeConverters
            = new HashMap<>();
    /**
     * Used type converters divided by alias if given on
     * {@linkplain #add(String, Class, Class, TypeConverter)}.
     */
    protected Map<String, TypeConverter<?, ?>> typeConvertersbyAlias
            = new HashMap<>();
    
    /**
     * Type converters by their class object.
     */
    protected Map<Class<?>, TypeConverter<?, ?>> converterByClass
            = new HashMap<>();
    
    /**
     * The configuration.
     */
    protected Configuration configuration;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized <A, B> TypeConversionContainer add(String alias,
            Class<A> from, Class<B> to, TypeConverter<A, B> converter) {
        // Registers under the class pair first, so an alias adds a name lookup on top of normal
        // resolution rather than replacing it.
        this.add(from, to, converter);
        typeConvertersbyAlias.put(alias, converter);
        // Without a configuration the alias is only stored; configure registers every stored alias
        // once one is set.
        if (configuration != null) {
            configuration.getTypeResolver().registerType(
                    alias, converter.getClass());
        }
        return this;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized <A, B> TypeConversionContainer add(Class<A> from,
            Class<B> to, TypeConverter<A, B> converter) {
        if (!typeConverters.containsKey(from)) {
            typeConverters.put(from, new HashMap<Class<?>, TypeConverter<?, ?>>());
        }
        // A second converter for the same from and to pair replaces the first in this map, but the
        // first stays in typeConvertersInOrder.
        typeConverters.get(from).put(to, converter);
        typeConvertersInOrder.add(converter);
        converterByClass.put(converter.getClass(), converter);
        // Cached resolutions may point at converters that a newly added, better placed
        // registration should now win over, so the cache is replaced.
        resolvedTypeConverters = new HashMap<>(); // Reset resolved convertrs
        // Null marks the sort as stale; getClassList rebuilds it on the next lookup.
        clzList = null; // Reset as needs to be resorted
        return this;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void ready() {
        if (clzList == null) {
            clzList = new ArrayList<>(typeConverters.keySet());
            // Classes related by ReflectionUtil.isAssignableFrom are ordered against each other,
            // while unrelated classes are ordered by how many registered keys relate to them. This
            // order is the order in which findConverter tries source classes.
            Collections.sort(clzList, new Comparator<Class<?>>() {
                @Override
                public int compare(Class<?> c1, Class<?> c2) {
                    boolean c1ac2 = ReflectionUtil.isAssignableFrom(c1, c2);
                    boolean c2ac1 = ReflectionUtil.isAssignableFrom(c2, c1);
                    if (c1ac2 && c2ac1) {
                        return 0;
                    } else if (!c1ac2 && !c2ac1) {
                        // Unrelated: the one with more registered supertypes first
                        return Integer.compare(countSupertypes(c2), countSupertypes(c1));
                    }
                    // Example: if isAssignableFrom(A, B) holds but not the reverse, compare(A, B)
                    // returns 1, so A sorts after B.
                    return (c1ac2 && !c2ac1) ? 1 : -1;
                }
                
                // Example: if X relates to two registered keys and Y to one, compare(X, Y) is
                // Integer.compare(1, 2) = -1, so X comes first.
                private int countSupertypes(Class<?> c) {
                    int count = 0;
                    for (Class<?> clz : typeConverters.keySet()) {
                        if (ReflectionUtil.isAssignableFrom(clz, c)) {
                            count++;
                        }
                    }
                    return count;
                }
            } );
        }
    }
    
    /**
     * Gets class list.
     * @return the {@linkplain #clzList}
     */
    protected synchronized List<Class<?>> getClassList() {
        // Lazy rebuild lets callers skip ready(); both methods lock this container, so the rebuild
        // cannot interleave with add.
        if (clzList == null) {
            this.ready();
        }
        return this.clzList;
    }
    
    /**
     * Gets resolved converters.
     * @return the {@linkplain #resolvedTypeConverters}
     */
    protected Map<CacheKey, TypeConverter<?, ?>> getResolvedConverters() {
        return this.resolvedTypeConverters;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized <A, B> TypeConverter<A, B> findConverter(
            Class<? extends A> fromClz, Class<? extends B> toClz,
            PropertyConversionContext context) {
        // Returns before the cache is touched, so nothing is stored for a null target.
        if (toClz == null) {
            return null;
        }
        // Resolve & cache effective type converter
        final CacheKey key = new CacheKey(fromClz, toClz);
        // Only hits are cached; a pair with no matching converter is rescanned on every call.
        TypeConverter<?, ?> converter = resolvedTypeConverters.get(key);
        
        if (converter == null) {
            attemptablesLoop:
            for (final Class<?> clz : this.getClassList()) {
                // If the first matching source class has no matching target, the scan moves on to
                // the next source class.
                if (ReflectionUtil.isAssignableFrom(clz, fromClz)) {
                    final Map<Class<?>, TypeConverter<?, ?>> converters
                        = typeConverters.get(clz);
                    // Targets come from a HashMap, so when several match toClz the chosen one
                    // depends on its iteration order.
                    for (final Class<?> targetClz : converters.keySet()) {
                        if (ReflectionUtil.isAssignableFrom(targetClz, toClz)) {
                            converter = converters.get(targetClz);
                            
                            // Cache resolved converter
                            resolvedTypeConverters.put(key, converter);
                            break attemptablesLoop;
                        }
                    }
                }
            }
        }
        // Use returned type converter
        if (converter != null) {
            @SuppressWarnings("unchecked")
            TypeConverter<A, B> converterCasted = (TypeConverter<A, B>) converter;
            return converterCasted;
        }
        return null;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked") //Cast is evaluated with isAssignableFrom
    public <A, B> B tryConverter(
            A from, Class<? extends B> to,
            PropertyConversionContext context, Object currentValue,
            ConversionCall call)
                    throws NoConverterException {
        
        // A null source has no runtime class to resolve with, so it is reported like a missing
        // converter.
        if (from == null) {
            throw new NoConverterException();
        }
        
        final Class<A> fromClz = (Class<A>) from.getClass();
        
        TypeConverter<A, B> converter
            = this.<A, B>findConverter(fromClz, to, context);
        
        if (converter == null) {
            throw new NoConverterException();
        }
        
        // Erasure makes this cast unchecked at runtime; currentValue reaches the converter
        // unchanged.
        B currentValueASType = (B) currentValue;
        return converter.convert(from, context, currentValueASType, call);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public TypeConversionContainer add(TypeConversionSuite suite) {
        // The suite calls back into the add methods, each of which locks this container.
        suite.registerConverters(this);
        return this;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void configure(Configuration configuration) {
        this.configuration = configuration;
        // Converters are configured in registration order; one added more than once is configured
        // once per entry.
        for (TypeConverter<?, ?> converter : typeConvertersInOrder) {
            if (converter instanceof ConfigurationAware) {
                ((ConfigurationAware) converter).configure(configuration);
            }
        }
        // Catches aliases added before any configuration existed; aliases added later are
        // registered again here.
        for (Map.Entry<String, TypeConverter<?, ?>> aliasConverter
                : typeConvertersbyAlias.entrySet()) {
            configuration.getTypeResolver().registerType(
                    aliasConverter.getKey(),
                    aliasConverter.getValue().getClass());
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized <A, B> TypeConverter<A, B> findConverterByClass(Class<?> cls) {
        // Exact class lookup; if several instances of one class were added, the last one wins.
        return (TypeConverter<A, B>) this.converterByClass.get(cls);
    }
    
}
