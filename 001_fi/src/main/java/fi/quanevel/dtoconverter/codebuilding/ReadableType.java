/*
 * Models Java expressions as typed values that can be written back out as source text and combined
 * into larger expressions through reflection. Each value reports its static Class and its source
 * text via getCode. The shared base class checks method calls, field reads, boxing, unboxing and
 * casts against reflected members, and wraps the receiver in Method, SymbolField, Constructor or
 * CastedType nodes, so getCode recurses down the resulting tree. Literal leaves cover strings,
 * string arrays, ints, doubles, booleans, class literals, an empty Object array and typed nulls.
 * Nullability is tracked per node: reference values start as possibly null and must be replaced by
 * non-null copies from canNotBeNull before any method or field can be reached through them.
 */
package fi.quanevel.dtoconverter.codebuilding;

import fi.quanevel.dtoconverter.reflection.ReflectionUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * A readable code typed object.
 *
 * @param <Type> the actual type.
 */
public interface ReadableType<Type extends ReadableType<Type>> extends ReadableCode {

    /**
     * @return the type of the object calculated from this readable code.
     */
    public abstract Class<?> getType();

    /**
     * Call a method. Called object must not be null.
     *
     * @param methodName the name of the method to call.
     * @param params the parameters for the call.
     * @return a new ReadableType describing the result of the method call.
     */
    public abstract ReadableType<?> call(final java.lang.String methodName,
            final ReadableType<?>... params) throws CodeBuildException;

    /**
     * Get a field.  Called object must not be null.
     *
     * @param fieldName the field name.
     * @return a new ReadableType describing the referred field.
     */
    public abstract CodeBuilder.ReadableAndWritableType<?> getField(final java.lang.String fieldName) throws CodeBuildException;

    /**
     * @return the ReadableType cast to the given class.
     */
    public abstract ReadableType<?> cast(Class<?> to) throws CodeBuildException;

    /**
     * @return the ReadableType in boxed form.
     */
    public abstract ReadableType<?> boxed() throws CodeBuildException;

    /**
     * @return the ReadableType in unboxed form.  Object must not be null.
     */
    public abstract ReadableType<?> unboxed() throws CodeBuildException;

    /**
     * @return whether this object may be null.
     */
    public abstract boolean mayBeNull();

    /**
     * Create a new ReadbleType describing this known not to be null.
     *
     * @return a target object.
     * @throws CodeBuildException
     */
    public abstract Type canNotBeNull() throws CodeBuildException;

    /**
     * Shared base for all nodes; the self type parameter lets canNotBeNull and copy return the
     * concrete subclass. Subclasses supply getType, getCode and copy, and every other operation
     * here is built on those three.
     */
    public static abstract class AbstractReadableType<Type extends AbstractReadableType<Type>>
            implements ReadableType<Type> {
        protected AbstractReadableType() {
            super();
        }

        /**
         * Starts true and is cleared only on a copy made by canNotBeNull, so the node that was
         * asked keeps its own nullability. It is read only for non-primitive types, and subclasses
         * that override mayBeNull ignore it entirely.
         */
        private boolean isNullable = true;

        @Override
        public ReadableType<?> call(final java.lang.String methodName, final ReadableType<?>... params) throws CodeBuildException {
            // A receiver that may be null is refused, so a reference-typed result of call or
            // getField, which is nullable by default, must go through canNotBeNull before another
            // call is chained on it.
            if (mayBeNull()) {
                throw new CodeBuildException("Calling method " + methodName + " of " + this + " that may be null!");
            }
            // The method is looked up by the static types of the argument nodes in order; for
            // example, arguments given as an Integer node and a String node search for a method
            // taking int and java.lang.String.
            List<Class<?>> paramTypes = new ArrayList<Class<?>>();
            for (ReadableType<?> r : params) {
                paramTypes.add(r.getType());
            }
            java.lang.reflect.Method actualMethod;
            try {
                actualMethod = ReflectionUtil.getMethodByNameAndParamTypes(getType(), methodName, paramTypes);
            } catch (NoSuchMethodException e) {
                // The message lists the searched parameter types by canonical name; a null entry
                // appears as the text null, because StringBuffer.append renders a null string that
                // way.
                StringBuffer paramsStr = new StringBuffer();
                for (Class<?> clz : paramTypes) {
                    if (paramsStr.length() > 0) {
                        paramsStr.append(", ");
                    }
                    paramsStr.append(clz == null ? null : clz.getCanonicalName());
                }
                throw new CodeBuildException("Method " + getType() + "." + methodName + "(" + paramsStr.toString() + ") not found.", e);
            }
            // The new node keeps this node as its source and the argument nodes as its parameters,
            // and takes its type from the reflected method's return type.
            return new Method(this, actualMethod, params);
        }

        @Override
        public CodeBuilder.ReadableAndWritableType<?> getField(final java.lang.String fieldName) throws CodeBuildException {
            if (mayBeNull()) {
                throw new CodeBuildException("Getting field " + fieldName + " of " + this + " that may be null!");
            }
            Field javaField = null;
            Class<?> srcType = getType();
            // Arrays expose length through the language and not as a reflected field, so
            // Class.getField would not find it; the node is built directly with type int.
            if (srcType.isArray() && "length".equals(fieldName)) {
                // Special case for array length field.
                return new SymbolField(this, "length", int.class);
            }
            try {
                // Class.getField finds only public fields, declared or inherited, and the
                // resulting node takes the field's declared type.
                javaField = srcType.getField(fieldName);
            } catch (SecurityException e) {
                throw new CodeBuildException("Field " + fieldName + " not accessable from " + getType(), e);
            } catch (NoSuchFieldException e) {
                throw new CodeBuildException("Field " + fieldName + " not found from " + getType(), e);
            }
            return new SymbolField(this, javaField);
        }

        @Override
        public java.lang.String toString() {
            // Used inside the error messages above, so it renders the full expression, which
            // recurses through every nested node.
            return getClass().getSimpleName() + ": " + getType().getCanonicalName() + " " + getCode();
        }

        @Override
        public ReadableType<?> boxed() throws CodeBuildException {
            Class<?> myType = getType();
            // A primitive is boxed by wrapping it in a call to the boxed class's constructor that
            // takes the primitive as its only argument; if this node's code is 5 and that class is
            // C, the result renders as new C( 5 ) and is never null.
            if (myType.isPrimitive()) {
                Class<?> boxedType = ReflectionUtil.getBoxedClassForPrimitive(myType);
                try {
                	return new Constructor(boxedType.getConstructor(myType), this);
                } catch (SecurityException e) {
                    throw new CodeBuildException("No accessable boxing constructor for unboxed type " + myType + " found from class " + boxedType, e);
                } catch (NoSuchMethodException e) {
                    throw new CodeBuildException("No boxing constructor for unboxed type " + myType + " found from class " + boxedType, e);
                }

            } else {
                // References are already boxed and are returned unchanged, nullability included.
                return this;
            }
        }

        @Override
        public ReadableType<?> unboxed() throws CodeBuildException {
            Class<?> myType = getType();
            // A primitive needs no conversion, so a non-null copy is returned.
            if (myType.isPrimitive()) {
                return canNotBeNull();
            } else {
                // Only a type for which ReflectionUtil reports a primitive can be unboxed, and
                // only when it is known to be non-null. The unboxing method that ReflectionUtil
                // names is called with no arguments, and its result is marked non-null.
                if (ReflectionUtil.getPrimitiveForBoxedType(myType) == null) {
                    throw new CodeBuildException("Can not unbox object of class " + myType + "!");
                } else if (mayBeNull()) {
                    throw new CodeBuildException("Unboxing of " + this + " that may be null!");
                } else {
                    return call(ReflectionUtil.getUnboxingMethodNameForBoxingClass(myType)).canNotBeNull();
                }
            }
        }

        @Override
        public ReadableType<?> cast(final Class<?> to) throws CodeBuildException {
            if (ReadableType.class.isAssignableFrom(to)) {
                // Cast internal API class is a bug.
                throw new CodeBuildException("LogicalError");
            }
            // Cases are tried in order: an identical type returns this, a primitive-to-primitive
            // cast becomes a plain cast expression, and anything else is boxed first and then
            // matched against the target.
            if (to == getType()) {
                return this;
            } else if (getType().isPrimitive() && to.isPrimitive()) {
                return new CastedType(this, to);
            } else {
                ReadableType<?> thisBoxed = boxed();
                // For example, an int node cast to the class that boxed() produces for int returns
                // the boxing constructor node itself, with no cast text.
                if (to == thisBoxed.getType()) {
                    return thisBoxed;
                } else if (to.isPrimitive()) {
                    // Every reference-to-primitive path ends in unboxed, so a receiver that may be
                    // null makes it throw; call canNotBeNull first when the value is known to be
                    // present.
                    if (ReflectionUtil.isAssignableFrom(to, thisBoxed.getType())) {
                        return thisBoxed.unboxed();
                    } else {
                        // Cast to the boxed form of the target primitive and unbox.
                        return thisBoxed.cast(ReflectionUtil.getBoxedClassForPrimitive(to)).unboxed();
                    }
                } else {
                    // A reference target gets a cast around the boxed value; for example, an int
                    // node x cast to Object renders as ( (java.lang.Object) new C( x ) ), where C
                    // is the boxed class.
                    return new CastedType(thisBoxed, to);
                }
            }
        }

        @Override
        public boolean mayBeNull() {
            // The type check overrides the flag, so a primitive node is never reported as
            // nullable, even before canNotBeNull.
            if (getType().isPrimitive()) {
                // Primitive values can not be null.
                return false;
            } else {
                return isNullable;
            }
        }

        @Override
        public Type canNotBeNull() throws CodeBuildException {
            // Works on a copy so that a node referenced elsewhere keeps its state. The cast is
            // needed because a private field cannot be reached through the type variable Type.
            Type copy = copy();
            ((AbstractReadableType<?>) copy).isNullable = false;
            return copy;
        }

        /**
         * Create a copy of this object.
         *
         * @return a new instance of the object.
         * @throws CodeBuildException if copy fails.
         */
        protected abstract Type copy() throws CodeBuildException;
    }

    /**
     * String literal node that is never null, so canNotBeNull returns this; a typed null of String
     * is available separately as NULL.
     */
    public static class String extends AbstractReadableType<String> {

        public static final Null NULL = new Null(java.lang.String.class);

        public static final String EMPTY = new String("");

        /**
         * The expression "" + (Object) null concatenates to the four characters null, so this
         * constant renders as a quoted string literal, not as the null keyword.
         */
        public static final String FOR_NULL = new String("" + (Object) null);

        private java.lang.String value;

        public String(java.lang.String value) {
            super();
            this.value = value;
        }

        @Override
        public java.lang.String getCode() {
            return build(value);
        }

        /**
         * Escapes a string to be able have it written inside code read in Java.
         *
         * @param value the string to escape. May be null.
         *
         * @return the escaped string as String constant.
         */
        public static java.lang.String build(final java.lang.String value) {
            // A null value renders as the keyword null. Backslashes are doubled first, so the
            // backslashes added later for quotes and line breaks are not doubled again; the text
            // a, quote, b comes out as a quoted literal holding a, backslash, quote, b. Only
            // backslash, double quote, newline and carriage return are rewritten.
            if (value == null) {
                return "null";
            } else {
                return "\"" + value.replace("\\", "\\\\")
                        .replace("\"", "\\\"")
                        .replace("\n", "\\n").replace("\r", "\\r") + "\"";
            }
        }

        @Override
        public Class<?> getType() {
            return java.lang.String.class;
        }

        @Override
        protected String copy() throws CodeBuildException {
            return new String(value);
        }

        @Override
        public boolean mayBeNull() {
            return false;
        }

        @Override
        public String canNotBeNull() throws CodeBuildException {
            return this;
        }
    }

    /**
     * Array literal of strings whose elements are escaped one by one with String.build.
     */
    public static class StringArray extends AbstractReadableType<StringArray> {

        public static final Null NULL = new Null(java.lang.String[].class);

        public static final StringArray EMPTY = new StringArray(new java.lang.String[0]);

        private java.lang.String[] value;

        public StringArray(java.lang.String[] value) {
            super();
            this.value = value;
        }

        @Override
        public java.lang.String getCode() {
            // For elements a and null the output is new java.lang.String[] {"a", null}, and an
            // empty array gives new java.lang.String[] {}.
            StringBuffer b = new StringBuffer().append("new java.lang.String[] {");

            boolean first = true;
            for (java.lang.String val : value) {
                if (!first) {
                    b.append(", ");
                }
                b.append(String.build(val));
                first = false;
            }
            return b.append("}").toString();
        }

        @Override
        public Class<?> getType() {
            return java.lang.String[].class;
        }

        @Override
        protected StringArray copy() throws CodeBuildException {
            // The copy shares the same array, so later changes to that array show in both nodes.
            return new StringArray(value);
        }

        @Override
        public boolean mayBeNull() {
            return false;
        }

        @Override
        public StringArray canNotBeNull() throws CodeBuildException {
            return this;
        }
    }

    /**
     * Renders the fixed expression new Object[0] and holds no state, so one shared INSTANCE serves
     * every use and copy hands that instance back.
     */
    public static class EmptyObjectArray extends AbstractReadableType<EmptyObjectArray> {

        public static final EmptyObjectArray INSTANCE = new EmptyObjectArray();

        protected EmptyObjectArray() {
            super();
        }

        @Override
        public java.lang.String getCode() {
            return "new Object[0]";
        }

        @Override
        public Class<?> getType() {
            return Object[].class;
        }

        @Override
        protected EmptyObjectArray copy() throws CodeBuildException {
            // Return always the same.
            return this;
        }

        @Override
        public boolean mayBeNull() {
            return false;
        }

        @Override
        public EmptyObjectArray canNotBeNull() throws CodeBuildException {
            return this;
        }
    }

    /**
     * Int literal node; getType reports the primitive int, so boxing and casting treat it as a
     * primitive, and getCode writes the decimal form, with -3 giving -3.
     */
    public static class Integer extends AbstractReadableType<Integer> {

        public static final Null NULL = new Null(java.lang.Integer.class);

        public static final Integer ZERO = new Integer(0);

        private int value;

        public Integer(int value) {
            super();
            this.value = value;
        }

        @Override
        public java.lang.String getCode() {
            return "" + value;
        }

        @Override
        public Class<?> getType() {
            return int.class;
        }

        @Override
        protected Integer copy() throws CodeBuildException {
            return new Integer(value);
        }

        @Override
        public boolean mayBeNull() {
            return false;
        }

        @Override
        public Integer canNotBeNull() throws CodeBuildException {
            return this;
        }
    }

    /**
     * Double literal node; getCode uses Java's string conversion of double, so ZERO renders as
     * 0.0, which reads back as a double literal.
     */
    public static class Double extends AbstractReadableType<Double> {

        public static final Null NULL = new Null(java.lang.Double.class);

        public static final Double ZERO = new Double(0.0);

        private double value;

        public Double(double value) {
            super();
            this.value = value;
        }

        @Override
        public java.lang.String getCode() {
            return "" + value;
        }

        @Override
        public Class<?> getType() {
            return double.class;
        }

        @Override
        protected Double copy() throws CodeBuildException {
            return new Double(value);
        }

        @Override
        public boolean mayBeNull() {
            return false;
        }

        @Override
        public Double canNotBeNull() throws CodeBuildException {
            return this;
        }
    }

    /**
     * Class literal node whose own type is java.lang.Class; for java.util.List the code is
     * java.util.List.class.
     */
    public static class CanonicalClass extends AbstractReadableType<CanonicalClass> {
        private java.lang.String canonicalName;

        public CanonicalClass(Class<?> clz) {
            super();
            // Any dollar sign left in the canonical name is replaced with a dot before it is
            // stored.
            canonicalName = clz.getCanonicalName().replace("$", ".");
        }

        /**
         * Takes a name that has already been processed, which lets copy skip the replacement.
         */
        protected CanonicalClass(java.lang.String canonicalName) {
            super();
            this.canonicalName = canonicalName;
        }

        @Override
        public java.lang.String getCode() {
            return canonicalName + ".class";
        }

        @Override
        public Class<?> getType() {
            return Class.class;
        }

        @Override
        protected CanonicalClass copy() throws CodeBuildException {
            return new CanonicalClass(canonicalName);
        }

        @Override
        public boolean mayBeNull() {
            return false;
        }

        @Override
        public CanonicalClass canNotBeNull() throws CodeBuildException {
            return this;
        }
    }

    /**
     * Boolean literal rendered as the keyword true or false, with primitive type boolean.
     */
    public static class Boolean extends AbstractReadableType<Boolean> {

        public static final Null NULL = new Null(java.lang.Boolean.class);

        public static final Boolean TRUE = new Boolean(true);

        public static final Boolean FALSE = new Boolean(false);

        private boolean value;

        public Boolean(boolean value) {
            super();
            this.value = value;
        }

        @Override
        public java.lang.String getCode() {
            return value ? "true" : "false";
        }

        @Override
        public Class<?> getType() {
            return boolean.class;
        }

        @Override
        protected Boolean copy() throws CodeBuildException {
            return new Boolean(value);
        }

        @Override
        public boolean mayBeNull() {
            return false;
        }

        @Override
        public Boolean canNotBeNull() throws CodeBuildException {
            return this;
        }
    }

    /**
     * Null value class.
     */
    public static class Null extends AbstractReadableType<Null> {

        /**
         * A null typed as Object. Each Null carries the static type it stands for, and that type
         * is what method lookup uses when the null is passed as an argument to call.
         */
        public static final Null OBJECT = new Null(Object.class);

        private Class<?> type;

        public Null(Class<?> type) {
            super();
            this.type = type;
        }

        @Override
        public java.lang.String getCode() {
            return "null";
        }

        @Override
        public Class<?> getType() {
            return this.type;
        }

        @Override
        public CodeBuilder.ReadableAndWritableType<?> getField(final java.lang.String fieldName) throws CodeBuildException {
            // Dereferencing a null is refused outright rather than through mayBeNull, with a
            // message naming the member.
            throw new CodeBuildException("NullPointerException: Calling field " + fieldName);
        }

        @Override
        public ReadableType<?> call(final java.lang.String methodName, final ReadableType<?>... params)
                throws CodeBuildException {

            throw new CodeBuildException("NullPointerException: Calling method " + methodName);
        }

        @Override
        public ReadableType<?> cast(final Class<?> to) throws CodeBuildException {
            if (ReadableType.class.isAssignableFrom(to)) {
                // Cast internal API class is a bug.
                throw new CodeBuildException("LogicalError");
            }
            // Casting a null changes no code: the result still renders as null but reports the
            // target type, so String.NULL cast to Object becomes a Null of Object.
            return new Null(to);
        }

        @Override
        public ReadableType<?> unboxed() throws CodeBuildException {
            throw new CodeBuildException("Can not unbox a null value!");
        }

        @Override
        public ReadableType<?> boxed() throws CodeBuildException {
            // Boxing leaves a null as it is, while unboxed and canNotBeNull always throw, because
            // a null has no primitive value.
            return this;
        }

        @Override
        public boolean mayBeNull() {
            // Always.
            return true;
        }

        @Override
        public Null canNotBeNull() throws CodeBuildException {
            // Always nullable.
            throw new CodeBuildException("Calling canNotBeNull on Null object!");
        }

        @Override
        protected Null copy() throws CodeBuildException {
            return new Null(this.type);
        }
    }

    /**
     * Field access node that renders as the source code, a dot and the field name; source x and
     * field length give x.length. It keeps the default nullability, so a reference-typed field
     * must be marked with canNotBeNull before it is dereferenced.
     */
    public static class SymbolField extends AbstractReadableType<SymbolField>
            implements CodeBuilder.ReadableAndWritableType<ReadableType.SymbolField> {
        private ReadableType<?> symbol;
        private java.lang.String field;
        private Class<?> type;

        /**
         * Used for the array length case, where no reflected Field exists, and by copy.
         */
        private SymbolField(ReadableType<?> symbol, java.lang.String field, Class<?> type) {
            super();
            this.symbol = symbol;
            this.field = field;
            this.type = type;
        }

        public SymbolField(ReadableType<?> symbol, Field field) {
            this(symbol, field.getName(), field.getType());
        }

        @Override
        public java.lang.String getCode() {
            return symbol.getCode() + "." + field;
        }

        @Override
        public Class<?> getType() {
            return this.type;
        }

        @Override
        protected SymbolField copy() throws CodeBuildException {
            return new SymbolField(symbol, field, type);
        }
    }

    /**
     * Instance-creation node; a new expression cannot yield null, so mayBeNull is false and
     * canNotBeNull returns this.
     */
    public static class Constructor extends AbstractReadableType<Constructor> {
        private java.lang.reflect.Constructor<?> constructor;
        private ReadableType<?>[] params;

        public Constructor(final Class<?> classToConstruct, final ReadableType<?>... params)
                throws CodeBuildException {
            // Class.getConstructor matches exact parameter types, taken here from the argument
            // nodes' getType, so an int node matches only a constructor declared with int, not one
            // taking long or a boxed type.
            Class<?>[] parameterTypes = new Class<?>[params.length];
            for (int i = 0; i < params.length; i++) {
                parameterTypes[i] = params[i].getType();
            }
            try {
                this.constructor = classToConstruct.getConstructor(parameterTypes);
            } catch (SecurityException e) {
                throw new CodeBuildException("No accessable constructor for " + classToConstruct + " with given parameter types.", e);
            } catch (NoSuchMethodException e) {
                throw new CodeBuildException("No constructor for  " + classToConstruct + " with given parameter types.", e);
            }
            this.params = params;
        }

        public Constructor(java.lang.reflect.Constructor<?> constructor, ReadableType<?>... params) {
            super();
            this.constructor = constructor;
            this.params = params;
        }

        @Override
        public Class<?> getType() {
            return this.constructor.getDeclaringClass();
        }

        @Override
        public java.lang.String getCode() {
            StringBuffer b = new StringBuffer();
            // With no parameters the code is new C(); with nodes a and b it is new C( a, b ), with
            // a space just inside each parenthesis.
            b.append("new ").append(this.constructor.getDeclaringClass().getCanonicalName()).append("(");
            if (params.length > 0) {
                b.append(" ");
            }
            int i = 0;
            for (ReadableCode r : params) {
                if (i > 0) {
                    b.append(", ");
                }
                b.append(r.getCode());
                i++;
            }
            if (params.length > 0) {
                b.append(" ");
            }
            b.append(")");

            return b.toString();

        }

        @Override
        public boolean mayBeNull() {
            return false;
        }

        @Override
        public Constructor canNotBeNull() throws CodeBuildException {
            return this;
        }

        @Override
        protected Constructor copy() throws CodeBuildException {
            return new Constructor(this.constructor, this.params);
        }
    }

    /**
     * Method call node; its type is the reflected method's return type, and a reference result
     * starts out nullable because nothing is known about what the method returns.
     */
    public static class Method extends AbstractReadableType<Method> {
        private ReadableType<?> source;
        private java.lang.reflect.Method actualMethod;
        private ReadableCode[] parameters;

        public Method(ReadableType<?> source, java.lang.reflect.Method actualMethod, ReadableCode... parameters) {
            super(); this.source = source;
            this.actualMethod = actualMethod;
            this.parameters = parameters;
        }

        @Override
        public java.lang.String getCode() {
            StringBuffer b = new StringBuffer();
            // Renders as source.name( args ); source x, method foo and arguments 1 and y give
            // x.foo( 1, y ), and with no arguments the result is x.foo().
            b.append(source.getCode()).append(".").append(actualMethod.getName()).append("(");
            if (parameters.length > 0) {
                b.append(" ");
            }
            int i = 0;
            for (ReadableCode r : parameters) {
                if (i > 0) {
                    b.append(", ");
                }
                b.append(r.getCode());
                i++;
            }
            if (parameters.length > 0) {
                b.append(" ");
            }
            b.append(")");

            return b.toString();
        }

        @Override
        public Class<?> getType() {
            return this.actualMethod.getReturnType();
        }

        @Override
        protected Method copy() throws CodeBuildException {
            // The copy shares the source node and the parameter array with this node.
            return new Method(source, actualMethod, parameters);
        }
    }

    /**
     * Cast node; nullability comes from the wrapped expression rather than from the flag, and
     * canNotBeNull rebuilds the cast around a non-null copy of that expression.
     */
    public static class CastedType extends AbstractReadableType<CastedType> {
        private Class<?> to;
        private ReadableType<?> from;

        public CastedType(ReadableType<?> from, Class<?> to) throws CodeBuildException {
            super();
            this.from = from;
            this.to = to;
            // A null target is rejected here because getType and getCode both read it.
            if (this.to == null) {
                throw new CodeBuildException("Null cast class!");
            }
        }

        @Override
        public Class<?> getType() {
            return this.to;
        }

        @Override
        public java.lang.String getCode() {
            StringBuffer b = new StringBuffer();
            // For target int and wrapped code x the output is ( (int) x ); the outer parentheses
            // make a member access chained onto it apply to the cast value.
            return b.append("( (").append(to.getCanonicalName()).append(") ")
                .append(from.getCode()).append(" )")
                .toString();
        }

        @Override
        protected CastedType copy() throws CodeBuildException {
            return new CastedType(from, to);
        }

        @Override
        public boolean mayBeNull() {
            return from.mayBeNull();
        }

        @Override
        public CastedType canNotBeNull() throws CodeBuildException {
            // Fails when the wrapped node is a Null, because Null.canNotBeNull always throws.
            return new CastedType(from.canNotBeNull(), to);
        }
    }
}
