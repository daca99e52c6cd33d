package fi.quanevel.dtoconverter.annotation;

import fi.quanevel.dtoconverter.aggregate.DtoAggregator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Overrides the aggregation settings of the conversion for the annotated field/method.
 * The override applies when the class being converted is assignable to one of {@link #withClass()}
 * or to one of the classes resolved from {@link #with()}.
 */
@Target({ ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@DtoConversionOverrideFeature(
        properties = {"aggregate", "with", "withClass",
                "aggregatorClass", "aggregator",
                "aggregationParameters" },
        annotationFields = { "value", "with", "withClass",
                "aggregatorClass", "aggregator",
                "parameters"})
public @interface DtoAggregate {
    /**
     * Aggregation operation to apply.
     * @return Operation used for aggregation
     */
    DtoConversion.Aggregate value();
    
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
    String[] parameters() default {};
    
    /**
     * The classes of the converted source this override applies to, matched by assignability.
     * @return applicable source classes
     */
    Class<?>[] withClass() default { Object.class };
    
    /**
     * Lexically referred applicable source classes resolved with the type resolver.
     * When given, these are used instead of {@link #withClass()}.
     * @return lexically referred applicable source classes
     */
    String[] with() default { "" };
}
