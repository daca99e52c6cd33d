/*
 * Plain holder, not an entity, of an order state and a list of customer result rows; its property
 * names match the fields of CustomerResultsDto.
 */
package fi.quanevel.dtoconverter.data.domain;

import java.util.ArrayList;
import java.util.List;

/** Non-entity container of customer results. */
public class CustmerResultsContainer {
	private Order.State orderState;
	private List<CustomerResult> customerResults = new ArrayList<CustomerResult>();

	public Order.State getOrderState() {
		return orderState;
	}

	public void setOrderState(Order.State orderState) {
		this.orderState = orderState;
	}

	/**
	 * There is no setter, so the list is filled in place.
	 */
	public List<CustomerResult> getCustomerResults() {
		return customerResults;
	}
}
