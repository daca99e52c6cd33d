/*
 * CodeBuildException subtype carrying only a message, so it can be caught apart from other build
 * failures.
 */
package fi.quanevel.dtoconverter.codebuilding;

public class CodeBuildingNotImplemented extends CodeBuildException {
	private static final long serialVersionUID = -1324394799920408745L;

	public CodeBuildingNotImplemented(String msg) {
		super(msg);
	}

}
