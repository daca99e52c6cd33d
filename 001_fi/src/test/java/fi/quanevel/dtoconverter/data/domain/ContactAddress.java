/*
 * JPA test entity of a street address that several customers can share. Dtos reach its fields from
 * an order through a customer by dotted paths.
 */
package fi.quanevel.dtoconverter.data.domain;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/** Test entity: contact address of customers. */
@Entity
@Table(name = "contact_address")
public class ContactAddress {
	@Id
	private Long id;
	private String streetAddress;
	private String postalCode;
	private String city;
	private String countryCode;
	/**
	 * Inverse side: mappedBy names the contactAddress field of Customer, which owns the relation.
	 * A new instance starts with an empty set rather than null.
	 */
	@OneToMany(mappedBy = "contactAddress")
	private Set<Customer> customers = new HashSet<Customer>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getStreetAddress() {
		return streetAddress;
	}

	public void setStreetAddress(String streetAddress) {
		this.streetAddress = streetAddress;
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

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	/**
	 * There is no setter, so callers add customers to the returned set itself.
	 */
	public Set<Customer> getCustomers() {
		return customers;
	}
}
