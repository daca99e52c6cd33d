/*
 * Records field-to-field mappings between a source class A and a target class B, either from path
 * strings or by capturing method calls on proxies. A getter call on the proxy from getAProxy
 * stores the A-side property in aHolder. Calls on the proxy from pair() store the B-side property
 * in bHolder, and a setter call there turns the held pair into MappedProperty objects and resets
 * both holders. Flags set by skip, noImport and noExport wait until setSkipSettings copies them
 * into aDetails and bDetails, while ordering, comparator and converter calls write those details
 * directly.
 */
package fi.quanevel.dtoconverter.mapper.implementations.proxy;

import fi.quanevel.dtoconverter.annotation.DtoConversionDetails;
import fi.quanevel.dtoconverter.mapper.MappedProperty;
import fi.quanevel.dtoconverter.mapper.implementations.AbstractClassPairMappings;
import fi.quanevel.dtoconverter.reflection.Property;
import fi.quanevel.dtoconverter.typeconverter.TypeConverter;

import java.lang.reflect.Method;
import java.util.Comparator;

public class DefaultProxyMapping<A, B>
    extends AbstractClassPairMappings<A, B>
    implements Mappings<A, B> {
    private static final long serialVersionUID = -7222821637428711308L;
    
    /**
     * Settings for the A side and B side of the next mapping; they start as copies of the defaults
     * and are replaced by fresh copies after every addMapping, so per-mapping options reach only
     * one mapping.
     */
    protected DtoConversionDetails aDetails = new DtoConversionDetails();
    protected DtoConversionDetails bDetails = new DtoConversionDetails();
    /**
     * Hold the property most recently recorded through a proxy; each starts at the virtual this
     * property of its class until a proxy call replaces it.
     */
    protected PropertyHolder aHolder;
    protected PropertyHolder bHolder;
    /**
     * Persists across mappings, unlike the flags below, and is reported through isOrdered.
     */
    protected boolean inOrder = true;
    /**
     * Pending flags for the next pair() or fields() call; setSkipSettings consumes them and
     * restores these starting values.
     */
    protected boolean skipValue = false;
    protected boolean exportedValue = true;
    protected boolean importedValue = true;
    
    public DefaultProxyMapping(DtoConversionDetails defaults,
            Class<A> a, Class<B> b) {
        super(defaults, a, b);
        this.aDetails.copyFrom(this.defaults);
        this.bDetails.copyFrom(this.defaults);
        // Starting both holders at the virtual this property lets a mapping be completed even when
        // no getter was called on the A proxy.
        this.aHolder = new PropertyHolder(Property.getVirtualThisPropertyForClass(this.classPair.getFromClass()));
        this.bHolder = new PropertyHolder(Property.getVirtualThisPropertyForClass(this.classPair.getToClass()));
    }
    
    @Override
    protected AbstractClassPairMappings<B, A> createReversedInstance(
            DtoConversionDetails details, Class<B> from, Class<A> to) {
        // Reversal keeps the same implementation with the classes swapped.
        return new DefaultProxyMapping<B, A>(details, from, to);
    }
    
    protected void addMapping(Property a, Property b) {
        // The current details are bound to this mapping before being replaced, so an option such
        // as ordered or a converter set after this call applies to the next mapping instead.
        MappedProperty from = new MappedProperty(a, aDetails);
        aDetails = new DtoConversionDetails().copyFrom(defaults);
        MappedProperty to = new MappedProperty(b, bDetails);
        bDetails = new DtoConversionDetails().copyFrom(defaults);
        addMapping(from, to);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public B pair() {
        B proxy = Property.proxy(classPair.getToClass());
        // Pending flags are applied when the proxy is created, not when its setter runs, so
        // skip(), noImport() and noExport() must come before pair() to affect this mapping.
        setSkipSettings();
        ((Property.PropertyProxy)proxy).addListener(
            new Property.PropertyProxyListener() {
                @Override
                public void handleProxyInvoke(Property.PropertyProxy fromProxy,
                        Property forProperty,
                        Property.PropertyProxyListener.MethodType type, Method method,
                        Object[] args) {
                    // Moves to the property that follows forProperty in its chain before recording
                    // it.
                    forProperty = forProperty.getNext();
                    if (type.isGetter()) {
                        bHolder.setProperty(forProperty);
                    } else {
                        // A setter takes either the value alone or one extra argument followed by
                        // the value; zero, three or more arguments cannot be mapped.
                        if (args.length <= 0 || args.length > 2) {
                            throw new IllegalStateException("Can not map to " + method);
                        }
                        bHolder.setProperty(forProperty);
                        Object extraArg = null;
                        // With two arguments, for example setX("k", v), the first is attached to
                        // the B property as an additional parameter via toString; a null first
                        // argument attaches nothing.
                        if (args.length == 2) {
                            extraArg = args[0];
                        }
                        Property b = bHolder.getProperty();
                        if (extraArg != null) {
                            b = b.withAdditionalParameter(extraArg.toString());
                        }
                        // Uses whatever the last getter on the A proxy stored, then both holders
                        // are reset so the next chain of calls starts over.
                        Property a = aHolder.getProperty();
                        addMapping(a, b);
                        aHolder = new PropertyHolder(Property.getVirtualThisPropertyForClass(classPair.getFromClass()));
                        bHolder = new PropertyHolder(Property.getVirtualThisPropertyForClass(classPair.getToClass()));
                    }
                }});
        return proxy;
    }
    
    protected void setSkipSettings() {
        // Worked case: after skip() and noImport(), both sides get skip true, A imported false and
        // B exported false, and the three flags go back to false, true and true for the next
        // mapping; note that the import flag sets A's imported and B's exported, while the export
        // flag sets A's exported and B's imported.
        aDetails.setSkip(skipValue);
        bDetails.setSkip(skipValue);
        skipValue = false;
        aDetails.setImported(importedValue);
        bDetails.setExported(importedValue);
        importedValue = true;
        aDetails.setExported(exportedValue);
        bDetails.setImported(exportedValue);
        exportedValue = true;
    }
    
    /**
     * Mutable box for the recorded property, which the anonymous listeners overwrite on each proxy
     * call.
     */
    protected class PropertyHolder {
        private Property property;
        
        public PropertyHolder(Property p) {
            property = p;
        }
        
        public void setProperty(Property property) {
            this.property = property;
        };
        
        public Property getProperty() {
            return property;
        }
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public B pair(Object getter) {
        B proxy = Property.proxy(classPair.getToClass());
        // Unlike pair(), every call on this proxy, getter or setter, records the B property, and a
        // setter call adds the mapping without checking its arguments or attaching any extra
        // parameter.
        setSkipSettings();
        ((Property.PropertyProxy)proxy).addListener(
            new Property.PropertyProxyListener() {
                @Override
                public void handleProxyInvoke(Property.PropertyProxy fromProxy,
                        Property forProperty,
                        Property.PropertyProxyListener.MethodType type, Method method,
                        Object[] args) {
                    forProperty = forProperty.getNext();
                    bHolder.setProperty(forProperty);
                    if (type.isSetter()) {
                        addMapping(aHolder.getProperty(), bHolder.getProperty());
                        aHolder = new PropertyHolder(Property.getVirtualThisPropertyForClass(classPair.getFromClass()));
                        bHolder = new PropertyHolder(Property.getVirtualThisPropertyForClass(classPair.getToClass()));
                    }
                }});
        return proxy;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public Mappings<A, B> skip() {
        // Takes effect at the next pair() or fields() call, after which it resets.
        skipValue = true;
        return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Mappings<A, B> noImport() {
        importedValue = false;
        return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Mappings<A, B> noExport() {
        exportedValue = false;
        return this;
    }
    
    @SuppressWarnings("unchecked")
    public A getAProxy() {
        // Only getters are accepted on this proxy; each call overwrites the A holder, so the last
        // getter before the B-side setter supplies the A property.
        A proxy = Property.proxy(classPair.getFromClass());
        ((Property.PropertyProxy)proxy).addListener(
            new Property.PropertyProxyListener() {
            @Override
            public void handleProxyInvoke(Property.PropertyProxy fromProxy,
                    Property forProperty,
                    Property.PropertyProxyListener.MethodType type, Method method,
                    Object[] args) {
                if (type.isGetter()) {
                    forProperty = forProperty.getNext();
                    // One non-null argument becomes an additional parameter, so getX("k") records
                    // X with "k"; a single null argument is dropped and two or more are rejected.
                    if (args.length == 1 && args[0] != null) {
                        forProperty = forProperty.withAdditionalParameter(args[0].toString());
                    } else if (args.length > 1) {
                        throw new IllegalStateException("Can not map with property " +
                                forProperty + " method " + method);
                    }
                    aHolder.setProperty(forProperty);
                } else {
                    throw new IllegalStateException("Can not map with property " +
                            forProperty + " method " + method);
                }
            }
        });
        return proxy;
    }
    
    @SuppressWarnings("unchecked")
    public B getBProxy() {
        // Delegates to pair(), so it also consumes the pending skip, import and export flags.
        return pair();
    }

    
    @Override
    public Mappings<A, B> fields(String pathA, String pathB) {
        setSkipSettings();
        Property a = Property.byPath(classPair.getFromClass(), pathA);
        Property b = Property.byPath(classPair.getToClass(), pathB);
        addMapping(a, b);
        return this;
    }

    @Override
    public Mappings<A, B> fields(String path) {
        setSkipSettings();
        // The single-path form resolves the same path on both classes.
        Property a = Property.byPath(classPair.getFromClass(), path);
        Property b = Property.byPath(classPair.getToClass(), path);
        addMapping(a, b);
        return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Mappings<A, B> inOrder(boolean specifiedInOrder) {
        // Unlike the other options, this is never reset per mapping and applies to the whole class
        // pair.
        inOrder = specifiedInOrder;
        return this;
    }
    
    
    @Override protected boolean isOrdered() {
        return inOrder;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public Mappings<A, B> ordered(boolean ordered) {
        aDetails.setOrdered(ordered);
        bDetails.setOrdered(ordered);
        // Turning ordering on also clears ordered-only-from-unordered on both sides; turning it
        // off leaves that setting as it was.
        if (ordered) {
            aDetails.setOrderedOnlyFromUnordered(false);
            bDetails.setOrderedOnlyFromUnordered(false);
        }
        return this;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public Mappings<A, B> comprator(String comparator) {
        // Each comparator overload sets the same value on both sides of the next mapping.
        aDetails.setComparator(comparator);
        bDetails.setComparator(comparator);
        return this;
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public <T> Mappings<A, B> comprator(
            Class<? extends Comparator<T>> comparator) {
        aDetails.setComparatorClass((Class<? extends Comparator>)comparator);
        bDetails.setComparatorClass((Class<? extends Comparator>)comparator);
        return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T, C extends Comparator<T>> Mappings<A, B> comprator(C comparator) {
        aDetails.setComparatorImplementation(comparator);
        bDetails.setComparatorImplementation(comparator);
        return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Mappings<A, B> importConverter(String importConverter) {
        // The import converter is stored as the A side's export converter, and exportConverter
        // fills the B side's export converter in the same way.
        aDetails.setExportConverter(importConverter);
        return this;
    }

    @SuppressWarnings({ "rawtypes", "unchecked", "hiding" })
    @Override
    public <AType, BType> Mappings<A, B> importConverter(
            Class<? extends TypeConverter<AType, BType>> importConverter) {
        aDetails.setExportConverterClass(
            (Class<? extends TypeConverter>)importConverter);
        return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <AType, BType, TC extends TypeConverter<AType, BType>> Mappings<A, B> importConverter(
            TC importConverter) {
        aDetails.setExportConverterImplementation(importConverter);
        return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Mappings<A, B> exportConverter(String exportConverter) {
        bDetails.setExportConverter(exportConverter);
        return this;
    }

    @SuppressWarnings({ "rawtypes", "unchecked", "hiding" })
    @Override
    public <AType, BType> Mappings<A, B> exportConverter(
            Class<? extends TypeConverter<BType, AType>> exportConverter) {
        bDetails.setExportConverterClass(
            (Class<? extends TypeConverter>)exportConverter);
        return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <AType, BType, TC extends TypeConverter<BType, AType>> Mappings<A, B> exportConverter(
            TC exportConverter) {
        bDetails.setExportConverterImplementation(exportConverter);
        return this;
    }

    @Override
    public Mappings<A, B> converter(String importConverter,
            String exportConverter) {
        // Chaining puts both converters into the same pending details before the next mapping is
        // added.
        return importConverter(importConverter).exportConverter(exportConverter);
    }

    @Override
    public <AType, BType> Mappings<A, B> converter(
            Class<? extends TypeConverter<AType, BType>> importConverter,
            Class<? extends TypeConverter<BType, AType>> exportConverter) {
        return importConverter(importConverter).exportConverter(exportConverter);
    }

    @Override
    public <AType, BType, TCImport extends TypeConverter<AType, BType>, TCExport extends TypeConverter<BType, AType>> Mappings<A, B> converter(
            TCImport importConverter, TCExport exportConverter) {
        return importConverter(importConverter).exportConverter(exportConverter);
    }

}
