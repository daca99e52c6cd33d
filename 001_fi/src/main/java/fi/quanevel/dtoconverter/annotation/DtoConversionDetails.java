package fi.quanevel.dtoconverter.annotation;

import fi.quanevel.dtoconverter.aggregate.DtoAggregator;
import fi.quanevel.dtoconverter.mapper.DtoConversionMapper;
import fi.quanevel.dtoconverter.typeconverter.TypeConverter;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Detailed details sourced from {@link DtoConversion} annotations and possible meta overrides.
 */
public class DtoConversionDetails implements Serializable {
    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = -8891422763759724923L;

    /**
     * The classes to which these values are used for conversion, default is {@code Object.class}, meaning the
     * values are used on ALL classes when applicable with {@link #with} and/or {@link #withClass}.
     */
    private Class<?> withClass = Object.class;

    /**
     * The classes, including subtypes, to which these values are used for conversion.
     */
    private String with = "";

    /**
     * The implementation class when field type is of an interface.
     */
    private Class<?> implementationClass = void.class;

    /**
     * Implementation class given with a class name when the type of field is an interface.
     */
    private String implementation = "";

    /**
     * The target implementation class when the target field type is of an interface.
     */
    private Class<?> targetImplementationClass = void.class;

    /**
     * Implementation class given with a class name in the target class when the type of field is an interface.
     */
    private String targetImplementation = "";

    /**
     * The class type of the contained type in parametrized types.
     */
    private Class<?> containedTypeClass = void.class;

    /**
     * The contained type contained in parametrized types.
     */
    private String containedType = "";

    /**
     * The class type of the target contained type in parametrized types.
     */
    private Class<?> targetContainedTypeClass = void.class;

    /**
     * The target contained type contained in parametrized types.
     */
    private String targetContainedType = "";

    /**
     * The order in which the conversions are performed.
     */
    private int order = 0;

    /**
     * One or more paths mapping to properties.
     */
    private String[] path = new String[0];

    /**
     * Should the property be skipped everywhere.
     */
    private boolean skip = false;

    /**
     * Should the property be imported to the properties matching the path.
     */
    private boolean imported = true;

    /**
     * Should the property be exported to the properties matching the path.
     */
    private boolean exported = true;

    /**
     * Whether the property should be converted.
     */
    private boolean converted = true;

    /**
     * Converter class to use as TypeConverter for the import conversion.
     */
    private Class<? extends TypeConverter> importConverterClass = TypeConverter.class;

    /**
     * Converter bean name to use TypeConverter for the import conversion.
     */
    private String importConverter = "";

    /**
     * Converter implementation instance to use TypeConverter for the import conversion. Annotations only support
     * class and bean name.
     */
    private TypeConverter importConverterImplementation;

    /**
     * Converter class to use as TypeConverter for the export conversion.
     */
    private Class<? extends TypeConverter> exportConverterClass = TypeConverter.class;

    /**
     * Converter bean name to use TypeConverter for the export conversion.
     */
    private String exportConverter = "";

    /**
     * Converter implementation instance to use TypeConverter for the export conversion. Annotations only support
     * class and bean name.
     */
    private TypeConverter exportConverterImplementation;

    /**
     * Should the value be validated.
     */
    private boolean validate = false;

    /**
     * Whether the property should be ordered when it is a collection.
     */
    private boolean ordered = true;

    /**
     * Whether the property should be ordered only when coming from an unordered source.
     */
    private boolean orderedOnlyFromUnordered = true;

    /**
     * One or more columns to order by. Used in the case the property is a collection.
     */
    private OrderByColumnDetails orderColumns[] = new OrderByColumnDetails[0];

    /**
     * Order the values in reverse order.
     */
    private boolean orderReversed = false;

    /**
     * Use a specified Comparator to order the the collection.
     */
    private Class<? extends Comparator> comparatorClass = Comparator.class;

    /**
     * Use a specified Comparator to order the the collection.
     */
    private String comparator = "";

    /**
     * Use a specified comparator instance. Annotations only support class and bean name.
     */
    private Comparator comparatorImplementation;

    /**
     * Re-map or join selected properties.
     */
    private DtoMapDetails[] map = new DtoMapDetails[0];

    /**
     * Combine multiple entities or properties into a single property.
     */
    private DtoConversion.Aggregate aggregate = DtoConversion.Aggregate.NONE;

    /**
     * Reference to aggregator by class.
     */
    private Class<? extends DtoAggregator> aggregatorClass = DtoAggregator.class;

    /**
     * Reference to aggregator to used by name.
     */
    private String aggregator = "";

    /**
     * Optional aggregation parameters.
     */
    private String[] aggregationParameters = new String[0];

    /**
     * Reference to aggregator instance to be used. Annotations only support class and bean name.
     */
    private DtoAggregator aggreagatorImplementation;

    /**
     * Reference to the mapper so that it can get references to the configuration.
     */
    private DtoConversionMapper mapper;

    /**
     * Get the classes to which these values are used for conversion, default is {@code Object.class}, meaning the
     * values are used on ALL classes when applicable with {@link #with} and/or {@link #withClass}.
     *
     * @return the classes to which these values are used for conversion.
     */
    public Class<?> getWithClass() {
        return withClass;
    }

    /**
     * Set the classes to which these values are used for conversion.
     *
     * @param withClass the classes to which these values are used for conversion to set
     */
    public void setWithClass(Class<?> withClass) {
        // Property names here are referred to as strings in
        // DtoConversionOverrideFeature.properties, for example "withClass" and "with". Renaming a
        // getter and setter pair means changing every annotation that lists it.
        this.withClass = withClass;
    }

    /**
     * Get the classes, including subtypes, to which these values are used for conversion.
     *
     * @return the classes, including subtypes, to which these values are used for conversion.
     */
    public String getWith() {
        return with;
    }

    /**
     * Set the classes, including subtypes, to which these values are used for conversion.
     *
     * @param with the classes, including subtypes, to which these values are used for conversion to set
     */
    public void setWith(String with) {
        this.with = with;
    }

    /**
     * Get the implementation class when field type is of an interface.
     *
     * @return the implementation class when field type is of an interface.
     */
    public Class<?> getImplementationClass() {
        return implementationClass;
    }

    /**
     * Set the implementation class when field type is of an interface.
     *
     * @param implementationClass the implementation class when field type is of an interface to set
     */
    public void setImplementationClass(Class<?> implementationClass) {
        // DtoImplementation supplies this value from its typeClass element through the
        // "implementationClass" entry in its override feature.
        this.implementationClass = implementationClass;
    }

    /**
     * Get the implementation class given with a class name when the type of field is an interface.
     *
     * @return the implementation class given with a class name when the type of field is an interface.
     */
    public String getImplementation() {
        return implementation;
    }

    /**
     * Set the implementation class given with a class name when the type of field is an interface.
     *
     * @param implementation the implementation class given with a class name when the type of field is an interface to
     *                       set
     */
    public void setImplementation(String implementation) {
        this.implementation = implementation;
    }

    /**
     * Get the target implementation class when the target field type is of an interface.
     *
     * @return the target implementation class when the target field type is of an interface.
     */
    public Class<?> getTargetImplementationClass() {
        return targetImplementationClass;
    }

    /**
     * Set the target implementation class when the target field type is of an interface.
     *
     * @param targetImplementationClass the target implementation class when the target field type is of an interface to
     *                                  set
     */
    public void setTargetImplementationClass(Class<?> targetImplementationClass) {
        this.targetImplementationClass = targetImplementationClass;
    }

    /**
     * Get the implementation class given with a class name in the target class when the type of field is an interface.
     *
     * @return the implementation class given with a class name in the target class when the type of field is an
     * interface.
     */
    public String getTargetImplementation() {
        return targetImplementation;
    }

    /**
     * Set the implementation class given with a class name in the target class when the type of field is an interface.
     *
     * @param targetImplementation the implementation class given with a class name in the target class when the type of
     *                             field is an interface to set
     */
    public void setTargetImplementation(String targetImplementation) {
        this.targetImplementation = targetImplementation;
    }

    /**
     * Get the class type of the contained type in parametrized types.
     *
     * @return the class type of the contained type in parametrized types.
     */
    public Class<?> getContainedTypeClass() {
        return containedTypeClass;
    }

    /**
     * Set the class type of the contained type in parametrized types.
     *
     * @param containedTypeClass the class type of the contained type in parametrized types to set
     */
    public void setContainedTypeClass(Class<?> containedTypeClass) {
        this.containedTypeClass = containedTypeClass;
    }

    /**
     * Get the contained type contained in parametrized types.
     *
     * @return the contained type contained in parametrized types.
     */
    public String getContainedType() {
        return containedType;
    }

    /**
     * Set the contained type contained in parametrized types.
     *
     * @param containedType the contained type contained in parametrized types to set
     */
    public void setContainedType(String containedType) {
        this.containedType = containedType;
    }

    /**
     * Get the class type of the target contained type in parametrized types.
     *
     * @return the class type of the target contained type in parametrized types.
     */
    public Class<?> getTargetContainedTypeClass() {
        return targetContainedTypeClass;
    }

    /**
     * Set the class type of the target contained type in parametrized types.
     *
     * @param targetContainedTypeClass the class type of the target contained type in parametrized types to set
     */
    public void setTargetContainedTypeClass(Class<?> targetContainedTypeClass) {
        this.targetContainedTypeClass = targetContainedTypeClass;
    }

    /**
     * Get the target contained type contained in parametrized types.
     *
     * @return the target contained type contained in parametrized types.
     */
    public String getTargetContainedType() {
        return targetContainedType;
    }

    /**
     * Set the target contained type contained in parametrized types.
     *
     * @param targetContainedType the target contained type contained in parametrized types to set
     */
    public void setTargetContainedType(String targetContainedType) {
        this.targetContainedType = targetContainedType;
    }


    /**
     * Get the order in which the conversions are performed.
     *
     * @return the order in which the conversions are performed.
     */
    public int getOrder() {
        return order;
    }

    /**
     * Set the order in which the conversions are performed.
     *
     * @param order the order in which the conversions are performed to set
     */
    public void setOrder(int order) {
        // DtoConversionOrder supplies this value from its value element through the "order" entry
        // in its override feature.
        this.order = order;
    }

    /**
     * Get the paths mapping to properties.
     *
     * @return the paths mapping to properties.
     */
    public String[] getPath() {
        // Returns the stored array itself, so changing its elements changes this instance and any
        // copy made with copyFrom.
        return path;
    }

    /**
     * Set the paths mapping to properties.
     *
     * @param path the paths mapping to properties to set
     */
    public void setPath(String[] path) {
        // Stored as given, not copied. Null or {""} makes isPathSepcified return false.
        this.path = path;
    }

    /**
     * Get whether the property should be skipped everywhere.
     *
     * @return the whether the property should be skipped everywhere.
     */
    public boolean isSkip() {
        return skip;
    }

    /**
     * Set whether the property should be skipped everywhere.
     *
     * @param skip the whether the property should be skipped everywhere to set
     */
    public void setSkip(boolean skip) {
        this.skip = skip;
    }

    /**
     * Get whether the property should be imported to the properties matching the path.
     *
     * @return the whether the property should be imported to the properties matching the path.
     */
    public boolean isImported() {
        return imported;
    }

    /**
     * Set whether the property should be imported to the properties matching the path.
     *
     * @param imported the whether the property should be imported to the properties matching the path to set
     */
    public void setImported(boolean imported) {
        this.imported = imported;
    }

    /**
     * Get whether the property should be exported to the properties matching the path.
     *
     * @return the whether the property should be exported to the properties matching the path.
     */
    public boolean isExported() {
        return exported;
    }

    /**
     * Set whether the property should be exported to the properties matching the path.
     *
     * @param exported the whether the property should be exported to the properties matching the path to set
     */
    public void setExported(boolean exported) {
        this.exported = exported;
    }

    /**
     * Get whether the property should be converted.
     *
     * @return whether the property should be converted.
     */
    public boolean isConverted() {
        return converted;
    }

    /**
     * Set whether the property should be converted.
     *
     * @param converted whether the property should be converted to set
     */
    public void setConverted(boolean converted) {
        // converted is separate from skip. Each keeps its own value, and reversed() keeps both as
        // they are.
        this.converted = converted;
    }


    /**
     * Get the converter class to use as TypeConverter for the import conversion.
     *
     * @return the converter class to use as TypeConverter for the import conversion.
     */
    public Class<? extends TypeConverter> getImportConverterClass() {
        return importConverterClass;
    }

    /**
     * Set the converter class to use as TypeConverter for the import conversion.
     *
     * @param importConverterClass the converter class to use as TypeConverter for the import conversion to set
     */
    public void setImportConverterClass(Class<? extends TypeConverter> importConverterClass) {
        this.importConverterClass = importConverterClass;
    }

    /**
     * Get the converter bean name to use TypeConverter for the import conversion.
     *
     * @return the converter bean name to use TypeConverter for the import conversion.
     */
    public String getImportConverter() {
        return importConverter;
    }

    /**
     * Set the converter bean name to use TypeConverter for the import conversion.
     *
     * @param importConverter the converter bean name to use TypeConverter for the import conversion to set
     */
    public void setImportConverter(String importConverter) {
        this.importConverter = importConverter;
    }

    /**
     * Get the converter class to use as TypeConverter for the export conversion.
     *
     * @return the converter class to use as TypeConverter for the export conversion.
     */
    public Class<? extends TypeConverter> getExportConverterClass() {
        return exportConverterClass;
    }

    /**
     * Set the converter class to use as TypeConverter for the export conversion.
     *
     * @param exportConverterClass the converter class to use as TypeConverter for the export conversion to set
     */
    public void setExportConverterClass(Class<? extends TypeConverter> exportConverterClass) {
        this.exportConverterClass = exportConverterClass;
    }

    /**
     * Get the converter bean name to use TypeConverter for the export conversion.
     *
     * @return the converter bean name to use TypeConverter for the export conversion.
     */
    public String getExportConverter() {
        return exportConverter;
    }

    /**
     * Set the converter bean name to use TypeConverter for the export conversion.
     *
     * @param exportConverter the converter bean name to use TypeConverter for the export conversion to set
     */
    public void setExportConverter(String exportConverter) {
        this.exportConverter = exportConverter;
    }


    /**
     * Get the comparator instance.
     *
     * @return the comparator instance.
     */
    public Comparator getComparatorImplementation() {
        return comparatorImplementation;
    }

    /**
     * Set the comparator instance.
     *
     * @param comparatorImplementation the comparator instance to set
     */
    public void setComparatorImplementation(Comparator comparatorImplementation) {
        this.comparatorImplementation = comparatorImplementation;
    }

    /**
     * Get the converter implementation instance to use TypeConverter for the import conversion.
     *
     * @return the converter implementation instance to use TypeConverter for the import conversion.
     */
    public TypeConverter getImportConverterImplementation() {
        return importConverterImplementation;
    }

    /**
     * Set the converter implementation instance to use TypeConverter for the import conversion.
     *
     * @param importConverterImplementation the converter implementation instance to use TypeConverter for the import
     *                                      conversion to set
     */
    public void setImportConverterImplementation(TypeConverter importConverterImplementation) {
        this.importConverterImplementation = importConverterImplementation;
    }

    /**
     * Get the converter implementation instance to use TypeConverter for the export conversion.
     *
     * @return the converter implementation instance to use TypeConverter for the export conversion.
     */
    public TypeConverter getExportConverterImplementation() {
        return exportConverterImplementation;
    }

    /**
     * Set the converter implementation instance to use TypeConverter for the export conversion.
     *
     * @param exportConverterImplementation the converter implementation instance to use TypeConverter for the export
     *                                      conversion to set
     */
    public void setExportConverterImplementation(TypeConverter exportConverterImplementation) {
        this.exportConverterImplementation = exportConverterImplementation;
    }


    /**
     * Reference to aggregator to used by instance.
     *
     * @return the reference to aggregator to used by instance.
     */
    public DtoAggregator getAggreagatorImplementation() {
        return aggreagatorImplementation;
    }

    /**
     * Reference to aggregator to used by instance.
     *
     * @param aggreagatorImplementation the reference to aggregator to used by instance to set
     */
    public void setAggreagatorImplementation(DtoAggregator aggreagatorImplementation) {
        this.aggreagatorImplementation = aggreagatorImplementation;
    }

    /**
     * Whether the value should be validated.
     *
     * @return whether the value should be validated.
     */
    public boolean isValidate() {
        return validate;
    }

    /**
     * Set whether the value should be validated.
     *
     * @param validate whether the value should be validated to set
     */
    public void setValidate(boolean validate) {
        this.validate = validate;
    }


    /**
     * Get whether the property should be ordered when it is a collection.
     *
     * @return the whether the property should be ordered when it is a collection.
     */
    public boolean isOrdered() {
        return ordered;
    }

    /**
     * Set whether the property should be ordered when it is a collection.
     *
     * @param ordered the whether the property should be ordered when it is a collection to set
     */
    public void setOrdered(boolean ordered) {
        this.ordered = ordered;
    }

    /**
     * Get whether the property should be ordered only when coming from an unordered source.
     *
     * @return whether the property should be ordered only when coming from an unordered source.
     */
    public boolean isOrderedOnlyFromUnordered() {
        return orderedOnlyFromUnordered;
    }

    /**
     * Set whether the property should be ordered only when coming from an unordered source.
     *
     * @param orderedOnlyFromUnordered whether the property should be ordered only when coming from an unordered
     *                                 source to set
     */
    public void setOrderedOnlyFromUnordered(boolean orderedOnlyFromUnordered) {
        this.orderedOnlyFromUnordered = orderedOnlyFromUnordered;
    }

    /**
     * Get the one or more columns to order by. Used in the case the property is a collection.
     *
     * @return the one or more columns to order by. Used in the case the property is a collection.
     */
    public OrderByColumnDetails[] getOrderColumns() {
        return orderColumns;
    }

    /**
     * Set the one or more columns to order by. Used in the case the property is a collection.
     *
     * @param orderColumns the one or more columns to order by. Used in the case the property is a collection to set
     */
    public void setOrderColumns(OrderByColumnDetails[] orderColumns) {
        // Null or an empty array prints nothing in toString. Like the other arrays, it is shared
        // with instances made by copyFrom and reversed().
        this.orderColumns = orderColumns;
    }

    /**
     * Get whether the values should be reverse ordered.
     *
     * @return the whether the values should be reverse ordered.
     */
    public boolean isOrderReversed() {
        return orderReversed;
    }

    /**
     * Set whether the values should be reverse ordered.
     *
     * @param orderReversed the whether the values should be reverse ordered to set
     */
    public void setOrderReversed(boolean orderReversed) {
        this.orderReversed = orderReversed;
    }


    /**
     * Get the specified Comparator class to order the the collection.
     *
     * @return the specified Comparator to order the the collection.
     */
    public Class<? extends Comparator> getComparatorClass() {
        return comparatorClass;
    }

    /**
     * Set the specified Comparator class to order the the collection.
     *
     * @param comparatorClass the specified Comparator to order the the collection to set
     */
    public void setComparatorClass(Class<? extends Comparator> comparatorClass) {
        this.comparatorClass = comparatorClass;
    }

    /**
     * Get the specified Comparator name to order the the collection.
     *
     * @return the specified Comparator to order the the collection.
     */
    public String getComparator() {
        return comparator;
    }

    /**
     * Set the specified Comparator name to order the the collection.
     *
     * @param comparator the specified Comparator name to order the the collection to set
     */
    public void setComparator(String comparator) {
        this.comparator = comparator;
    }


    /**
     * Get the details of properties used for mapping the property.
     *
     * @return the details of properties used for mapping the property.
     */
    public DtoMapDetails[] getMap() {
        return map;
    }

    /**
     * Set the details of properties used for mapping the property.
     *
     * @param map the details of properties used for mapping the property to set
     */
    public void setMap(DtoMapDetails[] map) {
        // Stored as given. Unlike populateFromAnnotation, no conversion from annotations takes
        // place here.
        this.map = map;
    }


    /**
     * Get the way of combining multiple entities or properties into a single property.
     *
     * @return the way of combining multiple entities or properties into a single property.
     */
    public DtoConversion.Aggregate getAggregate() {
        return aggregate;
    }

    /**
     * Set the way of combining multiple entities or properties into a single property.
     *
     * @param aggregate the way of combining multiple entities or properties into a single property to set
     */
    public void setAggregate(DtoConversion.Aggregate aggregate) {
        this.aggregate = aggregate;
    }

    /**
     * Get the reference to aggregator class.
     *
     * @return the reference to aggregator to used by class.
     */
    public Class<? extends DtoAggregator> getAggregatorClass() {
        return aggregatorClass;
    }

    /**
     * Set the reference to aggregator to used by class.
     *
     * @param aggregatorClass the reference to aggregator to used by class to set
     */
    public void setAggregatorClass(Class<? extends DtoAggregator> aggregatorClass) {
        this.aggregatorClass = aggregatorClass;
    }


    /**
     * Get the reference to aggregator by name.
     *
     * @return the reference to aggregator by name.
     */
    public String getAggregator() {
        return aggregator;
    }

    /**
     * Set the reference to aggregator to used by name.
     *
     * @param aggregator the reference to aggregator to used by name to set
     */
    public void setAggregator(String aggregator) {
        this.aggregator = aggregator;
    }


    /**
     * Get the optional aggregation parameters.
     *
     * @return the optional aggregation parameters.
     */
    public String[] getAggregationParameters() {
        return aggregationParameters;
    }

    /**
     * Set the optional aggregation parameters.
     *
     * @param aggregationParameters the aggregation parameters
     */
    public void setAggregationParameters(String[] aggregationParameters) {
        this.aggregationParameters = aggregationParameters;
    }

    /**
     * Get the reference to the mapper.
     *
     * @return the reference to the mapper.
     */
    public DtoConversionMapper getMapper() {
        return mapper;
    }

    /**
     * Set the reference to the mapper.
     *
     * @param mapper the reference to the mapper to set
     */
    public void setMapper(DtoConversionMapper mapper) {
        this.mapper = mapper;
    }


    /**
     * Populate details from a {@link DtoConversion} annotation.
     *
     * @param conversion the annotation to convert.
     * @return this instance for 'builder-pattern'.
     */
    public DtoConversionDetails populateFromAnnotation(DtoConversion conversion) {
        // Overwrites every annotation-backed property, defaults included, so calling this on an
        // instance that already holds values replaces all of them. The converter, comparator and
        // aggregator instances and the mapper are left untouched, since an annotation can only
        // carry a class or a bean name.
        this.path = conversion.path();
        this.withClass = conversion.withClass();
        this.with = conversion.with();
        this.implementationClass = conversion.implementationClass();
        this.implementation = conversion.implementation();
        this.targetImplementation = conversion.targetImplementation();
        this.targetImplementationClass = conversion.targetImplementationClass();
        this.containedTypeClass = conversion.containedTypeClass();
        this.containedType = conversion.containedType();
        this.targetContainedType = conversion.targetContainedType();
        this.targetContainedTypeClass = conversion.targetContainedTypeClass();

        this.skip = conversion.skip();
        this.converted = conversion.converted();

        this.importConverter = conversion.importConverter();
        this.importConverterClass = conversion.importConverterClass();
        this.exportConverter = conversion.exportConverter();
        this.exportConverterClass = conversion.exportConverterClass();
        // map and orderColumns are turned into their details types; the other arrays are stored as
        // the annotation returns them.
        this.map = DtoMapDetails.fromAnnotations(conversion.map());
        this.exported = conversion.exported();
        this.imported = conversion.imported();
        this.order = conversion.order();

        this.validate = conversion.validate();

        this.ordered = conversion.ordered();
        this.orderColumns = OrderByColumnDetails.fromAnnotations(conversion.orderColumns());
        this.orderReversed = conversion.orderReversed();
        this.orderedOnlyFromUnordered = conversion.orderedOnlyFromUnordered();
        this.comparatorClass = conversion.comparatorClass();
        this.comparator = conversion.comparator();

        this.aggregator = conversion.aggregator();
        this.aggregatorClass = conversion.aggregatorClass();
        this.aggregate = conversion.aggregate();
        this.aggregationParameters = conversion.aggregationParameters();
        // Returns this so creating and populating can be chained, as fromAnnotation does.
        return this;
    }


    /**
     * Copy values from an other instance.
     *
     * @param from instance to copy values from.
     * @return this instance for 'builder-pattern'.
     */
    public DtoConversionDetails copyFrom(DtoConversionDetails from) {
        // Assigns every property, including the runtime-only instances and the mapper that
        // populateFromAnnotation never sets. Arrays are taken by reference, so changing an element
        // through either instance shows in both. from must be non-null.
        this.withClass = from.getWithClass();
        this.path = from.getPath();
        this.with = from.getWith();
        this.implementationClass = from.getImplementationClass();
        this.implementation = from.getImplementation();
        this.targetImplementation = from.getTargetImplementation();
        this.targetImplementationClass = from.getTargetImplementationClass();
        this.containedTypeClass = from.getContainedTypeClass();
        this.containedType = from.getContainedType();
        this.targetContainedType = from.getTargetContainedType();
        this.targetContainedTypeClass = from.getTargetContainedTypeClass();

        this.importConverter = from.getImportConverter();
        this.importConverterClass = from.getImportConverterClass();
        this.exportConverter = from.getExportConverter();
        this.exportConverterClass = from.getExportConverterClass();
        this.exportConverterImplementation = from.getExportConverterImplementation();
        this.importConverterImplementation = from.getImportConverterImplementation();

        this.skip = from.isSkip();
        this.converted = from.isConverted();

        this.map = from.getMap();
        this.exported = from.isExported();
        this.imported = from.isImported();
        this.order = from.getOrder();

        this.validate = from.isValidate();

        this.ordered = from.isOrdered();
        this.orderColumns = from.getOrderColumns();
        this.orderReversed = from.isOrderReversed();
        this.orderedOnlyFromUnordered = from.isOrderedOnlyFromUnordered();
        this.comparator = from.getComparator();
        this.comparatorClass = from.getComparatorClass();
        this.comparatorImplementation = from.getComparatorImplementation();

        this.aggregate = from.getAggregate();
        this.aggregationParameters = from.getAggregationParameters();
        this.aggregator = from.getAggregator();
        this.aggregatorClass = from.getAggregatorClass();
        this.aggreagatorImplementation = from.getAggreagatorImplementation();

        // The mapper reference is shared, not copied, so both instances reach the same
        // configuration.
        this.mapper = from.getMapper();

        return this;
    }


    /**
     * Get reversed details, e.g when inverse mapping.
     *
     * @return new instance with reversed values.
     */
    public DtoConversionDetails reversed() {
        // Starts from a full copy, so every setting not swapped below keeps this instance's value.
        // That covers path, map, order, the ordering settings, comparator, aggregation, skip,
        // converted, validate, with, withClass and mapper. The path, map, orderColumns and
        // aggregationParameters arrays are the same array objects as in this instance, not copies.
        DtoConversionDetails reversed = new DtoConversionDetails().copyFrom(this);
        // The direction flags swap: the reversed import follows this export, and the reversed
        // export follows this import. Example: exported=false, imported=true gives reversed
        // imported=false, exported=true. Both flags are reset to true first and then only cleared,
        // so the result depends only on this instance and never on what copyFrom brought in.
        reversed.exported = true;
        reversed.imported = true;
        if (!this.exported) {
            reversed.imported = false;
        }
        if (!this.imported) {
            reversed.exported = false;
        }
        // Source and target trade places, so each implementation and contained type is exchanged
        // with its target counterpart. The class and the name move together, so one side never
        // ends up with the class of one direction and the name of the other.
        reversed.implementation = targetImplementation;
        reversed.implementationClass = targetImplementationClass;
        reversed.targetImplementation = implementation;
        reversed.targetImplementationClass = implementationClass;
        reversed.containedType = targetContainedType;
        reversed.containedTypeClass = targetContainedTypeClass;
        reversed.targetContainedType = containedType;
        reversed.targetContainedTypeClass = containedTypeClass;
        // The reversed import converter is this export converter, and the reverse also holds.
        // Class, bean name and instance move as a group, so isImportConverterUsed on the result
        // gives what isExportConverterUsed gives here.
        reversed.importConverter = exportConverter;
        reversed.importConverterClass = exportConverterClass;
        reversed.importConverterImplementation = exportConverterImplementation;
        reversed.exportConverter = importConverter;
        reversed.exportConverterClass = importConverterClass;
        reversed.exportConverterImplementation = importConverterImplementation;
        return reversed;
    }


    /**
     * Generate array of conversion details.
     *
     * @param conversions the conversions.
     * @return the details.
     */
    public static DtoConversionDetails[] fromAnnotations(DtoConversion... conversions) {
        // The result has one entry per annotation, in the same order. An empty argument list gives
        // an empty array, and a null element fails when its values are read.
        DtoConversionDetails[] details = new DtoConversionDetails[conversions.length];
        for (int i = 0; i < conversions.length; i++) {
            details[i] = fromAnnotation(conversions[i]);
        }
        return details;
    }


    /**
     * Imports values from annotation.
     *
     * @param conversion the conversion.
     * @return the details.
     */
    public static DtoConversionDetails fromAnnotation(DtoConversion conversion) {
        // Each call works on a new instance, so nothing set by an earlier conversion leaks into
        // the result.
        return new DtoConversionDetails().populateFromAnnotation(conversion);
    }

    // PRIVATE UTILITY METHODS: =====================

    private boolean isUsed(String[] str) {
        // An array counts as used only when it has an element that could matter. Null and {} are
        // unused, and a one-element array is unused when that element is null or empty. Examples:
        // {""} is unused, {"a"} is used, and {"", ""} counts as used because only length 1 gets
        // the element check.
        return str != null && str.length > 0 && (str.length != 1 || isUsed(str[0]));
    }

    /**
     * Null and the empty string both mean not set, which is how the "" initial values of the name
     * fields are recognised.
     */
    private boolean isUsed(String str) {
        return str != null && str.length() > 0;
    }

    /**
     * A class equal to the given sentinel means not set, and so does null. The sentinels used here
     * are void.class, Object.class, TypeConverter.class, Comparator.class and DtoAggregator.class.
     * The sentinel itself must be non-null, since equals is called on it.
     */
    private boolean isUsed(Class<?> clz, Class<?> defaultClz) {
        return clz != null && !defaultClz.equals(clz);
    }


    /**
     * Compared by identity, which is exact for enum constants; null also counts as not set.
     */
    private <E extends Enum<?>> boolean isUsed(E enumVal, E defaultVal) {
        return enumVal != null && enumVal != defaultVal;
    }


    /**
     * Writes "name=value " with a trailing space. A single element is written bare, and several
     * are joined with ", ". Example: path {"a", "b"} gives "path=a, b ".
     */
    private void append(StringBuffer b, String name, String[] value) {
        if (isUsed(value)) {
            b.append(name).append("=").append((value.length == 1) ? value[0] : join(value, ", ")).append(" ");
        }
    }

    /**
     * The separator goes only between elements, so {"x", "y", "z"} with ", " gives "x, y, z" and
     * {} gives "". A null element is written as "null" by StringBuffer.
     */
    private String join(String[] strs, String by) {
        StringBuffer b = new StringBuffer();
        for (String str : strs) {
            if (b.length() > 0) {
                b.append(by);
            }
            b.append(str);
        }
        return b.toString();
    }

    private void append(StringBuffer b, String name, String value) {
        if (isUsed(value)) {
            b.append(name).append("=").append(value).append(" ");
        }
    }


    /**
     * For class properties whose unset value is not void.class: withClass with Object.class, and
     * the converter, comparator and aggregator classes with their interface class.
     */
    private void append(StringBuffer b, String name, Class<?> value, Class<?> defaultClz) {
        if (isUsed(value, defaultClz)) {
            b.append(name).append("=").append(value.getCanonicalName()).append(" ");
        }
    }


    /**
     * For class properties whose unset value is void.class, which are the implementation and
     * contained type classes on both sides.
     */
    private void append(StringBuffer b, String name, Class<?> value) {
        if (isUsed(value, void.class)) {
            b.append(name).append("=").append(value.getCanonicalName()).append(" ");
        }
    }


    /**
     * One element is printed through its own toString and several through Arrays.toString.
     * Example: two order columns give "orderColumns=[c1, c2] ". A null or empty array prints
     * nothing.
     */
    private void append(StringBuffer b, String name, Object[] objs) {
        if (objs != null && objs.length > 0) {
            b.append(name).append("=").append((objs.length == 1) ? objs[0].toString() : Arrays.toString(objs)).append(" ");
        }
    }

    /**
     * Only null counts as not set, so any instance that has been set is printed.
     */
    private void append(StringBuffer b, String name, Object obj) {
        if (obj != null) {
            b.append(name).append("=").append(obj.toString()).append(" ");
        }
    }

    /**
     * Printed by constant name, and only when it differs from the default passed in.
     */
    private <E extends Enum<?>> void append(StringBuffer b, String name, E e, E defaultValue) {
        if (isUsed(e, defaultValue)) {
            b.append(name).append("=").append(e.name()).append(" ");
        }
    }

    /**
     * The default passed in must match the field's initial value, or an untouched value would be
     * printed. order starts at 0.
     */
    private void append(StringBuffer b, String name, int i, int defaultValue) {
        if (i != defaultValue) {
            b.append(name).append("=").append(i).append(" ");
        }
    }

    /**
     * Same rule for flags. skip and validate start false, while imported, exported, converted,
     * ordered and orderedOnlyFromUnordered start true.
     */
    private void append(StringBuffer b, String name, boolean bool, boolean defaultValue) {
        if (bool != defaultValue) {
            b.append(name).append("=").append(bool).append(" ");
        }
    }

    @Override
    public String toString() {
        // Lists only properties that differ from their initial values, so a fresh instance prints
        // "{}" and one with only skip set prints "{skip=true }". Every entry ends with a space, so
        // a non-empty result ends in " }". The mapper and the import and export converter
        // instances are not part of the output.
        StringBuffer b = new StringBuffer("{");
        append(b, "path", path);
        append(b, "with", with);
        append(b, "withClass", withClass, Object.class);
        append(b, "implementation", implementation);
        append(b, "implementationClass", implementationClass);
        append(b, "targetImplementation", targetImplementation);
        append(b, "targetImplementationClass", targetImplementationClass);
        append(b, "containedType", containedType);
        append(b, "containedTypeClass", containedTypeClass);
        append(b, "targetContainedType", targetContainedType);
        append(b, "targetContainedTypeClass", targetContainedTypeClass);
        append(b, "order", order, 0);

        append(b, "skip", skip, false);
        append(b, "imported", imported, true);
        append(b, "exported", exported, true);

        append(b, "converted", converted, true);

        append(b, "importConverterClass", importConverterClass, TypeConverter.class);
        append(b, "importConverte", importConverter);
        append(b, "exportConverterClass", exportConverterClass, TypeConverter.class);
        append(b, "exportConverte", exportConverter);
        append(b, "validate", validate, false);

        append(b, "ordered", ordered, true);
        append(b, "orderedOnlyFromUnordered", orderedOnlyFromUnordered, true);

        append(b, "orderColumns", orderColumns);
        append(b, "orderReversed", orderReversed, false);
        append(b, "comparatorClass", comparatorClass, Comparator.class);
        append(b, "comparator", comparator);
        append(b, "comparatorImplementation", comparatorImplementation);

        append(b, "map", map);
        append(b, "aggregate", aggregate, DtoConversion.Aggregate.NONE);
        append(b, "aggreagatorImplementation", aggreagatorImplementation);
        append(b, "aggregatorClass", aggregatorClass, DtoAggregator.class);
        append(b, "aggregator", aggregator);
        append(b, "aggregationParameters", aggregationParameters);

        return b.append("}").toString();
    }

    /**
     * Is the import converter used.
     *
     * @return true if the import converter is used.
     */
    public boolean isImportConverterUsed() {
        // True when any of the three ways of naming an import converter is set: a class other than
        // TypeConverter.class, a non-empty bean name, or an instance.
        return isUsed(importConverterClass, TypeConverter.class) || isUsed(importConverter) || importConverterImplementation != null;
    }

    /**
     * Is the export converter used.
     *
     * @return true if the export converter is used.
     */
    public boolean isExportConverterUsed() {
        // Same three-way test for the export side. reversed() moves these three values over from
        // the import side as a group.
        return isUsed(exportConverterClass, TypeConverter.class) || isUsed(exportConverter) || exportConverterImplementation != null;
    }

    /**
     * Is an explicit path specified.
     *
     * @return true if an explicit path is specified.
     */
    public boolean isPathSepcified() {
        // Same test as the path entry in toString, so null, {} and {""} all mean no explicit path.
        return isUsed(path);
    }

}
