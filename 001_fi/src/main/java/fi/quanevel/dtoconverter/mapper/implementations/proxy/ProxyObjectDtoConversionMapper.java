/*
 * Turns annotated methods on configuration objects into class-pair mappings. For each public
 * method carrying Mapping, its parameter types decide a source and a target class, and a
 * DefaultProxyMapping is built for that pair. The method is then invoked with the mapping object
 * and/or its two proxies, each in the position its signature asks for. The mapping is added to the
 * container only after that call returns. Configuration objects are captured at construction and
 * read again on each configureMappings call.
 */
package fi.quanevel.dtoconverter.mapper.implementations.proxy;

import fi.quanevel.dtoconverter.annotation.DtoConversionDetails;
import fi.quanevel.dtoconverter.mapper.ClassPairMappingsContainer;
import fi.quanevel.dtoconverter.mapper.implementations.AbstractPreDefinedMappingsMapper;
import fi.quanevel.dtoconverter.reflection.ReflectionUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProxyObjectDtoConversionMapper extends AbstractPreDefinedMappingsMapper {

    /**
     * Objects whose annotated public methods supply the mappings; an empty array yields no
     * mappings.
     */
    private Object[] configurationObjects;
    
    public ProxyObjectDtoConversionMapper(Object...configurationObjects) {
        this.configurationObjects = configurationObjects;
    }
    
    @Override
    public void configureMappings(ClassPairMappingsContainer container) {
        for (Object o : configurationObjects) {
            importMappings(container, o);
        }
    }
    
    private void importMappings(ClassPairMappingsContainer container, Object o) {
        // getMethods lists only public methods, inherited ones included, so a non-public annotated
        // method is never imported.
        for (Method m : o.getClass().getMethods()) {
            if (m.isAnnotationPresent(Mapping.class)) {
                this.importMappings(container, m, o);
            }
        }
    }
    
    /**
     * Sorts each parameter into one of three roles: the single Mappings parameter, whose two
     * generic arguments can fix the classes; the first other parameter as source; and the next as
     * target. For example, (Mappings<Customer,CustomerDto> p, Customer c) gives mappingsI 0, fromI
     * 1 and classes Customer and CustomerDto.
     */
    @SuppressWarnings("unchecked")
    protected void importMappings(
            ClassPairMappingsContainer container, Method method, Object object) {
        Mapping mappingAnnotation = method.getAnnotation(Mapping.class);
        // This overload is protected and can be called directly, so unannotated methods are
        // skipped quietly.
        if (mappingAnnotation == null) {
            return;
        }
        // Lets the later invoke reach methods whose declaring class is not publicly accessible.
        method.setAccessible(true);
        DtoConversionDetails defaults =
            DtoConversionDetails.fromAnnotation(mappingAnnotation.defaults());
        Class<?> clzFrom = null;
        Class<?> clzTo = null;
        Class<?>[] paramTypes = method.getParameterTypes();
        Type[] genericTypes = method.getGenericParameterTypes();
        int fromI = -1;
        int toI = -1;
        int mappingsI = -1;
        for (int i = 0; i < paramTypes.length; i++) {
            if (Mappings.class.isAssignableFrom(paramTypes[i])) {
                if (mappingsI >= 0) {
                    throw new IllegalStateException(
                        "Multiple ProxyMappings parameters on Mapping method " + method);
                }
                Class<?>[] containedTypes =
                    ReflectionUtil.classifyGenericTypeParameters(genericTypes[i]);
                // Generic arguments are used only when exactly two resolve; otherwise the classes
                // must come from the source and target parameters.
                if (containedTypes != null && containedTypes.length == 2) {
                    if (clzFrom != null) {
                        if (!containedTypes[0].isAssignableFrom(clzFrom)) {
                            throw new IllegalStateException(
                                "Mapping methods " + method + " parameter's " +
                                    (i + 1) + " type " + paramTypes[i] + " is "
                                  + "inconsitent with ProxyMappings generic source type " +
                                  clzFrom);
                            
                        }
                    } else {
                        clzFrom = containedTypes[0];
                    }
                    if (clzTo != null) {
                        if (!containedTypes[1].isAssignableFrom(clzTo)) {
                            throw new IllegalStateException(
                                "Mapping methods " + method + " parameter's " +
                                    (i + 1) + " type " + paramTypes[i] + " is "
                                  + "inconsitent with ProxyMappings generic target type " +
                                  clzTo);
                            
                        }
                    } else {
                        clzTo = containedTypes[1];
                    }
                }
                mappingsI = i;
            } else if (fromI < 0){
                fromI = i;
                if (clzFrom != null) {
                    if (!clzFrom.isAssignableFrom(paramTypes[i])) {
                        throw new IllegalStateException(
                            "Mapping methods " + method + " parameter's " +
                              (i + 1) + " type " + paramTypes[i] + " is " +
                              "inconsitent with ProxyMappings generic source type " +
                              clzFrom);
                    }
                }
                // The source parameter's own type replaces the generic source type, so a narrower
                // declared parameter wins.
                clzFrom = paramTypes[i];
            } else {
                // When generics already gave the target class, the next parameter is checked
                // against it, and a third non-Mappings parameter reaches the throw below.
                if (clzTo != null && toI < 0) {
                    toI = i;
                    if (!clzTo.isAssignableFrom(paramTypes[i])) {
                        throw new IllegalStateException(
                            "Mapping methods " + method + " parameter's " +
                                (i + 1) + " type " + paramTypes[i] + " is "
                              + "inconsitent with ProxyMappings generic target type " +
                              clzTo);
                    }
                } else if (toI >= 0) {
                    throw new IllegalStateException(
                        "Too many parameters for mapping method " + method);
                } else {
                    // Without generics, the second non-Mappings parameter defines the target;
                    // (Customer c, CustomerDto d) gives fromI 0, toI 1 and arguments [A proxy, B
                    // proxy].
                    toI = i;
                    clzTo = paramTypes[i];
                }
            }
        }
        // A method with no parameters, or with only a Mappings parameter lacking two generic
        // arguments, ends here.
        if (clzFrom == null || clzTo == null) {
            throw new IllegalStateException(
                "Could not determine mapping classes on Mapping method " +
            method + ". Please make sure that either generic types are specified in " +
            "ProxyMappings parameter or " +
            " that both source and target objects are parameters of the method.");
        }
        DefaultProxyMapping mappings = mappings(new DefaultProxyMapping(defaults, clzFrom, clzTo));
        Object a = mappings.getAProxy();
        Object b = mappings.getBProxy();
        Map<Integer,Object> paramsMap = new HashMap<Integer, Object>();
        if (mappingsI >= 0) {
            paramsMap.put(mappingsI, mappings);
        }
        if (fromI >= 0) {
            paramsMap.put(fromI, a);
        }
        if (toI >= 0) {
            paramsMap.put(toI, b);
        }
        assert(paramsMap.size() > 0);
        List<Object> params = new ArrayList<Object>();
        // Each parameter index was given exactly one role or an exception was thrown, so the keys
        // run from 0 to n-1 and this loop rebuilds the argument order.
        for (int i = 0; i < paramsMap.size(); i++) {
            params.add(paramsMap.get(i));
        }
        try {
            method.invoke(object, params.toArray());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            // The argument list is built from the method's own parameter types, so a mismatch here
            // means the role detection above went wrong.
            throw new IllegalStateException("Logical error. Incorrect " +
                    "signature in Mapping method " + method, e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
        // Reached only after the method returned normally, so a failing mapping method leaves the
        // container unchanged.
        container.add(mappings);
    }
}
