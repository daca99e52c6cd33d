/*
 * Base class for the converters that DefaultJavassistCodeBuilder compiles: it stores a conversion
 * count and the builder that produced the class, and turns that builder's code into readable
 * Java-like source for toString.
 */
package fi.quanevel.dtoconverter.codebuilding;

import fi.quanevel.dtoconverter.ConversionCall;

import java.util.regex.Pattern;

public abstract class BaseGeneratedConverter implements GeneratedConverter {
	private int amount;
	private CodeBuilder builder;
	
	public void setAmountOfConversions( int amount ) {
		this.amount = amount;
	}
	public int getAmountOfConversions() {
		return amount;
	}
	
	/**
	 * Renders the class as source: one public field per helper, the debug counter field when
	 * debugging is on, and the convert method whose body is indented by two more spaces.
	 */
	public static String codeToString(String className, CodeBuilder builder) {
		StringBuffer b = new StringBuffer();
		b.append("public static class ").append(className).append(" extends ").append(BaseGeneratedConverter.class.getCanonicalName()).append(" {\n");
		for (CodeBuilder.Helper<?, ?> h : builder.getHelpers()) {
			b.append("  public ").append(h.getType().getCanonicalName()).append(" ").append(h.getCode()).append(";\n");
		}
		if (builder instanceof DefaultJavassistCodeBuilder && ((DefaultJavassistCodeBuilder) builder).isDebug()) {
			b.append("  public int ").append(DefaultJavassistCodeBuilder.DBUG_STEP_SYMBOL_NAME).append(" = 0;\n");
		}
		// The placeholders are quoted below because $ is special in a regular expression.
		b.append("\n  public void convert( Object from, Object to, ").append(ConversionCall.class.getCanonicalName()).append(" call ) ");
		// Javassist refers to the method parameters as $1, $2 and $3
		b.append(
				builder.getDebugString()
				.replaceAll("\n", "\n  ")
				.replaceAll(Pattern.quote("$1"), "from")
				.replaceAll(Pattern.quote("$2"), "to")
				.replaceAll(Pattern.quote("$3"), "call")
			);
		b.append("\n}");
		return b.toString();
	}
	
	/**
	 * Falls back to the bare class name when no builder was set.
	 */
	public String toString() {
		if (builder != null) {
			return codeToString(getClass().getCanonicalName(), builder);
		} else {
			return getClass().getCanonicalName();
		}
	}
	
	public void setCodeBuilder(CodeBuilder builder) {
		this.builder = builder;
	}
}
