/*
 * Resolves the effective conversion details for a target property and a source class. It merges
 * DtoConversion annotations found on the property and on its directly declaring class with any
 * override-feature annotations that apply to that source class. findConversion drives the work:
 * doFindConversion picks the DtoConversion whose with/withClass matches the source class, looking
 * directly, in a DtoConversions group or on an annotation type. findOverrideFeatures collects
 * OverrideFeatures objects that copy annotation attributes by position onto DtoConversionDetails
 * properties, and the class and property paths are then joined into dotted paths. Results,
 * including the absence of a result, are memoized per property and source class in two static
 * collections guarded by the class lock.
 */
package fi.quanevel.dtoconverter.annotation;

import fi.quanevel.dtoconverter.cache.CacheKey;
import fi.quanevel.dtoconverter.configuration.ReadableConfiguration;
import fi.quanevel.dtoconverter.mapper.ConversionScope;
import fi.quanevel.dtoconverter.reflection.Property;
import fi.quanevel.dtoconverter.reflection.ReflectionUtil;
import fi.quanevel.dtoconverter.reflection.TargetProperty;
import fi.quanevel.dtoconverter.types.ReadableTypeResolver;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper for resolving, caching and evicting annotation data from classes for conversion module.
 */
public class DtoConversionAnnotationUtil {
    /**
     * Holds only the keys that produced details; for any other key the final get in findConversion
     * returns null.
     */
    private static volatile Map<CacheKey, DtoConversionDetails> cachedAnnotationMappings = new HashMap<CacheKey, DtoConversionDetails>();
    /**
     * Records every key already resolved, including those that produced no details, so a null
     * outcome is not recomputed on later calls.
     */
    private static volatile Set<CacheKey> resolvedMappings = new HashSet<CacheKey>();

    /**
     * Purge the class caching of annotation metadata.
     */
    public static void purgeClassCache() {
        // Both collections are replaced under the class monitor, the same one the static
        // synchronized findConversion holds, so a purge cannot interleave with a lookup part way
        // through.
        synchronized (DtoConversionAnnotationUtil.class) {
            cachedAnnotationMappings = new HashMap<CacheKey, DtoConversionDetails>();
            resolvedMappings = new HashSet<CacheKey>();
        }
    }
    
    /**
     * Incremented once per cache miss in findConversion, so it counts the property/source class
     * pairs actually resolved; purgeClassCache does not reset it.
     */
    public static int findCounter = 0;
    
    /**
     * Combines the class level and property level conversion annotations and override features
     * applicable for the source class of the scope. Results are cached per property and source class.
     */
    public static synchronized DtoConversionDetails findConversion(final TargetProperty property,
            final ConversionScope scope, final ReadableConfiguration configuration) {
        Class<?> clz = scope.getFromClass();
        // The key pairs the property with the source class, so the same property converted from
        // different source classes is resolved and cached separately.
        final CacheKey key = new CacheKey(property, clz);
        ReadableTypeResolver typeResolver = configuration.getTypeResolver();
        if (!resolvedMappings.contains(key)) {
            findCounter++;
            final DtoConversion forProperty = doFindConversion(property, clz, typeResolver);
            final List<OverrideFeatures> propertyFeatureOverrides = findOverrideFeatures(property, clz, typeResolver);
            final DtoConversion forClass = doFindConversion(property.getDirectDeclaringClass(), clz, typeResolver);
            final List<OverrideFeatures> classFeatureOverrides = findOverrideFeatures(
                    property.getDirectDeclaringClass(), clz, typeResolver);
            DtoConversionDetails details = null;
            // Only the class is annotated. Class overrides are applied first, then the property
            // overrides go both to the shared details and to an empty overriddenDetails, which
            // isolates the paths contributed by property overrides alone.
            if (forProperty == null && forClass != null) {
                details = DtoConversionDetails.fromAnnotation(forClass);
                for (OverrideFeatures override : classFeatureOverrides) {
                    override.applyTo(details);
                }
                // Captured before the property overrides run, so a path set by an override does
                // not act as a class-path prefix.
                String[] classPaths = ignoreSingleEmpty(details.getPath());
                DtoConversionDetails overriddenDetails = new DtoConversionDetails();
                for (OverrideFeatures override : propertyFeatureOverrides) {
                    override.applyTo(details);
                    override.applyTo(overriddenDetails);
                }
                // Path order is each class path joined with each override path, each class path
                // joined with the property name, the class paths, the override paths, and last the
                // bare property name. For class path "a", override path "b" and property "x" this
                // gives a.b, a.x, a, b, x; empty and "@" entries are never joined.
                List<String> paths = new ArrayList<String>();
                for (String f : overriddenDetails.getPath()) {
                    if (f.length() > 0 && !f.equals("@")) {
                        for (String t : classPaths) {
                            if (t.length() > 0 && !t.equals("@")) {
                                paths.add(t + "." + f);
                            }
                        }
                    }
                }
                for (String path : classPaths) {
                    if (path.length() > 0 && !path.equals("@")) {
                        paths.add(path + "." + property.getName());
                    }
                }
                paths.addAll(Arrays.asList(classPaths));
                paths.addAll(Arrays.asList(ignoreSingleEmpty(overriddenDetails.getPath())));
                // With no class or override paths at all, the details path becomes an empty array
                // instead of the property name.
                if (paths.size() > 0) {
                    paths.add(property.getName());
                }
                details.setPath(paths.toArray(new String[0]));
            } else if (forProperty != null && forClass != null) {
                details = DtoConversionDetails.fromAnnotation(forClass);
                for (OverrideFeatures override : classFeatureOverrides) {
                    override.applyTo(details);
                }
                // Captured before the property annotation is merged in, so only class-level paths
                // serve as prefixes.
                String[] classPath = ignoreSingleEmpty(details.getPath());
                details.populateFromAnnotation(forProperty);
                for (OverrideFeatures override : propertyFeatureOverrides) {
                    override.applyTo(details);
                }
                // Each merged path is prefixed by each class path, then the property's and the
                // class's own paths are appended unprefixed. If the merged path is b and the class
                // path is a, the result is a.b, b, a.
                List<String> paths = new ArrayList<String>();
                for (String f : details.getPath()) {
                    if (f.length() > 0 && !f.equals("@")) {
                        for (String t : classPath) {
                            if (t.length() > 0 && !t.equals("@")) {
                                paths.add(t + "." + f);
                            }
                        }
                    }
                }
                paths.addAll(Arrays.asList(ignoreSingleEmpty(forProperty.path())));
                paths.addAll(Arrays.asList(ignoreSingleEmpty(forClass.path())));
                details.setPath(paths.toArray(new String[0]));
            } else if (forProperty != null) {
                details = new DtoConversionDetails();
                for (OverrideFeatures override : classFeatureOverrides) {
                    override.applyTo(details);
                }
                details.populateFromAnnotation(forProperty);
                for (OverrideFeatures override : propertyFeatureOverrides) {
                    override.applyTo(details);
                }
            }
            // No conversion annotation matched but override annotations did, so the details are
            // built from overrides alone, class ones before property ones.
            if (details == null && (classFeatureOverrides.size() > 0 || propertyFeatureOverrides.size() > 0)) {
                details = new DtoConversionDetails();
                for (OverrideFeatures override : classFeatureOverrides) {
                    override.applyTo(details);
                }
                for (OverrideFeatures override : propertyFeatureOverrides) {
                    override.applyTo(details);
                }
            }
            if (details != null) {
                cachedAnnotationMappings.put(key, details);
            }
            resolvedMappings.add(key);
        }
        return cachedAnnotationMappings.get(key);
    }
    
    /**
     * The annotation default for path is a single empty string. That default is mapped to an empty
     * array so it adds nothing to the joined paths, while any other array is returned unchanged.
     */
    private static String[] ignoreSingleEmpty(final String[] path) {
        if (path.length == 1 && path[0].length()  < 1) {
            return new String[0];
        }
        return path;
    }

    /**
     * Collects, in annotation order, an OverrideFeatures for each annotation whose type carries
     * DtoConversionOverrideFeature and matches the source class. It adds at most one further entry
     * per container annotation marked with DtoConversionOverrideFeatures.
     */
    public static List<OverrideFeatures> findOverrideFeatures(final AnnotatedElement element, final Class<?> clz,
            final ReadableTypeResolver typeResolver) {
        List<OverrideFeatures> features = new ArrayList<OverrideFeatures>();
        for (Annotation annotation : element.getAnnotations()) {
            OverrideFeatures feature = resolveApplicableOverriddenFeature(clz, typeResolver, annotation);
            if (feature != null) {
                features.add(feature);
            }
            // For a container annotation, the value attribute must be an array of annotations; any
            // other type raises IllegalStateException.
            if (annotation.annotationType().isAnnotationPresent(DtoConversionOverrideFeatures.class)) {
                Object annotationValues = readAnnotationField(
                        annotation,
                        "value",
                        "Error reading value attribute from " + " DtoConversionOverrideFeatures annotated annotation " + annotation);
                if (annotationValues.getClass().isArray() && Annotation.class.isAssignableFrom(annotationValues.getClass().getComponentType())) {
                    for (Annotation value : (Annotation[]) annotationValues) {
                        feature = resolveApplicableOverriddenFeature(clz, typeResolver, value);
                        if (feature != null) {
                            features.add(feature);
                            // Only the first applicable contained override is used.
                            break;
                        }
                    }
                } else {
                    throw new IllegalStateException("Expected Annotation array value for value-attribute in DtoConversionOverrideFeatures annotated annotation " + annotation
                            + ", given type: " + annotationValues.getClass());
                }
            }
        }
        return features;
    }
    
    /**
     * Returns the feature when one of its with-resolved or withClass classes passes
     * ReflectionUtil.isAssignableFrom for the source class. It is returned unconditionally when
     * the feature has no withClass property and no non-empty with. It returns null when the
     * annotation is not an override feature or nothing matches.
     */
    public static OverrideFeatures resolveApplicableOverriddenFeature(final Class<?> clz,
            final ReadableTypeResolver typeResolver, final Annotation annotation) {
        final DtoConversionOverrideFeature featureAnnotation = annotation.annotationType().getAnnotation(DtoConversionOverrideFeature.class);
        if (featureAnnotation != null) {
            OverrideFeatures feature = new OverrideFeatures(featureAnnotation);
            feature.readFrom(annotation);
            Class<?>[] withClzs = feature.getWithClassProperty();
            String[] with = feature.getWithProperty();
            // A with holding one empty string is the annotation default and counts as not given.
            // Otherwise every string is resolved through the type resolver, and the result
            // replaces withClass entirely.
            if (with != null && with.length > 0 && !(with.length == 1 && with[0].length() == 0)) {
                Class<?>[] resolved = new Class[with.length];
                int i = 0;
                for (String w : with) {
                    resolved[i++] = typeResolver.getImplementationClass(w);
                }
                withClzs = resolved;
            }
            if (withClzs == null) {
                return feature;
            } else {
                for (Class<?> withClz : withClzs) {
                    if (ReflectionUtil.isAssignableFrom(withClz, clz)) {
                        return feature;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Finds the conversion annotation applicable for the given source class, also searching
     * through the annotations of the element.
     */
    public static DtoConversion doFindConversion(final AnnotatedElement element,
            final Class<?> clz, final ReadableTypeResolver typeResolver) {
        DtoConversion c;
        DtoConversions conversions = element.getAnnotation(DtoConversions.class);
        // Entries of a DtoConversions group are tried in declaration order, and the first matching
        // one wins before any direct DtoConversion is considered.
        if (conversions != null) {
            for (DtoConversion conversion : conversions.value()) {
                Class<?> withClz = conversion.withClass();
                if (conversion.with().length() > 0) {
                    withClz = typeResolver.getImplementationClass(conversion.with());
                }
                if (ReflectionUtil.isAssignableFrom(withClz, clz)) {
                    return conversion;
                }
            }
        }
        c = element.getAnnotation(DtoConversion.class);
        if (c != null) {
            Class<?> withClz = c.withClass();
            if (c.with().length() > 0) {
                withClz = typeResolver.getImplementationClass(c.with());
            }
            if (ReflectionUtil.isAssignableFrom(withClz, clz)) {
                return c;
            }
        }
        // Annotation types are searched only when the element has no direct DtoConversion; a
        // direct one that fails to match the source class ends the search with null.
        if (c == null) {
            for (Annotation annotation : element.getAnnotations()) {
                // The search descends one level into the types of the element's annotations. Once
                // the element is itself an annotation type its annotations are skipped, which
                // keeps self-annotated meta-annotations such as Retention from recursing without
                // end.
                if (element instanceof Class<?> && ((Class<?>) element).isAnnotation()) {
                    // Meta-annotations of annotation types are not searched further.
                } else {
                    c = doFindConversion(annotation.annotationType(), clz, typeResolver);
                }
                if (c != null) {
                    return c;
                }
            }
        }
        return null;
    }
    
    /**
     * Pairs the attribute values of one override annotation with the DtoConversionDetails property
     * names from its DtoConversionOverrideFeature: values[i] is read from annotationFields()[i]
     * and written to properties()[i].
     */
    public static class OverrideFeatures {
        private DtoConversionOverrideFeature feature;
        private List<Object> values = new ArrayList<Object>();
        /**
         * Positions of "with" and "withClass" within properties(); -1 when the feature does not
         * declare them.
         */
        private int withPropertyIndex = -1;
        private int withClassPropertyIndex = -1;
        private Annotation annotation;
        
        public OverrideFeatures(final DtoConversionOverrideFeature feature) {
            this.setFeature(feature);
        }
        
        public DtoConversionOverrideFeature getFeature() {
            return feature;
        }
        public void setFeature(final DtoConversionOverrideFeature feature) {
            this.feature = feature;
            int i = 0;
            for (String property : feature.properties()) {
                if ("with".equals(property)) {
                    withPropertyIndex = i;
                } else if ("withClass".equals(property)) {
                    withClassPropertyIndex = i;
                }
                i++;
            }
        }
        public List<Object> getValues() {
            return values;
        }
        
        /**
         * A single Class value, such as DtoConversion.withClass holds, is wrapped in a one-element
         * array. Returns null when there is no withClass property or no value has been read for
         * it.
         */
        public Class<?>[] getWithClassProperty() {
            if (withClassPropertyIndex >= 0 && values.size() > withClassPropertyIndex) {
                if (values.get(withClassPropertyIndex).getClass().isArray()) {
                    return (Class<?>[]) values.get(withClassPropertyIndex);
                } else {
                    return new Class<?>[] { (Class<?>) values.get(withClassPropertyIndex) };
                }
            }
            return null;
        }
        
        /**
         * A single String value is wrapped in a one-element array; returns null when there is no
         * with property or no value has been read for it.
         */
        public String[] getWithProperty() {
            if (withPropertyIndex >= 0 && values.size() > withPropertyIndex) {
                if (values.get(withPropertyIndex).getClass().isArray()) {
                    return (String[]) values.get(withPropertyIndex);
                } else {
                    return new String[] {(String) values.get(withPropertyIndex) };
                }
            }
            return null;
        }

        public void setValues(final List<Object> values) {
            this.values = values;
        }
        /**
         * Appends one value per annotation field in order, so it is meant to run once on a fresh
         * instance; a second call would leave the earlier values at the positions applyTo reads.
         */
        public void readFrom(final Annotation source) {
            this.annotation = source;
            for (String field : feature.annotationFields()) {
                values.add(readAnnotationField(
                        source, field,
                        "Error reading annotation field " + field + " by extended feature " + feature + " in annotation " + source));
            }
        }
        /**
         * Writes each value to the details property at the same position, found with
         * Property.getForPath. An array value for with or withClass is skipped when the details
         * property is not an array. OrderByColumn and DtoMap annotation arrays are first converted
         * into their details arrays.
         */
        public void applyTo(final DtoConversionDetails details) {
            Class<? extends DtoConversionDetails> detailsClz = details.getClass();
            int i = 0;
            for (String pName : feature.properties()) {
                // Fewer values than property names means the feature's properties and
                // annotationFields lists differ in length.
                if (values.size() - 1 < i) {
                    throw new IllegalStateException(
                            "Non matching properties and annotationFields sizes with " + " extended feature " + feature);
                }
                Object value = values.get(i);
                Property property = Property.getForPath(detailsClz, pName);
                if (property.getType().isArray() || !value.getClass().isArray() || !("with".equals(pName) || "withClass".equals(pName))) {
                    if (property.getType().isArray() && OrderByColumnDetails.class.isAssignableFrom(property.getType().getComponentType())) {
                        value = OrderByColumnDetails.fromAnnotations((DtoConversion.OrderByColumn[]) value);
                    } else if (property.getType().isArray() && DtoMapDetails.class.isAssignableFrom(property.getType().getComponentType())) {
                        value = DtoMapDetails.fromAnnotations((DtoMap[]) value);
                    }
                    try {
                        property.set(details, value);
                        i++;
                    } catch (RuntimeException e) {
                        throw new IllegalArgumentException(
                                "Error setting field " + pName
                                        + " from override annotation " + this.annotation + " to value " + value, e);
                    }
                } else {
                    i++;
                }
            }
        }
    }
    
    /**
     * Invokes the named attribute method reflectively; every reflective failure, including a
     * missing attribute, is rethrown as IllegalArgumentException carrying errorMsg.
     */
    public static Object readAnnotationField(final Annotation annotation, final String field, final String errorMsg) {
        try {
            return annotation.annotationType().getMethod(field).invoke(annotation);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(errorMsg, e);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(errorMsg, e);
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException(errorMsg, e);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(errorMsg, e);
        } catch (SecurityException e) {
            throw new IllegalArgumentException(errorMsg, e);
        }
    }
    
}
