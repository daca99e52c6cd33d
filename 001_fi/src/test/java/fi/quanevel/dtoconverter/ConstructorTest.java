/*
 * Tests building objects through constructors marked @DtoConstructor, with constructor values
 * chosen by @DtoConversion paths. The paths are given either on the constructor's parameters or as
 * a list on the target field. The tests cover a single nested object, a list where each element is
 * built, and a constructor whose paths resolve against a named class (withClass). That last case
 * also needs conversions to DateTime, to a DTO list and to a String array.
 */
package fi.quanevel.dtoconverter;

import fi.quanevel.dtoconverter.annotation.DtoConstructor;
import fi.quanevel.dtoconverter.annotation.DtoConversion;
import fi.quanevel.dtoconverter.data.domain.Order;
import fi.quanevel.dtoconverter.data.dto.OrderDeliverDto;
import fi.quanevel.dtoconverter.data.dto.SelectItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for constructor based conversions.
 */
public class ConstructorTest extends AbstractDtoConverterTest {

	/**
	 * Constructor.
	 * @param testedConverter Tested converter.
	 */
	public ConstructorTest(
			ImplementationType testedConverter) {
		// Passes the implementation type on; tests use the converter field from the base class.
		super(testedConverter);
	}

	/**
	 * Test using constructor for construction.
	 */
	@Test
	public void testConstructorBasic() {
		ConstructFromContainerDto fromContainer = new ConstructFromContainerDto();
		ConstructFromDto from = new ConstructFromDto();
		from.name = "foo";
		from.id = 23;
		fromContainer.dto = from;

		// Both target fields read the same source object: one through ConstructDto's annotated
		// constructor, one through the path list on the si field.
		ConstructContainerDto dto = converter.convert(fromContainer, new ConstructContainerDto());

		Assert.assertNotNull(dto.dto);
		Assert.assertEquals(dto.dto.name, from.name);
		Assert.assertEquals(dto.dto.id, from.id);
		Assert.assertNotNull(dto.si);
		Assert.assertEquals(dto.si.getLabel(), from.name);
		// The long id 23 is expected as the select item value Long 23, and the name as its label.
		Assert.assertEquals(dto.si.getValue(), Long.valueOf(from.id));
	}

	/**
	 * Test multiple constructs from list.
	 */
	@Test
	public void testConstructorMultiple() {
		ConstructFromMultipleContainerDto fromContainer = new ConstructFromMultipleContainerDto();
		ConstructFromDto from = new ConstructFromDto();
		from.name = "foo";
		from.id = 23;
		fromContainer.dtos = new ArrayList<ConstructFromDto>();
		fromContainer.dtos.add(from);

		// Each element of the source list must be built through the constructor, giving one
		// ConstructDto and one SelectItem.
		MultipleConstructContainerDto dto = converter.convert(
				fromContainer, new MultipleConstructContainerDto());

		Assert.assertNotNull(dto.dtos);
		Assert.assertEquals(1L, dto.dtos.size());
		Assert.assertEquals(dto.dtos.get(0).name, from.name);
		Assert.assertEquals(dto.dtos.get(0).id, from.id);
		Assert.assertNotNull(dto.sis);
		Assert.assertEquals(1L, dto.sis.size());
		Assert.assertEquals(dto.sis.get(0).getLabel(), from.name);
		Assert.assertEquals(dto.sis.get(0).getValue(), Long.valueOf(from.id));
	}

	public static class ConstructFromContainerDto {
		public ConstructFromDto dto;
	}

	public static class ConstructFromMultipleContainerDto {
		public List<ConstructFromDto> dtos;
	}

	public static class ConstructFromDto {
		public String name;
		public long id;
	}

	public static class ConstructContainerDto {
		@DtoConversion
		public ConstructDto dto;
		/**
		 * The "dto" path picks the source object; the inner paths are then read from it in the
		 * order given, the name becoming the label and the id the value, according to the
		 * assertions.
		 */
		@DtoConversion(path="dto")
		@DtoConstructor({
			@DtoConversion(path = "name"),
			@DtoConversion(path = "id")})
		public SelectItem si;
	}

	public static class MultipleConstructContainerDto {
		@DtoConversion
		public List<ConstructDto> dtos;
		@DtoConversion(path="dtos")
		@DtoConstructor({
			@DtoConversion(path = "name"),
			@DtoConversion(path = "id")})
		public List<SelectItem> sis;
	}

	public static class ConstructDto {
		private String name;
		private long id;

		/**
		 * The parameters are in the order id then name; each value is bound by its path
		 * annotation, not by field order.
		 */
		@DtoConstructor
		public ConstructDto(
				@DtoConversion(path = "id") long id,
				@DtoConversion(path = "name") String name) {
			this.name = name;
			this.id = id;
		}

		public String getName() {
			return name;
		}
		public long getId() {
			return id;
		}
	}

	/**
	 * Test constructor conversion with class-specific source paths and type conversions.
	 */
	@Test
	public void testComplexConvertDto() {
		ComplexDtoSourceContainer source = new ComplexDtoSourceContainer();
		source.source = new ComplexDtoSource();
		Order order = createOrder(createCustomer());
		source.source.orders = new Order[] {order};
		source.source.dateToConvert = new Date();
		// The source has one order with a customer and a current Date, so each converted part can
		// be checked against the source.
		ComplexContructDtoContainer dto = converter.convert(source, new ComplexContructDtoContainer());

		Assert.assertNotNull(dto.target);
		Assert.assertNotNull(dto.target.orders);
		Assert.assertNotNull(dto.target.date);
		Assert.assertEquals(dto.target.date.toDate(), source.source.dateToConvert);
		Assert.assertEquals(dto.target.orders.size(), source.source.orders.length);
		Assert.assertEquals(dto.target.orders.get(0).getCustomerId(), source.source.orders[0].getCustomer().getId());
		Assert.assertEquals(dto.target.getCustomerIds().length, source.source.orders.length);
		// Customer ids are expected as strings, so id 24 from createCustomer appears as "24".
		Assert.assertEquals(dto.target.getCustomerIds()[0], "" + source.source.orders[0].getCustomer().getId());
	}

	/** test case container for complex dto. */
	public static class ComplexDtoSourceContainer {
		public ComplexDtoSource source;
	}

	/** test case source class for complex converter. */
	public static class ComplexDtoSource {
		public Date dateToConvert;
		public Order[] orders;
	}

	/** test case target class for complex converter. */
	public static class ComplexContructDtoContainer {
		/**
		 * withClass states the class the "source" path belongs to, which is the container's own
		 * type.
		 */
		@DtoConversion(path = "source", withClass = ComplexDtoSourceContainer.class)
		public ComplexContructDto target;
	}

	/** Test case dto constructed from complex values. */
    public static class ComplexContructDto {
        private List<OrderDeliverDto> orders;
        private DateTime date;
        private String[] customerIds;

        /**
         * Each parameter path resolves against ComplexDtoSource. The orders array becomes a DTO
         * list, the Date a DateTime, and "orders.customer.id" collects one customer id per order
         * into a String array.
         */
        @DtoConstructor
        public ComplexContructDto(
                @DtoConversion(withClass = ComplexDtoSource.class, path = "orders")
                List<OrderDeliverDto> orders,
                @DtoConversion(withClass = ComplexDtoSource.class, path = "dateToConvert")
                DateTime date,
                @DtoConversion(withClass = ComplexDtoSource.class, path = "orders.customer.id")
                String[] customerIds) {
            this.orders = orders;
            this.date = date;
            this.customerIds = customerIds;
        }

        public List<OrderDeliverDto> getOrders() {
            return orders;
        }

        public DateTime getDate() {
            return date;
        }

        public String[] getCustomerIds() {
            return customerIds;
        }

    }
}
