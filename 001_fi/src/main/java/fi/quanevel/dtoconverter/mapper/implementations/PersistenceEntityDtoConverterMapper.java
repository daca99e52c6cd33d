/*
 * Links DTO values to persistence entities recognised by javax.persistence annotations. It finds
 * no sources itself and accepts every mapping, but it sorts id properties first and steps in while
 * values are set. resolveCurrentValue decides whether a value the target already holds must be
 * dropped because the ids changed. resolveContainerProperty turns an id value into entities loaded
 * through the PersistenceManager's session manager, or into a new instance when there is no
 * session manager. Time spent loading is added to a static counter.
 */
package fi.quanevel.dtoconverter.mapper.implementations;

import fi.quanevel.dtoconverter.ConversionCall;
import fi.quanevel.dtoconverter.mapper.ConversionScope;
import fi.quanevel.dtoconverter.mapper.DtoConversionMapperAdapter;
import fi.quanevel.dtoconverter.mapper.MappedProperty;
import fi.quanevel.dtoconverter.mapper.persistence.PersistenceManager;
import fi.quanevel.dtoconverter.mapper.persistence.PersistenceSessionManager;
import fi.quanevel.dtoconverter.reflection.ContainerObjectResolver;
import fi.quanevel.dtoconverter.reflection.Property;
import fi.quanevel.dtoconverter.reflection.PropertyConversionContext;
import fi.quanevel.dtoconverter.reflection.ReflectionUtil;
import fi.quanevel.dtoconverter.reflection.TargetProperty;
import fi.quanevel.dtoconverter.typeconverter.NoConversionException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * Mapper for mapping properties from Entity classes.
 */
public class PersistenceEntityDtoConverterMapper extends
        DtoConversionMapperAdapter {
    /**
     * Milliseconds spent in the id-loading branch of resolveContainerProperty, summed over all
     * instances; a newly created instance returns before its time is added.
     */
    public static long persistenceRuntime = 0;

    private PersistenceManager persistenceManager;

    public PersistenceEntityDtoConverterMapper(
            PersistenceManager persistenceManager) {
        this.persistenceManager = persistenceManager;
    }

    /**
     * Without a session manager values are always copied; with one, only an id property declared
     * in an entity class is not copied.
     */
    @Override
    public boolean isValueCopied(MappedProperty from, MappedProperty to) {
        if (persistenceManager.getSessionManager() == null) {
            return true;
        } else {
            return !isEntity(to.getProperty()) || !isIdProperty(to.getProperty());
        }
    }

    /**
     * A declaring class counts as an entity when it has either the Entity or the Table annotation.
     */
    protected boolean isEntity(Property p) {
        return p.getDeclaringClass().isAnnotationPresent(Entity.class)
                || p.getDeclaringClass().isAnnotationPresent(Table.class);
    }

    /**
     * True only for a chain whose head has an id annotation and that continues to a following
     * property; a self-class step with a further property is stepped over, and a collection at
     * either step gives false.
     */
    protected boolean shouldBeResolved(Property p) {
        if (!isIdProperty(p)) {
            return false;
        }
        p = p.getNext();
        if (p == null) {
            return false;
        }
        // Collections are not resolved.
        if (Collection.class.isAssignableFrom(p.getDirectType())) {
            return false;
        }
        if (p.isSelfClass()
                && p.getNext() != null) {
            p = p.getNext();
        }
        // Collection of entity IDs is not resolved.
        if (Collection.class.isAssignableFrom(p.getDirectType())) {
            return false;
        }
        // Only resolved when the target is not itself an entity.
        return !p.getDirectType().isAnnotationPresent(Entity.class)
            && !p.getDirectType().isAnnotationPresent(Table.class);
    }

    protected boolean isIdProperty(Property p) {
        return p.isAnnotationPresent(Id.class)
                    || p.isAnnotationPresent(PrimaryKeyJoinColumn.class)
                    || p.isAnnotationPresent(EmbeddedId.class);
    }

    /** {@inheritDoc} */
    @Override
    public MappedProperty findSource(TargetProperty toProperty, ConversionScope scope) {
        // Always null, leaving source lookup to the other configured mappers.
        return null;
    }

    @Override
    public int compareToProperties(MappedProperty p1, MappedProperty p2) {
        // Id properties come first: id against non-id gives -1, non-id against id gives 1, and two
        // properties of the same kind compare equal.
        if (isIdProperty(p1.getProperty())) {
            return isIdProperty(p2.getProperty()) ? 0 : -1;
        } else if (isIdProperty(p2.getProperty())) {
            return 1;
        }
        return 0;
    }

    @Override
    public Object resolveCurrentValue(Property currentProperty, Object currentValue,
            Object newValue, PropertyConversionContext context, ConversionCall call) {
        assert (configuration != null);
        // Acts only when the chain should be resolved and the target already holds a value; a null
        // new value then clears the held value with FORCE_NULL.
        if (shouldBeResolved(currentProperty)
                && currentValue != null) {
            if (newValue == null) {
                return ContainerObjectResolver.SpecialValue.FORCE_NULL;
            } else {
                boolean isCollection
                    = Collection.class.isAssignableFrom(currentProperty.getDirectType());
                // If field was already loaded from persistence, but values differ,
                // reset old value and let current value instance be created in the
                // resolveContainerProperty.
                if (isCollection
                        || currentProperty.getDirectType().isArray()) {
                    // Containers are compared as sets of their elements, so order and duplicates
                    // do not matter: held [1, 2] and new [2, 1, 1] are equal, and the held value
                    // is kept.
                    Set<Serializable> currentValuesInHashSet = new HashSet<Serializable>();
                    if (isCollection) {
                        Collection<? extends Serializable> curValAsCol
                            = (Collection<? extends Serializable>)currentValue;
                        currentValuesInHashSet.addAll(curValAsCol);
                    } else {
                        currentValuesInHashSet.addAll(Arrays.asList((Serializable[])currentValue));
                    }
                    Object currentIdValue = currentValuesInHashSet;
                    Set<Serializable> newValuesInHashSet = new HashSet<Serializable>();
                    if (newValue instanceof Collection<?>) {
                        Collection<? extends Serializable> newValAsCol
                            = (Collection<? extends Serializable>)newValue;
                        newValuesInHashSet.addAll(newValAsCol);
                    } else {
                        Serializable[] newValAsArray
                            = (Serializable[])newValue;
                        newValuesInHashSet.addAll(Arrays.asList(newValAsArray));
                    }
                    Object newIdValue = newValuesInHashSet;
                    // On a difference an array is forced to null, while a collection is emptied in
                    // place and the same, now empty, instance is returned.
                    if (!newIdValue.equals(currentIdValue)) {
                        if (!isCollection) {
                            return ContainerObjectResolver.SpecialValue.FORCE_NULL;
                        } else {
                            Collection<? extends Serializable> curValAsCol
                                = (Collection<? extends Serializable>)currentValue;
                            curValAsCol.clear();
                        }
                    }
                } else {
                    // For a single value the id is read from the held object through the next
                    // property without converters and compared with the new value, which is
                    // non-null here; any difference forces null.
                    Object currentIdValue = (Serializable)currentProperty.getNext()
                            .withoutConverters().get(currentValue);
                    Object newIdValue = (Serializable)newValue;
                    if (!newIdValue.equals(currentIdValue)) {
                        return ContainerObjectResolver.SpecialValue.FORCE_NULL;
                    }
                }
            }
        }
        return currentValue;
    }

    @Override
    public Object resolveContainerProperty(Property currentProperty, Object valueToSet,
            PropertyConversionContext context, ConversionCall call, boolean createEmptyValue) {
        assert (configuration != null);
        // Only properties declared in entity classes are handled; everything else gets null.
        if (isEntity(currentProperty)) {
            Class<?> entityType = currentProperty.getDirectType();

            // For a collection or array property a null value gives plain null rather than
            // FORCE_NULL, and from here on the element type is used as the entity type.
            if (Collection.class.isAssignableFrom(entityType) || entityType.isArray()) {
                if (valueToSet == null) {
                    return null;
                }
                entityType = currentProperty.getContainedTypeParameter();
            }

            if (valueToSet == null) {
                return ContainerObjectResolver.SpecialValue.FORCE_NULL;
            }

            // Loading needs a known entity type, an id property and a Serializable value.
            if (entityType != null && isIdProperty(currentProperty)
                    && valueToSet != null
                    && (valueToSet instanceof Serializable)) {
                long beforePersistence = System.currentTimeMillis();
                PersistenceSessionManager s = persistenceManager.getSessionManager();
                Object result = null;
                if (s != null) {
                    // Arrays become lists so they take the collection branch.
                    if (valueToSet.getClass().isArray()) {
                        valueToSet = new ArrayList<Object>(
                                Arrays.asList((Object[])valueToSet));
                    }
                    if (valueToSet instanceof Collection) {
                        List<Serializable> asCollectionOfSerializable =
                                new ArrayList<Serializable>((Collection<Serializable>)valueToSet);
                        // Entities for all keys are loaded in one call for the declaring class of
                        // the chain's last property, then sorted ascending by that property's
                        // value read without converters; a value that is not Comparable raises
                        // ClassCastException, which is turned into IllegalStateException.
                        List<Object> resultList = new ArrayList<Object>(
                                s.loadEntitiesByPrimaryKeys(
                                        currentProperty.getLast().getDeclaringClass(),
                                        currentProperty,
                                        asCollectionOfSerializable));
                        try {
                            final Property withoutConverter =
                                    currentProperty.getLast().withoutConverters();
                            Collections.sort(resultList, new Comparator<Object>() {
                                @SuppressWarnings("unchecked")
                                public int compare(Object o1, Object o2) {
                                    Comparable<Object> val1 =
                                            (Comparable<Object>)withoutConverter.get(o1);
                                    Comparable<Object> val2 =
                                            (Comparable<Object>)withoutConverter.get(o2);
                                    return val1.compareTo(val2);
                                }
                            });
                            result = resultList;
                        } catch (ClassCastException e) {
                            throw new IllegalStateException("Non comprable primary key "
                                    + currentProperty + " for entity " + entityType
                                    + " prevents from ordering result set correctly.", e);
                        }
                    } else {
                        // A single key is loaded for the entity type.
                        result = s.loadEntityByPrimaryKey(entityType,
                                currentProperty, (Serializable)valueToSet);
                    }
                } else if (!(valueToSet instanceof Collection) && valueToSet != null) {
                    // No session manager: create a new entity instance.
                    if (context != null) {
                        // The entity type may be replaced by an implementation class chosen from
                        // the context's details.
                        entityType = context.getTypeResolver().getImplementationClass(
                                entityType,
                                context.getDetails().getImplementationClass(),
                                context.getDetails().getImplementation(),
                                Void.TYPE
                        );
                    }
                    try {
                        // The new instance is returned at once, so the timer is not updated for
                        // it; a NoSuchMethodException from createObjectInstance becomes a
                        // NoConversionException.
                        return ReflectionUtil.createObjectInstance(entityType);
                    } catch (NoSuchMethodException e) {
                        throw new NoConversionException("Could not create an instance of entity "
                                + entityType, e);
                    }
                }
                // Reached after a load, or with a null result when there is no session manager and
                // the value is a collection.
                persistenceRuntime += System.currentTimeMillis() - beforePersistence;
                return result;
            }
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isMapped(MappedProperty from, MappedProperty to,
            ConversionScope scope) {
        // Ignores previous mappings.
        return true;
    }
}
