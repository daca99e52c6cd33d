/*
 * Takes the aggregate kind and aggregation parameters from a DtoConversionDetails at construction
 * and exposes them as AggregationParameters; the setters can replace either value later.
 */
package fi.quanevel.dtoconverter.aggregate;

import fi.quanevel.dtoconverter.annotation.DtoConversion;
import fi.quanevel.dtoconverter.annotation.DtoConversionDetails;

public class DtoConversionAggregationParameters implements AggregationParameters {
	private DtoConversion.Aggregate aggregate;
	private String[] parameters;
	/**
	 * Reads both values from the details object once, when constructed.
	 */
	public DtoConversionAggregationParameters(DtoConversionDetails c) {
		this.aggregate = c.getAggregate();
		this.parameters = c.getAggregationParameters();
	}
	@Override
	public DtoConversion.Aggregate getAggregate() {
		return aggregate;
	}
	@Override
	public String[] getCustomParameters() {
		return parameters;
	}
	public String[] getParameters() {
		// Returns the same array as getCustomParameters, so setParameters changes what both
		// methods return.
		return parameters;
	}
	public void setParameters(String[] parameters) {
		this.parameters = parameters;
	}
	public void setAggregate(DtoConversion.Aggregate aggregate) {
		this.aggregate = aggregate;
	}
}
