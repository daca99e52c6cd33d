/*
 * Builds an expression fragment apart from the main code; being a ReadableType itself, a finished
 * fragment can be appended or used wherever a value is expected.
 */
package fi.quanevel.dtoconverter.codebuilding;

import fi.quanevel.dtoconverter.cache.Immutable;

public interface CodePartBuilder<T extends CodePartBuilder<T>> extends ReadableType<T> {
	T subBuilder(Class<?> returningType);
	
	T append(ReadableType<?> symbol);
	T append(java.lang.String str);
	
	CodeBuilder.Symbol<?> getUniqueSymbol(Class<?> type);
	
	<B extends Immutable, IT extends B> CodeBuilder.Helper<IT, ?> registerHelper(IT object, Class<B> asType);
}
