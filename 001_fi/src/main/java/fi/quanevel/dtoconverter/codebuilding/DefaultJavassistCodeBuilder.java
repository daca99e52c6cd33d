/*
 * Accumulates the Java source of a converter's convert body as text, then compiles it with
 * Javassist into a subclass of BaseGeneratedConverter. Callers emit statements through append,
 * assign and forEach, open and close blocks with beginBracket and endBracket, and ask for fresh
 * variable names with getUniqueSymbol. Objects the generated code needs at run time are registered
 * as helpers; each becomes a public field of the generated class and is filled in after
 * instantiation. Indentation, the set of declared names and an optional debug step counter are
 * shared across all emitting calls, so calls must come in the order the source should read.
 */
package fi.quanevel.dtoconverter.codebuilding;

import fi.quanevel.dtoconverter.ConversionCall;
import fi.quanevel.dtoconverter.cache.Immutable;
import fi.quanevel.dtoconverter.reflection.Property;
import fi.quanevel.dtoconverter.reflection.ReflectionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;

public class DefaultJavassistCodeBuilder implements CodeBuilder {
	/**
	 * Name of the int field the generated code assigns after each statement when debugging is on;
	 * buildConverter and codeToString both declare it.
	 */
	public final static String DBUG_STEP_SYMBOL_NAME = "__debug_step_";
	/**
	 * Counter shared by every symbol this builder names, so generated names never repeat within
	 * one builder, even across different types.
	 */
	private Integer id = 0;
	/**
	 * Number of currently open brackets; end closes them until it reaches zero.
	 */
	private int level = 0;
	
	private boolean debug = false;
	private int debugStep = 0;
	private StringBuffer code = new StringBuffer();
	private StringBuffer indent = new StringBuffer();
	/**
	 * Indentation waiting to be written: nl queues it and the next append flushes it, so a newline
	 * followed by nothing leaves no trailing spaces.
	 */
	private StringBuffer appendBeforeNext = new StringBuffer();
	private List<HelperImpl<?>> helpers = new ArrayList<HelperImpl<?>>();
	private boolean ended = false;
	/**
	 * Maps each registered object to its helper, so registering an equal object again reuses one
	 * field instead of adding another.
	 */
	private Map<Object, Helper<?, ?>> helpersByObject = new HashMap<Object, Helper<?,?>>();
	/**
	 * Names of symbols already declared in the generated code; the first assign of a symbol
	 * prefixes its type, later ones only assign.
	 */
	private Set<String> introducedSymbolNames = new HashSet<String>();
	/**
	 * Last string passed to append, inspected by nl to decide whether a debug step belongs after
	 * it.
	 */
	private String lastAppended;
	
	/**
	 * Helper for a null object: it renders as the literal null, is never added as a field, and
	 * refuses member access at build time with a CodeBuildException.
	 */
	protected static class NullHelper<T> extends HelperImpl<T> {
		protected NullHelper(Class<?> type) {
			super( null, null, type );
		}
		public java.lang.String getCode() {
			return "null";
		}
		public ReadableType<?> call(java.lang.String methodName, ReadableType<?>... params)
				throws CodeBuildException {
			throw new CodeBuildException("NullPointerException: Calling method "+methodName+" on null value!");
		}
		public ReadableAndWritableType<?> getField(java.lang.String fieldName)
				throws CodeBuildException {
			throw new CodeBuildException("NullPointerException: Calling field "+fieldName+" on null value!");
		}
		public HelperImpl<T> canNotBeNull() throws CodeBuildException {
			throw new CodeBuildException("Can not say that Null could not be null!");
		}
		public boolean mayBeNull() {
			return true;
		}
	}
	
	/**
	 * Run-time object exposed to generated code through a public field named by its symbol; type
	 * is the declared field type, which may be a supertype of the object's class.
	 */
	protected static class HelperImpl<T> extends ReadableType.AbstractReadableType<HelperImpl<T>> implements Helper<T, HelperImpl<T>> {
		private Symbol<?> symbol;
		private T object;
		private Class<?> type;
		
		protected HelperImpl(Symbol<?> symbol, T object, Class<?> type) {
			this.symbol = symbol;
			this.object = object;
			this.type = type;
			// Only NullHelper may hold null; every other helper stands for a real field value,
			// which is why mayBeNull reports false.
			if (object == null && !(this instanceof NullHelper)) {
				throw new IllegalStateException("Null helper object");
			}
		}

		public T getValue() {
			return object;
		}
		public java.lang.String getCode() {
			return this.symbol.getCode();
		}
		public Class<?> getType() {
			return type;
		}
		public Symbol<?> getSymbol() {
			return symbol;
		}
		public boolean mayBeNull() {
			return false;
		}
		public HelperImpl<T> canNotBeNull() throws CodeBuildException {
			return this;
		}
		@Override
		protected HelperImpl<T> copy() throws CodeBuildException {
			return new HelperImpl<T>(symbol, object, type);
		}
	}
	
	/**
	 * Plain variable name with a Java type; its code is the name itself.
	 */
	protected static class SymbolImpl extends ReadableType.AbstractReadableType<SymbolImpl> implements Symbol<SymbolImpl> {
		private java.lang.String name;
		private Class<?> type;
		
		public SymbolImpl(java.lang.String name, Class<?> type) {
			this.name = name;
			this.type = type;
		}

		public java.lang.String getName() {
			return name;
		}
		public java.lang.String getCode() {
			return getName();
		}
		public Class<?> getType() {
			return type;
		}
		@Override
		protected SymbolImpl copy() throws CodeBuildException {
			return new SymbolImpl(name, type);
		}
		
	}
	
	/**
	 * Opens the method body at once, so the code starts with " {" and level is 1; getCode closes
	 * it.
	 */
	public DefaultJavassistCodeBuilder() {
		beginBracket();
	}
	
	public CodeBuilder append(String str) {
		if (ended) {
			throw new IllegalStateException("Appending code to already read CodeBuilder!");
		}
		// Pending indentation from the previous nl goes out first and is then cleared, so it is
		// written once.
		if (appendBeforeNext.length() > 0) {
			code.append(appendBeforeNext.toString());
			appendBeforeNext = new StringBuffer();
		}
		code.append(str);
		lastAppended = str;
		return this;
	}
	
	/**
	 * Produces a statement such as __debug_step_ = 3; with a counter that rises by one per call,
	 * so the field's value after a run tells how many steps were reached.
	 */
	private String generateDebugStep() {
		return DBUG_STEP_SYMBOL_NAME+" = "+(++debugStep)+";";
	}
	
	/**
	 * Closes every bracket still open, including the one from the constructor.
	 */
	public void end() {
		if (!ended) {
			while( level > 0 ) {
				endBracket();
			}
		}
	}
	
	/**
	 * Compiles the accumulated body into a new class extending BaseGeneratedConverter and
	 * implementing GeneratedConverter, creates an instance and injects the helper objects into it.
	 */
	public GeneratedConverter buildConverter( String className ) throws NotFoundException, CannotCompileException, InstantiationException, IllegalAccessException {
		ClassPool pool = ClassPool.getDefault();
		CtClass ifClz = pool.get(GeneratedConverter.class.getCanonicalName());
		CtClass baseClz = pool.get(BaseGeneratedConverter.class.getCanonicalName());
		CtClass generated = pool.makeClass( className, baseClz );
		CtClass objType = pool.get("java.lang.Object");
		CtClass callType = pool.get(ConversionCall.class.getCanonicalName());
		CtMethod m = new CtMethod( CtClass.voidType, "convert", new CtClass[]{objType, objType, callType}, generated );

		generated.addInterface( ifClz );
		// Fields must exist before setBody compiles, because the body refers to helpers by their
		// symbol names; each field uses the helper's registered type.
		for( HelperImpl<?> helper : helpers ) {
			CtClass type = pool.get(helper.getType().getCanonicalName());
			CtField field = new CtField( type, helper.getSymbol().getName(), generated );
			field.setModifiers( Modifier.PUBLIC );
			generated.addField( field );
		}
		// The generated statements assign to the debug counter, so its field has to be declared
		// too.
		if (isDebug()) {
			CtClass type = pool.get( int.class.getCanonicalName() );
			CtField field = new CtField( type, DBUG_STEP_SYMBOL_NAME, generated );
			field.setModifiers( Modifier.PUBLIC );
			generated.addField( field );
		}
		// getCode closes all open brackets first, so the body passed here is a complete block.
		m.setBody( getCode() );
		generated.addMethod(m);
		// The builder is kept so the converter's toString can print the generated source.
		GeneratedConverter generatedConverterObj = (GeneratedConverter)generated.toClass().newInstance();
		generatedConverterObj.setCodeBuilder(this);

		Map<String,Property> publicProperties = Property.mapForClass(generatedConverterObj.getClass());
		// Helper fields start out null; each is set here by name, through reflection, to its
		// registered object.
		for( HelperImpl<?> helper : helpers ) {
			publicProperties.get(helper.getSymbol().getName()).set(generatedConverterObj, helper.getValue());
		}
		return generatedConverterObj;
	}
	
	/**
	 * Simple class name with each [] turned into Array, e.g. int[][] gives intArrayArray.
	 */
	public static String getSimpleName( Class<?> clz ) {
		return clz.getSimpleName().replaceAll("\\[\\]", "Array");
	}
	
	/**
	 * Builds a name from the type's simple name with a lowercase first letter plus the shared
	 * counter, e.g. String with the counter at 4 gives string4. Returns null when the simple name
	 * is empty, as for anonymous classes.
	 */
	public SymbolImpl getUniqueSymbol(Class<?> type) {
		StringBuffer b = new StringBuffer();
		String simpleName = getSimpleName(type);
		if (simpleName.length() < 1) {
			return null;
		}
		b
			.append(simpleName.substring(0,1).toLowerCase())
			.append(simpleName.substring(1))
		;
		return new SymbolImpl(b.append(id++).toString(), type);
	}
	
	public boolean isDebug() {
		return debug;
	}
	
	public void setDebug(boolean debug) {
		// The constructor has already written the opening brace, so code is never empty here and
		// debugging, once enabled, can not be turned off. Enabling it later leaves earlier
		// statements without step markers.
		if (this.debug && !debug && code.length() > 0) {
			throw new IllegalStateException("Can not disable debugging when code has aleady generated!");
		}
		this.debug = debug;
	}
	
	public String toString() {
		return code.toString();
	}
	
	/**
	 * Returns a field-backed helper for o, reusing the one made for an equal object; a null object
	 * yields a NullHelper that adds no field.
	 */
	public <B, T extends B> Helper<T, ?> registerHelper(T o, Class<B> asType) {
		if (o == null) {
			return new NullHelper<T>(asType);
		}
		if (helpersByObject.containsKey(o)) {
			return (Helper<T,?>)helpersByObject.get(o);
		}
		// Names the field after the object's own class; if that name is empty, as for an anonymous
		// class, the declared type is used instead.
		Symbol<?> helperSymbol = getUniqueSymbol(o.getClass());
		if (helperSymbol == null) {
			helperSymbol = getUniqueSymbol(asType);
			if (helperSymbol == null) {
				throw new IllegalStateException("Null helper symbol for class "+asType);
			}
		}
		// The field is typed asType rather than the object's class, so an object of an anonymous
		// class still gets a field whose type can be named in source.
		HelperImpl<T> helper = new HelperImpl<T>(helperSymbol, o, asType);
		helpers.add( helper );
		helpersByObject.put(o, helper);
		return helper;
	}
	
	public List<? extends Helper<?, ?>> getHelpers() {
		return helpers;
	}
	
	/**
	 * Rebuilds the indentation from level after endBracket has discarded it: two spaces per open
	 * bracket.
	 */
	private StringBuffer getIndent() {
		if (indent == null) {
			indent = new StringBuffer();
			for (int i = 0; i < level; i++) {
				indent.append("  ");
			}
		}
		return indent;
	}
	
	/**
	 * Ends the current line. In debug mode, a statement or block opening (last appended text
	 * ending in ; or {) is followed by a step marker on the same line, and the next line's
	 * indentation is queued rather than written.
	 */
	public CodeBuilder nl() {
		if (isDebug() && lastAppended != null) {
			String trimmed = lastAppended.trim();
			if (trimmed.endsWith(";") || trimmed.endsWith("{")) {
				// Written directly instead of through append, so lastAppended is not replaced by
				// the marker.
				code.append(generateDebugStep());
			}
		}
		append("\n");
		appendBeforeNext.append(getIndent().toString());
		return this;
	}
	
	/**
	 * Raises level first, so the lines inside get one more indent step; the " {" lets nl add a
	 * debug marker after it.
	 */
	public CodeBuilder beginBracket() {
		level++;
		indent.append("  ");
		return append(" {").nl();
	}
	
	/**
	 * Discards the queued indentation and writes its own, one step shallower, before the closing
	 * brace; e.g. going from level 2 to 1 writes two spaces then }.
	 */
	public CodeBuilder endBracket() {
		level--;
		indent = null;
		code.append(getIndent().toString()).append("}");
		appendBeforeNext = new StringBuffer();
		return nl();
	}

	public String getDebugString() {
		return code.toString();
	}

	public CodeBuilder append(ReadableCode symbol) {
		return append(symbol.getCode());
	}

	public <PB extends CodePartBuilder<PB>> CodeBuilder append(CodePartBuilder<PB> subBuilder) {
		return append(subBuilder.getCode());
	}

	public CodePartBuilder<?> subBuilder(Class<?> returningType) {
		return new DefaultCodePartBuilder(this, returningType);
	}

	/**
	 * Emits target = from; after a type check. When from can not be assigned directly, its unboxed
	 * or boxed form is tried (an Integer source for an int target is unboxed); if neither fits, a
	 * CodeBuildException is thrown.
	 */
	public CodeBuilder assign(WritableType target, ReadableType<?> from) throws CodeBuildException {
		if (!(target.getType().isAssignableFrom(from.getType()))) {
			boolean resolved = false;
			if (target.getType().isPrimitive() && !from.getType().isPrimitive()) {
				ReadableType<?> unboxed = from.unboxed();
				if (target.getType().isAssignableFrom(unboxed.getType())) {
					from = unboxed;
					resolved = true;
				}
				
			}
			if (!target.getType().isPrimitive() && from.getType().isPrimitive()) {
				ReadableType<?> boxed = from.boxed();
				if (target.getType().isAssignableFrom(boxed.getType())) {
					from = boxed;
					resolved = true;
				}
			}
			if (!resolved) {
				throw new CodeBuildException("Trying to set value "+ from +" to "+target+". Incompatible types!");
			}
		}
		// The first assignment to a symbol declares it with its canonical type name, e.g.
		// java.lang.String string2 = ...; later assignments reuse the bare name.
		if (target instanceof Symbol<?> && !introducedSymbolNames.contains(((Symbol<?>) target).getName())) {
			append( target.getType().getCanonicalName() ).append(" ");
			introducedSymbolNames.add(((Symbol<?>) target).getName());
		}
		append(target.getCode());
		// A null literal can not go into a primitive, so the type's default value code is written
		// instead.
		if (target.getType().isPrimitive() && from instanceof ReadableType.Null) {
			append(" = ").append(ReflectionUtil.getDefaultCodeValueForType(target.getType()));
		} else {
			append(" = ").append(from);
		}
		return append(";").nl();
	}
	
	/**
	 * Emits the declaration or assignment of target to its type's default value, following the
	 * same first-declaration rule as assign above.
	 */
	public CodeBuilder assign(WritableType target) {
		if (target instanceof Symbol<?> && !introducedSymbolNames.contains(((Symbol<?>) target).getName())) {
			append( target.getType().getCanonicalName() ).append(" ");
			introducedSymbolNames.add(((Symbol<?>) target).getName());
		}
		append(target.getCode());
		append(" = ").append(ReflectionUtil.getDefaultCodeValueForType(target.getType()));
		return append(";").nl();
	}
	
	/**
	 * Marks a symbol as already declared without emitting anything, so later assign calls do not
	 * redeclare it.
	 */
	public CodeBuilder introduced(WritableType target) {
		if (target instanceof Symbol<?> && !introducedSymbolNames.contains(((Symbol<?>) target).getName())) {
			introducedSymbolNames.add(((Symbol<?>) target).getName());
		}
		return this;
	}

	/**
	 * Closes every open bracket before returning; with nothing emitted between calls, a repeated
	 * call returns the same text because level is already zero.
	 */
	public String getCode() {
		if( !ended ) {
			end();
		}
		return code.toString();
	}

	/**
	 * Collects an expression in its own buffer rather than the builder's; the text reaches the
	 * builder only when the part is appended. Symbols and helpers still come from the enclosing
	 * builder, so names stay unique and helpers still become fields.
	 */
	private static class DefaultCodePartBuilder extends ReadableType.AbstractReadableType<DefaultCodePartBuilder> implements CodePartBuilder<DefaultCodePartBuilder> {
		private DefaultJavassistCodeBuilder builder = null;
		private boolean ended = false;
		private Class<?> type;
		private StringBuffer code = new StringBuffer();

		public DefaultCodePartBuilder(DefaultJavassistCodeBuilder builder, Class<?> returningType) {
			this.builder = builder;
			this.type = returningType;
		}

		public Class<?> getType() {
			if (!ended) {
				end();
			}
			return type;
		}
		
		public void end() {
			ended = true;
		}
		
		public java.lang.String getCode() {
			return code.toString();
		}

		public DefaultCodePartBuilder subBuilder(Class<?> returningType) {
			return new DefaultCodePartBuilder(builder, returningType);
		}

		public DefaultCodePartBuilder append(ReadableType<?> code) {
			return append(code.getCode());
		}
		
		public DefaultCodePartBuilder append(java.lang.String str) {
			code.append(str);
			return this;
		}

		public Symbol<?> getUniqueSymbol(Class<?> type) {
			return builder.getUniqueSymbol(type);
		}

		public <B extends Immutable, T extends B> Helper<T, ?> registerHelper(T object, Class<B> asType) {
			return builder.registerHelper(object, asType);
		}

		/**
		 * The copy shares this part's buffer, so text appended through either one shows up in
		 * both.
		 */
		@Override
		protected DefaultCodePartBuilder copy() throws CodeBuildException {
			DefaultCodePartBuilder builder = new DefaultCodePartBuilder(this.builder, type);
			builder.code = code;
			builder.ended = ended;
			return builder;
		}
	}
	
	/**
	 * Opens a loop over an array or Collection and assigns each element to var as the first
	 * statement of the loop body. The body's bracket is left open, so the caller emits the body
	 * and must call endBracket.
	 */
	public CodeBuilder forEach(ReadableType<?> values, WritableType var) throws CodeBuildException {
		// Arrays use an index loop bounded by the length field; e.g. with an index symbol named
		// int7, var is assigned values[int7].
		if (values.getType().isArray()) {
			Symbol<?> iSymbol = getUniqueSymbol(int.class);
			return 
				append("for( int ").append(iSymbol).append(" = 0; ").append(iSymbol).append(" < ").append(values.getField("length")).append("; ++").append(iSymbol).append(" )")
				.beginBracket()
				.assign(var, subBuilder(values.getType().getComponentType()).append(values).append("[").append(iSymbol).append("]"))
			;
		} else if (Collection.class.isAssignableFrom(values.getType())) {
			// Collections are walked with an Iterator symbol; the result of next() is cast to
			// var's type because it is an Object.
			Symbol<?> iterator = getUniqueSymbol(Iterator.class);
			return 
				assign(iterator, values.call("iterator"))
				.append("while( ").append(iterator.canNotBeNull().call("hasNext")).append(" )")
				.beginBracket()
				.assign(var, iterator.canNotBeNull().call("next").cast(var.getType()))
			;
		} else {
			// Any other type can not be iterated and is rejected.
			throw new CodeBuildException("Can not iterate over "+values);
		}
	}
	
}
