package fi.quanevel.dtoconverter.data.dto;

import fi.quanevel.dtoconverter.annotation.DtoConversion;
import fi.quanevel.dtoconverter.annotation.DtoOrderBy;

/** Test dto of {@link SomeItem}, ordered by name. */
public class SomeItemDto {
	/**
	 * The field name differs from the source, so the path is required. DtoOrderBy without an index
	 * orders by this field.
	 */
	@DtoConversion(path = "name")
	@DtoOrderBy
	private String theName;

	public String getTheName() {
		return theName;
	}

	public void setTheName(String theName) {
		this.theName = theName;
	}
}
