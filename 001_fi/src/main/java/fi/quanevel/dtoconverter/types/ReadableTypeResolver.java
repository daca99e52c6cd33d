/*
 * Read-only lookups that map a class or an alias string to an implementation class, and that
 * produce a TypeConverter from a converter name, class or instance.
 */
package fi.quanevel.dtoconverter.types;

import fi.quanevel.dtoconverter.typeconverter.TypeConverter;

public interface ReadableTypeResolver {

	public <T> Class<? extends T> getImplementationClass(
			final Class<T> forClass);

	public Class<?> getImplementationClass(final String forAlias);

	/**
	 * Takes a known class, a class, an alias and a default type together.
	 */
	public <T> Class<? extends T> getImplementationClass(
			final Class<T> known,
			final Class<?> forClass,
			final String forAlias, final Class<?> defaultType);

	public TypeConverter<?, ?> resolveTypeConverter(
			final String importConverter,
			final Class<? extends TypeConverter> importConverterClass,
			final TypeConverter importConverterImplementation);

}
