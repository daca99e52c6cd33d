package fi.quanevel.dtoconverter.annotation;

import fi.quanevel.dtoconverter.aggregate.DtoAggregator;
import fi.quanevel.dtoconverter.typeconverter.TypeConverter;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Comparator;

/**
 * <p>
 * General annotation used for defining the conversion details.
 * This annotation may be placed on a field, method, class, parameter or another annotation type
 * (in which case it applies where that annotation is used).
 * Class level and property level annotations are combined, the property level details
 * overriding the class level ones and class level paths prefixing property level paths.
 * The annotation applies when the class being converted is assignable to {@link #withClass()}
 * or to the class resolved from {@link #with()}.
 * Multiple annotations can be grouped with {@link DtoConversions}.
 * </p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.TYPE, ElementType.ANNOTATION_TYPE, ElementType.PARAMETER})
@Documented
public @interface DtoConversion {
    public enum Aggregate {
        /**
         * No aggregation.
         */
        NONE, 
        
        /**
         * Custom aggregation operation given with {@link DtoConversion#aggregator()} or
         * {@link DtoConversion#aggregatorClass()}.
         */
        CUSTOM,

        /**
         * Evaluates to size of a collection.
         */
        SIZE,

        /**
         * Evaluates to count of values.
         */
        VALUE_COUNT,
        
        /**
         * Evaluates to max value
         */
        MAX,
        
        /**
         * Evaluates to min value
         */
        MIN,
        
        /**
         * Evaluates to sum value
         */
        SUM,

        /**
         * Evaluates to numeric average
         */
        AVG,

        /**
         * Evaluates to numeric median
         */
        MED,

        /**
         * Evaluates to first value.
         */
        FIRST,
        
        /**
         * Evaluates to last value.
         */
        LAST,
        
        COALESCE,
        
        /**
         * Evaluates to concatenation.
         */
        CONCAT;
    
        public boolean isUsed() {
            return this != NONE;
        }
    }
    
    /**
     * Ordering by property. Used in {@link DtoConversion#orderColumns()}.
     */
    public @interface OrderByColumn {
        /**
         * The ordering property path, e.g. to compare by property named
         * 'name' of object named 'foo' you can use "foo.name".
         * @return ordering property
         */
        String value();
        
        /**
         * If the ordering direction should be ascending or descending.
         * @return ordering direction
         */
        DtoOrderBy.Direction direction() default DtoOrderBy.Direction.ASC;
    }
    
    /**
     * Source property paths.
     * @return paths to source properties
     */
    String[] path() default { "" };

    /**
     * If conversion is skipped.
     * @return if the matched conversion operation should be skipped.
     */
    boolean skip() default false;

    /**
     * @return whether this conversion definition applies on import.
     */
    boolean imported() default true;

    /**
     * @return whether this conversion definition applies on export.
     */
    boolean exported() default true;

    /**
     * @return whether the element is converted.
     */
    boolean converted() default true;
    
    /**
     * The converter used on import.
     * @return the converter class used on import
     */
    Class<? extends TypeConverter> importConverterClass() default TypeConverter.class;
    
    /**
     * The converter used on import, lexically resolved.
     * @return the converter used on import
     */
    String importConverter() default "";

    /**
     * The converter used on export.
     * @return the converter class used on export
     */
    Class<? extends TypeConverter> exportConverterClass() default TypeConverter.class;

    /**
     * The converter used on export, lexically resolved.
     * @return the converter used on export
     */
    String exportConverter() default "";

    /**
     * The class of the converted source this conversion applies to, matched by assignability.
     * @return applicable source class
     */
    Class<?> withClass() default Object.class;

    /**
     * The lexically referred class of the converted source this conversion applies to, resolved
     * with the type resolver. When given, used instead of {@link #withClass()}.
     * @return lexically referred applicable source class
     */
    String with() default "";

    /**
     * @return the implementation class
     */
    Class<?> implementationClass() default void.class;

    /**
     * @return the implementation class, lexically resolved
     */
    String implementation() default "";

    /**
     * @return the target implementation class
     */
    Class<?> targetImplementationClass() default void.class;

    /**
     * @return the target implementation class, lexically resolved
     */
    String targetImplementation() default "";

    /**
     * @return the contained type class
     */
    Class<?> containedTypeClass() default void.class;

    /**
     * @return the contained type, lexically resolved
     */
    String containedType() default "";

    /**
     * @return the target contained type class
     */
    Class<?> targetContainedTypeClass() default void.class;

    /**
     * @return the target contained type, lexically resolved
     */
    String targetContainedType() default "";

    /**
     * If the collection should be ordered.
     * @see #orderedOnlyFromUnordered()
     * @return whether the collection should be ordered
     */
    boolean ordered() default true;

    /**
     * If ordering should be applied only to unordered source collections.
     * @return by default true.
     * @see #ordered()
     */
    boolean orderedOnlyFromUnordered() default true;

    /**
     * Properties to order by.
     */
    OrderByColumn[] orderColumns() default {};

    /**
     * Reverse order the element.
     */
    boolean orderReversed() default false;

    /**
     * Comparator class used for ordering.
     */
    Class<? extends Comparator> comparatorClass() default Comparator.class;
    
    /**
     * Comparator used for ordering, lexically resolved.
     */
    String comparator() default "";

    /**
     * If validation is required.
     */
    boolean validate() default false;

    DtoMap[] map() default {};

    /**
     * @return the aggregation operation.
     */
    Aggregate aggregate() default Aggregate.NONE;

    /**
     * For custom aggregation operation the class of the {@link DtoAggregator} to use.
     * @return the custom aggregator to use.
     */
    Class<? extends DtoAggregator> aggregatorClass() default DtoAggregator.class;

    /**
     * For custom aggregation operation lexically referred the class of the {@link DtoAggregator} to use.
     * @return the custom aggregator to refer to.
     */
    String aggregator() default "";

    /**
     * Parameters passed to the aggregation operation.
     * @return the parameters passed to aggregation operation.
     */
    String[] aggregationParameters() default {};

    int order() default 0;
}
