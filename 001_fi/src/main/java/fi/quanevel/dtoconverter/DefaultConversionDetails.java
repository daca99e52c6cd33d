/*
 * Holds the state of one conversion step: its scope, configuration, property mappings, recursion
 * level and the chain of source classes visited. A nested conversion inherits its parent's class
 * stack and takes the parent's level plus one. Its cache key joins the scope key with that level.
 * The mapping maps passed in are shared until the first add or remove, which copies both maps so
 * that later edits stay with this instance.
 */
package fi.quanevel.dtoconverter;

import fi.quanevel.dtoconverter.cache.CacheKey;
import fi.quanevel.dtoconverter.configuration.ReadableConfiguration;
import fi.quanevel.dtoconverter.mapper.ConversionScope;
import fi.quanevel.dtoconverter.mapper.MappedProperty;
import fi.quanevel.dtoconverter.reflection.PropertyConversionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of {@link ConversionDetails}.
 */
public class DefaultConversionDetails implements ConversionDetails {

	private static final long serialVersionUID = 1355521098829413372L;

	private Map<MappedProperty, MappedProperty> mappings;

	private Map<MappedProperty, MappedProperty> reverseMappings;
	
	/**
	 * Source classes from the outermost conversion down to this one; a child takes a copy from its
	 * parent and appends its own source class.
	 */
	private List<Class<?>> classStack = new ArrayList<Class<?>>();
	
	private boolean modified = false;

	private ConversionScope scope;
	
	/**
	 * Top-level conversions stay at level 1, and each nested scope adds one.
	 */
	private int level = 1;

	private CacheKey cacheKey;

	private ReadableConfiguration configuration;
	
	DefaultConversionDetails(ReadableConfiguration configuration, Map<MappedProperty, MappedProperty> mappings, Map<MappedProperty, MappedProperty> reverseMappings, ConversionScope scope) {
		this.configuration = configuration;
		this.mappings = mappings;
		this.reverseMappings = reverseMappings;
		this.scope = scope;
		if (scope.getParentConversion() != null){
			// getClassStack returns a copy, so appending below leaves the parent's stack
			// unchanged.
			classStack = scope.getParentConversion().getClassStack();
			level = scope.getParentConversion().getRecursionLevel() + 1;
		}
		classStack.add(scope.getFromClass());
		// Example: with a parent at level 2 this joins 3, so the same scope reached at another
		// depth yields a different key.
		this.cacheKey = scope.cacheKey().join(Integer.valueOf(level));
	}
	
	public PropertyConversionContext getParent(){
		return scope.getParentContext();
	}
	
	/**
	 * Gets mapping maps of conversion.
	 */
	public Map<MappedProperty, MappedProperty> getMappings() {
		return mappings;
	}

	/**
	 * Gets reverse mapping maps of conversion.
	 */
	public Map<MappedProperty, MappedProperty> getReverseMappings() {
		return reverseMappings;
	}
	
	/**
	 * Adds new mapping to this conversion.
	 * @param from
	 * @param to
	 * @return this conversion for fluent working.
	 */
	public ConversionDetails addMapping(MappedProperty from, MappedProperty to){
		// Copy-on-write: the first edit copies both maps, so the maps given to the constructor are
		// not changed.
		if (!modified){
			mappings = new HashMap<MappedProperty, MappedProperty>(mappings);
			reverseMappings = new HashMap<MappedProperty, MappedProperty>(reverseMappings);
		}
		mappings.put(from, to);
		// The reverse map is keyed by target, so either side of a mapping can be looked up.
		reverseMappings.put(to, from);
		modified = true;
		return this;
	}

	/**
	 * Removes mapping from this conversion.
	 * @param from
	 * @param to
	 * @return this conversion for fluent working.
	 */
	public ConversionDetails removeMapping(MappedProperty from, MappedProperty to){
		if (!modified){
			mappings = new HashMap<MappedProperty, MappedProperty>(mappings);
			reverseMappings = new HashMap<MappedProperty, MappedProperty>(reverseMappings);
		}
		mappings.remove(from);
		reverseMappings.remove(to);
		modified = true;
		return this;
	}

	public boolean isModified() {
		return modified;
	}

	public List<Class<?>> getClassStack(){
		// Returns a copy so that callers and child conversions cannot alter this conversion's
		// stack.
		return new ArrayList<Class<?>>(classStack);
	}

	public Class<?> getSourceType() {
		return scope.getFromClass();
	}

	public Class<?> getTargetType() {
		return scope.getToClass();
	}

	public int getRecursionLevel() {
		return this.level;
	}

	public CacheKey cacheKey(){
		return cacheKey;
	}
	
	public ReadableConfiguration getConfiguration(){
		return configuration;
	}
	
	public ConversionScope getScope() {
		return scope;
	}
	
	@Override
	public String toString(){
		return "{"+scope+" level="+level+"}";
	}

}
