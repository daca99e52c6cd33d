/*
 * Test converter that builds its own javassist code builder instead of taking the one from the
 * base class.
 */
package fi.quanevel.dtoconverter.mock;

import fi.quanevel.dtoconverter.codebuilding.CodeBuilder;
import fi.quanevel.dtoconverter.codebuilding.DefaultJavassistCodeBuilder;

/** Test converter that always generates code with javassist. */
public class DefaultCodeGeneratingDtoConverter extends DefaultDtoConverter {

	public DefaultCodeGeneratingDtoConverter(Object test) {
		super(test);
	}

	@Override
	protected CodeBuilder createCodeBuilder() {
		DefaultJavassistCodeBuilder builder = new DefaultJavassistCodeBuilder();
		// Debug is copied when the builder is created, so a later setDebug call does not reach a
		// builder that already exists.
		builder.setDebug(debug);
		return builder;
	}
}
