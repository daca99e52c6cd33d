package fi.quanevel.dtoconverter.cache;

import java.io.Serializable;
import java.util.Collection;

/**
 * Results of one conversion call by the identity of their sources, so that
 * back-references and cycles resolve to the targets already created.
 */
public interface ConversionPool extends Serializable {

	/**
	 * @return Result registered for the same source instance that is of the given class, or null.
	 */
	<From, To> To findConversionResult(From from, Class<To> toClass);

	/**
	 * @return Collection registered for the same source collection instance and element class, or null.
	 */
	<FromC, ToC> ToC findCollectionConversionResult(FromC from, Class<?> toCollectionClass, Class<?> elementClass);

	void registerResult(Object from, Object to);

	void registerCollectionResult(Collection<?> from, Collection<?> to, Class<?> elementClass);
}
