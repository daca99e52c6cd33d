/*
 * Declares the bundle handed to a property conversion: the source and target mapped properties,
 * plus the conversion details, type resolver, action callback and validator applied between them.
 * It extends CacheKey.CacheKeyProvider and Serializable, so implementations also supply cache keys
 * and can be serialized along with whatever holds them.
 */
package fi.quanevel.dtoconverter.reflection;

import fi.quanevel.dtoconverter.ReadableConversionDetails;
import fi.quanevel.dtoconverter.annotation.DtoConversionDetails;
import fi.quanevel.dtoconverter.cache.CacheKey;
import fi.quanevel.dtoconverter.cache.Immutable;
import fi.quanevel.dtoconverter.mapper.MappedProperty;
import fi.quanevel.dtoconverter.types.ReadableTypeResolver;

import java.io.Serializable;

import javax.validation.Validator;

/**
 * Contains properties needed to apply conversion to the contained properties "from" and "to". 
 *
 */
public interface PropertyConversionContext extends Immutable, CacheKey.CacheKeyProvider, Serializable {
    
    public MappedProperty getFrom();
    public MappedProperty getTo();
    public DtoConversionDetails getDetails();
    public ReadableConversionDetails getConversion();
    public ReadableTypeResolver getTypeResolver();
    /**
     * The returned callback may extend PropertyActionCallbackAdapter, which leaves sorting of
     * path-relying collections as a no-op.
     */
    public PropertyActionCallback getActionCallbackAdapter();
    public Validator getValidator();
}
