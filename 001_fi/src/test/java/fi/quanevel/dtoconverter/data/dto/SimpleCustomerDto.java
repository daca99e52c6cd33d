/*
 * Test dto of a customer whose contact address becomes a nested dto rather than being flattened by
 * path. The nested dto keeps only the address's id and street address.
 */
package fi.quanevel.dtoconverter.data.dto;

import fi.quanevel.dtoconverter.annotation.DtoConversion;

/** Test dto of a customer with its contact address. */
public class SimpleCustomerDto {
	/** Test dto of a contact address. */
	public static class ContactAddressDto {
		@DtoConversion
		private Long id;
		@DtoConversion
		private String streetAddress;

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
	}

	@DtoConversion
	private Long id;
	@DtoConversion
	private String name;
	/**
	 * Same name as Customer.contactAddress but a different type, ContactAddressDto, so the address
	 * cannot be assigned as is.
	 */
	@DtoConversion
	private ContactAddressDto contactAddress;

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

	public ContactAddressDto getContactAddress() {
		return contactAddress;
	}

	public void setContactAddress(ContactAddressDto contactAddress) {
		this.contactAddress = contactAddress;
	}
}
