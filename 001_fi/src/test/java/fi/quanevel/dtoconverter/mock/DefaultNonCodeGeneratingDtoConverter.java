/*
 * Test converter whose createCodeBuilder returns null in place of a builder, so it has no builder
 * for code generation, matching its class comment.
 */
package fi.quanevel.dtoconverter.mock;

import fi.quanevel.dtoconverter.codebuilding.CodeBuilder;

/** Test converter that never generates code. */
public class DefaultNonCodeGeneratingDtoConverter extends DefaultDtoConverter {

	public DefaultNonCodeGeneratingDtoConverter(Object test) {
		super(test);
	}

	@Override
	protected CodeBuilder createCodeBuilder() {
		return null;
	}
}
