/*
 * JPA test entity of a customer that links many-to-one to a contact address and one-to-many to
 * orders. Dtos reach its fields by paths such as customer.name and customer.contactAddress.city.
 */
package fi.quanevel.dtoconverter.data.domain;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/** Test entity: customer. */
@Entity
@Table(name = "customer")
public class Customer {
	@Id
	private Long id;
	private String name;
	private String additionalInfo;
	/**
	 * Owning side of the relation that ContactAddress.customers maps by this field's name.
	 */
	@ManyToOne
	private ContactAddress contactAddress;
	/**
	 * Inverse side of Order.customer. It starts empty and has no setter, so orders are added to
	 * the returned set.
	 */
	@OneToMany(mappedBy = "customer")
	private Set<Order> orders = new HashSet<Order>();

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

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
	}

	public ContactAddress getContactAddress() {
		return contactAddress;
	}

	public void setContactAddress(ContactAddress contactAddress) {
		this.contactAddress = contactAddress;
	}

	public Set<Order> getOrders() {
		return orders;
	}
}
