package fi.quanevel.dtoconverter.mock;

/** Test converter whose diagnostic output can be switched. */
public interface DebuggingMock {
	/**
	 * When on, generated converter code is printed as it is built.
	 */
	void setDebug(boolean debug);

	/**
	 * This only controls printing of execution errors; the base error handling runs either way.
	 */
	void setFailureReporting(boolean failureReporting);
}
