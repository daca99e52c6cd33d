/*
 * Adds registration by class or alias to the lookups, and returns TypeResolver so that calls can
 * be chained.
 */
package fi.quanevel.dtoconverter.types;

public interface TypeResolver extends ReadableTypeResolver {

	public TypeResolver registerType(final Class<?> type,
			final Class<?> implementationType);

	public TypeResolver registerType(final String alias,
			final Class<?> implementationType);

}
