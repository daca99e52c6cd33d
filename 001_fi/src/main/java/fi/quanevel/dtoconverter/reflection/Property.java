/*
 * Models one step of a bean-property path: a getter and setter pair, a public field, or a virtual
 * "@this" root that stands for the object itself. Steps link through next, so
 * Person.address.street is one Property per segment. get and set walk the chain by reflection,
 * expand arrays and collections element by element, and apply import or export converters and
 * javax.validation checks; buildGetter and buildSetter write equivalent Java source through a
 * CodeBuilder. Static HashMaps cache discovered properties, virtual roots, Map-key properties and
 * proxy placeholders. Path edits clone the chain through pathModified, and lambdaj proxies turn
 * recorded accessor calls into Property paths.
 */
package fi.quanevel.dtoconverter.reflection;

import ch.lambdaj.Lambda;
import ch.lambdaj.function.argument.CustomPlaceholderFactory;
import ch.lambdaj.proxy.InvocationInterceptor;
import ch.lambdaj.proxy.ProxyUtil;

import fi.quanevel.dtoconverter.ConversionCall;
import fi.quanevel.dtoconverter.DefaultConversionCall;
import fi.quanevel.dtoconverter.DtoConverter;
import fi.quanevel.dtoconverter.codebuilding.CodeBuildException;
import fi.quanevel.dtoconverter.codebuilding.CodeBuilder;
import fi.quanevel.dtoconverter.codebuilding.CodeBuilder.Symbol;
import fi.quanevel.dtoconverter.codebuilding.ReadableType;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validator;

public class Property implements Cloneable, TargetProperty {
	private static final long serialVersionUID = -1575042718611869136L;
	/**
	 * Shared ConversionCall with null source, null target and no arguments, passed by the
	 * get(Object) and set(Object, Object) overloads, which have no call of their own.
	 */
	protected static final ConversionCall CONVERSION_CALL_EMPTY = 
		new DefaultConversionCall((Object) null, (Object) null, new Object[] {});
	/**
	 * Returned by getAnnotations and getDeclaredAnnotations when there is neither a getter nor a
	 * setter, so the length comparison with the field's annotations needs no null check.
	 */
	protected static final Annotation[] ANNOTATIONS_EMPTY = new Annotation[] {};
	
	/**
	 * Swaps each of the five static caches for a new empty map while holding the Property.class
	 * lock. After this, fromProxy no longer finds placeholders registered before the purge, and
	 * mapForClass rebuilds properties on demand.
	 */
	public static void purgeClassCache() {
		synchronized (Property.class) {
			mapCache = new HashMap<Class<?>, Map<String, Property>>();
			propertiesByAnnotationClassByProperty = new HashMap<Class<?>, Map<Class<?>,List<Property>>>();
			thisProperties = new HashMap<Class<?>, Property>();
			mapProperties = new HashMap<String, Property>();
			propertiesByUniqueProxyArgumentValue = new HashMap<Object, Property>();
		}
		
	}
	
	/**
	 * A cache for class property extraction.
	 */
	protected static Map<Class<?>, Map<String, Property>> mapCache = new HashMap<Class<?>, Map<String, Property>>();
	/**
	 * Per inspected class, maps an annotation type to the properties carrying it; filled lazily by
	 * findForAnnotation and also holds empty results, so a miss is not recomputed.
	 */
	protected static Map<Class<?>, Map<Class<?>, List<Property>>> propertiesByAnnotationClassByProperty = 
		new HashMap<Class<?>, Map<Class<?>,List<Property>>>();
	protected static Map<Class<?>, Property> thisProperties = new HashMap<Class<?>, Property>();
	/**
	 * Map-key properties built by getMapProperty, keyed by the map class's canonical name, a "|"
	 * and the key, e.g. "java.util.HashMap|color".
	 */
	protected static Map<String, Property> mapProperties = new HashMap<String, Property>();
	
	protected Class<?> selfClass;
	protected String name;
	protected Method getter;
	protected Method setter;
	protected Field field;
	/**
	 * Following path segment, resolved against this segment's type; null on the last segment.
	 */
	protected Property next;
	/**
	 * Back-link set by withNext on the cloned next segment, pointing at the copy that holds it;
	 * buildDescriptionString, buildShortDescriptionString and asParentReference read it.
	 */
	protected Property parent;
	protected PropertyConverter exportConverter = null;
	protected TargetProperty exportConvertTarget = null;
	protected PropertyConverter importConverter = null;
	protected TargetProperty importConvertTarget = null;
	/**
	 * When true, the getter is called with additionalParameter as its only argument and the setter
	 * with it as the first argument, as for Map.get(key) and Map.put(key, value).
	 */
	protected boolean addtionalParameterUsed = false;
	/**
	 * Set in init from the direct type; setValueDirect skips writing null when it is true, so no
	 * null is unboxed into a primitive.
	 */
	protected boolean primitive = false;
	protected String additionalParameter = null;
	/**
	 * Extra arguments attached to this segment by withCustomArguments; they appear in
	 * getUniquePathString and count in equals.
	 */
	protected Object[] customArguments = null;
	/**
	 * Offset lowered by one on each asParentReference; copied by the copy constructor, compared in
	 * equals and exposed through getStackReferenceOffset.
	 */
	protected int stackReference = 0;
	protected String shortDescriptionString = null;
	/**
	 * Built in init and returned by toString; hashCode and equals also depend on it, so it
	 * reflects next and parent as they were when init last ran.
	 */
	protected String descriptionString = null;
	/**
	 * When null, validate and buildValidator fall back to the validator of the
	 * PropertyConversionContext, if any.
	 */
	protected Validator validator = null;
	
	/**
	 * Used for mapping uniquely identified proxy arguments to their properties.
	 */
	protected static Map<Object, Property>
		propertiesByUniqueProxyArgumentValue = 
			new HashMap<Object, Property>();
	/**
	 * Per instance, maps a unique path string to the placeholder object created for a final-typed
	 * accessor call, so a repeat call with the same path gets the same placeholder back.
	 */
	protected Map<String, Object>
		resultsByPropertyPathIdentifier = new HashMap<String, Object>();
	
	/**
	 * Annotation lookups cached by getAnnotation, null results included; annotationsResoleved
	 * records which types were looked up, so a stored null counts as "known absent".
	 */
	protected Map<Class<?>, Annotation> annotations = 
		new HashMap<Class<?>, Annotation>();
	protected Set<Class<?>> annotationsResoleved = 
		new HashSet<Class<?>>();
	
	/**
	 * True only for a public field that is not final; isWritable checks it before looking for a
	 * setter.
	 */
	protected Boolean fieldWritable;
	
	/**
	 * Utility to store collection or array status into memory
	 */
	protected boolean directTypeIsACollection; 
	/**
	 * Utility to store collection or array status into memory
	 */
	protected boolean directTypeIsAnArray; 
	/**
	 * Utility to store collection or array status into memory
	 */
	protected Boolean directTypeWithNextIsArray; 
	/**
	 * Utility to store collection or array status into memory
	 */
	protected Boolean directTypeWithNextIsCollection; 
	/**
	 * Initialized and cached when first requested
	 * @see #getDeclaringClass()
	 */		
	protected Class<?> declaringClass;
	/**
	 * Initialized and cached when first requested
	 * @see #getDirectDeclaringClass()
	 */	
	protected Class<?> directDeclaringClass;
	/**
	 * Initialized and cached when first requested
	 * @see #getDirectType()
	 */	
	protected Class<?> directType;
	
	/**
	 * Constructor for virtual this-properties
	 * which allows for calling concat() to make modification to the root element
	 */
	protected Property(Class<?> selfClass) {
		// The "@this" name is the same segment that byPath skips, and buildDescriptionString
		// leaves virtual segments out of the text.
		this.selfClass = selfClass;
		this.name = "@this";
		init();
	}
	
	/**
	 * Takes the first candidate field name of the getter, otherwise of the setter. If the methods
	 * do not follow get/is/set naming, the name is the method name plus ":", e.g. Map.get gives
	 * "get:".
	 */
	protected Property(Method getter, Method setter) {
		this.name = getter != null
			? first(getFieldNamesOfGetter(getter))
			: first(getFieldNamesOfSetter(setter));
		if( this.name == null ) {
			this.name = (getter != null ? getter.getName() : setter.getName()) + ":";
		}
		this.getter = getter;
		this.setter = setter;
		init();
	}
	
	/**
	 * Returns null for a null or empty argument list, so callers can pass the null that
	 * getFieldNamesOf* returns for non-accessors.
	 */
	protected static String first(String ...strs) {
		if(strs == null || strs.length < 1)
			return null;
		return strs[0];
	}
	
	/**
	 * A name ending in ":" gets the parameter appended, e.g. "get:" with "color" gives
	 * "get:color"; init runs again so descriptionString picks up the final name.
	 */
	protected Property(Method getter, Method setter, String additionalParameter) {
		this(getter, setter);
		this.additionalParameter = additionalParameter;
		if(this.name.endsWith(":")) {
			this.name += additionalParameter;
		}
		this.addtionalParameterUsed = true;
		init();
	}
	
	/**
	 * Used by getMapProperty, which passes the map key both as the call parameter and as the
	 * property name.
	 */
	protected Property(Method getter, Method setter, String additionalParameter, String overriddenName) {
		this(getter, setter);
		this.name = overriddenName;
		this.additionalParameter = additionalParameter;
		this.addtionalParameterUsed = true;
		init();
	}
	
	/**
	 * Field-backed property; reads and writes go through Field.get and Field.set, and it is
	 * writable only if the field is not final.
	 */
	public Property(Field f) {
		this.name = f.getName();
		this.getter = null;
		this.setter = null;
		this.field = f;
		init();
	}
	
	/**
	 * Each constructor calls this, the copy constructor included, so clones recompute description,
	 * writability and type flags from the values copied in. Arrays are detected through Object[],
	 * so a primitive array such as int[] is neither an array nor a collection here.
	 */
	protected void init() {
		this.descriptionString = this.buildDescriptionString();
		this.fieldWritable = 
			this.field != null 
			&& !Modifier.isFinal(field.getModifiers());
		// getDirectType caches its result in the directType field; clones do not copy that cache,
		// so it is recomputed for each instance.
		Class<?> directType = getDirectType();
		this.primitive = directType.isPrimitive();
		directTypeIsACollection = Collection.class.isAssignableFrom(directType);
		directTypeIsAnArray = Object[].class.isAssignableFrom(directType);
	}

	protected String buildDescriptionString() {
		StringBuffer b = new StringBuffer();
		if(this.parent != null && this.parent.selfClass == null) {
			b.append(this.parent.descriptionString);
		} else {
			b.append(this.getDeclaringClass().getCanonicalName());
		}
		if(this.selfClass == null) {
			b.append(".").append(getName());
		}
		for(Property next = this.next; next != null; next = next.next) {
			if(next.selfClass == null) {
				b.append(".").append(next.getName());
			}
		}
		return b.toString();
	}
	
	/**
	 * Same idea as buildDescriptionString, but with the simple class name; a non-virtual parent
	 * or, on a virtual root, the next segment supplies the text instead. A field name in Person
	 * gives "Person.name".
	 */
	protected String buildShortDescriptionString() {
		StringBuffer b = new StringBuffer();
		if(this.parent != null && this.parent.selfClass == null) {
			return this.parent.getShortDescription();
		} else if(this.selfClass != null && this.next != null) {
			return this.next.getShortDescription();
		} else {
			b.append(getDirectDeclaringClass().getSimpleName());
			if(this.selfClass == null) {
				b.append(".").append(getName());
			}
			for(Property next = this.next; next != null; next = next.next) {
				if(next.selfClass == null) {
					b.append(".").append(next.getName());
				}
			}
		}
		return b.toString();
	}
	
	/**
	 * Copies accessors, links, converters, custom arguments, stack offset and validator by
	 * reference. The per-instance caches (annotations, placeholders, declaring classes, direct
	 * type, short description) start empty and are rebuilt on demand.
	 */
	public Property(Property from) {
		this.selfClass = from.selfClass;
		this.name = from.name;
		this.getter = from.getter;
		this.setter = from.setter;
		this.field = from.field;
		this.next = from.next;
		this.parent = from.parent;
		this.exportConverter = from.exportConverter;
		this.exportConvertTarget = from.exportConvertTarget;
		this.importConverter = from.importConverter;
		this.importConvertTarget = from.importConvertTarget;
		this.additionalParameter = from.additionalParameter;
		this.addtionalParameterUsed = from.addtionalParameterUsed;
		this.customArguments = from.customArguments;
		this.stackReference = from.stackReference;
		this.validator = from.validator;
		init();
	}
	
	/**
	 * Extra interface given to each proxy made by proxy(), letting callers get the recorded path
	 * back, attach custom arguments to its last segment, or add listeners.
	 */
	public interface PropertyProxy {
		Property asProperty();
		void setCustomArguments(Object ...customArguments);
		void addListener(PropertyProxyListener listener);
	}

	/**
	 * Iterator returned for iterator() calls on a proxied collection; setCustomArguments changes
	 * the path the elements are proxied from.
	 */
	public static interface ArgumentableIterator<T> extends Iterator<T> {
		public void setCustomArguments(Object ...custom);
	}
	
	/**
	 * Called once for each accessor invoked on a proxy, with the path after that call and whether
	 * the accessor was a getter or a setter.
	 */
	public interface PropertyProxyListener {
		public enum MethodType {
			GETTER,
			SETTER;
			
			public boolean isSetter() {
				return this == MethodType.SETTER;
			}
			
			public boolean isGetter() {
				return this == MethodType.GETTER;
			}
			
		};
		void handleProxyInvoke(
			PropertyProxy proxy, Property property, MethodType methodType, 
			Method method, Object[] args);
	}
	
	/**
	 * Intercepts each call on a proxy. source is the path recorded so far, sourceType the proxied
	 * class used to resolve accessor names, and listeners a list shared with every child proxy, so
	 * addListener on any proxy reaches all later calls.
	 */
	protected static class ProxyInvocator extends InvocationInterceptor {
		protected Property source;
		protected Class<?> sourceType;
		protected List<PropertyProxyListener> listeners;
		public ProxyInvocator(Property source, Class<?> sourceType, List<PropertyProxyListener> listeners) {
			this.source = source;
			this.sourceType = sourceType;
			this.listeners = listeners;
		}
		@Override
		public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
			// iterator() on a proxied collection yields a one-shot iterator with a single element:
			// a proxy for the element type over the same path, so a for-each loop records paths
			// into the elements.
			if(Collection.class.isAssignableFrom(method.getDeclaringClass()) && "iterator".equals(method.getName())) {
				return new ArgumentableIterator() {
					private Boolean called = false;
					@Override
					public boolean hasNext() {
						return !called;
					}
					@Override
					public Object next() {
						called = true;
						// No segment is added here; the element proxy keeps source as its path and
						// uses the converted element type as the proxied class.
						return source.proxy(source.getContainedTypeParameterWithConversion(), listeners);
					}
					@Override
					public void remove() {
						throw new IllegalStateException("Can not delete through Property-proxy iterator!");
					}

					@Override
					public void setCustomArguments(final Object... custom) {
						// Replaces the last segment of source with a copy carrying the arguments;
						// source is the enclosing invocator's field, so next() and later calls use
						// the modified path.
						source = source.pathModified(new PathModifier() {
							@Override
							public void apply(List<Property> path) {
								path.set(path.size() - 1, path.get(path.size() - 1).withCustomArguments(custom));
							}
						});
					}
				};
			} else {
				// hashCode and equals are answered directly; otherwise they would reach the
				// accessor lookup below, fail both name patterns and throw
				// IllegalArgumentException.
				if(method.getName().equals("hashCode")) {
					return 0;
				}
				if(method.getName().equals("equals")) {
					return false;
				}
				// Calls to PropertyProxy's own methods are handled without extending the path.
				if(PropertyProxy.class.isAssignableFrom(method.getDeclaringClass())) {
					if(method.getName().equals("asProperty")) {
						return source;
					}
					if(method.getName().equals("setCustomArguments")) {
						source = source.pathModified(new PathModifier() {
							@Override
							public void apply(List<Property> path) {
								path.set(path.size() - 1, path.get(path.size() - 1).withCustomArguments((Object[])args[0]));
							}
						});
						return null; 
					}
					if(method.getName().equals("addListener")) {
						listeners.add((PropertyProxyListener) args[0]);
						return null; 
					}
				}
				// A no-argument get/is method counts as a getter; failing that, a one-argument set
				// method counts as a setter; anything else is rejected.
				PropertyProxyListener.MethodType methodType = PropertyProxyListener.MethodType.GETTER;
				String[] fName = getFieldNamesOfGetter(method);
				if(fName == null) {
					fName = getFieldNamesOfSetter(method);
					methodType = PropertyProxyListener.MethodType.SETTER;
				}
				if(fName == null)
					throw new IllegalArgumentException("" + method + " is not a Property accessor!");
				// The candidate-name array picks the varargs findForName, so the first candidate
				// present in the class map wins.
				final Property newProperty = findForName(sourceType, fName);
				Property property = source.concat(newProperty);
				Class<?> returnType = method.getReturnType();
				// Final return types cannot be subclassed into proxies (array classes also report
				// final), so a lambdaj placeholder object is returned instead and registered in
				// propertiesByUniqueProxyArgumentValue, letting fromProxy map that value back to
				// its path.
				if(Modifier.isFinal(returnType.getModifiers())) {
					String propertyPath = property.getUniquePathString();
					if(property.resultsByPropertyPathIdentifier.containsKey(propertyPath)) {
						Lambda.forEach(listeners, PropertyProxyListener.class)
							.handleProxyInvoke((PropertyProxy) proxy, property, methodType, method, args);
						return property.resultsByPropertyPathIdentifier.get(propertyPath);
					} else {
						Class<?> typeClass = property.getType();
						// For a collection-typed result the placeholder is made for the element
						// type instead.
						if(Collection.class.isAssignableFrom(typeClass)) {
							typeClass = property.getContainedTypeParameter();
						}
						Object result = CustomPlaceholderFactory
							.createNewPlaceholder(typeClass);
						propertiesByUniqueProxyArgumentValue.put(result, property);
						property.resultsByPropertyPathIdentifier.put(propertyPath, result);
						Lambda.forEach(listeners, PropertyProxyListener.class)
							.handleProxyInvoke((PropertyProxy) proxy, property, methodType, method, args);
						return result;
					}
				} else {
					// For other types a child proxy over the extended path is returned, sharing
					// the same listener list, so chained calls like getAddress().getStreet() keep
					// adding segments.
					Lambda.forEach(listeners, PropertyProxyListener.class)
						.handleProxyInvoke((PropertyProxy) proxy, property, methodType, method, args);
					return property.proxy(listeners);
				}
			}
		}
	}
	
	/**
	 * Starts a new, empty listener list; the proxied class is getType(), the export conversion
	 * target's type when there is one.
	 */
	public <T> T proxy() {
        return this.proxy((Class<T>) getType(), this, new ArrayList<PropertyProxyListener>());
    }
	
	protected <T> T proxy(List<PropertyProxyListener> listeners) {
        return this.proxy((Class<T>) getType(), this, listeners);
    }
	
	protected <T> T proxy(Class<?> type, List<PropertyProxyListener> listeners) {
        return this.proxy((Class<T>) type, this, listeners);
    }
	
	/**
	 * Uses a new, uncached virtual root, so each call starts with an empty placeholder map.
	 */
	public static <T> T proxy(Class<T> type) {
		return getVirtualThisPropertyForClass(type, false).proxy();
	}
	
	/**
	 * Get the property instance to which the proxy object or proxy argument represents.
	 * @see #proxy(Class)
	 * @param obj
	 * @return Property instance if obj is a proxy object or proxy argument. Null otherwise.
	 */
	public static Property fromProxy(Object obj) {
		// Placeholders from final-typed accessor calls are looked up first; proxy objects then
		// answer through asProperty. obj must be non-null unless it was registered as a key, since
		// obj.getClass() is called next.
		if(propertiesByUniqueProxyArgumentValue.containsKey(obj)) {
			return propertiesByUniqueProxyArgumentValue.get(obj);
		} else {
			if(PropertyProxy.class.isAssignableFrom(obj.getClass())) {
				try {
					return (Property) PropertyProxy.class.getMethod("asProperty").invoke(obj);
				} catch (SecurityException e) {
					throw new IllegalStateException(e);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				} catch (InvocationTargetException e) {
					throw new IllegalStateException(e);
				} catch (NoSuchMethodException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return null;
	}
	
	/**
	 * A null source falls back to the cached virtual root of type.
	 */
	protected <T> T proxy(Class<T> type, Property source, List<PropertyProxyListener> listeners) {
		if(source == null) {
			source = getVirtualThisPropertyForClass(type);
		}
		// Interfaces are swapped for a class to proxy: Set becomes HashSet and other Collections
		// become ArrayList; Map interfaces are proxied as Map itself.
		if(type.isInterface()) {
			if(Set.class.isAssignableFrom(type)) {
				type = (Class<T>) HashSet.class;
			} else if(Map.class.isAssignableFrom(type)) {
				type = (Class<T>) Map.class;
			} else if(Collection.class.isAssignableFrom(type)) {
				type = (Class<T>) ArrayList.class;
			}
		}
        return ProxyUtil.createProxy(
        		new ProxyInvocator(source, type, listeners), 
        		type, true, 
        		new Class[] { PropertyProxy.class });
	}
	
	public static Property getVirtualThisPropertyForClass(Class<?> selfClass) {
		return getVirtualThisPropertyForClass(selfClass, true);
	}
	
	/**
	 * With allowCache one instance per class is kept in thisProperties and shared; without it each
	 * call gets a new root.
	 */
	protected static Property getVirtualThisPropertyForClass(
			Class<?> selfClass, boolean allowCache) {
		
		if(allowCache) {
			if(!thisProperties.containsKey(selfClass)) {
				thisProperties.put(selfClass, new Property(selfClass));
			}
			return thisProperties.get(selfClass);
		}
		return new Property(selfClass);
	}
	
	/**
	 * Collects public non-static getters first, since forGetter already pairs a getter with its
	 * matching setter. Setters are added only for names still free, and public non-static fields
	 * only when no accessor took the name. The finished map is cached and the same instance is
	 * returned on every later call. getFirstName gives the key "firstName".
	 */
	public static Map<String, Property> mapForClass(Class<?> fromClass) {
		if(mapCache.containsKey(fromClass)) {
			return mapCache.get(fromClass);
		}
		final Map<String, Property> properties = new HashMap<String, Property>();
		Property p;
		for( Method m : fromClass.getMethods()) {
			if( Modifier.isStatic(m.getModifiers())) continue;
			p = forGetter(m);
			if( p != null ) {
				properties.put(p.getName(), p);
			}
		}
		// A setter reaches this loop on its own when it has no getter or when its getter failed
		// the type check, giving a write-only property.
		for( Method m : fromClass.getMethods()) {
			if( Modifier.isStatic(m.getModifiers())) continue;
			 p = forSetter(m);
			if( p != null && !properties.containsKey(p.getName()) ) {
				properties.put(p.getName(), p);
			}
		}
		for( Field f : fromClass.getFields()) {
			if( Modifier.isStatic(f.getModifiers())) continue;
			if(!properties.containsKey(f.getName()) ) {
				properties.put(f.getName(), new Property(f));
			}
		}
		mapCache.put(fromClass, properties);
		return properties;
	}
	
	/**
	 * Throwing form of findForName, raising NoSuchPropertyException with the class and name.
	 */
	public static Property getForName(Class<?> fromClass, String name) {
		final Property p = findForName(fromClass, name);
		if(p == null) {
			throw new NoSuchPropertyException(fromClass, name);
		}
		return p;
	}
	
	/**
	 * With no segments the path is the class's cached virtual root; each further name is resolved
	 * through concat against the type at the end of the chain.
	 */
	public static Property getForPath(Class<?> fromClass, String ...path) {
		if(path.length < 1) {
			return getVirtualThisPropertyForClass(fromClass);
		}
		Property p = getForName(fromClass, path[0]);
		int i, len = path.length;
		for(i = 1; i<len; i++) {
			p = p.concat(path[i]);
		}
		return p;
	}

	public static Property byPath( Class<?> fromClass, String path ) {
		Property p = null;
		for(String part : path.split("\\.")) {
			if("@".equals(part)) {
				continue;
			}
			if("@this".equals(part)) {
				continue;
			}
			if("@parent".equals(part)) {
				if(p == null) {
					throw new IllegalStateException(
						"Can not find path " + path 
						+ " from class " + fromClass
						+ ". Illegal parent reference.");
				}
				p = p.asParentReference();
				continue;
			}
			if(p == null) {
				p = getForName(fromClass, part);
			} else {
				p = p.concat(part);
			}
		}
		if(p == null) {
			return getVirtualThisPropertyForClass(fromClass);
		}
		return p;
	}

	/**
	 * Finds property corresponding the name, but does not throw exception if not found.
	 * @param fromClass
	 * @param name
	 * @return Property or null.
	 */
	public static Property findForName(Class<?> fromClass, String name) {
		// Retries with the first letter capitalized for names like "xValue": getXValue is stored
		// under "XValue" (see fieldPartNames), so a lookup of "xValue" misses first and then finds
		// "XValue".
		Map<String, Property> properties = mapForClass(fromClass);
		Property p = properties.get(name);
		if( p == null && name.length() > 1 
			&& Character.isLowerCase(name.charAt(0)) 
			&& Character.isUpperCase(name.charAt(1))) {
			p = properties.get(name.substring(0, 1).toUpperCase() + name.substring(1));
		}
		return p;
	}

	/**
	 * Multiple names for same property
	 */
	public static Property findForName(Class<?> fromClass, String ...names) {
		// Tries the names in the given order with no capitalization retry, returning the first
		// present or null.
		Map<String, Property> properties = mapForClass(fromClass);
		for(String name : names) {
			if(properties.containsKey(name)) {
				return properties.get(name);
			}
		}
		return null;
	}
	
	/**
	 * Non throwing version of {@link #getForPath(Class, String...)}
	 * @param fromClass
	 * @param path
	 * @return Property or null.
	 */
	public static Property findForPath(Class<?> fromClass, String ...path) {
		// Returns null at the first segment that cannot be resolved instead of throwing; each
		// segment is looked up on the type at the current end of the chain.
		if(path.length < 1) {
			return getVirtualThisPropertyForClass(fromClass);
		}
		Property p = findForName(fromClass, path[0]);
		if(p == null) {
			return p;
		}
		int i, len = path.length;
		for(i = 1; i<len; i++) {
			Property next = findForName(p.getTypeWithoutConversion(), path[i]);
			if(next == null) {
				return next;
			} else {
				p = p.concat(next);
			}
		}
		return p;
	}
	
	
	public static Property getMapProperty(Class<?> fromClass, String name) {
		if(Map.class.isAssignableFrom(fromClass)) {
			// Only Map types get a property; the cache key joins the class's canonical name and
			// the map key.
			String key = fromClass.getCanonicalName() + "|" + name;
			if(!mapProperties.containsKey(key)) {
				try {
					// Wraps Map.get(Object) and Map.put(Object, Object) with the key as both
					// additional parameter and name, so reads call get(key) and writes call
					// put(key, value).
					Property property = new Property(
							fromClass.getMethod("get", Object.class),
							fromClass.getMethod("put", Object.class, Object.class),
							name, name);
					mapProperties.put(key, property);
					return property;
				} catch (SecurityException e) {
					throw new IllegalStateException(e);
				} catch (NoSuchMethodException e) {
					throw new IllegalStateException(e);
				}
			} else {
				return mapProperties.get(key);
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Scans the class's properties once per annotation type and caches the result; the cached list
	 * is copied on return so callers can change it. Order follows HashMap iteration.
	 */
	public static List<Property> findForAnnotation(Class<?> fromClass, Class<? extends Annotation> a) {
		if(!propertiesByAnnotationClassByProperty.containsKey(fromClass)) {
			propertiesByAnnotationClassByProperty.put(fromClass, new HashMap<Class<?>,List<Property>>());
		}
		Map<Class<?>,List<Property>> byAnnotation = propertiesByAnnotationClassByProperty.get(fromClass);
		if(!byAnnotation.containsKey(a)) {
			List<Property> result = new ArrayList<Property>();
			Map<String, Property> properties = mapForClass(fromClass);
			for(Property p : properties.values()) {
				if(p.isAnnotationPresent(a)) {
					result.add(p);
				}
			}
			byAnnotation.put(a , result);
		}
		return new ArrayList<Property>(byAnnotation.get(a));
	}
	
	/**
	 * Null objects give null; an unknown name raises NoSuchFieldError; otherwise p.get(obj) reads
	 * the value with export conversion and validation.
	 */
	public static Object valueForObject(Object obj, String name) throws NoSuchFieldError {
		if(obj == null) {
			return null;
		}
		Property p = findForName(obj.getClass(), name);
		if(p == null) {
			throw new NoSuchFieldError("No property " + name + " in class " + obj.getClass());
		}
		return p.get(obj);
	}
	
	/**
	 * Returns null for methods that are not getters and for getClass ("class"). The setter name is
	 * tried in each form from getSetterNamesForField for each candidate field name, with the
	 * getter's return type as the parameter type; with no acceptable match the property is
	 * read-only.
	 */
	public static Property forGetter(Method getter) {
		String[] fieldNames = getFieldNamesOfGetter(getter);
		if(fieldNames != null) {
			if( "class".equals(first(fieldNames)) ) {
				return null;
			}
		} else {
			return null;
		}
		Method setter = null;
		for( String fieldName : fieldNames ) {
			for(String setterName : getSetterNamesForField(fieldName)) {
				try {
					setter = getter.getDeclaringClass()
						.getMethod(setterName, getter.getReturnType());
					// Check for erasure
					Class<?> getterContainedType = Property.getGetterContainedType(getter, false);
					if(getterContainedType != null) {
						Class<?> setterContainedType = Property.getSetterContainedType(setter, false);
						if(setterContainedType == null 
							|| !setterContainedType.isAssignableFrom(getterContainedType)) {
							setter = null;
						}
					}
					if(setter == null) {
						continue;
					}
					return new Property(getter, setter);
				} catch (SecurityException e) {
					throw new IllegalStateException(e);
				} catch (NoSuchMethodException e) {
					// not this one
				}
			}
		}
		return new Property(getter, setter);
	}
	
	/**
	 * Mirror of forGetter: tries each get/is form of each candidate name with no parameters and
	 * applies the same element-type check; with no match the property is write-only.
	 */
	public static Property forSetter(Method setter) {
		final String[] fieldNames = getFieldNamesOfSetter(setter);
		if(fieldNames != null) {
			if( "class".equals(first(fieldNames)) ) {
				return null;
			}
		} else {
			return null;
		}
		Method getter = null;
		Class<?> declaringClass = setter.getDeclaringClass();
		for( String fieldName : fieldNames ) {
			for(String getterName : getGetterGetNamesForField(fieldName)) {
				try {
					getter = declaringClass
						.getMethod(getterName);
					// Check for erasure
					Class<?> getterContainedType = Property.getGetterContainedType(getter, false);
					if(getterContainedType != null) {
						Class<?> setterContainedType = Property.getSetterContainedType(setter, false);
						if(setterContainedType == null 
							|| !setterContainedType.isAssignableFrom(getterContainedType)) {
							getter = null;
						}
					}
					if(getter == null) {
						continue;
					}
					return new Property(getter, setter);
				} catch (SecurityException e) {
					throw new IllegalStateException(e);
				} catch (NoSuchMethodException e) {
					// not this one
				}
			}
		}
		return new Property(getter, setter);
	}
		
	/**
	 * Reads with export conversion and validation, no context and the shared empty call.
	 */
	public Object get(Object obj) {
		return get(obj, false, true, null, CONVERSION_CALL_EMPTY);
	}
	public Object get(Object obj, PropertyConversionContext context, ConversionCall call) {
		return get(obj, false, true, context, call);
	}
	
	/**
	 * Virtual roots validate the whole object; other properties validate the value against the
	 * declaring class and property name, the declaring class being that of the last segment. All
	 * violations are thrown together in one ConstraintViolationException.
	 */
	protected Object validate(Object val, PropertyConversionContext context) {
		Validator validator = this.validator;
		if(validator == null && context != null && context.getValidator() != null) {
			validator = context.getValidator();
		}
		if(validator != null) {
			Set<ConstraintViolation<?>> violations = new HashSet<ConstraintViolation<?>>();
			if(selfClass != null) {
				violations.addAll(validator.validate(val));
			} else {
				violations.addAll(
					validator.validateValue(getDeclaringClass(), getName(), val));
			}
			if(violations.size() > 0) {
				throw new ConstraintViolationException(violations);
			}
		}
		return val;
	}
	
	/**
	 * returnOnlyNext stops after this segment's own value; applyConversion controls export
	 * conversion and validation. Unreadable properties and null objects give null.
	 */
	protected Object get(
			Object obj, boolean returnOnlyNext, boolean applyConversion, 
			PropertyConversionContext context, ConversionCall call) {
		if(!isReadable()) {
			return null;
		}
		if(obj == null) {
			return null;
		}
		Object val = null;
		try {
			val = getValueFrom(obj);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(
					"Error getting " + this 
					+ " from " + obj.getClass().getCanonicalName() 
					+ ": " + e.getMessage(), e);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(
					"Error getting " + this 
					+ " from " + obj.getClass().getCanonicalName() 
					+ ": " + e.getMessage(), e);
		}
		// Later segments are read with applyConversion false, so only this head segment's export
		// converter and validator run on the result.
		if(val != null && next != null && !returnOnlyNext) {
			boolean wasArray = false;
			boolean isCollection = isDirectTypeCollection();
			// Arrays are viewed as lists so one loop handles both; wasArray makes the result turn
			// back into an array at the end.
			if(val != null && isDirectTypeArray()) {
				val = Arrays.asList((Object[])val);
				isCollection = true;
				wasArray = true;
			}
			if(isCollection) {
				Collection results = null;
				// The result keeps Set-ness (Set or List); with a context the type resolver picks
				// the class to create, which needs a public no-argument constructor.
				Class<? extends Collection> collectionType = 
					val instanceof Set ? Set.class : List.class;
				if(context != null) {
					collectionType = context.getTypeResolver().getImplementationClass(
							collectionType, 
							context.getFrom().getDetails().getImplementationClass(), 
							context.getFrom().getDetails().getImplementation(),
							void.class);
				}
				try {
					results = ReflectionUtil.createObjectInstance(collectionType);
				} catch (NoSuchMethodException e) {
					throw new IllegalStateException(
							"No accessable default constructor for Collection type "
							+ val.getClass()
							+ " Error getting " + this 
							+ " from " + obj.getClass().getCanonicalName()
							+ ": " + e.getMessage(), e);
				}
				Collection valAsCollection = (Collection) val;
				for(Object r : valAsCollection) {
					// With conversion on, this segment's export converter is applied to each
					// element, and again to the finished collection below before validation.
					if(applyConversion) {
						results.add(applyConverterExport(
							next.get(r, false, false, context, call), context, call));
					} else {
						results.add(next.get(r, false, false, context, call));
					}
				}
				// The callback can reorder the new collection using the source collection as a
				// reference.
				if(context != null && context.getActionCallbackAdapter() != null) {
					context.getActionCallbackAdapter().applySortingForPathRelyingCollection(
						(Collection<Object>)val, (Collection<Object>) results);
				}
				Object finalResult = results;
				if(wasArray) {
					// The result array's component type is the element type at the end of the
					// chain, so people.name over Person[] gives an array of the name type, not
					// Object[].
					Class<?> compType = getContainedTypeParameterWithNext();
					finalResult = results.toArray((Object[]) Array.newInstance(compType, 0));
				}
				return applyConversion 
					? validate(applyConverterExport(finalResult, context, call), context)
					: finalResult;
			} else {
				return applyConversion
					? validate(applyConverterExport(
						next.get(val, false, false, context, call), context, call), context)
					: next.get(val, false, false, context, call);
			}
		}
		return applyConversion 
			? validate(applyConverterExport(val, context, call), context)
			: val;
	}
	
	/**
	 * Emits code that computes the same value as get. It returns the symbol or expression holding
	 * the result, or null when the property is unreadable; later segments build their code
	 * recursively inside null checks of the earlier values.
	 */
	public ReadableType<?> buildGetter(
			CodeBuilder builder, ReadableType<?> fromSymbol, 
			PropertyConversionContext context, ReadableType<?> callParamName) 
			throws CodeBuildException {
		ReadableType<?> getValueCurrent = buildGetValue(builder, fromSymbol);
		if(getValueCurrent == null) {
			return null;
		} else if(this.next == null && this.exportConverter == null) {
			buildValidator(builder, getValueCurrent, context);
			return getValueCurrent;
		}
		Class<?> directType = getDirectType(); 
		Class<?> type = getTypeWithoutConversion();
		// Variable to store value
		Symbol<?> targetSymbol = builder.getUniqueSymbol(type);
		if(this.next != null) {
			boolean isCollection = this.isDirectTypeCollection();
			boolean isArray = this.isDirectTypeArray();
			boolean isWithNextCollection = this.isDirectTypeWithNextCollection();
			boolean isWithNextArray = this.isDirectTypeWithNextArray();
			// This segment is a single object but a later one is a collection or array, so the
			// result variable is typed Collection or as the later segment's type.
			if(!isCollection && !isArray && (isWithNextCollection || isWithNextArray) ) {
				if(isWithNextCollection) {
					targetSymbol = builder.getUniqueSymbol(Collection.class);
					builder.assign(targetSymbol);
				} else {
					targetSymbol = builder.getUniqueSymbol(getDirectTypeWithNext());
					builder.assign(targetSymbol);
				}
			} else {
				// Otherwise the variable takes the end-of-chain type for plain chains, or this
				// segment's own collection or array type.
				if(!isCollection && !isArray) {
					targetSymbol = builder.getUniqueSymbol(getDirectTypeWithNext());
				} else {
					targetSymbol = builder.getUniqueSymbol(directType);
				}
				builder.assign(targetSymbol);
			}
			// The current value goes into its own variable and is null-checked, so the result
			// variable keeps the value it was declared with when the value is null.
			Symbol<?> directTargetSymbol = builder.getUniqueSymbol(directType);
			builder.assign(directTargetSymbol, getValueCurrent);
			builder.append("if( ").append(directTargetSymbol)
				.append(" != null )").beginBracket();
			// Single value: the following segment's getter code is emitted inside the null check
			// and its result assigned to the target.
			if(!isCollection && !isArray) {
				ReadableType<?> nextSymbol 
					= next.buildGetter(builder, directTargetSymbol.canNotBeNull(), 
							context, callParamName);	
				if(nextSymbol != null) {
					builder.assign(targetSymbol, nextSymbol);
				}
			} else {
				Symbol<?> currentValueAsACollection = 
					builder.getUniqueSymbol(directType);
				// Arrays are wrapped with Arrays.asList in the emitted code so one iterator loop
				// serves arrays and collections alike.
				if(isArray) {
					builder.assign(
						currentValueAsACollection, 
						builder.subBuilder(List.class)
							.append(Arrays.class.getCanonicalName())
							.append(".asList( (Object[]) ")
							.append(directTargetSymbol.canNotBeNull())
							.append(" )").canNotBeNull());
				} else {
					builder.assign(
						currentValueAsACollection, 
						directTargetSymbol.canNotBeNull()
							.cast(getDirectType()));
				}
				currentValueAsACollection = (Symbol<?>) currentValueAsACollection.canNotBeNull();
				// The new collection is made through the default constructor of this segment's
				// direct type; generation fails with IllegalStateException when none is
				// accessible.
				Symbol<?> newCollectionSymbol = 
					builder.getUniqueSymbol(getDirectType());
				try {
					builder.assign(
						newCollectionSymbol, 
						ReflectionUtil.createDefaultConstructorCallCode(builder, getDirectType()));
					newCollectionSymbol = (Symbol<?>) newCollectionSymbol.canNotBeNull();
				} catch (NoSuchMethodException e) {
					throw new IllegalStateException(
							"No accessable default constructor for Collection type "
							+ getDirectType()
							+ " Error while generating getter code for " + this 
							+ ": " + e.getMessage(), e);
				}
				Symbol<?> collectionValueName = builder.getUniqueSymbol(Object.class);
				Symbol<?> iteratorSymbolName = builder.getUniqueSymbol(Iterator.class);
				builder.assign(
					iteratorSymbolName, 
					currentValueAsACollection.call("iterator").canNotBeNull());
				iteratorSymbolName = (Symbol<?>) iteratorSymbolName.canNotBeNull();
				builder.append("while( ").append(iteratorSymbolName.call("hasNext")).append(" )").beginBracket();
				builder.assign(collectionValueName, iteratorSymbolName.call("next"));
				Class<?> containedType = getContainedTypeParameter();
				Symbol<?> collectionValueAsCorrectType = 
					builder.getUniqueSymbol(containedType);
				builder.assign(collectionValueAsCorrectType, 
					collectionValueName.cast(containedType));
				// Non-null elements go through the following segment's getter and this segment's
				// export converter; null elements are added unchanged.
				builder.append("if( ").append(collectionValueAsCorrectType).append(" != null )").beginBracket();
				ReadableType<?> nextSymbol 
					= next.buildGetter(builder, collectionValueAsCorrectType.canNotBeNull(), 
							context, callParamName);
				if( nextSymbol != null ) {
					ReadableType<?> getValueConverted = 
						wrapGetConvertedValue(builder, nextSymbol, 
								ReadableType.Null.OBJECT, context, callParamName);
					builder.append("if( ").append(getValueConverted).append(" != null )").beginBracket();
					builder.append(newCollectionSymbol.call("add", 
						getValueConverted.canNotBeNull()))
						.append(";").nl();
					builder.endBracket().append("else").beginBracket();
					builder.append(newCollectionSymbol.call("add", 
						getValueConverted))
						.append(";").nl();
					builder.endBracket();
				}
				builder.endBracket().append("else").beginBracket();
					builder.append(newCollectionSymbol.call("add", 
						collectionValueAsCorrectType))
						.append(";").nl();
					builder.endBracket();
				builder.endBracket();
				// Same sorting callback as the reflective get, called through a registered helper
				// with the source and the new collection.
				if(context != null && context.getActionCallbackAdapter() != null) {
					builder.append(
						builder.registerHelper(
								context.getActionCallbackAdapter(), 
								PropertyActionCallback.class)
							.call("applySortingForPathRelyingCollection", 
									currentValueAsACollection, newCollectionSymbol))
						.append(";").nl();
				}
				// If this segment or a later one is an array, the collection is turned into an
				// array of the contained type, e.g. a String element type gives (String[])
				// c.toArray(new String[0]).
				if(!isArray && !isWithNextArray) {
					builder.assign(targetSymbol, newCollectionSymbol);
				} else {
					Class<?> arrayType = Array.newInstance(containedType, 0).getClass(); 
					builder.assign(targetSymbol, 
						builder.subBuilder(arrayType)
							.append("(").append(arrayType.getCanonicalName()).append(") ")
							.append(newCollectionSymbol.call("toArray", 
								builder.subBuilder(arrayType)
									.append("new ")
									.append(arrayType.getCanonicalName()).append("[0]"))));
				}
			}
			builder.endBracket();
		} else if(importConverter == null) {
			builder.assign(targetSymbol, getValueCurrent);
		} else {
			targetSymbol = builder.getUniqueSymbol(directType);
			builder.assign(targetSymbol, getValueCurrent);
		}
		// Export conversion
		if(this.exportConverter != null) {
			ReadableType<?> getValueConverted = 
				wrapGetConvertedValue(builder, targetSymbol,
					new ReadableType.Null(Object.class), context, callParamName);
			Symbol<?> convertedSymbol = 	
				builder.getUniqueSymbol(getType());
			builder.assign(
				convertedSymbol, getValueConverted);
			buildValidator(builder, convertedSymbol, context);
			return convertedSymbol;
		} else {
			buildValidator(builder, targetSymbol, context);
			return targetSymbol;
		}
	}
	
	/**
	 * Emits code for the same check as validate, calling the registered Validator with an empty
	 * groups array and throwing ConstraintViolationException when the set is not empty.
	 */
	protected void buildValidator(
		CodeBuilder builder, ReadableType<?> symbol, PropertyConversionContext context) throws CodeBuildException {
		Validator validator = this.validator;
		if(validator == null && context != null && context.getValidator() != null) {
			validator = context.getValidator();
		}
		if(validator != null) {
			Symbol<?> violations = builder.getUniqueSymbol(Set.class);
			ReadableType<?> noGroups = builder.subBuilder(Class[].class).append("new java.lang.Class[0]");
			if(selfClass != null) {
				builder.assign(violations, builder.registerHelper(validator, Validator.class)
					.call("validate", symbol.boxed(), noGroups));
			} else {
				builder.assign(violations, builder.registerHelper(validator, Validator.class)
					.call("validateValue", 
						new ReadableType.CanonicalClass(getDeclaringClass()),
						new ReadableType.String(getName()),
						symbol.boxed(), noGroups));
			}
			builder.append("if( ").append(violations.canNotBeNull().call("size")).append(" > 0 )").beginBracket();
				builder.append("throw new javax.validation.ConstraintViolationException(")
					.append(violations).append(");").nl();
			builder.endBracket();
		}
	}
	
	/**
	 * Export direction: this property is the source, the export target is the destination, and the
	 * variable is typed by the target's type, or null when there is no target.
	 */
	protected ReadableType<?> wrapGetConvertedValue(
			CodeBuilder builder, ReadableType<?> content, ReadableType<?> currentValue, PropertyConversionContext context, 
			ReadableType<?> callParamName) 
		throws CodeBuildException {
		return wrapConvertedValue(builder, content, currentValue, context, callParamName, 
								  this.exportConverter, this, this.getExportConvertTarget(), 
								  getExportConvertTarget() != null 
								  		? getExportConvertTarget().getType() 
								  		: null);
	}
	
	/**
	 * Wrap value in converters if needed.
	 */
	protected static ReadableType<?> wrapConvertedValue(
			CodeBuilder builder, ReadableType<?> content, 
			ReadableType<?> currentValue,
			PropertyConversionContext context, ReadableType<?> callParamName,
			PropertyConverter converter, TargetProperty fromProperty, TargetProperty toProperty, 
			Class<?> targetType) 
		throws CodeBuildException {
		// No converter means no code; the content is returned unchanged.
		if(converter == null) {
			return content;
		}
		Symbol<?> target = builder.getUniqueSymbol(targetType);
		builder.assign(target);
		boolean contentMayBeNull = content.mayBeNull();
		boolean notNullChecked = false;
		boolean resultMayBeNull = false;
		// Inline code is tried only when both ends are known, the converter supports generation,
		// and the recursion level is under 20, which caps how deep inline conversions nest.
		if(  fromProperty != null && toProperty != null
			&& converter.isCodeGenerationSupported(fromProperty, toProperty, context)
			&& (context == null || context.getConversion().getRecursionLevel() < 20) ) {
			try {
				// The converter only ever sees a non-null value; the null check opened here is
				// closed after the assignment.
				if(contentMayBeNull) {
					builder.append("if( ").append(content).append(" != null )").beginBracket()
							.append("// wrapConvertedValue contentMayBeNull 1").nl();
				}
				ReadableType<?> result = converter.generateCode(builder, content.canNotBeNull(), currentValue, callParamName,
						fromProperty, toProperty, context);
				resultMayBeNull = result.mayBeNull();
				if(resultMayBeNull) {
					builder.append("if( ").append(result).append(" != null )").beginBracket()
						.append("// resultMayBeNull").nl();
					builder.assign(target, result.canNotBeNull());
					builder.endBracket().append("// ended resultMayBeNull").nl();
				} else {
					builder.assign(target, result.canNotBeNull());
					target = (Symbol<?>) target.canNotBeNull();
				}
				if(contentMayBeNull) {
					builder.endBracket()
						.append("// ended wrapConvertedValue contentMayBeNull 1").nl();
				}
				return target;
			} catch(CodeBuildException e) {
				// If generation fails partway, notNullChecked stops a second null check from
				// opening, so the bracket already opened in the try is the one closed at the end.
				notNullChecked = true;
			}
		}
		if(contentMayBeNull && !notNullChecked) {
			builder.append("if( ").append(content).append(" != null )").beginBracket()
				.append("// contentMayBeNull && !notNullChecked").nl();
		}
		// Fallback: a runtime call to converter.applyConversion through registered helper objects,
		// with content and current value boxed, stored in a variable and null-checked before
		// assignment.
		ReadableType<?> call = builder
			.registerHelper(converter, PropertyConverter.class)
			.call("applyConversion", 
			content.boxed(), 
			builder.registerHelper(fromProperty, TargetProperty.class), 
			builder.registerHelper(toProperty, TargetProperty.class), 
			builder.registerHelper(context, PropertyConversionContext.class), 
			currentValue.boxed(),
			callParamName);
		Symbol<?> callResult = builder.getUniqueSymbol(call.getType());
		builder.assign(callResult, call);
		call = callResult;
		boolean callMayBeNull = call.mayBeNull();
		if(callMayBeNull) {
			builder.append("if( ").append(call).append(" != null )").beginBracket()
				.append("// callMayBeNull").nl();
		}
		// The Object-typed result is cast to the target type before assignment when one is known.
		if(targetType != null) {
			call = call.canNotBeNull().cast(targetType);
		}
		builder.assign(target, call.canNotBeNull());
		if(callMayBeNull) {
			builder.endBracket().append("// callMayBeNull eneded").nl();
		}
		if(resultMayBeNull) {
			builder.endBracket().append("// resultMayBeNull").nl();
		}
		if(contentMayBeNull) {
			builder.endBracket().append("// contentMayBeNull ended").nl();
		}
		return target;
	}
	
	/**
	 * Emits code that writes fromSymbol into toSymbol along the path. Collection or array segments
	 * with a following segment emit a runtime call to set(...) on this Property, since element
	 * pairing depends on runtime contents. A virtual root hands over to its next segment and
	 * passes the import converter on.
	 */
	public void buildSetter(
			CodeBuilder builder, ReadableType<?> fromSymbol, Class<?> fromClz, 
			Symbol<?> toSymbol, PropertyConversionContext context,
			ReadableType<?> callParamName, boolean doWrite)
		throws CodeBuildException {
		if(this.next != null && (this.isDirectTypeArray() || this.isDirectTypeCollection())) {
			builder.append(builder.registerHelper(this, Property.class)
				.call("set", 
						toSymbol, 
						fromSymbol, 
						new ReadableType.Boolean(doWrite),
						builder.registerHelper(context, PropertyConversionContext.class),
						callParamName)).append(";").nl();
			return;
		} else if(this.next != null && selfClass != null) {
			Property nextToUse = next;
			if( importConverter != null ) {
				nextToUse = next.withImportConverter(importConverter, importConvertTarget);
			}
			nextToUse.buildSetter(builder, fromSymbol, fromClz, toSymbol, context, 
				callParamName, doWrite);
			return;
		}
		// Everything after this works on the target object, so the emitted code skips it when the
		// target is null.
		if( toSymbol.mayBeNull() ) {
			builder.append("if( ").append(toSymbol).append(" != null )").beginBracket();
		}
		if( next != null ) {
			Symbol<?> curVal = builder.getUniqueSymbol(getDirectType());
			// Intermediate segment: the current value is read so the write can go one level
			// deeper.
			builder.assign(curVal, buildGetValue(builder, toSymbol.canNotBeNull()));
			// Event callbacks
			if( context != null && context.getActionCallbackAdapter() != null
				&& this.selfClass == null) {
				// With an action callback (non-virtual only), the resolver may replace the current
				// value; if it is still null, the resolver creates a container, told whether the
				// source is non-null, and the container is written back before descending.
				builder.assign(curVal,
					builder.registerHelper(
						context.getActionCallbackAdapter().getContainerObjectResolver(),
						ContainerObjectResolver.class)
						.call("resolveCurrentValue", 
								builder.registerHelper(this, Property.class), 
								curVal, 
								fromSymbol, 
								builder.registerHelper(context, PropertyConversionContext.class),
								callParamName)
						.cast(curVal.getType()));
				builder.append("if( ").append(curVal).append(" == null )").beginBracket();
				Symbol<?> currentValueIsNotNull = 
					builder.getUniqueSymbol(boolean.class);
				builder.assign(currentValueIsNotNull, 
					builder.subBuilder(boolean.class).append("( ")
					.append(fromSymbol).append(" != null )")
					.canNotBeNull());
				builder.assign(curVal,
					builder.registerHelper(
						context.getActionCallbackAdapter().getContainerObjectResolver(),
						ContainerObjectResolver.class)
						.call("resolveContainerProperty", 
								builder.registerHelper(this, Property.class), 
								fromSymbol, 
								builder.registerHelper(context, PropertyConversionContext.class),
								callParamName,
								currentValueIsNotNull)
						.cast(curVal.getType()));
				Class<?> fromTypeConverted = 
					this.importConverter != null && importConvertTarget != null 
						? importConvertTarget.getType() 
						: fromClz;
				buildSetValue(builder, toSymbol.canNotBeNull(), curVal, fromTypeConverted);
				builder.endBracket();
			}
			// The import converter is passed down to the following segment, so it runs where the
			// leaf value is written.
			Property nextToUse = next;
			if( importConverter != null ) {
				nextToUse = next.withImportConverter(importConverter, importConvertTarget);
			}
			nextToUse.buildSetter(builder, fromSymbol, fromClz, curVal, context, 
				callParamName, doWrite);
			if( toSymbol.mayBeNull() ) {
				builder.endBracket();
			}
			return;
		}
		// Leaf write: the source is import-converted with the existing value as context,
		// validated, and then written.
		ReadableType<?> valueToSetSymbol = wrapConvertedValue(builder, fromSymbol, 
			buildGetValue(builder, toSymbol.canNotBeNull()),
			context, callParamName, importConverter,			
			this.getImportConvertTarget(), this, getDirectType());
		buildValidator(builder, valueToSetSymbol, context);
		if(doWrite) {
			Class<?> fromTypeConverted = 
				this.importConverter != null && importConvertTarget != null
					? importConvertTarget.getType() 
					: fromClz;
			// For a virtual root the value cannot be assigned, so the adapter's DtoConverter
			// copies it into the existing object instead.
			if(this.selfClass != null && context != null && context.getActionCallbackAdapter() != null
				&& context.getActionCallbackAdapter().getConverter() != null) {
				builder.append(builder.registerHelper(
						context.getActionCallbackAdapter().getConverter(), DtoConverter.class)
					.call("convert", valueToSetSymbol.cast(Object.class),
							toSymbol.canNotBeNull().cast(Object.class), ReadableType.EmptyObjectArray.INSTANCE))
						.append(";").nl();
			} else {
				buildSetValue(builder, toSymbol.canNotBeNull(), valueToSetSymbol, fromTypeConverted);
			}
		}
		if( toSymbol.mayBeNull() ) {
			builder.endBracket();
		}
	}
	
	
	/**
	 * Source expression for reading this segment from fromSymbol: the symbol itself for a virtual
	 * root, a field access, or a getter call with the optional string parameter; null when
	 * unreadable.
	 */
	protected ReadableType<?> buildGetValue(CodeBuilder builder, ReadableType<?> fromSymbol) throws CodeBuildException {
		if(selfClass != null) {
			return fromSymbol;
		} else if(!isReadable()) {
			return null;
		} else if(field != null) {
			return fromSymbol.getField(name);
		} else if(getter != null ) {
			if(addtionalParameterUsed) {
				return
					fromSymbol.call(getter.getName(), new ReadableType.String(additionalParameter)
						);
			} else {
				return fromSymbol.call(getter.getName());
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Emits the final assignment. Virtual roots throw CodeBuildException here; the caller has to
	 * route them elsewhere.
	 */
	protected void buildSetValue(
			CodeBuilder builder, ReadableType<?> toSymbol, ReadableType<?> fromSymbol,
			Class<?> fromType)
		throws CodeBuildException {
		if(selfClass != null)
			throw new CodeBuildException("Logical error. Can not set self!");
		// Read-only collections are updated in place with clear and addAll when the current
		// collection is not null; other read-only properties emit nothing.
		if(!isWritable()) {
			if(isDirectTypeCollection()) {
				// Non-writable collection: replace its contents
				Class<?> directType = getDirectType();
				Symbol<?> currentValueSymbol = builder.getUniqueSymbol(directType);
				builder.assign(currentValueSymbol, buildGetValue(builder, toSymbol));
				builder.append("if( ")
					.append(currentValueSymbol).append(" != null )").beginBracket();
					builder.append(currentValueSymbol.canNotBeNull().call("clear")).append(";").nl();
					builder.append(currentValueSymbol.canNotBeNull().call("addAll", fromSymbol)).append(";").nl();
				builder.endBracket();
			}
			return;
		}
		ReadableType<?> source = fromSymbol;
		// A collection source for an array-typed property is turned into an array of the element
		// type under a null check.
		if(isDirectTypeArray() 
			&& Collection.class.isAssignableFrom(fromType) && Collection.class.isAssignableFrom(fromSymbol.getType())) {
			Class<?> arrType = getDirectType();
			Symbol<?> asArray = builder.getUniqueSymbol(arrType);
			builder.assign(asArray);
			builder.append("if( ")
				.append(fromSymbol).append(" != null )").beginBracket();
				builder.assign(asArray, 
					fromSymbol.canNotBeNull().call("toArray", 
						builder.subBuilder(arrType)
							.append("(").append(getContainedTypeParameter().getCanonicalName()).append("[]) ")
							.append(fromSymbol.canNotBeNull())
							.append(".toArray( new ")
							.append(getContainedTypeParameter().getCanonicalName()).append("[0] )")		
					)
					.canNotBeNull().cast(arrType))
					.append(";").nl();
			builder.endBracket();
			source = asArray;
		} else if(Collection.class.isAssignableFrom(fromType) && isDirectTypeCollection()) {
			if(!getDirectType().isAssignableFrom(fromType)) {
				Class<?> colType = getDirectType();
				Symbol<?> newCollection = builder.getUniqueSymbol(colType);
				try {
					builder.assign(newCollection,
							ReflectionUtil.createDefaultConstructorCallCode(builder, colType));
					newCollection = (Symbol<?>) newCollection.canNotBeNull();
				} catch (NoSuchMethodException e) {
					throw new CodeBuildException("Could not call default constructor for " + colType, e);
				}
				// Copy into new collection
				builder.append(newCollection.call("addAll", source)).append(";").nl();
				source = newCollection;
			}
		}
		if(field != null) {
			// A boxed value bound for a primitive field is unboxed only inside a null check, so a
			// null source leaves the field unchanged instead of failing to unbox.
			if(toSymbol.getType().isPrimitive() && !source.getType().isPrimitive()) {
				builder.append("if( ").append(source).append(" != null )").beginBracket();
				source = source.unboxed();
				builder.assign(
					toSymbol
						.getField(name), 
						source);
				builder.endBracket();
			} else {
				if(!toSymbol.getType().isPrimitive() && source.getType().isPrimitive()) {
					source = source.boxed();
				}
				builder.assign(
					toSymbol
						.getField(name), 
						source);
			}
		} else if(setter != null) {
			// With an additional parameter the value is the setter's second argument, so its type
			// is read from index 1.
			Class<?> setterParamType = setter.getParameterTypes()[addtionalParameterUsed ? 1 : 0];
			boolean primitiveCheck = setterParamType.isPrimitive() 
				&& !source.getType().isPrimitive();
			if(primitiveCheck) {
				builder.append("if( ").append(source).append(" != null )").beginBracket();
				source = source.unboxed();
			} else if(!setterParamType.isPrimitive() && source.getType().isPrimitive()) {
				source = source.boxed();
			}
			if(addtionalParameterUsed) {
				builder.append(toSymbol.call(setter.getName(), 
					new ReadableType.String(additionalParameter), source));
			} else {
				builder.append(toSymbol.call(setter.getName(), source));
			}
			builder.append(";").nl();
			if(primitiveCheck) {
				builder.endBracket();
			}
		}
	}

	/**
	 * Raw, unconverted value of this segment alone: the object itself for a virtual root, the
	 * field value, the getter result, or null for write-only properties.
	 */
	protected Object getValueFrom(Object obj)
		throws InvocationTargetException, IllegalAccessException {
		if(this.selfClass != null) {
			return obj;
		} else if(this.field != null) {
			try {
				return field.get(obj);
			} catch( IllegalArgumentException e ) {
				throw new IllegalArgumentException(
					"Type error (most probably an internal logic error) "
					+ "while getting attribute's " + field + " value "
					+ "from an object of " + obj.getClass()
					+ " while getting value for property " + this, e);
			}
		} else if(getter != null) {
			return invokeGetter(obj);
		} else {
			return null;
		}
	}
	
	/**
	 * Passes additionalParameter as the sole argument when in use, as for Map.get(key); an
	 * IllegalArgumentException is rethrown with the getter, target type and property.
	 */
	protected Object invokeGetter(final Object obj)
			throws InvocationTargetException, IllegalAccessException {
		try {
			return addtionalParameterUsed 
				? getter.invoke(obj, additionalParameter)
				: getter.invoke(obj);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException(
				"Type error (most probably an internal logic error) "
				+ "while invoking getter " + getter 
				+ " on an object of type " + obj.getClass()
				+ " while getting value for property " + this
				+ (addtionalParameterUsed 
					? " with additional parameter " + additionalParameter : ""), e);
		}
	}
	
	/**
	 * Reads only this segment's own value (returnOnlyNext true) with no context, used by set to
	 * find the container to descend into.
	 */
	protected Object getCurrent(Object obj, boolean applyConversion, ConversionCall call) {
		return get(obj, true, applyConversion, null, call);
	}
	
	/**
	 * Writes with import conversion and validation, no context and the shared empty call.
	 */
	public void set(Object obj, Object value) {
		set(obj, value, true, null, CONVERSION_CALL_EMPTY);
	}
	
	public void set(Object obj, Object value, PropertyConversionContext context, ConversionCall call) {
		set(obj, value, true, context, call);
	}
	
	/**
	 * doWrite false leaves the leaf field unwritten, but intermediate containers can still be
	 * created and stored; null objects are ignored.
	 */
	public void set(
			Object obj, Object value, boolean doWrite, 
			PropertyConversionContext context, ConversionCall call) {
		if(obj == null) {
			return;
		} else if(next != null) {
			// The intermediate container is read raw; with an action callback the resolver may
			// supply another object to write into.
			Object curVal = getCurrent(obj, false, call);
			if(context != null && context.getActionCallbackAdapter() != null) {
				curVal = context.getActionCallbackAdapter().
					getContainerObjectResolver().resolveCurrentValue(
							this, curVal, value, context, call);
			}
			boolean thisIsCollection = this.isDirectTypeCollection();
			// Element-wise mode applies when this segment is a collection or array and the value
			// is a collection or array; each value element is written through next into a matching
			// container element.
			if((thisIsCollection || isDirectTypeArray())
				&& (value != null)
				&& (value instanceof Collection || value.getClass().getComponentType() != null)) {
				boolean doWriteCurrent = false;
				// Arrays are edited through a list copy, so the changed contents only reach the
				// object by writing the array back.
				if(!thisIsCollection) {
					// Arrays are always written back
					doWriteCurrent = true;
				}
				Collection valueAsCollection = null;
				if(value instanceof Collection ) {
					valueAsCollection = (Collection) value;
				} else {
					valueAsCollection = Arrays.asList((Object[])value);
				}
				// A missing container is created as this segment's collection type, or ArrayList
				// for arrays, through the context type resolver, and marked for write-back.
				if(curVal == null) {
					Class<? extends Collection> collectionType = thisIsCollection
						? (Class<? extends Collection>) getDirectType() : ArrayList.class;
					if(context != null) {
						collectionType = context.getTypeResolver().getImplementationClass(
								collectionType, 
								context.getTo().getDetails().getImplementationClass(), 
								context.getTo().getDetails().getImplementation(),
								void.class);
					}
					try {
						curVal = ReflectionUtil.createObjectInstance(collectionType);
						doWriteCurrent = true;
					} catch (NoSuchMethodException e) {
						throw new IllegalStateException(
								"No accessable default constructor for " + getDirectType()
								+ " Error setting " + this 
								+ " to " + obj.getClass().getCanonicalName() 
								+ ": " + e.getMessage(), e);
					}
				}
				Collection curValAsCollection = thisIsCollection
					? (Collection) curVal : new ArrayList<Object>(Arrays.asList((Object[]) curVal));
				Iterator<Object> i = valueAsCollection.iterator();
				boolean tryOneByOne = true;
				// A resolver that answers with a List fixes the order of containers: each is added
				// to the current collection and paired in order with the next value element,
				// stopping at whichever runs out first.
				if(context != null && context.getActionCallbackAdapter() != null) {
					Object cvAsCollection = context.getActionCallbackAdapter().
						getContainerObjectResolver().resolveContainerProperty(
								this, valueAsCollection, context, call, false);
					if(cvAsCollection != null && cvAsCollection instanceof List) {
						// Resolved containers are a list, so order is preserved
						tryOneByOne = false;
						for(Object cv : (Collection) cvAsCollection) {
							if(!i.hasNext()) {
								break;
							}
							curValAsCollection.add(cv);
							next.set(cv, i.next(), doWrite, context, call);
						}
					}
				}
				// Positional pairing runs only on an empty current collection or when both sides
				// are lists. For current [a, b] and value [x, y, z], a takes x, b takes y, and z
				// gets a resolver-made container when a callback adapter exists.
				if(tryOneByOne) {
					if((curValAsCollection.isEmpty()) 
						|| ((curValAsCollection instanceof List) && (valueAsCollection instanceof List))) {
						// Set values to the existing items in order
						for(Object r : curValAsCollection) {
							if(!i.hasNext()) {
								break;
							}
							next.set(r, i.next(), doWrite, context, call);
						}
						if(context != null && context.getActionCallbackAdapter() != null) {
							// Add missing items
							while(i.hasNext()) {
								Object vToSet = i.next();
								Object cv = context.getActionCallbackAdapter().
									getContainerObjectResolver().resolveContainerProperty(
											this, vToSet, context, call, true);
								if(cv != null) {
									curValAsCollection.add(cv);
									next.set(cv, vToSet, doWrite, context, call);
								}
							}
						}
					} else {
						// Otherwise, e.g. a non-empty Set, elements cannot be matched and the
						// write is dropped.
						return;
					}
				}
				// Lets the callback reorder the updated collection to follow the value's order.
				if(context != null && context.getActionCallbackAdapter() != null) {
					context.getActionCallbackAdapter().applySortingForPathRelyingCollection(
							(Collection<Object>)valueAsCollection, (Collection<Object>) curValAsCollection);
				}
				if(doWriteCurrent) {
					if(!thisIsCollection) {
						// Update array
						curVal = curValAsCollection.toArray(
								(Object[])Array.newInstance(getDirectType().getComponentType(), 0));
					}
					setValueDirect(obj, curVal, context, call);
				}
			} else {
				// Single container missing: the resolver creates one (the flag says whether the
				// value is non-null), and it is stored before descending; virtual roots are
				// excluded.
				if(curVal == null && context != null && context.getActionCallbackAdapter() != null
					&& selfClass == null) {
					curVal = context.getActionCallbackAdapter().
						getContainerObjectResolver().resolveContainerProperty(
								this, value, context, call, value != null);
					setValueDirect(obj, curVal, context, call);
				}
				// The import converter moves to the following segment so it applies at the leaf.
				if(importConverter != null) {
					next.withImportConverter(importConverter, importConvertTarget)
						.set(curVal, value, doWrite, context, call);
				} else {
					next.set(curVal, value, doWrite, context, call);
				}
			}
		} else if(doWrite) {
			setValueDirect(obj, value, context, call);
		}
	}
	
	/**
	 * Leaf write through the accessor, after import conversion with the existing value and
	 * validation; reflection errors are rethrown with the property, target class and value class.
	 */
	protected void setValueDirect(
			Object obj, Object value, 
			PropertyConversionContext context, ConversionCall call) {
		try {
			Object currentVal = getValueFrom(obj);
			Object newValue = applyConverterImport(value, currentVal, context, call);
			validate(newValue, context);
			// An existing collection is cleared and refilled in place instead of replaced, even
			// when the property is writable, so other references to that collection see the new
			// contents.
			if(currentVal != null 
				&& currentVal instanceof Collection) {
				Collection c = (Collection) currentVal;
				c.clear();
				Collection nvC = (Collection) newValue;
				if(nvC != null) {
					c.addAll(nvC);
				}
				return;
			} else if(!isWritable()) {
				return;
			} else {
				Class<?> arrayComponent = getDirectType().getComponentType();
				if(arrayComponent != null && newValue != null && newValue instanceof Collection ) {
					// Array typed property: convert the collection to an array
					newValue = 
						((Collection) newValue).toArray( (Object[]) Array.newInstance(arrayComponent, 0));
				} else if(newValue != null && newValue instanceof Collection
					&& !ReflectionUtil.isAssignableFrom(getType(), newValue.getClass())) {
					// A collection the property type cannot take is copied into a new instance
					// through the type resolver; for a virtual root the type comes from the next
					// segment, since the root's own type is the whole object.
					Property typeSourceProperty = this;
					if(selfClass != null && getNext() != null) {
						// Take the collection type from the next property for virtual self-references
						typeSourceProperty = getNext();
					}
					Class<? extends Collection> collectionType = 
						(Class<? extends Collection>) typeSourceProperty.getDirectType();
					if(context != null) {
						collectionType = context.getTypeResolver().getImplementationClass(
								collectionType, 
								context.getTo().getDetails().getImplementationClass(), 
								context.getTo().getDetails().getImplementation(),
								void.class);
					}
					Collection newValueCol;
					try {
						newValueCol = ReflectionUtil.createObjectInstance(collectionType);
					} catch (NoSuchMethodException e) {
						throw new IllegalStateException(
							"Could not call default constructor of " + getType().getCanonicalName(), e);
					}
					newValueCol.addAll(((Collection)newValue));
					newValue = newValueCol;
				}
			}
			// A virtual root cannot be assigned; the value is merged into the current object
			// through the adapter's DtoConverter, and without one an IllegalArgumentException is
			// thrown.
			if(selfClass != null) {
				if(currentVal != null && context != null 
					&& context.getActionCallbackAdapter() != null
					&& context.getActionCallbackAdapter().getConverter() != null ) {
					context.getActionCallbackAdapter().getConverter().convert(newValue, currentVal);
				} else {
					throw new IllegalArgumentException(
							"Can not set property value "
							+ "through virtual-self reference for " + this);
				}
			} else if(field != null) {
				// null is not passed to primitive fields or setters, which would throw
				// IllegalArgumentException; the old value stays.
				if((newValue != null || !primitive)) {
					field.set(obj, newValue);
				}
			} else if(addtionalParameterUsed) {
				if((newValue != null || !primitive)) {
					setter.invoke(obj, additionalParameter, newValue);
				}
			} else if( (newValue != null || !primitive) ) {
				setter.invoke(obj, newValue);
			}
		} catch( IllegalArgumentException e ) {
			throw new IllegalArgumentException("Error setting property " + this 
				+ " to " + obj.getClass().getCanonicalName()
				+ "with value " + (value == null ? "null" : value.getClass()) 
				+ ": " + e.getMessage(), e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Error setting property " + this 
					+ " to " + obj.getClass().getCanonicalName()
					+ "with value " + (value == null ? "null" : value.getClass()) 
					+ ": " + e.getMessage(), e);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("Error setting property " + this 
					+ " to " + obj.getClass().getCanonicalName()
					+ "with value " + (value == null ? "null" : value.getClass()) 
					+ ": " + e.getMessage(), e);
		}
	}
	
	/**
	 * null skips the converter. In the import direction the import target is the source and this
	 * property the destination, and the current value is passed in; a collection result for an
	 * array-typed property becomes an array of the component type.
	 */
	protected Object applyConverterImport(
			Object val, Object currentValue, PropertyConversionContext conversion, ConversionCall call) {
		if(val == null) {
			return null;
		}
		if(importConverter != null) {
			val = importConverter.applyConversion(val, importConvertTarget, this, conversion, currentValue, call);
		}
		Class<?> arrayComponent = getDirectType().getComponentType();
		if(arrayComponent != null && val != null && val instanceof Collection) {
			val =  ((Collection) val).toArray((Object[])Array.newInstance(arrayComponent, 0));
		}
		return val;
	}
	
	/**
	 * Export direction: this property is the source and the export target the destination; no
	 * current value is passed.
	 */
	protected Object applyConverterExport(Object val, PropertyConversionContext context, ConversionCall call) {
		if(val == null)
			return null;
		PropertyConverter c = getExportConverter();
		if(c != null) {
			return c.applyConversion(val, this, getExportConvertTarget(), context, null, call);
		}
		return val;
	}

	/**
	 * The with* methods change a clone, so the shared instances cached by mapForClass keep no
	 * converters.
	 */
	public Property withExportConverter(PropertyConverter converter, TargetProperty target) {
		Property p = clone();
		p.setExportConverter(converter, target);
		return p;
	}
	
	public Property withImportConverter(PropertyConverter converter, TargetProperty target) {
		Property p = clone();
		p.setImportConverter(converter, target);
		return p;
	}
	
	public Property withConverters(PropertyConverter converter, TargetProperty target) {
		Property p = clone();
		p.setExportConverter(converter, target);
		p.setImportConverter(converter, target);
		return p;
	}
	
	/**
	 * Clears both directions by setting converter and target to null.
	 */
	public Property withoutConverters() {
		return this.withConverters(
				(PropertyConverter)null, (TargetProperty)null);
	}
	
	protected void setExportConverter(PropertyConverter converter, TargetProperty target) {
		this.exportConverter = converter;
		this.exportConvertTarget = target;
	}
	
	protected void setImportConverter(PropertyConverter converter, TargetProperty target) {
		this.importConverter = converter;
		this.importConvertTarget = target;
	}

	public PropertyConverter getExportConverter() {
		return this.exportConverter;
	}
	
	public TargetProperty getExportConvertTarget() {
		return this.exportConvertTarget;
	}
	
	public PropertyConverter getImportConverter() {
		return this.importConverter;
	}
	
	public TargetProperty getImportConvertTarget() {
		return this.importConvertTarget;
	}
	
	/**
	 * The following segment must be declared by a supertype of this segment's type or of its
	 * element type, e.g. street declared in Address after an address of type Address or
	 * List<Address>; otherwise IllegalArgumentException. The next segment is cloned and its parent
	 * set to the copy.
	 */
	public Property withNext(Property next) {
		final Property copy = clone();
		if(next != null) {
			Class<?> nextType = next.getDirectDeclaringClass();
			if(nextType.isAssignableFrom(copy.getDirectType()) 
				|| nextType.isAssignableFrom(copy.getContainedTypeParameter())) {
				copy.next = next.clone();
				copy.next.parent = copy;
			} else {
				throw new IllegalArgumentException(
					"Incompetible types " 
					+ this + " with next " + next);
			}
		} else {
			copy.next = null;
		}
		return copy;
	}
	
	/**
	 * The array is stored by reference, not copied.
	 */
	public Property withCustomArguments(Object ...customArguments) {
		Property copy = clone();
		copy.customArguments = customArguments;
		return copy;
	}
	
	/**
	 * Without arguments a new empty list is returned; otherwise a fixed-size list view over the
	 * stored array.
	 */
	public List<Object> getCustomArguments() {
		return this.customArguments == null ? new ArrayList<Object>() : Arrays.asList(this.customArguments);
	}
	
	/**
	 * Resolves the name on the type at the end of the chain; getForName throws if it is missing.
	 */
	public Property concat(final String name) {
		return pathModified(new PathModifier() {
			@Override
			public void apply(List<Property> path) {
				path.add(getForName(getTypeWithoutConversion(), name));
			}});
	}
	
	/**
	 * A single-segment path has nothing to remove and gives null.
	 */
	public Property removeLast() {
		if(getNext() == null) {
			return null;
		}
		return pathModified(new PathModifier() {
			@Override
			public void apply(List<Property> path) {
				path.remove(path.size() - 1);
			}});
	}
	
	public Property concat(final Property next) {
		return pathModified(new PathModifier() {
			@Override
			public void apply(List<Property> path) {
				path.add(next);
			}});
	}
	
	/**
	 * Flattens the chain, lets the modifier edit the list, then relinks from the end with
	 * withNext, which clones. Adding C to [A, B] gives B' = B.withNext(C) and returns
	 * A.withNext(B'); the original chain is left as it was.
	 */
	public Property pathModified(PathModifier modifier) {
		List<Property> path = path();
		modifier.apply(path);
		for(int i = path.size() - 2; i >= 0; i--) {
			path.set(i, path.get(i).withNext(path.get(i + 1)));
		}
		return path.get(0);
	}
	
	/**
	 * Always holds at least this property, followed by each next in order.
	 */
	public List<Property> path() {
		List<Property> path = new ArrayList<Property>();
		Property root = this;
		do  {
			path.add(root);
			root = root.next;
		} while(root != null);
		return path;
	}
	
	public interface PathModifier {
		void apply(List<Property> path);
	}
	
	/**
	 * Copies through the copy constructor, so caches are rebuilt and init runs again.
	 */
	public Property clone() {
		return new Property(this);
	}

	public Property getNext() {
		return next;
	}
	
	public Property getLast() {
		if(next != null) {
			return next.getLast();
		} else {
			return this;
		}
	}
	
	/**
	 * Both spellings are tried: "name" gives "setname" and "setName".
	 */
	protected static String[] getSetterNamesForField(String fieldName) {
		return new String[] {
				"set" + fieldName,
				"set" + fieldName.substring(0,1).toUpperCase() + fieldName.substring(1)
			};
	}
	
	/**
	 * "name" gives "getname", "isname", "getName" and "isName", tried in that order.
	 */
	protected static String[] getGetterGetNamesForField(String fieldName) {
		String rest = fieldName.substring(0,1).toUpperCase() + fieldName.substring(1);
		return new String[] {
				"get" + fieldName,
				"is" + fieldName,
				"get" + rest,
				"is" + rest
			};
	}
	
	public static String getFieldNameOfGetter(Method m) {
		return first(getFieldNamesOfGetter(m));
	}
	
	public static String getFieldNameOfSetter(Method m) {
		return first(getFieldNamesOfSetter(m));
	}
	
	/**
	 * A getter takes no parameters and starts with "get" or "is"; "is" is accepted with any return
	 * type. getClass gives "class", which forGetter and forSetter reject.
	 */
	public static String[] getFieldNamesOfGetter(Method m) {
		if(m.getParameterTypes().length > 0)
			return null;
		if(m.getName().startsWith("get")) {
			String fieldPart = m.getName().substring("get".length());
			return fieldPartNames(fieldPart);
			
		} else if(m.getName().startsWith("is")) {
			String fieldPart = m.getName().substring("is".length());
			return fieldPartNames(fieldPart);
		} else {
			return null;
		}	
	}
	
	/**
	 * A setter takes exactly one parameter and starts with "set".
	 */
	public static String[] getFieldNamesOfSetter(Method m) {
		if(m.getParameterTypes().length != 1) 
			return null;
		if(m.getName().startsWith("set")) {
			String fieldPart = m.getName().substring("set".length());
			return fieldPartNames(fieldPart);
		} else {
			return null;
		}
	}
	
	/**
	 * An empty rest, as in a method named just "get", gives null. A lowercase start is kept as is
	 * ("getname" gives "name"); two capitals with more than two characters give both forms
	 * ("URLPath" gives "URLPath" then "uRLPath"); otherwise the first letter is lowercased
	 * ("FirstName" gives "firstName", "ID" gives "iD").
	 */
	private static String[] fieldPartNames(String fieldPart) {
		if(fieldPart.length() < 1) {
			return null;
		}
		if(Character.isLowerCase(fieldPart.charAt(0))) {
			return new String[] {fieldPart};
		} else if((fieldPart.length() > 2) && Character.isUpperCase(fieldPart.charAt(0)) && Character.isUpperCase(fieldPart.charAt(1))) {
			return new String[] { 
				fieldPart, 
				fieldPart.substring(0, 1).toLowerCase() 
					+ fieldPart.substring(1)
			};
		} else {
			return new String[] {fieldPart.substring(0, 1).toLowerCase() + fieldPart.substring(1)};
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * Virtual roots count as writable (setValueDirect merges through a converter), then non-final
	 * fields, then a present setter.
	 */
	public boolean isWritable() {
		if(selfClass != null) {
			return true;
		} else if(fieldWritable) {
			return true;
		} else {
			return setter != null;
		}
	}

	/**
	 * Virtual roots and fields are always readable; otherwise a getter must be present.
	 */
	public boolean isReadable() {
		if(selfClass != null) {
			return true;
		} else if(field != null) {
			return true;
		} else {
			return getter != null;
		}
	}
	
	protected Method findGetterOrSetter() {
		if(this.getter != null) {
			return this.getter;
		} else {
			return this.setter;
		}
	}

	/**
	 * For accessor properties, looks up a field with the property's name declared directly in the
	 * direct declaring class (superclass fields are not searched) and makes it accessible;
	 * getDeclaredField throws NoSuchFieldException when there is none.
	 */
	public Field getField() throws NoSuchFieldException {
		if(selfClass != null) {
			throw new NoSuchFieldException("Virutal self-reference property " + this + " does not have a field.");
		} else if(this.field != null) {
			return this.field;
		} else {
			try {
				Class<?> clz = getDirectDeclaringClass();
				Field f = clz.getDeclaredField(getName());
				if(f != null) {
					f.setAccessible(true);
				}
				return f;
			} catch (SecurityException e) {
				throw new IllegalStateException(e);
			}
		}
	}
	
	public Field findField() {
		return this.field;
	}

	public Method findSetter() {
		return this.setter;
	}
	
	public Method findGetter() {
		return this.getter;
	}
	
	public Class<?> findSelfClass() {
		return this.selfClass;
	}
	
	/**
	 * With an additional parameter the value is the setter's second parameter, so index 1 is used.
	 */
	public Type getDirectGenericType() {
		if(field != null) {
			return field.getGenericType();
		} else if(getter != null) {
			return getter.getGenericReturnType();
		} else if(setter != null) {
			return setter.getGenericParameterTypes()[addtionalParameterUsed ? 1 : 0];
		} else {
			return selfClass;
		}
	}
	
	/**
	 * Cached after the first call; for setter-only properties the first parameter type is used.
	 */
	public Class<?> getDirectType() {
		if(this.directType == null) {
			if(selfClass != null) {
				this.directType = selfClass;
			} else if(this.field != null) {
				this.directType = field.getType();
			} else {
				this.directType = this.getter != null
					? getter.getReturnType()
					: setter.getParameterTypes()[0];
			}
		}
		return this.directType;
	}
	
	public boolean isDirectTypeCollection() {
		return directTypeIsACollection; 
	}
	
	public boolean isDirectTypeArray() {
		return directTypeIsAnArray; 
	}
	
	/**
	 * True when this or any later segment is a collection; the answer is cached per instance.
	 */
	public boolean isDirectTypeWithNextCollection() {
		if(this.directTypeWithNextIsCollection == null) {
			if(this.next != null && next.isDirectTypeWithNextCollection()) {
				this.directTypeWithNextIsCollection = true;
				return true;
			} else {
				this.directTypeWithNextIsCollection = isDirectTypeCollection();
			}
		}
		return this.directTypeWithNextIsCollection;
	}
	
	public boolean isDirectTypeWithNextArray() {
		if(this.directTypeWithNextIsArray == null) {
			if(this.next != null && next.isDirectTypeWithNextArray()) {
				this.directTypeWithNextIsArray = true;
				return true;
			} else {
				this.directTypeWithNextIsArray = isDirectTypeArray();
			}
		}
		return this.directTypeWithNextIsArray;
	}
	
	/**
	 * The export conversion target's type when there is one, otherwise the type at the end of the
	 * chain.
	 */
	public Class<?> getType() {
		if(this.exportConvertTarget != null) {
			return this.exportConvertTarget.getType();
		} else {
			return getTypeWithoutConversion();
		}
	}
	
	/**
	 * Type of the value produced by buildGetter: Collection when any segment is a collection,
	 * otherwise an array of the end type when any segment is an array. For a Person[] people
	 * segment followed by a String name, this gives String[].
	 */
	public Class<?> getBuiltGetterType() {
		if(isDirectTypeCollection() || isDirectTypeWithNextCollection()) {
			return Collection.class;
		}
		Class<?> type = getType();
		if(!(isDirectTypeArray()||isDirectTypeWithNextArray()) || Object[].class.isAssignableFrom(type)) {
			return type;
		} else {
			return Array.newInstance(type, 0).getClass();
		}
	}
	
	/**
	 * Direct type of the last segment, ignoring converters.
	 */
	public Class<?> getDirectTypeWithNext() {
		if(next != null) {
			return next.getDirectTypeWithNext();
		}
		return getDirectType();
	}
	
	/**
	 * With a following segment this is that segment's getType(), so later segments' export
	 * conversions do count; only this segment's own conversion is left out.
	 */
	public Class<?> getTypeWithoutConversion() {
		if(this.next != null) {
			return this.next.getType();
		} else {
			return getDirectType();
		}
	}
	
	/**
	 * Element type of an array or generic type, worked out by
	 * ReflectionUtil.classifyGenericTypeParameter. Virtual roots also look at a generic superclass
	 * other than Object, so a class extending ArrayList<String> can report its element type.
	 */
	public Class<?> getContainedTypeParameter() {
		if(selfClass != null) {
			Type type = selfClass.getComponentType();
			if(type != null) {
				return ReflectionUtil.classifyGenericTypeParameter(type);
			}
			type = selfClass.getGenericSuperclass();
			if(type != null && !type.equals(Object.class)) {
				return ReflectionUtil.classifyGenericTypeParameter(type);
			}
		}
		if(this.field != null) {
			Type type = field.getType().getComponentType();
			if(type != null) {
				return ReflectionUtil.classifyGenericTypeParameter(type);
			}
			type = this.field.getGenericType();
			if(type != null) {
				return ReflectionUtil.classifyGenericTypeParameter(type);
			}
		}
		if(getter != null) {
			return getGetterContainedType(getter, true);
		} else if(setter != null) {
			return getSetterContainedType(setter, true);
		} else {
			return null;
		}
	}
	
	/**
	 * orType false returns null for a plain, non-generic, non-array return type, which lets the
	 * erasure check in forGetter and forSetter skip those methods.
	 */
	protected static Class<?> getGetterContainedType(Method m, boolean orType) {
		Type type = m.getReturnType().getComponentType();
		if(type != null) {
			return ReflectionUtil.classifyGenericTypeParameter(type);
		}
		type = m.getGenericReturnType();
		if(type != null && (orType || !(type instanceof Class))) {
			return ReflectionUtil.classifyGenericTypeParameter(type);
		}
		return null;
	}
	
	protected static Class<?> getSetterContainedType(Method m, boolean orType) {
		Type type = m.getParameterTypes()[0].getComponentType();
		if(type != null) {
			return ReflectionUtil.classifyGenericTypeParameter(type);
		}
		type = m.getGenericParameterTypes()[0];
		if(type != null && (orType || !(type instanceof Class))) {
			return ReflectionUtil.classifyGenericTypeParameter(type);
		}
		return null;
	}
	
	public Class<?> getContainedTypeParameterWithNext() {
		if(this.next != null) {
			return this.next.getContainedTypeParameterWithNext();
		} else {
			return this.getContainedTypeParameter();
		}
	}
	
	/**
	 * Follows the chain to its end and, when an export target exists there, asks the target for
	 * its element type instead.
	 */
	public Class<?> getContainedTypeParameterWithConversion() {
		if(this.next != null) {
			return this.next.getContainedTypeParameterWithConversion();
		} else if(this.exportConvertTarget != null) {
			return this.exportConvertTarget.getContainedTypeParameterWithConversion();
		} else {
			return this.getContainedTypeParameter();
		}
	}
	
	/**
	 * Initialized and cached when first requested
	 */		
	public Class<?> getDeclaringClass() {
		// The declaring class of the last segment, cached on first use.
		if(this.declaringClass == null) {
			if(next != null) {
				declaringClass = next.getDeclaringClass();
			} else {
				declaringClass = getDirectDeclaringClass();
			}
		}
		return this.declaringClass;
	}
	
	/**
	 * Initialized and cached when first requested
	 */	
	public Class<?> getDirectDeclaringClass() {
		// The virtual root's own class, the field's class, or the getter's declaring class, else
		// the setter's.
		if(this.directDeclaringClass == null) {
			if(selfClass != null) {
				directDeclaringClass = selfClass;
			} else if(field != null) {
				directDeclaringClass = field.getDeclaringClass();
			} else {
				directDeclaringClass = findGetterOrSetter().getDeclaringClass();
			}
		}
		return directDeclaringClass;
	}
	
	/**
	 * The clone's validator is then used by validate and buildValidator ahead of any context
	 * validator.
	 */
	public Property withValidator(Validator validator) {
		Property c = clone();
		c.validator = validator;
		return c;
	}
	
	@Override
	public boolean isAnnotationPresent(Class<? extends Annotation> aType) {
		return getAnnotation(aType) != null;
	}
	
	/**
	 * Later segments are asked first, so the deepest match wins; then the virtual root's class,
	 * the accessor, and a same-named field, whose annotation overrides the accessor's. Each
	 * result, null included, is cached per annotation type.
	 */
	@Override
	public <A extends Annotation> A getAnnotation(Class<A> aType) {
		A a = null;
		if(annotationsResoleved.contains(aType)) {
			return (A) annotations.get(aType); 
		} else {
			if(this.next != null) {
				a = next.getAnnotation(aType);
			}
			if(a == null) {
				if(selfClass != null) {
					a = selfClass.getAnnotation(aType);
				}
				if(a == null) {
					Method typedMethod = findGetterOrSetter();
					a = typedMethod != null
						? typedMethod.getAnnotation(aType)
						: null;
					try {
						final Field f = getField();
						final A fieldA = f.getAnnotation(aType);
						if(fieldA != null) {
							a = fieldA;
						} 
					} catch (NoSuchFieldException e) {
						// Ignore missing fields
					}
				}
			}
			annotationsResoleved.add(aType);
			annotations.put(aType, a);
		}
		return a;
	}
	
	/**
	 * Checks the last segment and falls back to its declaring class's annotation.
	 */
	public <A extends Annotation> A getAnnotationFallbackingToClass(Class<A> aType) {
		if(this.next != null) {
			return next.getAnnotationFallbackingToClass(aType);
		} else {
			A a = getAnnotation(aType);
			if(a == null) {
				a = getDeclaringClass().getAnnotation(aType);
			}
			return a;
		}
	}

	/**
	 * The accessor's and the field's annotations are not merged; whichever array is longer is
	 * returned.
	 */
	@Override
	public Annotation[] getAnnotations() {
		if(this.next != null) {
			return next.getAnnotations();
		}
		else if(selfClass != null) {
			return selfClass.getAnnotations();
		}
		Method typedMethod = findGetterOrSetter();
		Annotation[] a = typedMethod != null
			? typedMethod.getAnnotations()
			: ANNOTATIONS_EMPTY;
		try {
			final Field f = getField();
			final Annotation[] fieldA = f.getAnnotations();
			if(fieldA.length > a.length) {
				a = fieldA;
			} 
		} catch (NoSuchFieldException e) {
			// Ignore missing fields
		}
		return a;
	}

	/**
	 * Same selection as getAnnotations, using only directly declared annotations.
	 */
	@Override
	public Annotation[] getDeclaredAnnotations() {
		if(this.next != null) {
			return next.getDeclaredAnnotations();
		} else if(selfClass != null) {
			return selfClass.getDeclaredAnnotations();
		}
		Method typedMethod = findGetterOrSetter();
		Annotation[] a = typedMethod != null
			? typedMethod.getDeclaredAnnotations()
			: ANNOTATIONS_EMPTY;
		try {
			final Field f = getField();
			final Annotation[] fieldA = f.getDeclaredAnnotations();
			if(fieldA.length > a.length) {
				a = fieldA;
			} 
		} catch (NoSuchFieldException e) {
			// Ignore missing fields
		}
		return a;
	}
	
	@Override
	public String toString() {
		return this.descriptionString;
	}
	
	/**
	 * The head's direct declaring class followed by each segment name and its custom arguments; a
	 * segment address with arguments {7} contributes "address[7|]". The proxy invocator keys
	 * placeholders by this string.
	 */
	public String getUniquePathString() {
		StringBuffer b = new StringBuffer(getDirectDeclaringClass().getCanonicalName())
			.append(".")
			.append(uniquePathPartString());
		for(Property next = this.next; next != null; next = next.next) {
			b.append("." + next.uniquePathPartString());
		}
		return b.toString();
	}
	
	protected String uniquePathPartString() {
		StringBuffer b = new StringBuffer(getName());
		if(customArguments != null) {
			b.append("[");
			for(Object o : customArguments) {
				b.append(o.toString()).append("|");
			}
			b.append("]");
		}
		return b.toString();
	}
	
	/**
	 * Finds (direct) interface implemented by the class that is declaring the property
	 * @param interfaceClz
	 * @return found interface or null
	 */
	public <E> Class<E> findInterface(Class<E> interfaceClz) {
		// Only interfaces listed directly on the last segment's declaring class are checked, in
		// getInterfaces order.
		Class<?> clz = getDeclaringClass();
		for(Class<?> ifClz : clz.getInterfaces()) {
			if(interfaceClz.isAssignableFrom(ifClz)) {
				return (Class<E>) ifClz;
			}
		}
		return null;
	}
	
	/**
	 * Element type for converted collection or array types when one can be found, otherwise the
	 * type itself.
	 */
	public Class<?> getContainedTypeOrType() {
		Class<?> type = getType();
		if((Collection.class.isAssignableFrom(type) || Object[].class.isAssignableFrom(type))
				&& getContainedTypeParameter() != null) {
			return getContainedTypeParameter();
		} else {
			return type;
		}
	}
	
	public Class<?> getContainedTypeOrTypeWithoutConversion() {
		Class<?> type = getTypeWithoutConversion();
		if((Collection.class.isAssignableFrom(type) || Object[].class.isAssignableFrom(type))
				&& getContainedTypeParameter() != null) {
			return getContainedTypeParameter();
		} else {
			return type;
		}
	}
	
	public Property getParent() {
		return parent;
	}
	
	/**
	 * Clone of the parent with its stack offset one lower; throws when this segment has no parent.
	 */
	public Property asParentReference() {
		if(parent == null) {
			throw new IllegalStateException("Can not get parent reference of property "
				+ this);
		}
		Property c = parent.clone();
		c.stackReference--;
		return c;
	}
	
	/**
	 * Same as the instance method, but starts from the given property instead of a parent link.
	 */
	public static Property asParentReference(Property parent) {
		Property c = parent.clone();
		c.stackReference--;
		return c;
	}
	
	public int getStackReferenceOffset() {
		return stackReference;
	}
	
	/**
	 * Unlike the constructors, the name stays as it is.
	 */
	public Property withAdditionalParameter(String additionalParameter) {
		Property c = clone();
		c.addtionalParameterUsed = true;
		c.additionalParameter = additionalParameter;
		return c;
	}
	

	/**
	 * The validator of the last segment; earlier segments' validators are not consulted.
	 */
	public Validator getValidator() {
		if(this.next != null) {
			return next.getValidator();
		} else {
			return validator;
		}
	}
	
	/**
	 * Uses descriptionString alone; equal properties always share it, since equals checks it
	 * first.
	 */
	@Override
	public int hashCode() {
		return this.descriptionString.hashCode();
	}
	
	/**
	 * Equal only when description, stack offset, following segments (checked recursively), custom
	 * arguments (Arrays.equals), additional-parameter flag and value, converters and targets, and
	 * validator all match, with null matching only null.
	 */
	@Override
	public boolean equals(Object o) {
		if(o == null || !(o instanceof Property))
			return false;
		Property oProperty = (Property) o;
		if(!oProperty.descriptionString.equals(this.descriptionString))
			return false;
		if(this.stackReference != oProperty.stackReference)
			return false;
		if(this.next == null && oProperty.next != null 
				|| next != null && !this.next.equals(oProperty.next)) {
			return false;
		}
		if(this.customArguments == null && oProperty.customArguments != null
				|| this.customArguments != null && !Arrays.equals(this.customArguments, oProperty.customArguments)) {
			return false;
		}
		if(!(((this.addtionalParameterUsed == oProperty.addtionalParameterUsed) && (this.additionalParameter != null || oProperty.additionalParameter == null))
			&& (this.additionalParameter == null || this.additionalParameter.equals(oProperty.additionalParameter)))) {
			return false;
		}
		if(this.exportConverter == null && oProperty.exportConverter != null
			|| this.exportConverter != null && !this.exportConverter.equals(oProperty.exportConverter)) {
			return false;
		}
		if(this.exportConvertTarget == null && oProperty.exportConvertTarget != null
			|| this.exportConvertTarget != null && !this.exportConvertTarget.equals(oProperty.exportConvertTarget)) {
			return false;
		}
		if(this.importConverter == null && oProperty.importConverter != null
			|| this.importConverter != null && !this.importConverter.equals(oProperty.importConverter)) {
			return false;
		}
		if(this.importConvertTarget == null && oProperty.importConvertTarget != null
			|| this.importConvertTarget != null && !this.importConvertTarget.equals(oProperty.importConvertTarget)) {
			return false;
		}
		if(this.validator == null && oProperty.validator != null
			|| this.validator != null && !this.validator.equals(oProperty.validator)) {
			return false;
		}
		return true;
	}

	/**
	 * Built on first request and cached.
	 */
	public String getShortDescription() {
		if(this.shortDescriptionString == null) {
			this.shortDescriptionString = buildShortDescriptionString();
		}
		return this.shortDescriptionString;
	}

	public boolean isSelfClass() {
		return this.selfClass != null;
	}
}
