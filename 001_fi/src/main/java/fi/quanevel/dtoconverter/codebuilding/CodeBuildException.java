/*
 * Checked exception thrown when generating or compiling converter code fails, built from a
 * message, a cause or both.
 */
package fi.quanevel.dtoconverter.codebuilding;

public class CodeBuildException extends Exception {
	private static final long serialVersionUID = 5298356091839152838L;
	
	public CodeBuildException(Throwable cause) {
		super(cause);
	}
	
	public CodeBuildException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	public CodeBuildException(String msg) {
		super(msg);
	}
	
}
