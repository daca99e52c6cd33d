/*
 * Test dto of an order to be delivered that covers several ways of mapping a field. Annotated
 * fields without a path match Order properties of the same name. Others rename a property:
 * renamedDeliverTime reads deliveredAt and orderDescription reads description. Still others
 * flatten customer and address values by dotted paths. skippedDeliverTime, description and
 * someCustomField carry no annotation, unlike their neighbours.
 */
package fi.quanevel.dtoconverter.data.dto;

import fi.quanevel.dtoconverter.annotation.DtoConversion;

import org.joda.time.DateTime;

/** Test dto of an order to be delivered. */
public class OrderDeliverDto {
	@DtoConversion
	private Long id;
	/**
	 * A String here, while Order.state is the State enum, so the two types differ.
	 */
	@DtoConversion
	private String state;
	@DtoConversion
	private DateTime deliveredAt;
	@DtoConversion
	private DateTime createdAt;
	/**
	 * deliveredAt is named by two fields, this one and deliveredAt, so one source property feeds
	 * several targets.
	 */
	@DtoConversion(path = "deliveredAt")
	private DateTime renamedDeliverTime;
	/**
	 * Same type as renamedDeliverTime, but it has no annotation and no setter, only a getter.
	 */
	private DateTime skippedDeliverTime;
	/**
	 * Reads description, while the field named description below is not annotated.
	 */
	@DtoConversion(path = "description")
	private String orderDescription;
	private String description;
	private String someCustomField;
	/**
	 * One level of nesting: the id of the order's customer.
	 */
	@DtoConversion(path = "customer.id")
	private Long customerId;
	@DtoConversion(path = "customer.name")
	private String customerName;
	/**
	 * Three segments deep: the order's customer, then its contact address, then the street. The
	 * field name spells out the same path.
	 */
	@DtoConversion(path = "customer.contactAddress.streetAddress")
	private String customerContactAddressStreetAddress;
	@DtoConversion(path = "customer.contactAddress.postalCode")
	private String postalCode;
	@DtoConversion(path = "customer.contactAddress.city")
	private String city;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public DateTime getDeliveredAt() {
		return deliveredAt;
	}

	public void setDeliveredAt(DateTime deliveredAt) {
		this.deliveredAt = deliveredAt;
	}

	public DateTime getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(DateTime createdAt) {
		this.createdAt = createdAt;
	}

	public DateTime getRenamedDeliverTime() {
		return renamedDeliverTime;
	}

	public void setRenamedDeliverTime(DateTime renamedDeliverTime) {
		this.renamedDeliverTime = renamedDeliverTime;
	}

	public DateTime getSkippedDeliverTime() {
		return skippedDeliverTime;
	}

	public String getOrderDescription() {
		return orderDescription;
	}

	public void setOrderDescription(String orderDescription) {
		this.orderDescription = orderDescription;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSomeCustomField() {
		return someCustomField;
	}

	public void setSomeCustomField(String someCustomField) {
		this.someCustomField = someCustomField;
	}

	public Long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(Long customerId) {
		this.customerId = customerId;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getCustomerContactAddressStreetAddress() {
		return customerContactAddressStreetAddress;
	}

	public void setCustomerContactAddressStreetAddress(String customerContactAddressStreetAddress) {
		this.customerContactAddressStreetAddress = customerContactAddressStreetAddress;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}
}
