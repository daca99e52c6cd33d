/*
 * Provides static reflection helpers for the converter: it creates instances from public
 * no-argument constructors, or default collection implementations for abstract collection types,
 * finds methods by name and argument types, emits equivalent construction expressions as source
 * text, reads class arguments from generic types and maps between primitive and boxed types. The
 * instance-creating and code-emitting methods share the constructors cache, so a class recorded by
 * either one makes both take their plain constructor branch later. Both method lookups share one
 * method cache. All caches are static HashMaps filled on first successful use.
 */
package fi.quanevel.dtoconverter.reflection;

import fi.quanevel.dtoconverter.cache.CacheKey;
import fi.quanevel.dtoconverter.codebuilding.CodeBuildException;
import fi.quanevel.dtoconverter.codebuilding.CodeBuilder;
import fi.quanevel.dtoconverter.codebuilding.CodePartBuilder;
import fi.quanevel.dtoconverter.codebuilding.ReadableType;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

public class ReflectionUtil {
    
    /**
     * Holds only constructors that getConstructor actually found; abstract collection types return
     * early and are never recorded here.
     */
    private static Map<Class<?>, Constructor<?>> constructors = new HashMap<Class<?>, Constructor<?>>();
    /**
     * Keys join the class, the name and each parameter class in order;
     * getMethodByNameAndParamTypes joins a null entry as is, while getExcatMethod joins
     * Object.class for a null value.
     */
    private static Map<CacheKey, Method> resolvedMethodsByNameAndParams = new HashMap<CacheKey, Method>();

    @SuppressWarnings("unchecked")
    public static <E> E createObjectInstance(Class<E> targetClz) throws NoSuchMethodException {
        // A cached class skips the interface and abstract checks and goes straight to its
        // constructor.
        if (constructors.containsKey(targetClz)) {
            Constructor<E> constructor = (Constructor<E>) constructors.get(targetClz);
            return invokeConstructor(constructor, targetClz);
        } else if (targetClz.isInterface() || Modifier.isAbstract(targetClz.getModifiers())) {
            // Set is tested before Collection so a Set type gets a HashSet, not an ArrayList; an
            // abstract type that is none of the three falls through, where an interface fails in
            // getConstructor and an abstract class fails in invokeConstructor.
            if (Set.class.isAssignableFrom(targetClz)) {
                return (E) new HashSet<Object>();
            } else if (Map.class.isAssignableFrom(targetClz)) {
                return (E) new HashMap<Object, Object>();
            } else if (Collection.class.isAssignableFrom(targetClz)) {
                return (E) new ArrayList<Object>();
            }
        }
        // Only a public no-argument constructor qualifies; if there is none, NoSuchMethodException
        // is thrown before anything is cached.
        Constructor<E> constructorToUse = targetClz.getConstructor();
        constructors.put(targetClz, constructorToUse);
        return invokeConstructor(constructorToUse, targetClz);
    }

    public static Method getMethodByNameAndParamTypes(Class<?> fromClz, String name, List<Class<?>> classesList) throws NoSuchMethodException {
        
        CacheKey id = new CacheKey(fromClz, name);
        // The buffer only builds the signature text for the not-found message.
        StringBuffer b = new StringBuffer("(");
        for (int i = 0; i < classesList.size(); i++) {
            if (i > 0) b.append(", ");
            b.append(classesList.get(i) == null ? null : classesList.get(i).getCanonicalName());
            id = id.join(classesList.get(i));
        }
        b.append(")");
        Method m = resolvedMethodsByNameAndParams.get(id);
        if (m == null) {
            
            // The first matching public method, inherited ones included, wins in getMethods order;
            // a null entry is treated as Object, so it matches only Object parameters, and a boxed
            // entry such as Integer matches an int parameter through isAssignableFrom.
            Method[] ms = fromClz.getMethods();
            for (Method toTest : ms) {
                Class<?>[] paramTypes = toTest.getParameterTypes();
                if (toTest.getName().equals(name) && paramTypes.length == classesList.size()) {
                    boolean ok = true;
                    int i = 0;
                    for (Class<?> clz : classesList) {
                        if (clz == null) {
                            clz = Object.class;
                        }
                        if (!isAssignableFrom(paramTypes[i], clz)) {
                            ok = false;
                            break;
                        }
                        i++;
                    }
                    if (ok) { 
                        m = toTest;
                        break;
                    }    
                }
            }
        } else {
            return m;
        }
        // Only hits are cached; a failed lookup scans all methods again on each call.
        if (m != null) {
            resolvedMethodsByNameAndParams.put(id, m);
        } else {
            throw new NoSuchMethodException("Method " + fromClz + "." + name + b.toString() + " not found.");
        }
        return m;
    }

    /**
     * Matches the exact runtime classes of the values through getDeclaredMethod, so non-public
     * methods are found, but a parameter declared as a supertype or primitive is not: value "a"
     * finds m(String) but not m(Object) or m(CharSequence).
     */
    public static Method getExcatMethod(Class<?> fromClz, String name, List<Object> params) throws NoSuchMethodException {
        Class<?>[] classes = new Class<?>[params.size()];
        CacheKey id = new CacheKey(fromClz, name);
        for (int i = 0; i < params.size(); i++) {
            classes[i] = params.get(i) == null ? Object.class : params.get(i).getClass();
            id = id.join(classes[i]);
        }
        Method m = resolvedMethodsByNameAndParams.get(id);
        if (m == null) {
            NoSuchMethodException notFound = null;
            do {
                try {
                    m = fromClz.getDeclaredMethod(name, classes);
                } catch (NoSuchMethodException e) {
                    // Just assign to first exception thrown.
                    if (notFound == null) {
                        notFound = e;
                    }
                }
                fromClz = fromClz.getSuperclass();
            } while (m == null && fromClz != null && !Object.class.equals(fromClz));
            if (m != null) {
                resolvedMethodsByNameAndParams.put(id, m);
            } else {
                // The rethrown exception is the one from the most specific class searched.
                throw notFound;
            }
            return m;
        } else {
            return m;
        }
    }
    
    /**
     * Returns a non-null expression instead of an object, following createObjectInstance but
     * adding a SortedSet case checked before Set so sorted types get a TreeSet.
     */
    public static ReadableType<?> createDefaultConstructorCallCode(CodeBuilder builder, Class<?> targetClz) throws NoSuchMethodException, CodeBuildException {
        CodePartBuilder b = builder.subBuilder(targetClz);
        if (constructors.containsKey(targetClz)) {
            // getCanonicalName keeps nested class names in dotted source form.
            return b.append("new ").append(targetClz.getCanonicalName()).append("()").canNotBeNull();
        } else if (targetClz.isInterface() || Modifier.isAbstract(targetClz.getModifiers())) {
            if (SortedSet.class.isAssignableFrom(targetClz)) {
                return b.append("new java.util.TreeSet()").canNotBeNull();
            } else if (Set.class.isAssignableFrom(targetClz)) {
                return b.append("new java.util.HashSet()").canNotBeNull();
            } else if (Map.class.isAssignableFrom(targetClz)) {
                return b.append("new java.util.HashMap()").canNotBeNull();
            } else if (Collection.class.isAssignableFrom(targetClz)) {
                return b.append("new java.util.ArrayList()").canNotBeNull();
            }
        }
        // The constructor is looked up only to confirm one exists before emitting code; caching it
        // lets later calls take the first branch.
        Constructor<?> constructorToUse = targetClz.getConstructor();
        constructors.put(targetClz, constructorToUse);
        b.append("new ").append(targetClz.getCanonicalName()).append("()");
        return b.canNotBeNull();
    }

    /**
     * An inaccessible constructor becomes NoSuchMethodException so callers see it like a missing
     * one; every other failure is wrapped in IllegalArgumentException with its cause.
     */
    public static <E> E invokeConstructor(Constructor<E> constructor, Class<E> targetClz) throws NoSuchMethodException {
        try {
            return constructor.newInstance();
        } catch (IllegalAccessException e) {
            throw new NoSuchMethodException("Default constructor in class " + targetClz.getCanonicalName() + " not visible.");
        } catch (SecurityException e) {
            throw new IllegalArgumentException("Could not call default constructor on " + targetClz.getCanonicalName(), e);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Could not call default constructor on " + targetClz.getCanonicalName(), e);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException("Could not call default constructor on " + targetClz.getCanonicalName(), e);
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException("Could not call default constructor on " + targetClz.getCanonicalName(), e);
        }
    }

    /**
     * Returns a raw class as is, otherwise only a first type argument that is itself a plain
     * class: List<String> gives String, List<List<String>> and List<?> give null.
     */
    public static Class<?> classifyDirectGenericTypeParameter(Type genericType) {
        if (genericType instanceof Class) {
            return (Class<?>) genericType;
        } else if (genericType instanceof ParameterizedType) {
            Type[] actualTypes = ((ParameterizedType) genericType).getActualTypeArguments();
            if (actualTypes.length > 0 && actualTypes[0] instanceof Class) {
                return (Class<?>) actualTypes[0];
            }
        }
        return null;
    }

    /**
     * Descends through first type arguments until a plain class is reached: List<List<String>>
     * gives String, Map<String, Integer> gives String, a wildcard or type variable gives null.
     */
    public static Class<?> classifyGenericTypeParameter(Type genericType) {
        if (genericType instanceof Class) {
            return (Class<?>) genericType;
        } else if (genericType instanceof ParameterizedType) {
            Type[] actualTypes = ((ParameterizedType) genericType).getActualTypeArguments();
            if (actualTypes.length > 0) {
                return classifyGenericTypeParameter(actualTypes[0]);
            }
        }
        return null;
    }

    /**
     * Non-parameterized types, raw classes included, give null; each argument that is not a plain
     * class becomes null, so Map<String, List<X>> gives [String, null].
     */
    public static Class<?>[] classifyGenericTypeParameters(Type genericType) {
        if (genericType instanceof ParameterizedType) {
            Type[] actualTypes = ((ParameterizedType) genericType).getActualTypeArguments();
            Class<?>[] classes = new Class<?>[actualTypes.length];
            for (int i = 0; i < actualTypes.length; i++) {
                classes[i] = actualTypes[i] instanceof Class ? (Class<?>) actualTypes[i] : null;
            }
            return classes;
        }
        return null;
    }

    /**
     * Caches boxed-to-primitive results; classes without a TYPE field are not cached and are
     * looked up again each time.
     */
    private static Map<Class<?>, Class<?>> primitiveTypes = new HashMap<Class<?>, Class<?>>();

    public static Class<?> getPrimitiveForBoxedType(Class<?> clz) {
        if (!primitiveTypes.containsKey(clz)) {
            try {
                // Wrapper classes expose their primitive in a static TYPE field, for example
                // Integer.TYPE is int.class.
                primitiveTypes.put(clz, (Class<?>) clz.getDeclaredField("TYPE").get(null));
            } catch (IllegalArgumentException e) {
                throw new IllegalStateException(e);
            } catch (SecurityException e) {
                throw new IllegalStateException(e);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (NoSuchFieldException e) {
                // A class with no TYPE field, such as String, yields null.
                return null;
            }
        }
        return primitiveTypes.get(clz);
    }
    
    /**
     * Covers the eight primitives; void is absent, so getBoxedClassForPrimitive(void.class) throws
     * IllegalStateException.
     */
    private static Map<Class<?>, Class<?>> boxedForPrimitive = new HashMap<Class<?>, Class<?>>();
    /**
     * Source-text default literals for each primitive, used when emitting code.
     */
    private static Map<Class<?>, String> defaultCodeValues = new HashMap<Class<?>, String>();
    static {
        boxedForPrimitive.put(boolean.class, Boolean.class);
        boxedForPrimitive.put(char.class, Character.class);
        boxedForPrimitive.put(byte.class, Byte.class);
        boxedForPrimitive.put(short.class, Short.class);
        boxedForPrimitive.put(int.class, Integer.class);
        boxedForPrimitive.put(long.class, Long.class);
        boxedForPrimitive.put(double.class, Double.class);
        boxedForPrimitive.put(float.class, Float.class);
        
        defaultCodeValues.put(boolean.class, "false");
        defaultCodeValues.put(char.class, "'\\0'");
        defaultCodeValues.put(byte.class, "0");
        defaultCodeValues.put(short.class, "0");
        defaultCodeValues.put(int.class, "0");
        defaultCodeValues.put(long.class, "0");
        defaultCodeValues.put(double.class, "0.0");
        defaultCodeValues.put(float.class, "0.0");
    }
    
    public static Class<?> getBoxedClassForPrimitive(Class<?> clz) {
        // A zero-length array of the boxed type yields the array class: int[] gives Integer[];
        // only one level is handled, since int[][] has a non-primitive component and is returned
        // unchanged.
        if (clz.isArray() && clz.getComponentType().isPrimitive()) {
            return Array.newInstance(getBoxedClassForPrimitive(clz.getComponentType()), 0).getClass();
        } else if (!clz.isPrimitive()) {
            return clz;
        }
        Class<?> boxed = boxedForPrimitive.get(clz);
        if (boxed != null) {
            return boxed;
        } else {
            throw new IllegalStateException("Unsupported primitive type " + clz);
        }
    }
    
    public static String getDefaultCodeValueForType(Class<?> type) {
        if (!type.isPrimitive()) {
            return "null";
        }
        // Returns null for void, which has no entry.
        return defaultCodeValues.get(type);
    }
    
    public static String getUnboxingMethodNameForBoxingClass(Class<?> boxingClass) {
        // Integer and Character need explicit names because their simple names differ from their
        // primitives; other wrappers follow the pattern, so Long gives longValue and Boolean gives
        // booleanValue.
        if (boxingClass == Integer.class) {
            return "intValue";
        } else if (boxingClass == Character.class) {
            return "charValue";
        }
        return boxingClass.getSimpleName().toLowerCase() + "Value";
    }
    
    /**
     * Need to implement isAssignableFrom since primitive types are not treated correctly in Class.isAssignableFrom.
     */
    public static boolean isAssignableFrom(Class<?> clz, Class<?> fromClass) {
        // Only a primitive target is widened to accept its own wrapper: (int, Integer) is true but
        // (Integer, int) is false, and (int, String) is false because String has no primitive.
        if (clz.isAssignableFrom(fromClass)) {
            return true;
        }
        else if (clz.isPrimitive()) {
            return clz == getPrimitiveForBoxedType(fromClass);
        }
        return false;
    }
}
