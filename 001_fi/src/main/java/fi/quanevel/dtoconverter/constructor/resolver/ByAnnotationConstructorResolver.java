/*
 * Builds constructor details for a destination type from `DtoConstructor` annotations. It first
 * looks on the source property, then on the target property. If an annotation is found, the
 * declared classes of its conversions are matched against the public constructors of the resolved
 * implementation type. If nothing matches, it falls back to a constructor that carries an
 * applicable annotation itself. For the chosen constructor, `populateProperties` maps every
 * parameter to a source property, so `configure` must have run before resolution, because it reads
 * `configuration`.
 */
package fi.quanevel.dtoconverter.constructor.resolver;

import fi.quanevel.dtoconverter.annotation.DtoConstructor;
import fi.quanevel.dtoconverter.annotation.DtoConstructors;
import fi.quanevel.dtoconverter.annotation.DtoConversion;
import fi.quanevel.dtoconverter.annotation.DtoConversionDetails;
import fi.quanevel.dtoconverter.constructor.ConstructorDetails;
import fi.quanevel.dtoconverter.constructor.ConstructorResolverAdapter;
import fi.quanevel.dtoconverter.mapper.ConversionScope;
import fi.quanevel.dtoconverter.mapper.DefaultConversionScope;
import fi.quanevel.dtoconverter.mapper.MappedProperty;
import fi.quanevel.dtoconverter.mapper.implementations.AnnotationResolvingDtoConversionMapper;
import fi.quanevel.dtoconverter.reflection.PropertyConversionContext;
import fi.quanevel.dtoconverter.reflection.ReflectionUtil;
import fi.quanevel.dtoconverter.reflection.TargetProperty;
import fi.quanevel.dtoconverter.typeconverter.NoConversionException;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class ByAnnotationConstructorResolver extends ConstructorResolverAdapter {

	@SuppressWarnings("unchecked")
	@Override
	public <From, To> ConstructorDetails<To> resolveConstructor(
			Class<From> fromClass, Class<To> forClass, PropertyConversionContext context) {
		
		// Constructors are searched on this resolved implementation class rather than directly on
		// `forClass`.
		Class<? extends To> implementationType = context.getTypeResolver()
				.getImplementationClass(forClass,
						context.getDetails().getImplementationClass(),
						context.getDetails().getImplementation(),
						void.class);
		
		DtoConstructor constructorBySourceProperty = findAnnotation(
				context.getFrom().getProperty(),
				context.getFrom().getProperty().getType());
		
		if (constructorBySourceProperty == null) {
			// The target property is checked only when the source property has no applicable
			// annotation, and both checks test applicability against the source property's type.
			constructorBySourceProperty = findAnnotation(
					context.getTo().getProperty(),
					context.getFrom().getProperty().getType());
		}
		
		if (constructorBySourceProperty != null) {
			DtoConversionDetails[] valueConversionDetails = 
					DtoConversionDetails.fromAnnotations(constructorBySourceProperty.value());
			// One class per `DtoConversion`, in declaration order, so entry i is compared with
			// constructor parameter i.
			List<Class<?>> types = new ArrayList<Class<?>>();
			for (DtoConversion paramConversion : constructorBySourceProperty.value()) {
				types.add(paramConversion.withClass());
			}
			
			// The first constructor with the same parameter count and a passing check at every
			// position wins; `getConstructors` returns constructors in no specified order.
			for (Constructor<?> constructor: implementationType.getConstructors()) {
				if (constructor.getParameterTypes().length == types.size()) {
					boolean match = true;
					int len = constructor.getParameterTypes().length;
					for (int i = 0; i < len; i++) {
						if (!ReflectionUtil.isAssignableFrom(types.get(i), constructor.getParameterTypes()[i])) {
							match = false;
							break;
						}
					}
					
					if (match) {
						Constructor<To> typedConstructor =
								(Constructor<To>) constructor;
						
						ConstructorDetails<To> details
								= new ConstructorDetails<To>(implementationType);
						details.setConstructor(typedConstructor);
						populateProperties(details.getSourceProperties(),
								typedConstructor,
								valueConversionDetails, context,
								fromClass);
						return details;
					}
				}
			}
		}
		
		// This fallback is also reached when a property-level annotation was found but no
		// constructor matched it.
		for (Constructor<?> constructor: implementationType.getConstructors()) {
			DtoConstructor ca = findAnnotation(constructor, fromClass);
			if (ca != null) {
				
				Constructor<To> typedConstructor =
						(Constructor<To>) constructor;
				
				ConstructorDetails<To> details
						= new ConstructorDetails<To>(implementationType);
				details.setConstructor(typedConstructor);
				DtoConversionDetails[] valueConversionDetails = 
						DtoConversionDetails.fromAnnotations(ca.value());
				populateProperties(details.getSourceProperties(),
						typedConstructor,
						valueConversionDetails,
						context, fromClass);
				return details;
			}
		}
		
		// Returning null tells the caller this resolver cannot supply constructor details for the
		// pair.
		return null;
	}

	/**
	 * Adds exactly one `MappedProperty` per constructor parameter, in parameter order, which is
	 * what `ConstructorDetails.construct` needs for its size check and positional arguments.
	 */
	protected <To> void populateProperties(
			List<MappedProperty> properties,
			Constructor<To> constructor,
			DtoConversionDetails[] conversions, 
			PropertyConversionContext context,
			Class<?> fromType) {
		
		AnnotationResolvingDtoConversionMapper mapper = 
				configuration.getMappers().findMapper(
						AnnotationResolvingDtoConversionMapper.class);
		
		int i = 0;
		Annotation[][] ans = constructor.getParameterAnnotations();
		for (Class<?> paramType: constructor.getParameterTypes()) {
			MappedProperty source = null;
			
			Class<?> typeParam = null;
			// For an array parameter such as `String[]`, the component type is classified first;
			// for other parameters, the generic parameter type at the same index is tried instead.
			if (paramType.getComponentType() != null) {
				typeParam = ReflectionUtil.classifyGenericTypeParameter(paramType.getComponentType());
			}
			if (typeParam == null && constructor.getGenericParameterTypes().length > i
					&& constructor.getGenericParameterTypes()[i] != null) {
				typeParam = ReflectionUtil.classifyGenericTypeParameter(
						constructor.getGenericParameterTypes()[i]);
			}
			// Guards against a parameter-annotation array that is shorter than the parameter list.
			Annotation[] annotationsForParam = (i >= ans.length) ? (new Annotation[0]) : ans[i];
			TargetProperty toProperty = new ConstructorParameterTargetPropertyAdapter(
					paramType, typeParam, annotationsForParam);
			// Conversion details from the constructor-level annotation take precedence by
			// position; a parameter's own `DtoConversion` is used only when there is no entry at
			// that index.
			DtoConversionDetails details = (conversions.length > i ?
					conversions[i] : null);
			
			if (details == null && ans.length > i ) {
				for (Annotation a: ans[i]) {
					if (a instanceof DtoConversion) {
						details = DtoConversionDetails.fromAnnotation((DtoConversion) a);
						break;
					}
				}
				
			}
				
			
			// The annotation mapper's scope targets the declaring class, and its match is then
			// given the details and decorated by the configured mappers.
			if (mapper != null) {
				ConversionScope scope = new DefaultConversionScope(
						fromType, constructor.getDeclaringClass(),
						context.getConversion().getParent());
				source = mapper.findSourceByDetails(toProperty, scope, details);
				if (source != null) {
					source = source.withDetails(details);
					source = configuration.getMappers().decorate(source, scope);
				}
			}
			
			// The fallback lookup uses the configuration from the conversion context and a scope
			// targeting the parameter type itself.
			if (source == null) {
				ConversionScope scope = new DefaultConversionScope(
						fromType, paramType, context.getConversion().getParent());
				
				source = context.getConversion().getConfiguration()
						.getMappers().findSource(toProperty, scope);
			}
			
			// A single unmappable parameter aborts resolution for the whole constructor.
			if (source == null) {
				throw new NoConversionException("No mapping for constructor "
						+ constructor + " parameter " + (i + 1));
			}
			properties.add(source);
			i++;
		}
	}
	
	protected DtoConstructor findAnnotation(AnnotatedElement e,
			Class<?> toConvertWith) {
		
		// Entries of the repeated container are checked before a lone annotation, and the first
		// applicable one in declared order is returned.
		DtoConstructors cas = e.getAnnotation(DtoConstructors.class);
		if (cas != null) {
			for (DtoConstructor ca: cas.value()) {
				if (isApplicable(ca, toConvertWith)) {
					return ca;
				}
			}
		}
		
		DtoConstructor ca = e.getAnnotation(DtoConstructor.class);
		if (ca != null && isApplicable(ca, toConvertWith)) {
			return ca;
		}
		
		return null;
	}
	
	protected boolean isApplicable(DtoConstructor ca, Class<?> toConvertWith) {
		
		// An annotation with an empty `withClass` list never applies.
		for (Class<?> clz: ca.withClass()) {
			if (ReflectionUtil.isAssignableFrom(clz, toConvertWith)) {
				return true;
			}
			
		}
		return false;
	}

}
