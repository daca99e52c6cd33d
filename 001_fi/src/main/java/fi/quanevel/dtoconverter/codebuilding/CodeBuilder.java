/*
 * Declares the operations for writing a converter method's source step by step: emitting text and
 * statements, opening and closing blocks, naming fresh variables, registering run-time objects as
 * helpers and finally compiling the text into a GeneratedConverter.
 */
package fi.quanevel.dtoconverter.codebuilding;

import fi.quanevel.dtoconverter.cache.Immutable;

import java.util.List;

public interface CodeBuilder extends ReadableCode {
	
	public static interface ReadableAndWritableType<Type extends ReadableType<Type>> extends ReadableType<Type>, WritableType {
		
	}
	
	public static interface Symbol<T extends Symbol<T>> extends ReadableAndWritableType<T> {
		java.lang.String getName();
	}
	
	public static interface WritableType extends Immutable {
		Class<?> getType();
		String getCode();
	}
	
	/**
	 * A value from the building phase made reachable from generated code; getValue returns that
	 * object.
	 */
	public static interface Helper<T, R extends ReadableType<R>> extends ReadableType<R> {
		T getValue();
	}
	
	CodePartBuilder<?> subBuilder(Class<?> returningType);
	
	/**
	 * Starts a loop that assigns each element of values to var.
	 */
	CodeBuilder forEach(ReadableType<?> values, WritableType var) throws CodeBuildException;
	
	<PB extends CodePartBuilder<PB>> CodeBuilder append(CodePartBuilder<PB> subBuilder);
	CodeBuilder append(ReadableCode symbol);
	CodeBuilder append(String str);
	
	CodeBuilder assign(WritableType target, ReadableType<?> from) throws CodeBuildException;
	CodeBuilder assign(WritableType target);
	/**
	 * Records target as declared without emitting code.
	 */
	CodeBuilder introduced(WritableType target);
	
	CodeBuilder nl();
	CodeBuilder beginBracket();
	CodeBuilder endBracket();
	
	Symbol<?> getUniqueSymbol(Class<?> type);
	
	<B, T extends B> Helper<T, ?> registerHelper(T object, Class<B> asType);
	List<? extends Helper<?, ?>> getHelpers();
	
	String getDebugString();
	GeneratedConverter buildConverter(String className) throws Exception;
}
