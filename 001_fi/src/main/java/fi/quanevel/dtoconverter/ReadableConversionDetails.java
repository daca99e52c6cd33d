package fi.quanevel.dtoconverter;

import fi.quanevel.dtoconverter.cache.CacheKey;
import fi.quanevel.dtoconverter.configuration.ReadableConfiguration;
import fi.quanevel.dtoconverter.mapper.ConversionScope;
import fi.quanevel.dtoconverter.mapper.MappedProperty;
import fi.quanevel.dtoconverter.reflection.PropertyConversionContext;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Interface that makes all that conversion details defines, if readable. All
 * of these details can modified only if the object  has not been resolved
 * from cache or such and later after modifying using writable version of these
 * details.
 */
public interface ReadableConversionDetails extends CacheKey.CacheKeyProvider, Serializable {

	public abstract Map<MappedProperty, MappedProperty> getMappings();

	public abstract Map<MappedProperty, MappedProperty> getReverseMappings();

	public abstract ConversionScope getScope();

	public abstract Class<?> getSourceType();

	public abstract Class<?> getTargetType();

	public abstract PropertyConversionContext getParent();

	public abstract List<Class<?>> getClassStack();

	public abstract int getRecursionLevel();

	public abstract ReadableConfiguration getConfiguration();
	
	public abstract boolean isModified();

}
