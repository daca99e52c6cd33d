/*
 * Result row of a customer and an order count, set only through the constructor because it has no
 * setters.
 */
package fi.quanevel.dtoconverter.data.domain;

/** Non-entity result row holding a customer. */
public class CustomerResult {
	private Customer customer;
	private Integer orderCount;

	public CustomerResult(Customer customer, Integer orderCount) {
		this.customer = customer;
		this.orderCount = orderCount;
	}

	public Customer getCustomer() {
		return customer;
	}

	public Integer getOrderCount() {
		return orderCount;
	}
}
