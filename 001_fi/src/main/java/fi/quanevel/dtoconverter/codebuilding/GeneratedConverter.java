/*
 * Contract of a compiled converter: convert turns from into to using the given call, and the
 * converter keeps a conversion count and receives the builder that produced it.
 */
package fi.quanevel.dtoconverter.codebuilding;

import fi.quanevel.dtoconverter.ConversionCall;
import fi.quanevel.dtoconverter.cache.Immutable;

public interface GeneratedConverter extends Immutable {
	void convert(Object from, Object to, ConversionCall call);
	
	void setAmountOfConversions( int amount );
	int getAmountOfConversions();
	
	void setCodeBuilder(CodeBuilder builder);
}
