/*
 * Test dto of a customer results container: an order state, a list of nested result dtos and a
 * flat list of street addresses. Fields without a path carry the names of CustmerResultsContainer
 * properties, while the paths lead through each row's customer.
 */
package fi.quanevel.dtoconverter.data.dto;

import fi.quanevel.dtoconverter.annotation.DtoConversion;
import fi.quanevel.dtoconverter.data.domain.Order;

import java.util.ArrayList;
import java.util.List;

/** Test dto of customer results. */
public class CustomerResultsDto {
	/** Test dto of a single customer result. */
	public static class CustomerResultDto {
		/**
		 * The path goes through the row's customer to its id and flattens that nested value into
		 * this dto.
		 */
		@DtoConversion(path = "customer.id")
		private Long customerId;
		/**
		 * Two levels deep: the customer, then its contact address, then the street.
		 */
		@DtoConversion(path = "customer.contactAddress.streetAddress")
		private String streetAddress;

		public Long getCustomerId() {
			return customerId;
		}

		public void setCustomerId(Long customerId) {
			this.customerId = customerId;
		}

		public String getStreetAddress() {
			return streetAddress;
		}

		public void setStreetAddress(String streetAddress) {
			this.streetAddress = streetAddress;
		}
	}

	@DtoConversion
	private Order.State orderState;
	/**
	 * Each CustomerResult row has a matching CustomerResultDto. The list starts empty and has no
	 * setter, so it is filled in place.
	 */
	@DtoConversion
	private List<CustomerResultDto> customerResults = new ArrayList<CustomerResultDto>();
	/**
	 * The path passes through the customerResults list, and the target is a list of strings,
	 * holding street addresses of the rows' customers.
	 */
	@DtoConversion(path = "customerResults.customer.contactAddress.streetAddress")
	private List<String> customerResultsCustomerContactAddressStreetAddress = new ArrayList<String>();

	public Order.State getOrderState() {
		return orderState;
	}

	public void setOrderState(Order.State orderState) {
		this.orderState = orderState;
	}

	public List<CustomerResultDto> getCustomerResults() {
		return customerResults;
	}

	public List<String> getCustomerResultsCustomerContactAddressStreetAddress() {
		return customerResultsCustomerContactAddressStreetAddress;
	}
}
