/*
 * Test converter with extra convert overloads, which the class comment says are found by
 * reflection. Each two-argument overload passes a fixed third value to its three-argument form:
 * "CustomName" as an order's customer name, and 1 as each item's amount.
 */
package fi.quanevel.dtoconverter.mock;

import fi.quanevel.dtoconverter.data.domain.Order;
import fi.quanevel.dtoconverter.data.domain.OrderItem;
import fi.quanevel.dtoconverter.data.dto.OrderDeliverDto;
import fi.quanevel.dtoconverter.data.dto.OrderItemDto;

import java.util.Collection;
import java.util.List;

/** Test converter with custom convert methods found by reflection. */
public class CustomDtoConverter extends DefaultDtoConverter {

	public CustomDtoConverter(Object test) {
		super(test);
	}

	protected void convert(Order from, OrderDeliverDto to) {
		convert(from, to, "CustomName");
	}

	/**
	 * The name is set after convertValue, so it replaces whatever that call wrote into
	 * customerName.
	 */
	protected void convert(Order from, OrderDeliverDto to, String customerName) {
		convertValue(from, to);
		to.setCustomerName(customerName);
	}

	protected void convert(Collection<OrderItem> from, List<OrderItemDto> to) {
		convert(from, to, Integer.valueOf(1));
	}

	/**
	 * Each item becomes a new OrderItemDto whose amount is replaced by the given value before it
	 * is appended. The target list is not cleared first, so existing entries stay.
	 */
	protected void convert(Collection<OrderItem> from, List<OrderItemDto> to, Integer amount) {
		for (OrderItem item : from) {
			OrderItemDto dto = convertValue(item, new OrderItemDto());
			dto.setAmount(amount);
			to.add(dto);
		}
	}
}
