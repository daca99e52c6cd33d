/*
 * Picks the Hibernate-aware converter to test from the implementation type passed to the
 * constructor.
 */
package fi.quanevel.dtoconverter;

import fi.quanevel.dtoconverter.codebuilding.CodeBuilder;
import fi.quanevel.dtoconverter.mock.DefaultCodeGeneratingDtoConverterWithHibernate;
import fi.quanevel.dtoconverter.mock.DefaultDtoConverterWithHibernate;

public abstract class AbstractWithHibernateTest extends AbstractDtoConverterTest {
    public AbstractWithHibernateTest(final ImplementationType testedConverter) {
        super(testedConverter);
    }

    protected AbstractDtoConverterImpl createConverter(final ImplementationType type) {
        switch (type) {
        case CODE_GENERATING:
            return new DefaultCodeGeneratingDtoConverterWithHibernate(this);

        case NON_CODE_GENERATING:
            // The non-code-generating variant is the default converter with createCodeBuilder
            // overridden.
            return new DefaultDtoConverterWithHibernate(this) {
                // no code builder: conversions run without generated code
                @Override
                protected CodeBuilder createCodeBuilder() {
                    return null;
                }
            };
        // Any other type gets the default Hibernate converter with no override.
        default:
            return new DefaultDtoConverterWithHibernate(this);
        }
    }
}
