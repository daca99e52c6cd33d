/*
 * Tests how collection ordering annotations shape converted lists and arrays, for the converter
 * implementation handed to the constructor. Each test builds domain or plain source objects and
 * converts them into DTO classes nested here. It then checks element order through extracted
 * names, ids or mapped values. The cases covered are: keeping an already ordered source's order
 * unless told otherwise, replacing or reversing a DTO class's own ordering at field level, sorting
 * elements remapped to another type, sorting by a dotted property path, and sorting at two nesting
 * levels. One test also writes arrays back into the source to show how positions map on the return
 * trip.
 */
package fi.quanevel.dtoconverter;

import static ch.lambdaj.Lambda.extract;
import static ch.lambdaj.Lambda.on;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fi.quanevel.dtoconverter.annotation.DtoConversion;
import fi.quanevel.dtoconverter.annotation.DtoConversion.OrderByColumn;
import fi.quanevel.dtoconverter.annotation.DtoConverted;
import fi.quanevel.dtoconverter.annotation.DtoMap;
import fi.quanevel.dtoconverter.annotation.DtoMapings;
import fi.quanevel.dtoconverter.annotation.DtoOrderBy.Direction;
import fi.quanevel.dtoconverter.annotation.DtoOrdered;
import fi.quanevel.dtoconverter.annotation.DtoPath;
import fi.quanevel.dtoconverter.data.domain.Customer;
import fi.quanevel.dtoconverter.data.domain.Order;
import fi.quanevel.dtoconverter.data.dto.OrderItemWithAnnotationsDto;
import fi.quanevel.dtoconverter.data.dto.SelectItem;
import fi.quanevel.dtoconverter.data.dto.SimpleCustomerDto;
import fi.quanevel.dtoconverter.data.dto.SomeItem;
import fi.quanevel.dtoconverter.data.dto.SomeItemDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * Passes the converter implementation under test to the superclass, which exposes it as converter
 * to every test here.
 */
public class OrderingTest extends AbstractDtoConverterTest {

	public OrderingTest(ImplementationType testedConverter) {
		super(testedConverter);
	}

	/**
	 * Uses a source list filled b, c, a, so sorting is visible whenever the result reads a, b, c.
	 */
	@Test
	public void testOrderByAnnotationSkipWhenOrderedSource() {
		OrderedSomeItemEntityContainer c = new OrderedSomeItemEntityContainer();
		c.items.add(new SomeItem("b"));
		SomeItem lastByAlphabet = new SomeItem("c");
		c.items.add(lastByAlphabet);
		c.items.add(new SomeItem("a"));
		
		// Under default settings a List source already has an order, so these first four
		// conversions keep insertion order b, c, a.
		SomeItemEntityContainerNonOrderedWrapperDto dto = converter.convert(c, new SomeItemEntityContainerNonOrderedWrapperDto());
		assertTrue(listsAreEqual(dto.itemName, Arrays.asList("b", "c", "a")));
		NonOrderedSomeItemDtoContainer dtoc = converter.convert(c, new NonOrderedSomeItemDtoContainer());
		assertTrue(listsAreEqual(
				extract(dtoc.items, on(SomeItemDto.class).getTheName()), Arrays.asList("b", "c", "a")));
		SomeItemEntityContainerNonOrderedArrayWrapperDto dtowa = converter.convert(c, new SomeItemEntityContainerNonOrderedArrayWrapperDto());
		assertTrue(listsAreEqual(Arrays.asList(dtowa.itemName), Arrays.asList("b", "c", "a")));
		// orderedOnlyFromUnordered = false alone would force a sort, but ordered = false on this
		// field switches ordering off, so the result stays b, c, a.
		NonOrderedSomeItemDtoArrayContainer dtoa = converter.convert(c, new NonOrderedSomeItemDtoArrayContainer());
		assertTrue(listsAreEqual(
				extract(Arrays.asList(dtoa.items), on(SomeItemDto.class).getTheName()), Arrays.asList("b", "c", "a")));
		
		// With orderedOnlyFromUnordered = false, sorting runs even though the source is a List,
		// and the names come out alphabetical, a, b, c.
		SomeItemEntityContainerOrderedWrapperDto dto2 = converter.convert(c, new SomeItemEntityContainerOrderedWrapperDto());
		assertTrue(listsAreEqual(dto2.itemName, Arrays.asList("a", "b", "c")));
		OrderedSomeItemDtoContainer dtoc2 = converter.convert(c, new OrderedSomeItemDtoContainer());
		assertTrue(listsAreEqual(
				extract(dtoc2.items, on(SomeItemDto.class).getTheName()), Arrays.asList("a", "b", "c")));
		// @DtoOrdered(onlyFromUnordered = false) gives the same forced sort as the @DtoConversion
		// form above.
		OrderedSomeItemDtoArrayContainer dtoa2 = converter.convert(c, new OrderedSomeItemDtoArrayContainer());
		assertTrue(listsAreEqual(
				extract(Arrays.asList(dtoa2.items), on(SomeItemDto.class).getTheName()), Arrays.asList("a", "b", "c")));
		SomeItemEntityContainerOrderedArrayWrapperDto dtowa2 = converter.convert(c, new SomeItemEntityContainerOrderedArrayWrapperDto());
		assertTrue(listsAreEqual(Arrays.asList(dtowa2.itemName), Arrays.asList("a", "b", "c")));

		// In the unsorted array, index 1 still holds c, which belongs to lastByAlphabet at list
		// index 1.
		assertEquals(dtowa.itemName[1], "c");
		dtowa.itemName[1] = "d";
		// Writing the unsorted array back goes by position, so the d at index 1 lands on
		// lastByAlphabet.
		converter.convert(dtowa, c);
		assertEquals(lastByAlphabet.name, "d");
		// dtowa2 was converted before the change above and still holds the sorted a, b, c, so this
		// makes a, b, e.
		dtowa2.itemName[2] = "e";
		// Write-back goes by position into the source list, not to the elements the values were
		// sorted from: list index 1, which is lastByAlphabet, receives b and list index 2 receives
		// e.
		converter.convert(dtowa2, c);
		assertEquals(lastByAlphabet.name, "b");
		assertEquals(c.items.get(2).name, "e");
	}
	
	public class OrderedSomeItemEntityContainer {
		public List<SomeItem> items = new ArrayList<>();
	}
	
	public class NonOrderedSomeItemEntityContainer {
		public Set<SomeItem> items;
	}
	
	public class SomeItemEntityContainerNonOrderedWrapperDto {
		@DtoConverted
		public List<String> itemName;
	}
	public class SomeItemEntityContainerNonOrderedArrayWrapperDto {
		@DtoConversion
		public String[] itemName;
	}
	
	public class SomeItemEntityContainerOrderedWrapperDto {
		@DtoConversion(orderedOnlyFromUnordered = false)
		public List<String> itemName;
	}
	
	public class SomeItemEntityContainerOrderedArrayWrapperDto {
		@DtoConversion(orderedOnlyFromUnordered = false)
		public String[] itemName;
	}
	
	public class NonOrderedSomeItemDtoContainer {
		@DtoConversion
		public List<SomeItemDto> items;
	}
	
	public class OrderedSomeItemDtoContainer {
		@DtoConversion(orderedOnlyFromUnordered = false)
		public List<SomeItemDto> items;
	}
	
	public class OrderedSomeItemDtoArrayContainer {
		@DtoOrdered(onlyFromUnordered = false)
		public SomeItemDto[] items;
	}
	
	public class NonOrderedSomeItemDtoArrayContainer {
		@DtoConversion(orderedOnlyFromUnordered = false, ordered = false)
		public SomeItemDto[] items;
	}
	
	
	/**
	 * Uses four items: (Bar, 3, 50), (Bar, 3, 51), (Bar, 5, 52) and (Aaa, 3, 53). Each conversion
	 * differs only in the ordering given on the target field.
	 */
	@Test
	public void testDtoOrderByAnnotationCorrectOverwrites() {
		Order testOrder = createOrder(createCustomer());
		testOrder.getOrderItems().add(createTestOrderItem(testOrder, "Bar", 3, 50L));
		testOrder.getOrderItems().add(createTestOrderItem(testOrder, "Bar", 3, 51L));
		testOrder.getOrderItems().add(createTestOrderItem(testOrder, "Bar", 5, 52L));
		testOrder.getOrderItems().add(createTestOrderItem(testOrder, "Aaa", 3, 53L));
		
		// With no field-level columns, the element DTO class's own ordering yields 53, 52, 50, 51.
		OrderItemWithAnnotationsContainerDto dto = converter.convert(testOrder, 
				new OrderItemWithAnnotationsContainerDto());
		assertTrue(listsAreEqual(
				extract(dto.getOrderItems(), on(OrderItemWithAnnotationsDto.class).getId()),
						asList(53L, 52L, 50L, 51L)));

		// Ordering by name descending and then id gives the Bar items 50, 51, 52 before Aaa 53.
		// Item 52 no longer moves ahead of 50 and 51, so these columns replace the class-level
		// ones instead of adding to them.
		OrderItemWithAnnotationsContainerWithOverwritingAnnotationDto dto1 = converter.convert(testOrder, 
				new OrderItemWithAnnotationsContainerWithOverwritingAnnotationDto());
		assertTrue(listsAreEqual(
				extract(dto1.getOrderItems(), on(OrderItemWithAnnotationsDto.class).getId()),
						asList(50L, 51L, 52L, 53L)));
		
		// Ordering by id alone with orderReversed gives descending ids 53, 52, 51, 50.
		OrderItemWithAnnotationsContainerWithOverwritingAnnotation2Dto dto2 = converter.convert(testOrder, 
				new OrderItemWithAnnotationsContainerWithOverwritingAnnotation2Dto());
		assertTrue(listsAreEqual(
				extract(dto2.getOrderItems(), on(OrderItemWithAnnotationsDto.class).getId()),
						asList(53L, 52L, 51L, 50L)));
		
		// orderReversed without columns reverses the class-level order 53, 52, 50, 51 into 51, 50,
		// 52, 53.
		OrderItemWithAnnotationsContainerWithOverwritingAnnotation3Dto dto3 = converter.convert(testOrder, 
				new OrderItemWithAnnotationsContainerWithOverwritingAnnotation3Dto());
		assertTrue(listsAreEqual(
				extract(dto3.getOrderItems(), on(OrderItemWithAnnotationsDto.class).getId()),
						asList(51L, 50L, 52L, 53L)));
	}
	
	
	public class OrderItemWithAnnotationsContainerDto {
		@DtoConversion
		private List<OrderItemWithAnnotationsDto> orderItems = new ArrayList<>();
		
		public List<OrderItemWithAnnotationsDto> getOrderItems() {
			return orderItems;
		}
	}
	
	public class OrderItemWithAnnotationsContainerWithOverwritingAnnotationDto {
		@DtoConversion(orderColumns = {
			@OrderByColumn(value = "name", direction = Direction.DESC),
			@OrderByColumn("id")
		})
		private List<OrderItemWithAnnotationsDto> orderItems = new ArrayList<>();
		
		public List<OrderItemWithAnnotationsDto> getOrderItems() {
			return orderItems;
		}
	}
	
	public class OrderItemWithAnnotationsContainerWithOverwritingAnnotation2Dto {
		@DtoConversion(
				orderColumns = 
						@OrderByColumn("id"), orderReversed = true)
		private List<OrderItemWithAnnotationsDto> orderItems = new ArrayList<>();
		
		public List<OrderItemWithAnnotationsDto> getOrderItems() {
			return orderItems;
		}
	}
	
	public class OrderItemWithAnnotationsContainerWithOverwritingAnnotation3Dto {
		@DtoConversion(orderReversed = true)
		private List<OrderItemWithAnnotationsDto> orderItems = new ArrayList<>();
		
		public List<OrderItemWithAnnotationsDto> getOrderItems() {
			return orderItems;
		}
	}
	
	
	
	/**
	 * Each item goes through name to label and id to value mappings and is then sorted by label:
	 * Aaa(53), Bar(50), Bar(51), Zhar(52). So 53 comes first and 52 last.
	 */
	@Test
	public void testOverContainerOrdering() {
		Order testOrder = createOrder(createCustomer());
		testOrder.getOrderItems().add(createTestOrderItem(testOrder, "Bar", 3, 50L));
		testOrder.getOrderItems().add(createTestOrderItem(testOrder, "Bar", 3, 51L));
		testOrder.getOrderItems().add(createTestOrderItem(testOrder, "Zhar", 5, 52L));
		testOrder.getOrderItems().add(createTestOrderItem(testOrder, "Aaa", 3, 53L));
		
		SelectItemContainer c = converter.convert(testOrder, 
				new SelectItemContainer());
		assertEquals(c.getSelectItems().size(), 4);
		assertEquals(c.getSelectItems().get(0).getValue(), new Long(53));
		assertEquals(c.getSelectItems().get(3).getValue(), new Long(52));
	}

	/**
	 * Uses the same data and expectations as the previous test, but the target list starts as
	 * null, so the converter must create it.
	 */
	@Test
	public void testOverContainerOrderingNonInitialized() {
		Order testOrder = createOrder(createCustomer());
		testOrder.getOrderItems().add(createTestOrderItem(testOrder, "Bar", 3, 50L));
		testOrder.getOrderItems().add(createTestOrderItem(testOrder, "Bar", 3, 51L));
		testOrder.getOrderItems().add(createTestOrderItem(testOrder, "Zhar", 5, 52L));
		testOrder.getOrderItems().add(createTestOrderItem(testOrder, "Aaa", 3, 53L));
		
		SelectItemContainerNonInitialized c = converter.convert(testOrder, 
				new SelectItemContainerNonInitialized());
		assertEquals(c.getSelectItems().size(), 4);
		assertEquals(c.getSelectItems().get(0).getValue(), new Long(53));
		assertEquals(c.getSelectItems().get(3).getValue(), new Long(52));
	}
	
	/**
	 * Spreads path, mappings and ordering over separate annotations. The order column label names
	 * a SelectItem field, because the source items have name, not label.
	 */
	public class SelectItemContainer {
		@DtoPath("orderItems")
		@DtoMapings({
			@DtoMap(field = "label", path = "name"), 
			@DtoMap(field = "value", path = "id")
		})
		@DtoOrdered(columns = @OrderByColumn("label"))
		private List<SelectItem> selectItems = new ArrayList<>();
		
		public List<SelectItem> getSelectItems() {
			return selectItems;
		}
		public void setSelectItems(List<SelectItem> selectItems) {
			this.selectItems = selectItems;
		}
	}
	
	public class SelectItemContainerNonInitialized {
		@DtoConversion(
				path = "orderItems", 
				map = {
						@DtoMap(field = "label", path = "name"), 
						@DtoMap(field = "value", path = "id")
				}, 
				orderColumns = @OrderByColumn("label"))
		private List<SelectItem> selectItems;
		
		public List<SelectItem> getSelectItems() {
			return selectItems;
		}
		public void setSelectItems(List<SelectItem> selectItems) {
			this.selectItems = selectItems;
		}
	}
	
	
	/**
	 * Customers are added with streets B then A, and ordering by the dotted column
	 * contactAddress.streetAddress puts A first. So a nested property can serve as a sort key.
	 */
	@Test
	public void testOrderByColumnPath() {
		CustomersContainer source = new CustomersContainer();
		for (String street : Arrays.asList("B Street", "A Street")) {
			Customer c = createCustomer();
			c.getContactAddress().setStreetAddress(street);
			source.customers.add(c);
		}
		CustomersByStreetDto dto = converter.convert(source, new CustomersByStreetDto());
		assertEquals(dto.customers.get(0).getContactAddress().getStreetAddress(), "A Street");
		assertEquals(dto.customers.get(1).getContactAddress().getStreetAddress(), "B Street");
	}

	public static class CustomersContainer {
		public List<Customer> customers = new ArrayList<>();
	}

	public static class CustomersByStreetDto {
		/**
		 * orderedOnlyFromUnordered = false is needed here because the source is a List, whose
		 * order would otherwise be kept.
		 */
		@DtoConversion(orderColumns = @OrderByColumn("contactAddress.streetAddress"),
				orderedOnlyFromUnordered = false)
		public List<SimpleCustomerDto> customers;
	}

	/**
	 * The DTO reads orders through the customer's orders path, so the assertions need createOrder
	 * to link both orders to c.
	 */
	@Test
	public void testComplexOverContainerOrdering() {
		Customer c = new Customer();
		c.setName("Example Customer");
		c.setId(20L);
		
		Order testOrder = createOrder(c);
		testOrder.setId(3L);
		testOrder.getOrderItems().add(createTestOrderItem(testOrder, "Bar", 3, 50L));
		testOrder.getOrderItems().add(createTestOrderItem(testOrder, "Bar", 3, 51L));
		testOrder.getOrderItems().add(createTestOrderItem(testOrder, "Zhar", 5, 52L));
		testOrder.getOrderItems().add(createTestOrderItem(testOrder, "Aaa", 3, 53L));
		
		Order testOrder2 = createOrder(c);
		testOrder2.setId(2L);
		
		testOrder2.getOrderItems().add(createTestOrderItem(testOrder, "W", 3, 41L));
		testOrder2.getOrderItems().add(createTestOrderItem(testOrder, "A", 3, 40L));
		
		// Order 2 comes out ahead of order 3. Within each order, items are sorted by label: order
		// 2 gives A(40) then W(41), and order 3 ends with Zhar(52).
		CustomerWithOrdersDto dto = converter.convert(c, new CustomerWithOrdersDto());
		assertEquals(dto.getOrders().size(), 2);
		assertEquals(dto.getOrders().get(0).getId(), new Long(2));
		assertEquals(dto.getOrders().get(0).getOrderItems().size(), 2);
		assertEquals(dto.getOrders().get(0).getOrderItems().get(0).getLabel(), "A");
		assertEquals(dto.getOrders().get(0).getOrderItems().get(1).getValue(), new Long(41));
		assertEquals(dto.getOrders().get(1).getId(), new Long(3));
		assertEquals(dto.getOrders().get(1).getOrderItems().size(), 4);
		assertEquals(dto.getOrders().get(1).getOrderItems().get(3).getValue(), new Long(52));
	}
	
	public static class CustomerWithOrdersDto {
		private Long id;
		private String name;
		
		@DtoConversion(path = "orders")
		private List<OrderedOrderDto> orders = new ArrayList<>();
		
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
		public List<OrderedOrderDto> getOrders() {
			return orders;
		}
		public void setOrders(List<OrderedOrderDto> orders) {
			this.orders = orders;
		}
	}
	
	public static class OrderedOrderDto {
		private Long id;
		/**
		 * Each nested order sorts only its own items by label, so ordering works per inner list
		 * rather than across all orders.
		 */
		@DtoConversion(
		map = {
				@DtoMap(field = "label", path = "name"), 
				@DtoMap(field = "value", path = "id")
		}, orderColumns = @OrderByColumn("label"))
		private List<SelectItem> orderItems;
		public Long getId() {
			return id;
		}
		public void setId(Long id) {
			this.id = id;
		}
		public List<SelectItem> getOrderItems() {
			return orderItems;
		}
		public void setOrderItems(List<SelectItem> orderItems) {
			this.orderItems = orderItems;
		}
	}
	
}
