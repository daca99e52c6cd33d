/*
 * Resolves a target name that joins a source property name with a nested property name, such as
 * addressCity. It splits the name at capital letters, tries each leading group of parts as a
 * source property, and resolves the remaining name through all configured mappers against that
 * property's type. A match is returned as the source property chained to the nested one.
 */
package fi.quanevel.dtoconverter.mapper.implementations;

import fi.quanevel.dtoconverter.mapper.ConversionScope;
import fi.quanevel.dtoconverter.mapper.DtoConversionMapperAdapter;
import fi.quanevel.dtoconverter.mapper.MappedProperty;
import fi.quanevel.dtoconverter.reflection.Property;
import fi.quanevel.dtoconverter.reflection.TargetProperty;
import fi.quanevel.dtoconverter.reflection.TargetPropertyAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps methods by camel case strings like firstName to getFirstName.
 *
 */
public class CamelCaseResolvingDtoConversionMapper extends
        DtoConversionMapperAdapter {

    /** {@inheritDoc} */
    @Override
    public MappedProperty findSource(TargetProperty toProperty,
            ConversionScope scope) {
        assert (configuration != null);
        String[] parts = getCamelCaseParts(toProperty.getName());
        // The prefix never takes every part, so a rest always remains: addressStreetName splits
        // into address, Street and Name, and the prefixes tried are address and then
        // addressStreet.
        for (int i = 0; i < parts.length - 1; i++) {
            String joined = join(parts, 0, i + 1);
            // Use to Class properties.
            Property source = configuration.getMappers()
                    .findMatchByName(Property
                    .mapForClass(scope.getFromClass()), joined);
            if (source != null) {
                // The rest is decapitalized below, StreetName becoming streetName.
                String rest = join(parts, i + 1, parts.length);
                // Decapitalize
                final String restName = rest.substring(0, 1).toLowerCase()
                        + rest.substring(1);
                // The wrapper changes only the name of the original target property.
                TargetProperty restProperty = new TargetPropertyAdapter(
                        toProperty) {
                    private static final long serialVersionUID = 6936747366597631700L;

                    @Override
                    public String getName() {
                        return restName;
                    }
                };
                Class<?> sourceType = source.getType();
                MappedProperty next = configuration.getMappers()
                        .findSource(restProperty,
                        scope.withSourceClass(sourceType));
                // Try collection value class
                if (next == null) {
                    // When the property's own type gives no match, the contained type parameter is
                    // searched, so a collection property can be followed into its element type.
                    sourceType = source.getContainedTypeParameter();
                    next = configuration.getMappers()
                            .findSource(restProperty,
                            scope.withSourceClass(sourceType));
                }
                // The chain is accepted only when the nested property is assignable to the target;
                // otherwise the next longer prefix is tried.
                if (next != null
                        && configuration.getMappers().isAssignable(toProperty,
                                next.getProperty())) {
                    return new MappedProperty(source.withNext(next.getProperty()));
                }
            }
        }
        return null;
    }

    private static String join(String[] parts, int from, int to) {
        StringBuffer b = new StringBuffer();
        for (int i = from; i < to; i++) {
            b.append(parts[i]);
        }
        return b.toString();
    }

    /**
     * Starts a new part before each character whose lowercase form differs from it, so firstName
     * gives first and Name, while a leading capital gives an empty first part, as Ab gives an
     * empty string and Ab.
     */
    private static String[] getCamelCaseParts(String str) {
        List<String> parts = new ArrayList<String>();
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            String chr = str.substring(i, i + 1);
            if (!chr.toLowerCase().equals(chr)) {
                parts.add(b.toString());
                b = new StringBuffer();
            }
            b.append(chr);
        }
        parts.add(b.toString());
        return parts.toArray(new String[0]);
    }
}
