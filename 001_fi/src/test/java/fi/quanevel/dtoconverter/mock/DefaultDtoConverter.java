/*
 * Base test converter: it gives the test object to AbstractBaseDtoConverter as its only proxy
 * mapper and adds switchable diagnostics. With debug on, a javassist builder gets the debug flag,
 * and the code is printed after each successful generation. With failure reporting on, which is
 * the default, errors from generated code are printed before the base handling runs.
 */
package fi.quanevel.dtoconverter.mock;

import fi.quanevel.dtoconverter.AbstractBaseDtoConverter;
import fi.quanevel.dtoconverter.codebuilding.BaseGeneratedConverter;
import fi.quanevel.dtoconverter.codebuilding.CodeBuilder;
import fi.quanevel.dtoconverter.codebuilding.DefaultJavassistCodeBuilder;
import fi.quanevel.dtoconverter.codebuilding.GeneratedConverter;

/** Test converter using the @Mapping methods of the test object. */
public class DefaultDtoConverter extends AbstractBaseDtoConverter implements DebuggingMock {

	private final Object test;
	/**
	 * Both flags are volatile, so a value set by one thread is seen by threads that are
	 * converting.
	 */
	protected volatile boolean debug;
	protected volatile boolean failureReporting = true;

	public DefaultDtoConverter(Object test) {
		this.test = test;
	}

	@Override
	protected Object[] getProxyMappers() {
		return new Object[] {test};
	}

	@Override
	protected CodeBuilder createCodeBuilder() {
		CodeBuilder builder = super.createCodeBuilder();
		// Builders of other types get no debug flag.
		if (builder instanceof DefaultJavassistCodeBuilder) {
			((DefaultJavassistCodeBuilder) builder).setDebug(debug);
		}
		return builder;
	}

	@Override
	protected void handleCodeGenerationSuccess(CodeBuilder builder, String className) {
		if (debug) {
			System.out.println(BaseGeneratedConverter.codeToString(className, builder));
		}
	}

	@Override
	protected void handleGeneratedCodeExecutionError(GeneratedConverter converter, RuntimeException e) {
		if (failureReporting) {
			e.printStackTrace();
		}
		// The base handling runs in every case, whether or not the stack trace was printed.
		super.handleGeneratedCodeExecutionError(converter, e);
	}

	@Override
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	@Override
	public void setFailureReporting(boolean failureReporting) {
		this.failureReporting = failureReporting;
	}
}
