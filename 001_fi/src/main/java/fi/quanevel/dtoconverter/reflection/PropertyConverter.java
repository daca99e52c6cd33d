package fi.quanevel.dtoconverter.reflection;

import fi.quanevel.dtoconverter.ConversionCall;
import fi.quanevel.dtoconverter.cache.Immutable;
import fi.quanevel.dtoconverter.codebuilding.CodeBuildException;
import fi.quanevel.dtoconverter.codebuilding.CodeBuilder;
import fi.quanevel.dtoconverter.codebuilding.ReadableType;

/**
 * 
 * Interface used by converter actions to apply conversion.
 * 
 *
 */
public interface PropertyConverter extends Immutable {

    /**
     * Applies property or its contained object conversion from
     * a source to a target. Results the target object state.
     * 
     * @param sourceValue Current value of source object. Normally found from the {@link PropertyConversionContext#getFrom()} property.
     * @param fromProperty The actual from property. Normally same as what returned by {@link PropertyConversionContext#getFrom()}.
     * @param toProperty The actual toProperty. Normally same as what returned by {@link PropertyConversionContext#getTo()}.
     * @param context The current conversion context.
     * @param targetValue Current value of target object. Normally found from the {@link PropertyConversionContext#getTo()} property.
     * @param call The conversion call.
     * @return Target value (to be assigned to the to property). {@link ConvertAction} should assign this to targetProperty if necessary.
     */
    public Object applyConversion(Object sourceValue, TargetProperty fromProperty, TargetProperty toProperty, PropertyConversionContext context, Object targetValue, ConversionCall call);
    
    
    public boolean isCodeGenerationSupported(TargetProperty fromProperty, TargetProperty toProperty, PropertyConversionContext context);
    
    /**
     * Generates code to apply the conversion from the source to target.
     * 
     * @param toProperty The actual toProperty. Normally same as what returned by {@link PropertyConversionContext#getTo()}.
     * @param context The current conversion context.
     * @return Target value (to be assigned to the to property). {@link ConvertAction} should assign this to targetProperty if necessary.
     */
    public ReadableType<?> generateCode(CodeBuilder builder, ReadableType<?> sourceValueGetter, ReadableType<?> targetValueGetter, ReadableType<?> currentTargetValueGetter, TargetProperty fromProperty, TargetProperty toProperty, PropertyConversionContext context) throws CodeBuildException;
}
