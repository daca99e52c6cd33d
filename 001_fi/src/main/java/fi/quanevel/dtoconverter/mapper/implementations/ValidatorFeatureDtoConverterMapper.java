/*
 * Adds bean validation by attaching a Validator to the last property in a mapped property's path
 * whenever its conversion details request validation. The Validator is obtained lazily from the
 * supplied factory and then reused for every decorated property.
 */
package fi.quanevel.dtoconverter.mapper.implementations;

import fi.quanevel.dtoconverter.annotation.DtoConversionDetails;
import fi.quanevel.dtoconverter.mapper.ConversionScope;
import fi.quanevel.dtoconverter.mapper.DtoConversionMapperAdapter;
import fi.quanevel.dtoconverter.mapper.MappedProperty;
import fi.quanevel.dtoconverter.reflection.Property;

import java.util.List;

import javax.validation.Validator;
import javax.validation.ValidatorFactory;

/** Mapper to implement bean validation support. */
public class ValidatorFeatureDtoConverterMapper extends
        DtoConversionMapperAdapter {
    private ValidatorFactory validatorFactory;
    /**
     * volatile lets the double-checked lazy initialisation in getValidator publish the instance to
     * other threads.
     */
    private volatile Validator validator = null;

    /**
     * Constructor
     * @param validatorFactory Factory
     */
    public ValidatorFeatureDtoConverterMapper(
            ValidatorFactory validatorFactory) {
        this.validatorFactory = validatorFactory;
    }

    /** @return Validator */
    protected Validator getValidator() {
        // With a null factory this returns null, and decorate never needs a validator in that
        // case.
        if (validator == null && validatorFactory != null) {
            synchronized(this) {
                if (validator == null) {
                    validator = validatorFactory.getValidator();
                }
            }
        }
        return validator;
    }

    @Override
    public MappedProperty decorate(MappedProperty property, ConversionScope scope) {
        DtoConversionDetails details = property.getDetails();
        // Decoration needs a factory, conversion details and the validate flag; if any is missing,
        // the property passes through unchanged.
        if (validatorFactory != null && details != null && details.isValidate()) {
            return property.withProperty(property.getProperty().pathModified(
                new Property.PathModifier() {
                    public void apply(List<Property> path) {
                        // Only the leaf of the path is replaced, with a copy carrying the
                        // validator; the path must not be empty.
                        path.set(path.size() - 1, path.get(path.size() - 1)
                                .withValidator(getValidator()));
                    }
                }));
        }
        return property;
    }
}
