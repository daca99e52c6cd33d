/*
 * Test dto whose DtoOrderBy indexes rank the sort keys, with a lower index applied first: name,
 * then amount, then id.
 */
package fi.quanevel.dtoconverter.data.dto;

import fi.quanevel.dtoconverter.annotation.DtoConversion;
import fi.quanevel.dtoconverter.annotation.DtoOrderBy;

/** Test dto of an order item ordered by name, amount (descending) and id. */
public class OrderItemWithAnnotationsDto {
	/**
	 * Index 2, so id only orders items whose name and amount are both equal.
	 */
	@DtoConversion
	@DtoOrderBy(index = 2)
	private Long id;
	@DtoConversion
	@DtoOrderBy(index = 0)
	private String name;
	/**
	 * Index 1 and descending: among items of equal name, a larger amount comes first, so 5 comes
	 * before 3.
	 */
	@DtoConversion
	@DtoOrderBy(index = 1, direction = DtoOrderBy.Direction.DESC)
	private Integer amount;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getAmount() {
		return amount;
	}

	public void setAmount(Integer amount) {
		this.amount = amount;
	}
}
