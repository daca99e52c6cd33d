/*
 * Test dto of an order whose items are mapped twice: once into item dtos and once into label-value
 * pairs. It also takes the customer's name by path.
 */
package fi.quanevel.dtoconverter.data.dto;

import fi.quanevel.dtoconverter.annotation.DtoConversion;
import fi.quanevel.dtoconverter.annotation.DtoMap;

import java.util.ArrayList;
import java.util.List;

/** Test dto of an order with its items. */
public class OrderWithItemsDto {
	@DtoConversion
	private List<OrderItemDto> orderItems = new ArrayList<OrderItemDto>();
	@DtoConversion(path = "customer.name")
	private String customerName;
	/**
	 * Each order item gives a SelectItem that takes its label from the item's name and its value
	 * from the item's id. For example, the item with id 7 and name "x" gives label "x" and value
	 * 7.
	 */
	@DtoConversion(path = "orderItems", map = {
			@DtoMap(field = "label", path = "name"),
			@DtoMap(field = "value", path = "id")})
	private List<SelectItem> orderItemSelectItems = new ArrayList<SelectItem>();

	public List<OrderItemDto> getOrderItems() {
		return orderItems;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public List<SelectItem> getOrderItemSelectItems() {
		return orderItemSelectItems;
	}
}
