/*
 * Test dto of an order item whose three annotated fields carry the names of the item's id, name
 * and amount properties. CustomDtoConverter fills lists of it and then overwrites the amount.
 */
package fi.quanevel.dtoconverter.data.dto;

import fi.quanevel.dtoconverter.annotation.DtoConversion;

/** Test dto of an order item. */
public class OrderItemDto {
	@DtoConversion
	private Long id;
	@DtoConversion
	private String name;
	@DtoConversion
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
