import fi.quanevel.dtoconverter.AbstractBaseDtoConverter;
import fi.quanevel.dtoconverter.annotation.DtoConversion;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts a customer with a nested address and a list of orders into an
 * annotated DTO and back. Run as the README shows.
 */
public class Example {

	/** A converter of your own: the defaults of AbstractBaseDtoConverter. */
	public static class ExampleConverter extends AbstractBaseDtoConverter {
	}

	public static class Address {
		public String city;
	}

	public static class Order {
		public Long id;
		public Integer amount;
	}

	public static class Customer {
		public Long id;
		public String name;
		public Address address;
		public List<Order> orders = new ArrayList<Order>();
	}

	public static class OrderDto {
		public Long id;
		public Integer amount;
	}

	public static class CustomerDto {
		public Long id;
		public String name;
		/** A nested path of the entity. */
		@DtoConversion(path = "address.city")
		public String city;
		/** Converted element by element. */
		@DtoConversion
		public List<OrderDto> orders = new ArrayList<OrderDto>();
	}

	public static void main(String[] args) {
		Customer customer = new Customer();
		customer.id = 1L;
		customer.name = "Ada";
		customer.address = new Address();
		customer.address.city = "Helsinki";
		for (long i = 1; i <= 2; ++i) {
			Order order = new Order();
			order.id = 10 + i;
			order.amount = (int) i * 5;
			customer.orders.add(order);
		}

		ExampleConverter converter = new ExampleConverter();
		CustomerDto dto = converter.convert(customer, new CustomerDto());
		System.out.println("DTO: id=" + dto.id + " name=" + dto.name + " city=" + dto.city);
		for (OrderDto order : dto.orders) {
			System.out.println("  order id=" + order.id + " amount=" + order.amount);
		}

		dto.city = "Espoo";
		Customer back = converter.convert(dto, new Customer());
		System.out.println("Back: id=" + back.id + " name=" + back.name + " city=" + back.address.city);
		for (Order order : back.orders) {
			System.out.println("  order id=" + order.id + " amount=" + order.amount);
		}
	}
}
