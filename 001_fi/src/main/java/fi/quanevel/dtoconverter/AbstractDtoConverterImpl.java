package fi.quanevel.dtoconverter;

import fi.quanevel.dtoconverter.annotation.DtoConversionAnnotationUtil;
import fi.quanevel.dtoconverter.annotation.DtoConversionDetails;
import fi.quanevel.dtoconverter.cache.CacheKey;
import fi.quanevel.dtoconverter.cache.ConversionPool;
import fi.quanevel.dtoconverter.codebuilding.CodeBuildException;
import fi.quanevel.dtoconverter.codebuilding.CodeBuilder;
import fi.quanevel.dtoconverter.codebuilding.CodeBuildingNotImplemented;
import fi.quanevel.dtoconverter.codebuilding.DefaultJavassistCodeBuilder;
import fi.quanevel.dtoconverter.codebuilding.GeneratedConverter;
import fi.quanevel.dtoconverter.codebuilding.ReadableType;
import fi.quanevel.dtoconverter.comparator.PropertyContextAwareComparator;
import fi.quanevel.dtoconverter.configuration.Configuration;
import fi.quanevel.dtoconverter.configuration.ConfigurationAware;
import fi.quanevel.dtoconverter.configuration.ConfigurationCallback;
import fi.quanevel.dtoconverter.configuration.DefaultConfiguration;
import fi.quanevel.dtoconverter.constructor.ConstructorDetails;
import fi.quanevel.dtoconverter.constructor.ConstructorResolver;
import fi.quanevel.dtoconverter.constructor.PropertyConversionConstructor;
import fi.quanevel.dtoconverter.intercept.DtoConversionInterceptor;
import fi.quanevel.dtoconverter.mapper.ConversionScope;
import fi.quanevel.dtoconverter.mapper.DefaultConversionScope;
import fi.quanevel.dtoconverter.mapper.DefaultNonTypedClassPair;
import fi.quanevel.dtoconverter.mapper.MappedProperty;
import fi.quanevel.dtoconverter.mapper.resolver.MappersContainer;
import fi.quanevel.dtoconverter.reflection.ContainerObjectResolver;
import fi.quanevel.dtoconverter.reflection.Property;
import fi.quanevel.dtoconverter.reflection.PropertyActionCallbackAdapter;
import fi.quanevel.dtoconverter.reflection.PropertyConversionContext;
import fi.quanevel.dtoconverter.reflection.PropertyConverter;
import fi.quanevel.dtoconverter.reflection.ReflectionUtil;
import fi.quanevel.dtoconverter.reflection.TargetProperty;
import fi.quanevel.dtoconverter.typeconverter.NoConversionException;
import fi.quanevel.dtoconverter.typeconverter.NoConverterException;
import fi.quanevel.dtoconverter.typeconverter.TypeConversionContainer;
import fi.quanevel.dtoconverter.typeconverter.TypeConverter;
import fi.quanevel.dtoconverter.types.TypeResolver;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Abstract base implementation for {@link DtoConverter}.
 */
public abstract class AbstractDtoConverterImpl implements DtoConverter,
		PropertyConverter, PropertyConversionConstructor {

	/** Configuration for this converter. */
	protected volatile Configuration configuration;

	/** Cache of comparators. */
	protected volatile Map<CacheKey, Comparator<?>> comparatorsCache = new HashMap<>();

	/** Cache of sub-classes declared 'convert'-methods. */
	protected volatile List<Method> collectionConvertMethods;
	/** Cache of actual 'convert'-methods to be used by classes. */
	protected volatile Map<CacheKey, Method> boundCollectionConvertMethodsByTypes = new HashMap<CacheKey, Method>();
	/** Cache set of class types that have been resolved already. */
	protected volatile Set<CacheKey> resolvedCollectionConvertTypes = new HashSet<CacheKey>();
	/** Cache set of value types that have been resolved already. */
	protected volatile Set<CacheKey> valueConversionsResolved = new HashSet<CacheKey>();
	/**
	 * Cache of resolved 'convert'-methods for value conversions.
	 */
	protected volatile Map<CacheKey, Method> valueConvertMethods = new HashMap<CacheKey, Method>();
	/** Cache of contructors. */
	protected volatile Map<CacheKey, ConstructorDetails<?>> constructorsByConversion = new HashMap<CacheKey, ConstructorDetails<?>>();
	/** Cache of resolved contructors. */
	protected volatile Set<CacheKey> constructorsResolved = new HashSet<CacheKey>();
	/** Cache of property conversions. */
	protected volatile Map<CacheKey, List<PropertyConversion>> propertyConversions = new HashMap<CacheKey, List<PropertyConversion>>();

	/**
	 * Counter of all generated converters. Used in generated class names to
	 * prevent clashes when built codes would have same 'simple name'.
	 */
	private static AtomicLong generatedClassId = new AtomicLong(0);
	/** Cache of generated converters. */
	private volatile Map<CacheKey, GeneratedConverter> generatedConverters = new HashMap<>();

	/**
	 * Registers declared mappers.
	 * 
	 * @param mappers
	 *            Mappers container.
	 */
	protected abstract void registerMappers(MappersContainer mappers);

	/**
	 * Register global converters.
	 * 
	 * @param typeConversions
	 *            Type conversions container.
	 */
	protected abstract void registerConverters(
			TypeConversionContainer typeConversions);

	/**
	 * Class specific constructor resolver.
	 * 
	 * @param configuration
	 *            Converter configuration.
	 */
	protected abstract void registerConstructorResolvers(
			final Configuration configuration);

	/**
	 * Register class specific convrsion interceptors.
	 * 
	 * @param configuration
	 *            Converter configuration.
	 */
	protected abstract void registerInterceptors(
			final Configuration configuration);

	/**
	 * Register types to provide mappings between abstract and implementable
	 * types.
	 * 
	 * @param typeResolver
	 *            List all types to be implemented.
	 */
	protected abstract void registerTypes(final TypeResolver typeResolver);

	protected Class<?> classWithoutJavaAssist(final Object o) {
		return configuration().getPersistenceManager()
				.getClassWithoutProxiesForObject(o);
	}

	@Override
	public <From, To, FromC extends Collection<From>, ToC extends Collection<To>> ToC convert(
			final FromC from, final ToC to, final Class<To> targetClz,
			final Object... params) {
		// The collection variant returns null when either side is null. The single-value variant
		// returns the untouched target when the source is null.
		if (to == null) {
			return null;
		}
		if (from == null) {
			return null;
		}
		return doConversion(from, to, targetClz, null,
				new DefaultConversionCall(from, to, params));
	}

	@Override
	public <From, To> To convert(final From from, final To to,
			final Object... params) {
		if (to == null) {
			return null;
		}
		if (from == null) {
			return to;
		}
		// A Set is accepted as a single source value. Any other Collection or an Object array must
		// use the collection method, and a collection target is always rejected.
		if (((from instanceof Collection) && !(from instanceof Set))
				|| (from instanceof Object[])) {
			throw new IllegalStateException(
					"You are trying to convert from a collection/array. "
							+ "Please use method of signature convert(Collection<?>, Collection<?>, Class<?>) instead!");
		}
		if ((to instanceof Collection) || (to instanceof Object[])) {
			throw new IllegalStateException(
					"You are trying to convert to a collection/array. "
							+ "Please use method of signature convert(Collection<?>, Collection<?>, Class<?>) instead!");
		}
		// Proxy-free classes keep cache keys and mappings tied to the real entity class.
		final Class<?> fromClz = classWithoutJavaAssist(from);
		final Class<?> toClass = classWithoutJavaAssist(to);
		final ConversionScope scope = new DefaultConversionScope(fromClz,
				toClass, null, false);
		return doConversion(from, to, scope, new DefaultConversionCall(from,
				to, params));
	}

	/**
	 * Construct given instance.
	 * 
	 * @param from
	 *            Source object.
	 * @param toClz
	 *            Target class to be constructed from source.
	 * @param params
	 *            Other parameters they may automatically be injected into
	 *            methods.
	 * @return Constructed instance.
	 */
	@Override
	public <From, To> To construct(final From from, final Class<To> toClz,
			final Object... params) {
		if ((from == null) || (toClz == null)) {
			return null;
		}
		final Class<?> fromClz = from.getClass();
		To to;
		try {
			// A null context makes resolveConstructionDetails return null, so only the
			// default-instance path runs. That is why passing a null ConversionCall here is never
			// dereferenced. The params reach only the following convert call, not the constructor.
			to = construct(from, toClz, (PropertyConversionContext) null,
					(ConversionCall) null);
		} catch (final NoSuchMethodException e) {
			throw new IllegalStateException("No constructor found when "
					+ "constructing from " + fromClz + " to " + toClz, e);
		}
		// Construction and property conversion are two steps. Properties used by a constructor
		// resolver make an empty mapping acceptable in this second step.
		return convert(from, to, params);
	}

	protected <From, To, FromC extends Collection<From>, ToC extends Collection<To>> ToC convertCollection(
			final FromC from, final ToC to, final Class<To> targetClz,
			final Object... params) {
		return convertCollection(from, to, targetClz, null,
				new DefaultConversionCall(from, to, params));
	}

	protected <From, To> To convertValue(final From from, final To to,
			final Object... params) {
		return convertValue(from, to, (PropertyConversionContext) null,
				new DefaultConversionCall(from, to, params));
	}

	protected <From, To> To convertValue(final From from, final To to,
			final ConversionCall call) {
		return convertValue(from, to, (PropertyConversionContext) null, call);
	}

	protected <From, To> To convertValue(final From from, final To to,
			final PropertyConversionContext parentConversion,
			final ConversionCall call) {
		// Some Input sanity checks.
		if (to == null) {
			return null;
		}
		if (from == null) {
			return to;
		}
		if (((from instanceof Collection<?>) && !(from instanceof Set<?>))
				|| (from instanceof Object[])) {
			throw new IllegalStateException(
					"You are trying to convert from a collection/array. "
							+ "Please use method of signature convert(Collection<?>, Collection<?>, Class<?>) instead!");
		}
		if ((to instanceof Collection<?>) || (to instanceof Object[])) {
			throw new IllegalStateException(
					"You are trying to convert to a collection/array. "
							+ "Please use method of signature convert(Collection<?>, Collection<?>, Class<?>) instead!");
		}

		/* Normal single entry conversion - actually doing it. */
		final Class<?> fromClz = classWithoutJavaAssist(from);
		final Class<?> toClz = classWithoutJavaAssist(to);
		final ConversionScope scope = new DefaultConversionScope(fromClz,
				toClz, parentConversion);
		return convertValue(from, to, scope, call);
	}

	protected <From, To, FromC extends Collection<From>, ToC extends Collection<To>> ToC convertCollection(
			final FromC from, final ToC to, final Class<To> targetClz,
			final PropertyConversionContext parentConversion,
			final ConversionCall call) {
		// An earlier result for the same source collection, collection class and element type
		// within this call is returned as is. Repeated or cyclic references therefore share one
		// target.
		final ToC alreadyConvertedResult = call.getConversionPool()
				.<FromC, ToC> findCollectionConversionResult(from,
						to.getClass(), targetClz);
		if (alreadyConvertedResult != null) {
			return alreadyConvertedResult;
		}

		boolean triedConversionAndFailed = false;
		boolean assignableDirectly = false;
		// Null or empty sources return the target untouched and are not registered in the pool.
		if ((from == null) || (from.size() < 1)) {
			return to;
		}
		// if conversion to generated type is possible by inheritance, do hard
		// conversion.
		for (final From f : from) {
			// Only the first non-null element decides whether every element is added directly
			// without conversion.
			if (f != null) {
				assignableDirectly = ReflectionUtil.isAssignableFrom(targetClz,
						f.getClass());
				break;
			}
		}
		ConversionScope scope = null;
		for (final From f : from) {
			To toAdd = null;
			// Null elements are kept as null entries, so the target has the same size and order as
			// the source.
			if (f == null) {
				toAdd = null;
			} else if (assignableDirectly) {
				@SuppressWarnings("unchecked")
				final To fromAsTo = (To) f;
				toAdd = fromAsTo;
			} else {
				// After the first NoConverterException, no later element tries the type converter
				// again.
				if (!triedConversionAndFailed) {
					try {
						toAdd = tryConvert(f, targetClz, parentConversion,
								null, call);
					} catch (final NoConverterException e) {
						// Conversion failed no need to try it again for the
						// rest of the collection.
						triedConversionAndFailed = true;
					}
				}
				if (triedConversionAndFailed) {
					// Conversion not available. Use normal conversion
					// mechanisms.
					final Class<?> fromClz = classWithoutJavaAssist(f);
					try {
						final To targetInstance = construct(f, targetClz,
								parentConversion, call);
						// The scope is built from the first constructed instance's class and
						// reused for all later elements.
						if (scope == null) {
							// Resolve scope only once.
							scope = new DefaultConversionScope(fromClz,
									targetInstance.getClass(),
									parentConversion);
						}
						toAdd = doConversion(f, targetInstance, scope, call);
					} catch (final NoSuchMethodException er) {
						throw new IllegalArgumentException(
								"No accessable default constructor for "
										+ "collection type "
										+ targetClz
										+ (parentConversion != null ? " when converting inside "
												+ "parent conversion from "
												+ "property "
												+ parentConversion.getFrom()
												+ " to "
												+ parentConversion.getTo()
												: ""), er);
					}
				}
			}
			to.add(toAdd);
		}
		// Registration happens after all elements are added, so a reference back to this
		// collection during conversion is not found in the pool.
		call.getConversionPool().registerCollectionResult(from, to, targetClz);
		return to;
	}

	/**
	 * Retrieves cached conversions for given scope. If none are already
	 * cached, resolving and cache them.
	 * 
	 * @param scope
	 *            Conversion scope.
	 * @return List of property conversions to be applied.
	 */
	protected synchronized List<PropertyConversion> getCachedConversions(
			final ConversionScope scope) {
		// Resolution runs under the lock. If it throws, nothing is stored and the next call
		// resolves again.
		final CacheKey key = scope.cacheKey();
		List<PropertyConversion> conversions = propertyConversions.get(key);
		if (conversions != null) {
			return conversions;
		}
		// Do a double locking cache-check.
		synchronized (this) {
			conversions = propertyConversions.get(key);
			if (conversions != null) {
				return conversions;
			}

			conversions = resolvePropertyConversions(scope);

			// If all successful.
			propertyConversions.put(scope.cacheKey(), conversions);
			return conversions;
		}
	}

	/**
	 * Resolve property conversions based on given scope.
	 * 
	 * @param scope
	 *            Conversion scope.
	 * @return Applyable property conversions.
	 */
	protected synchronized List<PropertyConversion> resolvePropertyConversions(
			final ConversionScope scope) {
		final Map<MappedProperty, MappedProperty> mappings = getMappers()
				.resolveMappings(scope);
		final Map<MappedProperty, MappedProperty> reverse = getMappers()
				.resolveReversedMappings(scope);
		final ConversionDetails details = createConversionDetails(mappings,
				reverse, scope);
		final List<MappedProperty> toProperties = configuration().getMappers()
				.getToPropertyHandlingOrder(details);
		final List<PropertyConversion> conversions = new ArrayList<PropertyConversion>();
		// The handling order comes from the mappers container. Conversions marked skipped at this
		// point are left out of the cached list.
		for (final MappedProperty toP : toProperties) {
			final MappedProperty fromP = details.getReverseMappings().get(toP);
			final PropertyConversion conversion = new PropertyConversion(fromP,
					toP, details, configuration().getMappers().isValueCopied(
							fromP, toP));
			// The adapter gives each conversion access to sorting, this converter and the
			// container-object resolver.
			conversion.setActionCallbackAdapter(new PropertyActionCallbackAdapter() {

				@Override
				public void applySortingForPathRelyingCollection(
						final Collection<?> from, final Collection<?> results) {
					applySortingByDetails(fromP.getProperty(),
							toP.getProperty(), conversion, from, results);
				}

				@Override
				public DtoConverter getConverter() {
					return AbstractDtoConverterImpl.this;
				}

				@Override
				public ContainerObjectResolver getContainerObjectResolver() {
					return configuration().getMappers();
				}

				@Override
				public PropertyConverter getPropertyConverter() {
					return AbstractDtoConverterImpl.this;
				}

			});
			if (!conversion.isSkipped()) {
				conversions.add(conversion);
			}
		}
		return conversions;
	}

	/**
	 * Create conversion details from given mappings and scope.
	 * 
	 * @param mappings
	 *            Mappings from origin.
	 * @param reverse
	 *            Reversed mappings from target.
	 * @param scope
	 *            Conversion scope.
	 * @return Resolved conversion details.
	 */
	protected ConversionDetails createConversionDetails(
			final Map<MappedProperty, MappedProperty> mappings,
			final Map<MappedProperty, MappedProperty> reverse,
			final ConversionScope scope) {
		return new DefaultConversionDetails(configuration(), mappings, reverse,
				scope);
	}

	/**
	 * Create a code builder to be used at this point.
	 * 
	 * @return Code builder.
	 */
	protected CodeBuilder createCodeBuilder() {
		return new DefaultJavassistCodeBuilder();
	}

	/**
	 * Handles errors while generating code. This method will be invoked for
	 * any error that happen during code generation.
	 * 
	 * @param builder
	 *            Failed builder.
	 * @param className
	 *            Class name that was (trying to) use for code generation.
	 * @param e
	 *            Exception that was thrown.
	 * @return Converter to use instead. Return null if maybe regenerating and
	 *         letting the code come through.
	 * @throws CodeBuildException
	 *             To throw if not to try again.
	 */
	protected GeneratedConverter handleCodeGenerationFailure(
			final CodeBuilder builder, final String className, final Throwable e)
			throws CodeBuildException {
		return null;
	}

	/**
	 * Whenever code generation is finished (success or fail) this is called.
	 * 
	 * @param builder
	 *            Brought in builder.
	 * @param className
	 *            Class name that was generated.
	 */
	protected void handleCodeGenerationSuccess(final CodeBuilder builder,
			final String className) {
	}

	/**
	 * Retrieves cached generated converters for given scope. If none are
	 * already cached, resolving and cache them. If at any phase an error is
	 * thrown, it is fetched to {@link #handleCodeGenerationFailure(CodeBuilder, String, Throwable)}
	 * and inverse methods are used instead.
	 * 
	 * @param scope
	 *            Conversion scope.
	 * @return Accelerated generated converter or <code>null</code> if not
	 *         possible.
	 */
	protected GeneratedConverter getGeneratedConverter(
			final ConversionScope scope) {
		final CacheKey key = scope.cacheKey();
		GeneratedConverter generated = generatedConverters.get(key);
		if (generated != null) {
			return generated;
		}
		// Do a double locking cache-check.
		synchronized (this) {
			generated = generatedConverters.get(key);
			if (generated != null) {
				return generated;
			}

			// Returning null from createCodeBuilder disables generated converters, and nothing is
			// cached for the scope.
			final CodeBuilder builder = createCodeBuilder();

			// No code builder available, so no generated converter.
			if (builder == null) {
				return null;
			}

			// The result of handleCodeGenerationFailure may be null. A cached null is
			// indistinguishable from a missing entry, so generation is attempted again on the next
			// lookup.
			generated = createGeneratedConveter(scope, builder);

			// If all successful, cache.
			generatedConverters.put(key, generated);
			return generated;
		}
	}

	protected synchronized GeneratedConverter createGeneratedConveter(
			final ConversionScope scope, final CodeBuilder builder) {
		GeneratedConverter generatedConverter = null;
		boolean ok = true;
		final List<PropertyConversion> cachedConversions = getCachedConversions(scope);
		// Prepare input/output and call-symbols and code to start with.
		final CodeBuilder.Symbol<?> from = builder.getUniqueSymbol(scope
				.getFromClass());
		// $1, $2 and $3 are Javassist's positional parameters. The generated converter is
		// therefore called as convert(from, to, call), and the order must match
		// GeneratedConverter.convert.
		builder.append(scope.getFromClass().getCanonicalName()).append(" ")
				.append(from).append(" = ").append("(")
				.append(scope.getFromClass().getCanonicalName()).append(") $1;")
				.nl();
		final CodeBuilder.Symbol<?> to = builder.getUniqueSymbol(scope
				.getToClass());
		builder.append(scope.getToClass().getCanonicalName()).append(" ")
				.append(to).append(" = ").append("(")
				.append(scope.getToClass().getCanonicalName()).append(") $2;")
				.nl().nl();
		final boolean fromPrimitive = from.getType().isPrimitive();
		final boolean toPrimitive = to.getType().isPrimitive();
		// The null guard is emitted unless both sides are primitive. The guard checks only the
		// non-primitive symbols.
		final boolean nonHardTypes = !fromPrimitive || !toPrimitive;
		if (nonHardTypes) {
			/*
			 * If both are primitive then this doesn't do anything. Otherwise do
			 * non-null checking.
			 */
			builder.append("if( ");
			if (!fromPrimitive) {
				builder.append(from).append(" != null ");
			}
			if (!toPrimitive) {
				if (!fromPrimitive) {
					builder.append("&& ");
				}
				builder.append(to).append(" != null ");
			}
			builder.append(")").beginBracket();
		}
		final CodeBuilder.Symbol<?> call = builder
				.getUniqueSymbol(ConversionCall.class);
		builder.append(ConversionCall.class.getCanonicalName()).append(" ")
				.append(call).append(" = ").append("(")
				.append(ConversionCall.class.getCanonicalName()).append(") $3;")
				.nl().nl();
		// The id is taken on every attempt, including failed ones. Two scopes whose classes share
		// a simple name still get distinct names, for example
		// "__GeneratedConverterImpl7_Foo_to_FooDto" and "__GeneratedConverterImpl8_Foo_to_FooDto".
		final long id = generatedClassId.incrementAndGet();
		final String className = "__GeneratedConverterImpl"
				+ id
				+ "_"
				+ DefaultJavassistCodeBuilder.getSimpleName(scope
						.getFromClass())
				+ "_to_"
				+ DefaultJavassistCodeBuilder.getSimpleName(scope.getToClass());

		for (final PropertyConversion cached : cachedConversions) {
			try {
				cached.buildCode(builder, from.canNotBeNull(),
						to.canNotBeNull(), call.canNotBeNull(),
						scope.getFromClass(), scope.getToClass());
			} catch (final CodeBuildException e) {
				ok = false;
				// The null-check block opened above must be closed before the builder is handed to
				// the failure handler, so the handler sees balanced code.
				if (nonHardTypes) {
					builder.endBracket();
				}
				try {
					// Prevent future retries.
					generatedConverter = handleCodeGenerationFailure(builder,
							className, e);
				} catch (final CodeBuildException e1) {
					throw new IllegalStateException(e);
				}
				break;
			}
		}
		if (ok) {
			if (nonHardTypes) {
				builder.endBracket();
			}
			try {
				final GeneratedConverter generatedConverterObj = builder
						.buildConverter(className);
				// The count is kept so callers can tell a converter that performs no property
				// conversions. See the isErrorIfNoConversions check and generateCode.
				generatedConverterObj
						.setAmountOfConversions(cachedConversions.size());
				generatedConverter = generatedConverterObj;
			} catch (final Throwable e) {
				try {
					// Prevent future retries.
					generatedConverter = handleCodeGenerationFailure(builder,
							className, e);
				} catch (final CodeBuildException e1) {
					throw new IllegalStateException(e);
				}
			}
		}
		// This is invoked after both success and failure, with the same class name.
		handleCodeGenerationSuccess(builder, className);
		return generatedConverter;
	}

	/**
	 * Handle error that happen when executing generated converter. Rethrows
	 * {@link IllegalStateException}; other errors are ignored so that the
	 * conversion continues without the generated converter.
	 * 
	 * @param converter
	 *            Misfunctioning converter.
	 * @param e
	 *            Exception that was thrown.
	 */
	protected void handleGeneratedCodeExecutionError(
			final GeneratedConverter converter, final RuntimeException e) {
		if (e instanceof IllegalStateException) {
			throw e;
		}
	}

	protected <From, To> To convertValue(final From from, final To to,
			final ConversionScope scope, final ConversionCall callIn) {
		final List<DtoConversionInterceptor> interceptors = configuration()
				.getInterceptors();
		ConversionCall call = callIn;
		final ConversionCall originalCall = callIn;
		// A new call is derived whenever this value pair differs from the call's own source and
		// target. Nested conversions see their own source and target, while originalCall keeps the
		// partial-conversion flag of the outer call.
		if ((from != callIn.getSource()) || (to != callIn.getTarget())) {
			call = new DefaultConversionCall(callIn, from, to);
		}
		// Optimized to use generated code when possible.
		if ((interceptors.size() < 1) && (call.getParamters().length < 1)) {
			// Generated code is used only when there are no interceptors and no extra parameters.
			// Interceptors must see each property step, and the generated converter cannot pass
			// parameters along.
			final GeneratedConverter generated = getGeneratedConverter(scope);
			if (generated != null) {
				if (scope.isErrorIfNoConversions()
						&& (generated.getAmountOfConversions() < 1)) {
					// The flag is read from originalCall because construct sets it on the call it
					// received, not on a derived one.
					if (originalCall.isPartialConversionDone()) {
						// If partial conversion was done and there is no
						// mappings, we fail silently since
						// it is ok not to have any 'other' properties to map.
						return to;
					}
					throw new NoConversionException("Nothing to convert from "
							+ from.getClass() + " to " + to.getClass() + "!");
				}
				// The target is registered before any property is converted. A cyclic
				// back-reference to the same source then resolves to this in-progress target
				// instead of recursing.
				call.getConversionPool().registerResult(from, to);
				// When running, catching the errors to allow code regeneration
				// if failed.
				try {
					generated.convert(from, to, call);
					// Nothing failed? all good.
					return to;
				} catch (final RuntimeException e) {
					// An IllegalStateException propagates from here by default. Any other
					// RuntimeException is swallowed so the conversion can continue without
					// generated code.
					handleGeneratedCodeExecutionError(generated, e);
					// Failed but leaving the result. Possible worse results but
					// we have to try again after the
					// conversion is made.
					synchronized (this) {
						// Storing null reads back as absent, so the next call for this scope
						// builds a converter again. The target keeps whatever the failed generated
						// code already wrote before the reflective path below runs over it.
						generatedConverters.put(scope.cacheKey(), null);
					}
				}
			}
			// Continue with non-generated way.
			final List<PropertyConversion> cachedConversions = getCachedConversions(scope);

			if (scope.isErrorIfNoConversions() && (cachedConversions.size() < 1)) {
				if (originalCall.isPartialConversionDone()) {
					// If partial conversion was done and there is no mappings,
					// we fail silently since it is ok not to have any 'other'
					// properties to map.
					return to;
				}
				throw new NoConversionException("Nothing to convert from "
						+ from.getClass() + " to " + to.getClass() + "!");
			}
			call.getConversionPool().registerResult(from, to);

			for (final PropertyConversion cached : cachedConversions) {
				cached.doConversion(call);
			}
			return to;
		}
		return convertWithoutCache(from, to, scope, call, interceptors,
				originalCall);
	}

	/**
	 * Mappings are resolved on every call with no caching, because interceptors may change or skip
	 * conversions.
	 */
	protected <To, From> To convertWithoutCache(final From from, final To to,
			final ConversionScope scope, final ConversionCall call,
			final List<DtoConversionInterceptor> interceptors,
			final ConversionCall originalCall) {
		final Map<MappedProperty, MappedProperty> mappings = getMappers()
				.resolveMappings(scope);
		final Map<MappedProperty, MappedProperty> reverse = getMappers()
				.resolveReversedMappings(scope);
		final ConversionDetails details = createConversionDetails(mappings,
				reverse, scope);
		for (final DtoConversionInterceptor i : interceptors) {
			i.handleBeforeConversion(details, from, to, call);
		}

		// This check runs after handleBeforeConversion, so interceptors see the details even when
		// the conversion is then rejected.
		if (scope.isErrorIfNoConversions()
				&& (details.getReverseMappings().size() < 1)) {
			if (originalCall.isPartialConversionDone()) {
				// If partial conversion was done and there is no mappings, we
				// fail silently since it is ok not to have any 'other'
				// properties to map.
				return to;
			}
			throw new NoConversionException("Nothing to convert from "
					+ from.getClass() + " to " + to.getClass() + "!");
		}

		final List<MappedProperty> toProperties = configuration()
				.getMappers().getToPropertyHandlingOrder(details);
		call.getConversionPool().registerResult(from, to);

		for (final MappedProperty toP : toProperties) {
			final MappedProperty fromP = details.getReverseMappings().get(toP);
			final PropertyConversion conversion = new PropertyConversion(fromP,
					toP, details, configuration().getMappers().isValueCopied(
							fromP, toP));
			conversion.setActionCallbackAdapter(new PropertyActionCallbackAdapter() {

				@Override
				public void applySortingForPathRelyingCollection(
						final Collection<?> from, final Collection<?> results) {
					applySortingByDetails(fromP.getProperty(),
							toP.getProperty(), conversion, from, results);
				}

				@Override
				public DtoConverter getConverter() {
					return AbstractDtoConverterImpl.this;
				}

				@Override
				public ContainerObjectResolver getContainerObjectResolver() {
					return configuration().getMappers();
				}

				@Override
				public PropertyConverter getPropertyConverter() {
					return AbstractDtoConverterImpl.this;
				}

			});
			for (final DtoConversionInterceptor i : interceptors) {
				i.handleBeforePropertyConvert(conversion, from, to, call);
			}
			// An interceptor may mark the conversion skipped in handleBeforePropertyConvert.
			// handleAfterPropertyConvert then is not called for it.
			if (!conversion.isSkipped()) {
				conversion.doConversion(call);
				for (final DtoConversionInterceptor i : interceptors) {
					i.handleAfterPropertyConvert(conversion, from, to, call);
				}
			}
		}
		for (final DtoConversionInterceptor i : interceptors) {
			i.handleAfterConversion(details, from, to, call);
		}
		return to;
	}

	/**
	 * <p>
	 * Do method invocations for objects of given types.
	 * </p>
	 * <p>
	 * Uses a matching declared convert(Collection, Collection, ...) method of
	 * the implementation if one exists, otherwise converts element by element.
	 * </p>
	 * 
	 * @param from
	 *            Objects from.
	 * @param to
	 *            Objects to.
	 * @param targetClz
	 *            Target type.
	 * @param <From>
	 *            From container type.
	 * @param <To>
	 *            To container type.
	 * @param <FromC>
	 *            Original collection type.
	 * @param <ToC>
	 *            Collection type out of target type.
	 * @return Original or converted collection.
	 */
	protected <From, To, FromC extends Collection<From>, ToC extends Collection<To>> ToC doConversion(
			final FromC from, final ToC to, final Class<To> targetClz,
			final PropertyConversionContext parentConversion,
			final ConversionCall call) {
		if (from.isEmpty()) {
			return to;
		}
		// Lookup results are cached only for calls without extra parameters, since the chosen
		// method depends on their runtime types.
		final boolean cache = call.getParamters().length == 0;

		// The first element's class stands for the element type of the whole collection when
		// matching convert methods.
		final From f = from.iterator().next();
		final Object thisObj = getThis();

		ensureCollectionConvertMethodsResolved(thisObj);

		final Class<?> fromClz = classWithoutJavaAssist(f);
		final CacheKey k = new CacheKey(fromClz, targetClz);
		Method found = null;
		// With no parameters, each (element class, target class) pair is searched once. The pair
		// is marked resolved even when no method matched, so later calls skip the search and fall
		// back to convertCollection.
		if (!cache || !resolvedCollectionConvertTypes.contains(k)) {
			for (final Method m : collectionConvertMethods) {
				final Class<?>[] basicParamTypes = m.getParameterTypes();
				// A method matches only if, in turn: its first two parameters accept the runtime
				// collection classes, its generic element types accept the element and target
				// classes, and its remaining parameters match the call parameters in count and
				// type.
				if (!ReflectionUtil.isAssignableFrom(basicParamTypes[0],
						from.getClass())) {
					continue;
				}
				if (!ReflectionUtil.isAssignableFrom(basicParamTypes[1],
						to.getClass())) {
					continue;
				}
				// Now it is apparent these assumed types are correct. Now check
				// that generic parameters match.
				final Type[] typedParamTypes = m.getGenericParameterTypes();
				final Class<?> fromContainmentType = ReflectionUtil
						.classifyGenericTypeParameter(typedParamTypes[0]);
				if ((fromContainmentType == null)
						|| !ReflectionUtil.isAssignableFrom(
								fromContainmentType, fromClz)) {
					continue;
				}
				final Class<?> toContainmentType = ReflectionUtil
						.classifyGenericTypeParameter(typedParamTypes[1]);
				if (!ReflectionUtil.isAssignableFrom(toContainmentType,
						targetClz)) {
					continue;
				}
				boolean ok = basicParamTypes.length == (2 + call.getParamters().length);
				if (ok && (basicParamTypes.length > 2)) {
					for (int i = 0; i < call.getParamters().length; i++) {
						// A null parameter is matched as Object, so it fits only a parameter
						// declared as Object.
						final Class<?> type = call.getParamters()[i] == null ? Object.class
								: call.getParamters()[i].getClass();
						if (!ReflectionUtil.isAssignableFrom(
								m.getParameterTypes()[2 + i], type)) {
							ok = false;
							break;
						}
					}
				}
				if (!ok) {
					continue;
				}
				found = m;
				if (cache) {
					boundCollectionConvertMethodsByTypes.put(k, m);
				}
				break;
			}
			if (cache) {
				resolvedCollectionConvertTypes.add(k);
			}
		} else if (cache && boundCollectionConvertMethodsByTypes.containsKey(k)) {
			found = boundCollectionConvertMethodsByTypes.get(k);
		}
		if (found != null) {
			// The invocation layout is (from, to, params...), the same layout the match above
			// checked.
			final Object[] ps = new Object[2 + call.getParamters().length];
			ps[0] = from;
			ps[1] = to;
			for (int i = 0; i < call.getParamters().length; i++) {
				ps[2 + i] = call.getParamters()[i];
			}
			try {
				found.invoke(thisObj, ps);
				return to;
			} catch (final IllegalArgumentException e) {
				// Every reflective failure, including an exception thrown inside the convert
				// method, surfaces as IllegalStateException.
				throw new IllegalStateException(e);
			} catch (final IllegalAccessException e) {
				throw new IllegalStateException(e);
			} catch (final InvocationTargetException e) {
				throw new IllegalStateException(e);
			}
		}
		return convertCollection(from, to, targetClz, parentConversion, call);
	}

	/**
	 * Collects every method named convert whose first two parameters are Collections. It walks the
	 * class and its superclasses up to, but not including, Object. This includes non-public
	 * methods, which are made accessible.
	 */
	protected void ensureCollectionConvertMethodsResolved(final Object thisObj) {
		if (collectionConvertMethods == null) {
			// Do a double locking cache-check.
			synchronized (this) {
				if (collectionConvertMethods == null) {
					final List<Method> l = new ArrayList<Method>();
					Class<?> src = thisObj.getClass();
					while ((src != null) && !Object.class.equals(src)) {
						final Method[] methods = src.getDeclaredMethods();
						for (final Method m : methods) {
							if ("convert".equals(m.getName())
									&& (m.getParameterTypes().length >= 2)) {
								if (Collection.class.isAssignableFrom(m
										.getParameterTypes()[0])
										&& Collection.class.isAssignableFrom(m
												.getParameterTypes()[1])) {
									m.setAccessible(true);
									l.add(m);
								}
							}
						}
						src = src.getSuperclass();
					}
					// The field is assigned only once the list is complete. Because the field is
					// volatile, readers see either null or the full list.
					collectionConvertMethods = l;
				}
			}
		}
	}

	/**
	 * All reflective lookups and invocations target the returned object, so a subclass can
	 * redirect them to another DtoConverter.
	 */
	protected DtoConverter getThis() {
		return this;
	}

	@SuppressWarnings("unchecked")
	private <From, To> To doConversion(final From from, final To to,
			final ConversionScope scope, final ConversionCall call) {
		final Class<To> asToClz = (Class<To>) to.getClass();
		// The pool is queried with the exact runtime class of the target, not the proxy-free class
		// used for the method cache key.
		final To alreadyConvertedResult = call.getConversionPool()
				.<From, To> findConversionResult(from, asToClz);
		if (alreadyConvertedResult != null) {
			return alreadyConvertedResult;
		}

		final List<Object> ps = new ArrayList<Object>(Arrays.asList(from, to));

		final Class<?> fromClz = classWithoutJavaAssist(from);
		final Class<?> toClz = classWithoutJavaAssist(to);

		Method m;
		final CacheKey k = new CacheKey(fromClz, toClz);

		if ((call.getParamters().length < 1)
				&& valueConversionsResolved.contains(k)) {
			if (valueConvertMethods.get(k) != null) {
				m = valueConvertMethods.get(k);
				Object[] objs;
				// Cached methods are only used for calls without parameters. More than two
				// declared parameters therefore means the context-taking variant.
				if (m.getParameterTypes().length > 2) {
					objs = new Object[] { from, to, scope.getParentContext() };
				} else {
					objs = ps.toArray();
				}
				tryInvoke(m, objs);
				call.getConversionPool().registerResult(from, to);
				return to;
			}
			return convertValue(from, to, scope, call);
		}

		// The longer signature is tried first: convert(from, to, parentContext, params...). After
		// that comes convert(from, to, params...). A method with both forms therefore always uses
		// the context variant.
		try {
			final List<Object> ps1 = new ArrayList<Object>(ps);
			ps1.add(scope.getParentContext());
			ps1.addAll(Arrays.asList(call.getParamters()));
			m = tryInvoke("convert", ps1);
			if (call.getParamters().length < 1) {
				synchronized (this) {
					valueConvertMethods.put(k, m);
					valueConversionsResolved.add(k);
				}
			}
			call.getConversionPool().registerResult(from, to);
			return to;
		} catch (final NoSuchMethodException e2) {
			try {
				final List<Object> ps2 = new ArrayList<Object>(ps);
				ps2.addAll(Arrays.asList(call.getParamters()));
				m = tryInvoke("convert", ps2);
				if (call.getParamters().length < 1) {
					synchronized (this) {
						valueConvertMethods.put(k, m);
						valueConversionsResolved.add(k);
					}
				}
				call.getConversionPool().registerResult(from, to);
				return to;
			} catch (final NoSuchMethodException e) {
				// With no matching method, the pair is still marked resolved. Later calls go
				// directly to property-based conversion.
				if (call.getParamters().length < 1) {
					synchronized (this) {
						valueConversionsResolved.add(k);
					}
				}
				return convertValue(from, to, scope, call);
			}
		}
	}

	protected Method tryInvoke(final String name, final List<Object> params)
			throws NoSuchMethodException {
		Method m;
		final Object thisObj = getThis();
		m = ReflectionUtil.getExcatMethod(thisObj.getClass(), name, params);
		final Object[] objs = params.toArray();
		tryInvoke(m, objs);
		return m;
	}

	protected boolean isOverriddenByConvertMethod(final Class<?> fromClz,
			final Class<?> toClass) {
		Class<?> clz = getThis().getClass();
		do {
			for (final Method m : clz.getDeclaredMethods()) {
				if ("convert".equals(m.getName())) {
					final Class<?>[] params = m.getParameterTypes();
					// Parameter types must be subtypes of the given classes, the reverse direction
					// from the assignability checks in doConversion.
					if ((params.length >= 2)
							&& fromClz.isAssignableFrom(params[0])
							&& toClass.isAssignableFrom(params[1])) {
						return true;
					}
				}
			}
			clz = clz.getSuperclass();
		} while ((clz.getSuperclass() != null)
				&& !Object.class.equals(clz.getSuperclass()));
		return false;
	}

	/**
	 * An exception thrown by the invoked method arrives wrapped in InvocationTargetException and
	 * is rethrown inside IllegalStateException.
	 */
	protected void tryInvoke(final Method m, final Object[] params) {
		try {
			m.setAccessible(true);
			m.invoke(getThis(), params);
		} catch (final SecurityException e) {
			throw new IllegalStateException(e);
		} catch (final IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (final InvocationTargetException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Object applyConversion(final Object from,
			final TargetProperty fromProperty,
			final TargetProperty toProperty,
			final PropertyConversionContext context,
			Object currentValue, final ConversionCall call) {
		/*
		 * Collections and arrays are converted element by element into a new
		 * collection of the target type.
		 */
		final Class<?> toClass = toProperty.getTypeWithoutConversion();
		final boolean fromIsCollection = from instanceof Collection<?>;
		final boolean toIsCollection = Collection.class.isAssignableFrom(toClass);
		// Collection-to-collection handling needs both sides to be a collection or an Object
		// array. A collection source with a non-collection target falls through to single-value
		// handling.
		if ((fromIsCollection || (from instanceof Object[]))
				&& (toIsCollection || Object[].class.isAssignableFrom(toClass))) {
			Collection<?> toCollection;
			// An abstract or interface target type is first mapped to an implementation class by
			// the type resolver, because it is then instantiated through its no-argument
			// constructor.
			if (toIsCollection) {
				Class<? extends Collection<?>> toAsCollectionClass = (Class<? extends Collection<?>>) toClass;
				// Try to resolve implementation.
				toAsCollectionClass = context.getTypeResolver()
						.getImplementationClass(toAsCollectionClass,
								context.getDetails().getImplementationClass(),
								context.getDetails().getImplementation(),
								void.class);

				try {
					toCollection = ReflectionUtil
							.createObjectInstance(toAsCollectionClass);
				} catch (final NoSuchMethodException e) {
					throw new IllegalArgumentException(
							"No accessable default constructor for collection type "
									+ toAsCollectionClass
									+ " "
									+ "when applying conversion from property "
									+ fromProperty + " to " + toProperty, e);
				}
			} else {
				// Array targets are collected into a list first and copied into an array of the
				// component type at the end.
				toCollection = new ArrayList<Object>();
			}
			Collection<?> fromAsC;
			if (fromIsCollection) {
				fromAsC = (Collection<?>) from;
			} else {
				fromAsC = Arrays.asList((Object[]) from);
			}

			// Convert all values in collection.
			Class<? extends Object> containedType = toProperty
					.getContainedTypeParameter();

			// Try to resolve implementation based configuration.
			containedType = context.getTypeResolver()
					.getImplementationClass(containedType,
							context.getDetails().getContainedTypeClass(),
							context.getDetails().getContainedType(), void.class);

			final Collection<Object> c = (Collection<Object>) doConversion(
					(Collection) fromAsC, (Collection) toCollection,
					(Class) containedType, context, call);
			// Finnally do the sorting.
			applySortingByDetails(fromProperty, toProperty, context, fromAsC, c);
			if (toIsCollection) {
				return c;
			} else {
				return c.toArray((Object[]) Array.newInstance(
						toClass.getComponentType(), 0));
			}
		} else {
			// If no from-value return it as is.
			if (from == null) {
				return from;
			}

			/* Handle simple values that do not require mapping. */
			final Class<?> fromClz = classWithoutJavaAssist(from);
			// Assignable values are returned as the same instance, not copied.
			if (ReflectionUtil.isAssignableFrom(toClass, fromClz)) {
				return from;
			}

			/* Handle simple values that have immediate converter. */
			final TypeConverter converter = configuration()
					.getTypeConversions()
					.findConverter(fromClz, toClass, context);
			if (converter != null) {
				return converter.convert(from, context,
						currentValue, call);
			}

			/* Handle other single value conversions. */
			try {
				final PropertyConversionContext parent = context;
				// Reuse of earlier results is only checked inside a property context.
				if (context != null) {
					final ConversionPool pool = call.getConversionPool();
					final Object alreadyConvertedResult = pool
							.findConversionResult(from, toClass);
					if (alreadyConvertedResult != null) {
						return alreadyConvertedResult;
					}
				}
				// An existing target value is converted in place. A new instance is constructed
				// only when there is none.
				if (currentValue == null) {
					try {
						currentValue = construct(from, toClass, context, call);
					} catch (NoSuchMethodException e1) {
						throw new IllegalArgumentException(
								"No accessible default constructor for target DTO-type "
										+ toClass
										+ " "
										+ "when applying inner conversion from property "
										+ fromProperty
										+ " to "
										+ toProperty
										+ ". Could also be wrong mapping?", e1);
					}
				}
				// The scope is created with errorIfNoConversions set, so a target with no mapped
				// properties fails unless a constructor already did part of the work.
				return doConversion(from, currentValue,
						new DefaultConversionScope(
								new DefaultNonTypedClassPair(fromClz, toClass),
								parent, true
								/*
								 * Creating this is fetched from context by
								 * mapped-annotation so for single values we
								 * assume this and not recheck from context.
								 */), call);
			} catch (final NoConversionException er) {
				throw new NoConversionException(
						"Could not force conversion between "
								+ from.getClass() + " and " + toClass
								+ ". No converter or "
								+ "overridden convert-method found and "
								+ " no mapped fields.", er);
			}
		}
	}

	@Override
	public boolean isCodeGenerationSupported(TargetProperty from,
			TargetProperty to, PropertyConversionContext context) {
		// Any registered interceptor disables code generation entirely.
		if (configuration().getInterceptors().size() < 1) {
			final TypeConverter converter = configuration()
					.getTypeConversions()
					.findConverter(from.getType(), to.getType(), context);
			if (converter != null) {
				if (!converter.isCodeGenerationSupported(from, to, context)) {
					// When there is a converter, only thing that prevents code
					// generation is inability of it's implementation.
					return false;
				}
			}
		} else {
			// When there is an interceptors, no code generation can be applied
			// because conversions may be intercepted(changed/stopped) in
			// runtime.
			return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public ReadableType<?> generateCode(final CodeBuilder builder,
			final ReadableType<?> valueSymbol,
			final ReadableType<?> currentValueSymbol,
			final ReadableType<?> conversionCallSymbol,
			final TargetProperty from, final TargetProperty to,
			final PropertyConversionContext context) throws CodeBuildException {
		Class<?> fromClass = from.getTypeWithoutConversion();
		Class<?> toClass = to.getTypeWithoutConversion();
		// Collections and arrays make the builder fall back to applyConversion at run time.
		if (Collection.class.isAssignableFrom(fromClass)
				|| Collection.class.isAssignableFrom(toClass)
				|| Object[].class.isAssignableFrom(fromClass)
				|| Object[].class.isAssignableFrom(toClass)) {
			// Collections and arrays are not handled by this.
			throw new CodeBuildingNotImplemented("Not yet implemented");
		}
		if (configuration().getInterceptors().size() < 1) {
			// When there is no interceptors (prevents code generation by nature
			// because conversions may be intercepted(changed/stopped) in
			// runtime),
			// Try to compile alternatives option by option before accepting to
			// fail.

			// Use boxed versions of primitive types.
			if (fromClass.isPrimitive() && !toClass.isPrimitive()) {
				// Primitive-to-object targets such as int to Number or Object are satisfied by
				// boxing alone, with no converter.
				final ReadableType<?> boxed = valueSymbol.boxed();
				if (toClass.isAssignableFrom(boxed.getType())) {
					return boxed;
				}
			}
			if (!fromClass.isPrimitive() && toClass.isPrimitive()) {
				final ReadableType<?> unboxed = valueSymbol.unboxed();
				if (toClass.isAssignableFrom(unboxed.getType())) {
					return unboxed;
				}
			}
			if (fromClass.isPrimitive()) {
				fromClass = ReflectionUtil
						.getBoxedClassForPrimitive(fromClass);
			}
			// Converter lookup and the generated converter below use boxed classes only.
			if (toClass.isPrimitive()) {
				toClass = ReflectionUtil.getBoxedClassForPrimitive(toClass);
			}

			// First try converter.
			final TypeConverter converter = configuration()
					.getTypeConversions()
					.findConverter(fromClass, toClass, context);
			if (converter != null) {
				ReadableType<?> result = converter.generateCode(builder,
						valueSymbol.boxed(), currentValueSymbol.boxed(),
						conversionCallSymbol, from, to, context);
				if (toClass.isPrimitive()) {
					result = result.boxed();
				}
				return result;
			}

			// Second, try overridden convert methods.
			if (isOverriddenByConvertMethod(fromClass, toClass)) {
				// Not supported.
				throw new CodeBuildingNotImplemented("Not to be implemented");
			}

			// Thirdly? lets use constructor and property conversions.
			final GeneratedConverter generated = getGeneratedConverter(new DefaultConversionScope(
					new DefaultNonTypedClassPair(fromClass, toClass), context,
					true));

			if (generated != null) {
				// Construction and conversion both excecuted.
				final CodeBuilder.Symbol<?> targetSymbol = builder
						.getUniqueSymbol(toClass);
				ReadableType<?> constructorCall = null;
				try {
					final ConstructorDetails<?> constDetails = getConstructorDetails(
							builder, toClass, fromClass, valueSymbol, context,
							conversionCallSymbol);
					if (constDetails == null) {
						constructorCall = ReflectionUtil
								.createDefaultConstructorCallCode(builder,
										toClass);
						// A default constructor followed by zero property conversions would
						// produce an empty object. Failing here lets the caller use another path.
						if (generated.getAmountOfConversions() < 1) {
							// Generated conversion results in no operations and
							// nothing is constructed. no use to do this one.
							throw new CodeBuildException(
									"No conversions made and default "
											+ "constructor used. "
											+ "Conversion has no effect.");
						}
					} else {
						constructorCall = constDetails.buildCode(builder,
								fromClass, valueSymbol, context,
								conversionCallSymbol);
					}
				} catch (final NoSuchMethodException e) {
					throw new CodeBuildException("Constructor not found", e);
				}

				// Reuse the result of the same source in this conversion, as
				// applyConversion does, so that back-references resolve.
				builder.append(toClass.getCanonicalName()).append(" ")
						.append(targetSymbol).append(" = (")
						.append(toClass.getCanonicalName()).append(") ")
						.append(conversionCallSymbol)
						.append(".getConversionPool().findConversionResult(")
						.append(valueSymbol).append(", ")
						.append(toClass.getCanonicalName()).append(".class);").nl()
						.introduced(targetSymbol);
				// The emitted code reuses a target already registered for this source within the
				// same call, then an existing current value, and only then constructs a new
				// instance.
				builder.append("if( ").append(targetSymbol).append(" == null )")
						.beginBracket();
				if (currentValueSymbol.getType() == null) {
					builder.assign(targetSymbol, constructorCall);
				} else {
					builder.append(targetSymbol).append(" = ")
							.append(currentValueSymbol).append(";").nl();
					builder.append("if( ").append(targetSymbol).append(" == null )")
							.beginBracket().assign(targetSymbol, constructorCall)
							.endBracket();
				}
				// Registration happens before the nested converter runs, so back-references inside
				// it find this target.
				builder.append(conversionCallSymbol)
						.append(".getConversionPool().registerResult(")
						.append(valueSymbol).append(", ").append(targetSymbol)
						.append(");").nl();
				// Invoke the generated converter through a registered helper.
				builder.append(builder
						.registerHelper(generated, GeneratedConverter.class)
						.call("convert", valueSymbol, targetSymbol,
								conversionCallSymbol)).append(";").nl();
				builder.endBracket();
				return targetSymbol;
			}

			// No other way to generate the conversion. Fail now.
			throw new CodeBuildException("Nonworkable solution.");
		}
		throw new CodeBuildingNotImplemented("Not yet implemented");
	}

	/**
	 * Apply sorting by details.
	 * 
	 * @param fromProperty
	 *            Origin property.
	 * @param toProperty
	 *            Target property.
	 * @param context
	 *            Parent context containing conversion details.
	 * @param from
	 *            Collection to sort.
	 * @param to
	 *            Collection to collected sorted stuff in.
	 */
	protected void applySortingByDetails(final TargetProperty fromProperty,
			final TargetProperty toProperty,
			final PropertyConversionContext context,
			final Collection<?> from, final Collection<?> to) {
		final DtoConversionDetails conversion = context.getDetails();
		// No sorting happens unless the details ask for ordering. With isOrderedOnlyFromUnordered,
		// a List source keeps its order.
		if ((conversion != null) && conversion.isOrdered()) {
			// Do not do any unneeded sorts if origin is ordered.
			if (!conversion.isOrderedOnlyFromUnordered()
					|| !(from instanceof List)) {
				// A non-List target is sorted in a copy and then refilled, so its final order
				// depends on that collection type.
				@SuppressWarnings("unchecked")
				final List<Object> cList = (to instanceof List) ? (List<Object>) to
						: new ArrayList<Object>(to);
				// A comparator instance from the details takes precedence. Otherwise a comparator
				// class is resolved, with the configuration's default class as the fallback.
				if (conversion.getComparatorImplementation() != null) {
					@SuppressWarnings("unchecked")
					final Comparator<Object> c = (Comparator<Object>) prepareComparator(
							fromProperty, toProperty, context,
							conversion.isOrderReversed(),
							conversion.getComparatorImplementation());
					Collections.sort(cList, c);
				} else {
					Class<? extends Comparator<?>> comp;
					// Try to resolve implementation.
					comp = context.getTypeResolver()
							.getImplementationClass(
									configuration().getDefaultComparatorClass(),
									conversion.getComparatorClass(),
									conversion.getComparator(),
									Comparator.class);
					if (comp != null) {
						propertySort(cList, comp, fromProperty, toProperty,
								context, conversion.isOrderReversed());
					}
				}
				if (cList != to) {
					to.clear();
					((Collection<Object>) to).addAll(cList);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	protected void propertySort(
			final List<?> c,
			final Class<? extends Comparator<?>> comp,
			final TargetProperty from,
			final TargetProperty to,
			final PropertyConversionContext context,
			final boolean reversed) {
		try {
			// The cache key holds only the two properties and the reverse flag, not the comparator
			// class. The first comparator created for a property pair is reused for it.
			final CacheKey fromTo = new CacheKey(from, to, reversed);
			synchronized (this) {
				if (!comparatorsCache.containsKey(fromTo)) {
					comparatorsCache.put(fromTo,
							createComparator(comp, from, to, context, reversed));
				}
			}
			final Comparator<Object> compInstance = (Comparator<Object>) comparatorsCache
					.get(fromTo);
			// Sorting failures, including exceptions from the comparator, are rethrown as
			// IllegalStateException.
			Collections.class.getMethod("sort", List.class, Comparator.class)
					.invoke(null, c, compInstance);
		} catch (final SecurityException e) {
			throw new IllegalStateException(e);
		} catch (final IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (final InvocationTargetException e) {
			throw new IllegalStateException(e);
		} catch (final NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
	}

	protected Comparator<?> createComparator(
			final Class<? extends Comparator<?>> compClz,
			final TargetProperty from, final TargetProperty to,
			final PropertyConversionContext context, final boolean reversed) {
		try {
			Comparator<?> compInstance;
			try {
				compInstance = ReflectionUtil
						.createObjectInstance(compClz);
			} catch (final NoSuchMethodException e) {
				throw new IllegalArgumentException(
						"No default constructor for custom DTO comprator "
								+ compClz + " used "
								+ "when converting from property " + from
								+ " to " + to);
			}
			return prepareComparator(from, to, context, reversed, compInstance);
		} catch (final SecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	protected Comparator<?> prepareComparator(final TargetProperty from,
			final TargetProperty to,
			final PropertyConversionContext context, final boolean reversed,
			Comparator<?> compInstance) {
		populateConfigurationAware(compInstance);
		// Context-aware comparators are wrapped so that each comparison also receives the two
		// properties and the context.
		if (compInstance instanceof PropertyContextAwareComparator) {
			final PropertyContextAwareComparator org = (PropertyContextAwareComparator) compInstance;
			compInstance = new Comparator<Object>() {

				@Override
				public int compare(final Object v1, final Object v2) {
					return org.compare(from, to, context, v1, v2);
				}

			};
		}
		if (reversed) {
			@SuppressWarnings("unchecked")
			final Comparator<Object> c = (Comparator<Object>) compInstance;
			compInstance = new Comparator<Object>() {

				@Override
				public int compare(final Object v1, final Object v2) {
					int result = c.compare(v1, v2);
					// The sign is flipped to a fixed -1 or 1 rather than negated, so a wrapped
					// comparator that returns Integer.MIN_VALUE still reverses correctly. Negating
					// it would give Integer.MIN_VALUE again. For example, 5 becomes -1, -3 becomes
					// 1, and 0 stays 0.
					result = result == 0 ? 0 : result > 0 ? -1 : 1;
					return result;
				}

			};
		}
		return compInstance;
	}

	public <From, To> To tryConvert(final From from,
			final Class<? extends To> to,
			final PropertyConversionContext context, final Object currentValue,
			final ConversionCall call) throws NoConverterException {
		return configuration().getTypeConversions().tryConverter(from, to,
				context, currentValue, call);
	}

	/**
	 * Register simple global type converter.
	 * 
	 * @param from
	 *            Type to convert from.
	 * @param to
	 *            Type to convert to.
	 * @param converter
	 *            Logic that does the conversion between.
	 * @param <A>
	 *            Type to convert from.
	 * @param <B>
	 *            Type to convert to.
	 */
	public <A, B> void registerTypeConversion(final Class<A> from,
			final Class<B> to, final TypeConverter<A, B> converter) {
		// ready is called after each single registration, so the new converter is usable at once.
		configuration().getTypeConversions().add(from, to, converter).ready();
	}

	/**
	 * Populate dependencies to {@link ConfigurationAware}-objects.
	 * 
	 * @param o
	 *            Object to populate to.
	 */
	protected void populateConfigurationAware(final Object o) {
		// Comparators and other objects receive the configuration before first use if they
		// implement ConfigurationAware.
		if (o instanceof ConfigurationAware) {
			((ConfigurationAware) o).configure(configuration());
		}
	}

	@Override
	public <From, To> To construct(final From from, final Class<To> toClz,
			final PropertyConversionContext context, final ConversionCall call)
			throws NoSuchMethodException {
		if (from == null) {
			return null;
		}
		// The constructor cache key combines the source runtime class, the target class and the
		// context. The same class pair can therefore resolve differently per property context.
		final CacheKey key = new CacheKey(from != null ? from.getClass() : "",
				toClz, context);
		if (!constructorsResolved.contains(key)) {
			// Do a double locking cache-check.
			synchronized (this) {
				if (!constructorsResolved.contains(key)) {
					final Class<?> fromClz = from != null ? from.getClass()
							: context.getFrom().getProperty()
									.getTypeWithoutConversion();
					final ConstructorDetails<To> details = resolveConstructionDetails(
							fromClz, toClz, context);
					constructorsByConversion.put(key, details);
					constructorsResolved.add(key);
				}
			}
		}
		@SuppressWarnings("unchecked")
		final ConstructorDetails<? extends To> constDetails = (ConstructorDetails<To>) constructorsByConversion
				.get(key);
		// Null details are cached as resolved too. Every later call for the same key then goes
		// straight to default instantiation of the implementation class the type resolver picks.
		if (constDetails == null) {
			Class<? extends To> trgClass = toClz;
			// Try to resolve implementation.
			if (context != null) {
				trgClass = context.getTypeResolver().getImplementationClass(
						trgClass,
						context.getDetails().getImplementationClass(),
						context.getDetails().getImplementation(), void.class);
			} else {
				trgClass = configuration().getTypeResolver()
						.getImplementationClass(trgClass);
			}
			return ReflectionUtil.createObjectInstance(trgClass);
		}
		// Any failure from the resolved constructor is rethrown as IllegalArgumentException naming
		// the classes and the context.
		try {
			final To result = constDetails.construct(from, context, call);
			// A constructor resolver may have consumed source properties as constructor arguments.
			// This flag lets convertValue accept a later scope with no remaining mappings instead
			// of throwing NoConversionException.
			call.setPartialConversionDone(true);
			return result;
		} catch (final Throwable e) {
			throw new IllegalArgumentException("Could not initialize " + toClz
					+ " while converting from "
					+ (from != null ? from.getClass() : "null")
					+ (context != null ? " in context from "
							+ context.getFrom() + " to " + context.getTo() : ""), e);
		}
	}

	/**
	 * Find constructor details for targettclz and call.
	 * 
	 * @param builder
	 *            Code builder where application is built in.
	 * @param clz
	 *            Where we are transforming to.
	 * @param convertedFromClz
	 *            Where we are transforming from.
	 * @param fromSymbol
	 *            Symbol from originating property type.
	 * @param context
	 *            Property conversion context, from which we are trying to
	 *            construct new instance to contain other properties.
	 * @param callSymbol
	 *            Conversion call parameters invoked conversion to include to
	 *            constructor.
	 * @return Built constructor details.
	 * @throws NoSuchMethodException
	 *             No find methods for arguments.
	 * @throws CodeBuildException
	 *             If code building failed for some reason.
	 */
	protected ConstructorDetails<?> getConstructorDetails(
			final CodeBuilder builder, final Class<?> clz,
			final Class<?> convertedFromClz,
			final ReadableType<?> fromSymbol,
			final PropertyConversionContext context,
			final ReadableType<?> callSymbol) throws NoSuchMethodException,
			CodeBuildException {
		// This shares the constructor cache with construct. The key uses the class given here
		// rather than a runtime instance class.
		final CacheKey key = new CacheKey(convertedFromClz, clz, context);
		if (!constructorsResolved.contains(key)) {
			// Do a double locking cache-check.
			synchronized (this) {
				if (!constructorsResolved.contains(key)) {
					final ConstructorDetails<?> details = resolveConstructionDetails(
							convertedFromClz, clz, context);
					constructorsByConversion.put(key, details);
					constructorsResolved.add(key);
				}
			}
		}
		return constructorsByConversion.get(key);
	}

	/**
	 * Generate code for invoking appropriate property constructor.
	 * 
	 * @param builder
	 *            Code builder where application is built in.
	 * @param clz
	 *            Where we are transforming to.
	 * @param convertedFromClz
	 *            Where we are transforming from.
	 * @param fromSymbol
	 *            Symbol from originating property type.
	 * @param context
	 *            Property conversion context, from which we are trying to
	 *            construct new instance to contain other properties.
	 * @param callSymbol
	 *            Conversion call parameters invoked conversion to include to
	 *            constructor.
	 * @return Registered symbol that was applied.
	 * @throws NoSuchMethodException
	 *             No find methods for arguments.
	 * @throws CodeBuildException
	 *             If code building failed for some reason.
	 */
	protected ReadableType<?> generateConstructorCode(
			final CodeBuilder builder, final Class<?> clz,
			final Class<?> convertedFromClz,
			final ReadableType<?> fromSymbol,
			final PropertyConversionContext context,
			final ReadableType<?> callSymbol) throws NoSuchMethodException,
			CodeBuildException {
		final ConstructorDetails<?> constDetails = getConstructorDetails(
				builder, clz, convertedFromClz, fromSymbol, context,
				callSymbol);
		if (constDetails == null) {
			return ReflectionUtil.createDefaultConstructorCallCode(builder, clz);
		}
		return constDetails.buildCode(builder, convertedFromClz, fromSymbol,
				context, callSymbol);
	}

	/**
	 * @param fromClz
	 *            Where we are transforming from.
	 * @param toClz
	 *            Where we are transforming to.
	 * @param context
	 *            Property conversion context, from which we are trying to
	 *            construct new instance to contain other properties.
	 * @return Details how to construct instances of target class.
	 */
	protected <From, To> ConstructorDetails<To> resolveConstructionDetails(
			final Class<From> fromClz, final Class<To> toClz,
			final PropertyConversionContext context) {
		// Only map object when there is a context.
		if (context == null) {
			return null;
		}
		// Resolvers are asked in registration order, and the first non-null answer wins.
		for (final ConstructorResolver resolver : configuration()
				.getConstructorResolvers()) {
			final ConstructorDetails<To> found = resolver.resolveConstructor(
					fromClz, toClz, context);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	protected void registerInterceptor(
			final DtoConversionInterceptor interceptor) {
		configuration().registerInterceptor(interceptor);
	}

	/**
	 * Reset caches as there are new interceptors available and maybe
	 * conversions should be done differently now.
	 */
	protected void handleInteceptorRegistration() {
		// These caches are cleared because interceptors disable code generation and change
		// per-property handling. Method lookup caches are kept.
		synchronized (this) {
			generatedConverters.clear();
			propertyConversions.clear();
			constructorsByConversion.clear();
			constructorsResolved.clear();
			comparatorsCache.clear();
		}
	}

	protected ConfigurationCallback callback = new ConfigurationCallback() {

		@Override
		public synchronized void handleRegisterTypes(
				final TypeResolver typeResolver) {
			AbstractDtoConverterImpl.this.registerTypes(typeResolver);
		}

		@Override
		public synchronized void handleRegisterMappers(
				final MappersContainer mappers) {
			// The mappers are configured only after the subclass has registered them.
			AbstractDtoConverterImpl.this.registerMappers(mappers);
			mappers.configure(AbstractDtoConverterImpl.this.configuration());
		}

		@Override
		public synchronized void handleRegisterInterceptors(
				final Configuration configuration) {
			AbstractDtoConverterImpl.this.registerInterceptors(configuration);
		}

		@Override
		public synchronized void handleRegisterConverters(
				final TypeConversionContainer typeConversions) {
			AbstractDtoConverterImpl.this.registerConverters(typeConversions);
			// The converters are marked ready before configuration is applied to them.
			typeConversions.ready();
			typeConversions
					.configure(AbstractDtoConverterImpl.this.configuration());
		}

		@Override
		public synchronized void handleInterceptorRegistered(
				final DtoConversionInterceptor interceptor) {
			AbstractDtoConverterImpl.this.handleInteceptorRegistration();
		}

		@Override
		public synchronized void handleRegisterConstructorResolvers(
				final Configuration configuration) {
			AbstractDtoConverterImpl.this
					.registerConstructorResolvers(configuration);
		}
	};

	/** Get converter configuration. */
	public Configuration configuration() {
		// Configuration is created lazily once per instance. The field is set only after
		// initializeConfiguration returns, so other threads never see an uninitialized
		// configuration.
		if (configuration == null) {
			// Do a double locking cache-check.
			synchronized (this) {
				if (configuration == null) {
					final Configuration configuration = createConfiguration()
							.withCallback(callback);
					this.configuration = initializeConfiguration(configuration);
				}
			}
		}
		return configuration;
	}

	protected Configuration createConfiguration() {
		return new DefaultConfiguration(this);
	}

	protected Configuration initializeConfiguration(
			final Configuration configuration) {
		return configuration;
	}

	/**
	 * @return Mappers container of the configuration.
	 */
	protected MappersContainer getMappers() {
		return configuration().getMappers();
	}

	@Override
	public void purgeCaches() {
		synchronized (this) {
			Property.purgeClassCache();
			DtoConversionAnnotationUtil.purgeClassCache();

			configuration().purgeCaches();

			// Do thread safe recreation.
			comparatorsCache = new HashMap<>();

			// Fresh collections replace the old ones rather than being cleared. A thread still
			// holding a previous reference keeps using a consistent, if stale, map.
			collectionConvertMethods = null;
			boundCollectionConvertMethodsByTypes = new HashMap<CacheKey, Method>();
			resolvedCollectionConvertTypes = new HashSet<CacheKey>();
			valueConversionsResolved = new HashSet<CacheKey>();
			valueConvertMethods = new HashMap<CacheKey, Method>();
			constructorsByConversion = new HashMap<CacheKey, ConstructorDetails<?>>();
			constructorsResolved = new HashSet<CacheKey>();
			propertyConversions = new HashMap<CacheKey, List<PropertyConversion>>();
			generatedConverters = new HashMap<>();
		}
	}

}
