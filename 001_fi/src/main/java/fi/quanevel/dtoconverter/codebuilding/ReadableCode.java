/*
 * Anything that renders itself as a snippet of Java source through getCode.
 */
package fi.quanevel.dtoconverter.codebuilding;

public interface ReadableCode {
	String getCode();
}
