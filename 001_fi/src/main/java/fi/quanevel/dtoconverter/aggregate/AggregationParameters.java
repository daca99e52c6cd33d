/*
 * Holds the aggregate kind and the custom string parameters for one aggregation.
 */
package fi.quanevel.dtoconverter.aggregate;

import fi.quanevel.dtoconverter.annotation.DtoConversion;
import fi.quanevel.dtoconverter.cache.Immutable;

public interface AggregationParameters extends Immutable {
	public DtoConversion.Aggregate getAggregate();
	public String[] getCustomParameters();
}
