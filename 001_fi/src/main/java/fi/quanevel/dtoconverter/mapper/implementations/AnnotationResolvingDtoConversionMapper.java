/*
 * Resolves conversion details from annotations and uses them to pick, order and decorate mapped
 * properties, working through the inherited configuration that every public method asserts is set.
 * Source lookup runs from findSource into findSourceByDetails. That first tries the field and path
 * pairs declared on the parent context's target property, and only then the target property's own
 * details, where a same-named source property is the default and any listed path replaces it.
 * isMapped refuses a plain match when either side has an annotated path and a priority below this
 * mapper's, and decorate attaches found details to properties at or below that priority.
 */
package fi.quanevel.dtoconverter.mapper.implementations;

import fi.quanevel.dtoconverter.annotation.DtoConversionAnnotationUtil;
import fi.quanevel.dtoconverter.annotation.DtoConversionDetails;
import fi.quanevel.dtoconverter.annotation.DtoMapDetails;
import fi.quanevel.dtoconverter.mapper.ConversionScope;
import fi.quanevel.dtoconverter.mapper.DtoConversionMapperAdapter;
import fi.quanevel.dtoconverter.mapper.MappedProperty;
import fi.quanevel.dtoconverter.reflection.Property;
import fi.quanevel.dtoconverter.reflection.TargetProperty;
import fi.quanevel.dtoconverter.typeconverter.NoConversionException;

import java.util.Map;

/**
 * Mapper class that resolves conversion details via annotations.
 */
public class AnnotationResolvingDtoConversionMapper extends
        DtoConversionMapperAdapter {

    /**
     * Sorts by the annotated order and treats a property without details as order 0; for example,
     * order 2 against no details compares 2 with 0, a positive result, so the annotated property
     * sorts after.
     */
    @Override
    public int compareToProperties(MappedProperty p1, MappedProperty p2) {
        assert (configuration != null);
        DtoConversionDetails p1c = p1.getDetails();
        DtoConversionDetails p2c = p2.getDetails();
        Integer order1 = p1c == null ? 0 : p1c.getOrder();
        Integer order2 = p2c == null ? 0 : p2c.getOrder();
        return order1.compareTo(order2);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isMapped(MappedProperty from, MappedProperty to,
            ConversionScope scope) {
        assert (configuration != null);
        // A mapping the base adapter already refuses is never accepted here.
        if (!super.isMapped(from, to, scope)) {
            return false;
        }
        // Annotations are only read when at least one side was mapped with a priority lower than
        // this mapper's; then an annotated path on either side means this direct pairing is
        // refused.
        int priority = getMyMappingPriority();
        if (from.getMappingPriority() < priority
                || to.getMappingPriority() < priority) {
            DtoConversionDetails byAnnotationFrom = DtoConversionAnnotationUtil
                    .findConversion(from.getProperty(),
                            scope, configuration);
            DtoConversionDetails byAnnotationTo = DtoConversionAnnotationUtil
                    .findConversion(to.getProperty(), scope, configuration);
            if ((byAnnotationFrom != null && byAnnotationFrom.isPathSepcified())
                    || (byAnnotationTo != null && byAnnotationTo
                            .isPathSepcified())) {
                return false;
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Also resolve annotations for a property.
     */
    @Override
    public MappedProperty findSource(TargetProperty toProperty,
            ConversionScope scope) {
        assert (configuration != null);
        // A null suggestion makes both lookup steps read the details from annotations.
        return findSourceByDetails(toProperty, scope, null);
    }

    /**
     * Resolve a entity class child property.
     * @param toProperty Property to resolve
     * @param scope Scope
     * @param suggestedConversion Suggested conversion details that should be
     * tried out
     * @return Property for from class.
     */
    public MappedProperty findSourceByDetails(
            TargetProperty toProperty, ConversionScope scope,
            DtoConversionDetails suggestedConversion) {
        assert (configuration != null);
        // Use by parent given ObjectPath.
        MappedProperty byParent = tryFindSourceByParent(toProperty, scope,
                suggestedConversion);
        // A match through the parent's map entries wins over the target class lookup.
        if (byParent != null) {
            return byParent;
        }
        // Use to Class properties and field annotations.
        return findSourceByToClassProperties(toProperty, scope,
                suggestedConversion);
    }

    /**
     * Try find a field as by parent context
     * @param toProperty To property
     * @param scope Scope
     * @param suggestedConversion Suggested conversion that should be tried
     * @return Mapped property
     */
    @SuppressWarnings("unchecked")
    protected MappedProperty tryFindSourceByParent(TargetProperty toProperty,
            ConversionScope scope, DtoConversionDetails suggestedConversion) {
        // Without a parent context there are no map entries to use, so null is returned.
        if (scope.getParentContext() != null) {
            // Find out current parent and if conversion found, map by name.
            DtoConversionDetails details = suggestedConversion == null ?
                    DtoConversionAnnotationUtil.findConversion(scope
                    .getParentContext().getTo().getProperty(), scope,
                    configuration) : suggestedConversion;
            // Each map entry pairs a field with a path and is matched in either direction: with
            // field a and path b, a target named a tries b and a target named b tries a. The first
            // entry whose tryPath succeeds ends the loop, a NoConversionException moves on to the
            // next entry, and if none succeeds null is returned.
            if (details != null && toProperty != null) {
                Property source = null;
                if (details != null && details.getMap().length > 0) {
                    for (DtoMapDetails m : details.getMap()) {
                        // Try via field name.
                        if (m.getField().equals(toProperty.getName())) {
                            try {
                                source = tryPath(m.getPath(), details,
                                        toProperty, scope);
                                break;
                            } catch (NoConversionException e) {
                                // Try next.
                            }
                        // Try via path name.
                        } else if (m.getPath().equals(toProperty.getName())) {
                            try {
                                source = tryPath(m.getField(), details,
                                        toProperty, scope);
                                break;
                            } catch (NoConversionException e) {
                                // Try next.
                            }
                        }
                    }
                }
                if (source != null) {
                    return decorateWithConversion(source, details, toProperty);
                }
            }
        }
        return null;
    }

    /**
     * Try find a field as from to Class Properties.
     * @param toProperty To property
     * @param scope Scope
     * @param suggestedConversion Suggested conversion that should be tried
     * @return Mapped property
     */
    @SuppressWarnings("unchecked")
    protected MappedProperty findSourceByToClassProperties(
            TargetProperty toProperty, ConversionScope scope,
            DtoConversionDetails suggestedConversion) {
        assert (configuration != null);
        Map<String, Property> toProperties = Property.mapForClass(scope
                .getToClass());
        // Only properties of the current target class are resolved here, unless details were
        // suggested, in which case any target property is accepted.
        if (toProperties.containsValue(toProperty)
                || suggestedConversion != null) {
            if (configuration == null) {
                throw new IllegalStateException("Configuration is null");
            }
            DtoConversionDetails details = suggestedConversion == null ?
                    DtoConversionAnnotationUtil.findConversion(
                    toProperty, scope, configuration) : suggestedConversion;
            // Missing details or a skip flag leave the property unmapped.
            if (details != null && !details.isSkip()) {
                // The same-named property of the source class is the default source; it stays when
                // no path is given or every listed path is null or empty.
                Property source = configuration.getMappers()
                        .findMatchByName(Property
                        .mapForClass(scope.getFromClass()), toProperty
                        .getName());

                // Paths are tried in listed order and null or empty entries are skipped; the first
                // success replaces the default and clears an earlier failure, so paths a and b
                // with a failing and b working yield b. If paths were tried and none succeeded,
                // the last NoConversionException is thrown instead of keeping the name match.
                if (details.getPath() != null && details.getPath().length > 0) {
                    RuntimeException lastException = null;
                    for (int i = 0; i < details.getPath().length; i++) {
                        try {
                            if (details.getPath()[i] != null
                                    && details.getPath()[i].length() > 0) {
                                source = tryPath(
                                        details.getPath()[i], details, toProperty,
                                        scope);
                                lastException = null;
                                break;
                            }
                        } catch (NoConversionException e) {
                            lastException = e;
                        }
                    }
                    if (lastException != null) {
                        throw lastException;
                    }
                }
                if (source != null) {
                    return decorateWithConversion(source, details, toProperty);
                }
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Decorate properties with conversion annotations.
     */
    @Override
    public MappedProperty decorate(MappedProperty property, ConversionScope scope) {
        // Details are attached only when the property's mapping priority does not exceed this
        // mapper's, so details from a higher priority mapper stay; without annotations the
        // property is returned unchanged.
        assert (configuration != null);
        DtoConversionDetails details = DtoConversionAnnotationUtil
                .findConversion(property.getProperty(), scope, configuration);
        if (details != null && property.getMappingPriority() <=
                getMyMappingPriority()) {
            property = property.withDetails(details);
        }
        return property;
    }
}
