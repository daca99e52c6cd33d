package fi.quanevel.dtoconverter.constructor;

import fi.quanevel.dtoconverter.ConversionCall;
import fi.quanevel.dtoconverter.codebuilding.CodeBuildException;
import fi.quanevel.dtoconverter.codebuilding.CodeBuilder;
import fi.quanevel.dtoconverter.codebuilding.CodePartBuilder;
import fi.quanevel.dtoconverter.codebuilding.ReadableType;
import fi.quanevel.dtoconverter.mapper.MappedProperty;
import fi.quanevel.dtoconverter.reflection.PropertyConversionContext;
import fi.quanevel.dtoconverter.reflection.ReflectionUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * A base bean for configuring destination class constructor when
 * constructing destination object instead of default reflective constructor.
 * <p>
 * This is useful for instance when conversion destination object is immutable.
 *
 * @param <T> Destination class type.
 */
public class ConstructorDetails<T> {
	private Class<? extends T> targetClass;
	private Constructor<? extends T> constructor;
	
	/**
	 * The order must match the constructor's parameter order: entry i supplies parameter i.
	 * Callers fill this list through getSourceProperties.
	 */
	private List<MappedProperty> sourceProperties = new ArrayList<MappedProperty>();

	public ConstructorDetails(Class<? extends T> targetClass) {
		super();
		this.targetClass = targetClass;
		
		// Abstract classes and interfaces cannot be instantiated by Constructor.newInstance, so
		// they are rejected here rather than when construct is first called.
		int mod = targetClass.getModifiers();
		if (Modifier.isAbstract(mod) || Modifier.isInterface(mod)) {
			throw new IllegalStateException("Target class " + targetClass + " is not initializable!");
		}
	}

	public Class<? extends T> getTargetClass() {
		return targetClass;
	}

	public Constructor<? extends T> getConstructor() {
		return constructor;
	}
	
	/**
	 * Set constructor which is used to construct destination object. 
	 * 
	 * @param constructor
	 */
	public void setConstructor(Constructor<? extends T> constructor) {
		this.constructor = constructor;
	}

	public List<MappedProperty> getSourceProperties() {
		return sourceProperties;
	}

	/**
	 * Constructs an instance of target class with the propnerties
	 * found from source using given <code>context</code>
	 * and <code>conversionCall</code> accordingly.
	 * 
	 * @param from source object instance.
	 * @param context property conversion context.
	 * @param conversionCall conversion call. 
	 * @return new instance with data copied from the source.
	 */
	public T construct(Object from, PropertyConversionContext context, ConversionCall conversionCall) {
		List<Object> params = new ArrayList<Object>();
	
		if (constructor == null) {
			throw new IllegalStateException("No constructor specified in "
					+ ConstructorDetails.class.getSimpleName() + " of " + targetClass);
		}
		
		Class<?>[] types = constructor.getParameterTypes();
		
		// One property per parameter is required. This check also keeps types[i] below in range.
		if (sourceProperties.size() != types.length) {
			throw new IllegalStateException("Source properties size " + sourceProperties.size()
					+ " does not match the parameters amount " + types.length
					+ " for constructor " + constructor + " of class " + targetClass);
		}
		
		int i = 0;
		for (MappedProperty p: sourceProperties) {
			Object val = p.getProperty().get(from, context, conversionCall);
			// Null values skip the type check. A null passed for a primitive parameter still fails
			// inside newInstance with IllegalArgumentException.
			if (val != null &&
					!ReflectionUtil.isAssignableFrom(types[i], val.getClass())) {
				throw new IllegalArgumentException("Parameter " + (i + 1) + " value with type of"
						+ " " + (val == null ? "null" : val.getClass()) + " for cunstructor "
						+ constructor + " of class " + targetClass + " is not assignable"
						+ " from required type " + types[i]
						+ " while resolved from property " + p);
			}
			
			
			params.add(val);
			i++;
		}
		
		try {
			// InvocationTargetException wraps whatever the constructor body itself threw.
			return constructor.newInstance(params.toArray());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Constructor " + constructor 
					+ " could not be called, not accessable, while constructing "
					+ targetClass + ".", e);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("Constructor " + constructor 
					+ " could not be called while constructing "
					+ targetClass + ".", e);
		} catch (InstantiationException e) {
			throw new IllegalStateException("Constructor " + constructor 
					+ " could not be called while constructing "
					+ targetClass + ".", e);
		}
		
	}

	/**
	 * Build an appropriate construction of destination class.
	 * Links the code to <code>builder</code> and in process implements given conversion
	 * using provided parameters.
	 * 
	 * @param builder {@link CodeBuilder} to link the conversion code to.
	 * @param convertedFromClz class converted from
	 * @param fromSymbol source object symbol
	 * @param context property conversion context.
	 * @param callSymbol symbol of the conversion call.
	 * @return symbol to created object instance containing converted value.
	 * @throws CodeBuildException
	 */
	public ReadableType<?> buildCode(CodeBuilder builder,
			Class<?> convertedFromClz, ReadableType<?> fromSymbol,
			PropertyConversionContext context, ReadableType<?> callSymbol) throws CodeBuildException {
		
		if (constructor == null) {
			throw new IllegalStateException("No constructor specified in "
					+ ConstructorDetails.class.getSimpleName() + " of " + targetClass);
		}

		
		// Generates an expression such as "new a.B( x, y )". A constructor with no parameters
		// yields "new a.B(  )".
		CodePartBuilder b = builder.subBuilder(constructor.getDeclaringClass());
		b.append("new ").append(constructor.getDeclaringClass().getCanonicalName()).append("( ");
		
		Class<?>[] types = constructor.getParameterTypes();
		
		// This is the same arity rule as in construct. Unlike construct, no per-parameter type
		// check is done here.
		if (sourceProperties.size() != types.length) {
			throw new IllegalStateException("Source properties size " + sourceProperties.size()
					+ " does not match the parameters amount " + types.length
					+ " for constructor " + constructor + " of class " + targetClass);
		}
		
		int i = 0;
		for (MappedProperty p: sourceProperties) {
			// A separator goes before every argument except the first.
			if (i > 0) {
				b.append(", ");
			}
			
			b.append(p.getProperty().buildGetter(builder, fromSymbol, context, callSymbol));

			i++;
		}
		b.append(" )");
		
		// A new expression can never evaluate to null.
		return b.canNotBeNull();
	}
}
