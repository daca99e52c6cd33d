/*
 * Exercises a Hibernate-backed DTO converter in both directions. Entity to DTO copies plain,
 * renamed and flattened nested properties. DTO to entity updates the existing object graph in
 * place, resolves referenced entities from ids through the session, and rebuilds collections from
 * id lists or arrays. Each test works on the converter, session, fixture order and fixture
 * customer set up by the base class for the implementation type given to the constructor. The
 * nested DTO classes use DtoConversion to mark the fields the converter maps, covering lists,
 * arrays and an ArrayList subclass. Tests that persist order items add the elapsed time to
 * hibernatePart.
 */
package fi.quanevel.dtoconverter;

import fi.quanevel.dtoconverter.annotation.DtoConversion;
import fi.quanevel.dtoconverter.codebuilding.CodeBuilder;
import fi.quanevel.dtoconverter.data.domain.CustmerResultsContainer;
import fi.quanevel.dtoconverter.data.domain.Customer;
import fi.quanevel.dtoconverter.data.domain.CustomerResult;
import fi.quanevel.dtoconverter.data.domain.Order;
import fi.quanevel.dtoconverter.data.domain.OrderItem;
import fi.quanevel.dtoconverter.data.dto.CustomerResultsDto;
import fi.quanevel.dtoconverter.data.dto.OrderDeliverDto;
import fi.quanevel.dtoconverter.data.dto.OrderItemDto;
import fi.quanevel.dtoconverter.data.dto.SimpleCustomerDto;
import fi.quanevel.dtoconverter.mock.CustomDtoConverterWithHibernate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Hibernate integration test.
 */
public class DbAwareDtoConverterTest extends AbstractDbAwareDtoConverterTest {

    /**
     * Passes the implementation type under test to the base class; several tests later branch on
     * testedConverter or offset ids by its ordinal.
     */
    public DbAwareDtoConverterTest(
            final ImplementationType testedConverter) {
        super(testedConverter);
    }

    @Test
    public void testOrderConversion() {
    		// Forward conversion puts plain order properties, a renamed delivery time, and
    		// customer and contact-address values flattened from two levels down into one DTO, all
    		// expected to equal the fixture's values.
    		final OrderDeliverDto dto = converter.convert(testOrder, new OrderDeliverDto());
    		Assert.assertEquals(dto.getId(), testOrder.getId());
    		Assert.assertEquals(dto.getDeliveredAt(), testOrder.getDeliveredAt());
    		Assert.assertEquals(dto.getCreatedAt(), testOrder.getCreatedAt());
    		Assert.assertEquals(dto.getRenamedDeliverTime(), testOrder.getDeliveredAt());
    		Assert.assertEquals(dto.getOrderDescription(), testOrder.getDescription());
    		
    		Assert.assertEquals(dto.getCustomerId(), testOrder.getCustomer().getId());
    		Assert.assertEquals(dto.getCustomerName(), testOrder.getCustomer().getName());
    		Assert.assertEquals(dto.getCustomerContactAddressStreetAddress(), testOrder.getCustomer().getContactAddress().getStreetAddress());
    		Assert.assertEquals(dto.getPostalCode(), testOrder.getCustomer().getContactAddress().getPostalCode());
    		Assert.assertEquals(dto.getCity(), testOrder.getCustomer().getContactAddress().getCity());
    		
    		// These three DTO fields are expected to receive nothing from the order, so they stay
    		// at their null defaults.
    		Assert.assertNull(dto.getSomeCustomField());
    		Assert.assertNull(dto.getSkippedDeliverTime());
    		Assert.assertNull(dto.getDescription());
    }

    /**
     * Public field with no accessors and no annotation, yet the next test expects its name
     * customerId to map to order.customer.id in both directions.
     */
    public static class SimpleOrderDto {
    		public Long customerId;
    }
    
	@Test
	public void testChangeCustomerById() {
		// Prepare
		final Customer testCustomer2 = createCustomer();
		// Id 28 differs from the fixture customer, which the assertion below confirms, so the
		// reverse lookup can only succeed by loading this entity.
		testCustomer2.setId(28L);
		testCustomer2.setName("New Customer Name");
		session.persist(testCustomer2);
		Assert.assertNotNull(testCustomer2.getId());
		Assert.assertFalse(testCustomer2.getId().equals(testCustomer.getId()));
		// Convert DTO and check resulting DTO
		final SimpleOrderDto dto = converter.convert(testOrder, new SimpleOrderDto());
		// Forward conversion reads the id of the order's current customer.
		Assert.assertEquals(testCustomer.getId(), dto.customerId);
		// Now modify the DTO (change customerId)
		dto.customerId = testCustomer2.getId();
		// Writing back a changed customerId replaces the order's customer with the persisted
		// entity of that id rather than renaming the current one; the name check proves the other
		// entity was loaded.
		converter.convert(dto, testOrder);
		// Now check that this is reflected to the result
		Assert.assertNotNull(testOrder.getCustomer());
		Assert.assertEquals(testOrder.getCustomer().getId(), testCustomer2.getId());
		Assert.assertEquals("New Customer Name", testOrder.getCustomer().getName());
		// Now also check that a null customerId can be
		// converted back(customerId == null => customer == null).
		dto.customerId = null;
		// A null id clears the reference instead of triggering a lookup.
		converter.convert(dto, testOrder);
		Assert.assertNull(testOrder.getCustomer());
	}
	
    @Test
    public void testOrderConversionReverse() {
    		final Long newId = 2323L;
    		final String newName = "New Foo Customer";
    		final String newStreetAddress = "New Street Address";
    		final String newPostalCode = "55555";
    		final OrderDeliverDto dto = new OrderDeliverDto();
    		converter.convert(testOrder, dto);
    		// Captured before the reverse conversion so the test can show the contact address
    		// entity was edited in place, not swapped for a new one.
    		final Long originalContactAddressId = testOrder.getCustomer().getContactAddress().getId();
    		// The DTO id is changed to 2323, but the assertions below expect the order to keep id
    		// 42 and the customer id 24, so ids are not written back into an existing entity.
    		dto.setId(newId);
    		dto.setCustomerName(newName);
    		dto.setCustomerContactAddressStreetAddress(newStreetAddress);
    		dto.setPostalCode(newPostalCode);
    		converter.convert(dto, testOrder);
    		// The name, street address and postal code set on the flat DTO must land on the nested
    		// customer and its address.
    		Assert.assertEquals(testOrder.getId(), new Long(42L)); // Id should not have changed
    		Assert.assertEquals(testCustomer.getId(), new Long(24L)); // Customer Id should not have changed
    		Assert.assertEquals(testCustomer.getName(), newName);
    		Assert.assertEquals(testCustomer.getContactAddress().getStreetAddress(), newStreetAddress);
    		Assert.assertEquals(testCustomer.getContactAddress().getPostalCode(), newPostalCode);
    		Assert.assertEquals(testCustomer.getContactAddress().getId(), originalContactAddressId);
    		Assert.assertEquals(dto.getDeliveredAt(), testOrder.getDeliveredAt());
    		Assert.assertEquals(dto.getCreatedAt(), testOrder.getCreatedAt());
    		Assert.assertEquals(dto.getRenamedDeliverTime(), testOrder.getDeliveredAt());
    		Assert.assertEquals(dto.getOrderDescription(), testOrder.getDescription());
    		Assert.assertEquals(dto.getCity(), testOrder.getCustomer().getContactAddress().getCity());
    		Assert.assertNull(dto.getSomeCustomField());
    		Assert.assertNull(dto.getSkippedDeliverTime());
    		Assert.assertNull(dto.getDescription());
    }

    @Test
    public void testWithNullCustomer() {
		// Shadows the fixture field with an order whose customer is null; every customer-derived
		// DTO field must then come out null instead of failing on the null link.
		final Order testOrder = createOrder(null);
		final OrderDeliverDto dto = converter.convert(testOrder, new OrderDeliverDto());
		Assert.assertEquals(dto.getId(), testOrder.getId());
		Assert.assertEquals(dto.getDeliveredAt(), testOrder.getDeliveredAt());
		Assert.assertEquals(dto.getCreatedAt(), testOrder.getCreatedAt());
		Assert.assertEquals(dto.getRenamedDeliverTime(), testOrder.getDeliveredAt());
		Assert.assertEquals(dto.getOrderDescription(), testOrder.getDescription());
		Assert.assertNull(dto.getCustomerId());
		Assert.assertNull(dto.getCustomerName());
		Assert.assertNull(dto.getCustomerContactAddressStreetAddress());
		Assert.assertNull(dto.getPostalCode());
		Assert.assertNull(dto.getCity());
		Assert.assertNull(dto.getSomeCustomField());
		Assert.assertNull(dto.getSkippedDeliverTime());
		Assert.assertNull(dto.getDescription());
		// Converting this all-null DTO back onto the fixture order is expected to clear that
		// order's customer.
		converter.convert(dto, this.testOrder);
		Assert.assertNull(this.testOrder.getCustomer());
    }


    @Test
    public void testInnerConvertRemainingId() {
    		// SimpleCustomerDto holds a nested contact-address DTO rather than flattened fields,
    		// so this checks nested DTO to nested entity conversion.
    		SimpleCustomerDto dto = converter.convert(testCustomer, new SimpleCustomerDto());
    		Assert.assertEquals(dto.getName(), testCustomer.getName());
    		Assert.assertEquals(dto.getId(), testCustomer.getId());
    		Assert.assertNotNull(dto.getContactAddress());
    		Assert.assertEquals(dto.getContactAddress().getId(), testCustomer.getContactAddress().getId());
    		Assert.assertEquals(dto.getContactAddress().getStreetAddress(), testCustomer.getContactAddress().getStreetAddress());
    		String newStreetAddress = "New Street 4";
    		dto.getContactAddress().setStreetAddress(newStreetAddress);
    		Long oldCustomerId = testCustomer.getId();
    		Long oldAddressId = testCustomer.getContactAddress().getId();
    		// Ids are compared against values saved before the conversion, showing the nested DTO
    		// updates the existing address and keeps both identities.
    		Customer c = converter.convert(dto, testCustomer);
    	
    		Assert.assertEquals(c.getId(), oldCustomerId);
    		Assert.assertEquals(c.getContactAddress().getId(), oldAddressId);
    		Assert.assertEquals(c.getContactAddress().getStreetAddress(), newStreetAddress);
    }
    
    @Test
    public void testPopulateCustomerByIdFromDatabase() {
	    	// Starting from a fresh Order, customer id 24 is resolved through the session;
	    	// additionalInfo reading PersistedEntity marks the loaded entity, and the DTO's name
	    	// is then applied on top of it.
	    	final OrderDeliverDto dto = new OrderDeliverDto();
	    	dto.setCustomerName("New Customer Name");
	    	dto.setCustomerId(24L);
	    	final Order o = converter.convert(dto, new Order());
	    	Assert.assertNotNull(o.getCustomer());
	    	Assert.assertEquals(new Long(24L), o.getCustomer().getId());
	    	Assert.assertEquals("PersistedEntity", o.getCustomer().getAdditionalInfo());
	    	Assert.assertEquals("New Customer Name", o.getCustomer().getName());
    }
    
    @Test
    public void testPopulateOrderItemsByIdListFromDatabase() {
	    	final OrderListIdsContainerDto dto = new OrderListIdsContainerDto();
	    	// Only the persisting part is timed and added to hibernatePart.
	    	final long beforeHibernate = System.currentTimeMillis();
	    	OrderItem i = new OrderItem();
	    	// The ordinal times 130 gives each implementation type its own ids, for example
	    	// ordinal 0 gives 50 and 52 and ordinal 1 gives 180 and 182.
	    	i.setId(50L + testedConverter.ordinal() * 130);
	    	i.setName("Test");
	    	i.setOrder(testOrder);
	    	session.persist(i);
	    	dto.getOrderItemIds().add(i.getId());
	    	i = new OrderItem();
	    	i.setId(52L + testedConverter.ordinal() * 130);
	    	i.setName("Test 2");
	    	i.setOrder(testOrder);
	    	session.persist(i);
	    	dto.getOrderItemIds().add(i.getId());
	    	// Flushing writes the pending inserts before the converter loads the items by their
	    	// ids.
	    	session.flush();
	    	hibernatePart += System.currentTimeMillis() - beforeHibernate;
	    	final Order o = converter.convert(dto, new Order());
	    	Assert.assertEquals(o.getOrderItems().size(), 2L);
	    	final Iterator<OrderItem> it = o.getOrderItems().iterator();
	    	// The names are checked by membership, not position, so the order in which the loaded
	    	// items are returned does not matter.
	    	Collection<String> names = Arrays.asList(it.next().getName(), it.next().getName());
	    	Assert.assertTrue(names.contains("Test 2"));
	    	Assert.assertTrue(names.contains("Test"));
	    	// Cleanup
	    	session.delete(i);
    }
    
    @Test
    public void testPopulateOrderItemsByUnsortedIdList() {
	    	final OrderListIdsContainerDto dto = new OrderListIdsContainerDto();
	    	// Ids are persisted and listed in descending order, 102 then 100, so a loader that
	    	// paired results to list positions would mismatch them.
	    	for (final Long id : Arrays.asList(102L, 100L)) {
	    		session.persist(createTestOrderItem(testOrder, "Item " + id, 1, id));
	    		dto.getOrderItemIds().add(id);
	    	}
	    	session.flush();
	    	final Order o = converter.convert(dto, new Order());
	    	Assert.assertEquals(o.getOrderItems().size(), 2L);
	    	for (final OrderItem item : o.getOrderItems()) {
	    		// Each item's name embeds its id, so item 100 must be named Item 100 whatever
	    		// order the collection returns them in.
	    		Assert.assertEquals("Item " + item.getId(), item.getName());
	    	}
	    	session.flush();
    }
    
    @Test
    public void testPopulateIdListByEntityCollection() {
	    	final long beforeHibernate = System.currentTimeMillis();
	    	OrderItem i = new OrderItem();
	    	// Uses an offset of ordinal times 50, so ordinal 0 uses ids 50 and 51 and ordinal 1
	    	// uses 100 and 101.
	    	i.setId(50L + testedConverter.ordinal() * 50);
	    	i.setName("Test");
	    	i.setOrder(testOrder);
	    	session.persist(i);
	    	OrderItem i2 = new OrderItem();
	    	i2.setId(51L + testedConverter.ordinal() * 50);
	    	i2.setName("Test 2");
	    	i2.setOrder(testOrder);
	    	session.persist(i2);
	    	hibernatePart += System.currentTimeMillis() - beforeHibernate;
	    	// The items go into a new, unpersisted order, so the id list can only come from the
	    	// in-memory collection.
	    	final Order o = new Order();
	    	o.getOrderItems().add(i);
	    	o.getOrderItems().add(i2);
	    	final OrderListIdsContainerDto dto = new OrderListIdsContainerDto();
	    	// Entity collection to id list: the converter is expected to take each item's id.
	    	converter.convert(o, dto);
	    	Assert.assertEquals(dto.getOrderItemIds().size(), 2L);
	    	Assert.assertTrue(dto.getOrderItemIds().contains(new Long(50L + testedConverter.ordinal() * 50)));
	    	Assert.assertTrue(dto.getOrderItemIds().contains(new Long(51L + testedConverter.ordinal() * 50)));
    }

    /**
     * The list starts empty and has only a getter; tests fill it before converting, or read it
     * after converting into it.
     */
    public class OrderListIdsContainerDto {
    		@DtoConversion
	    private List<Long> orderItemIds = new ArrayList<Long>();

	    public List<Long> getOrderItemIds() {
	    		return orderItemIds;
	    }
    }
    
    @Test
    public void testPopulateNameListByEntityCollection() {
	    	final long beforeHibernate = System.currentTimeMillis();
	    	OrderItem i = new OrderItem();
	    	// Fixed ids 50 and 51, with no ordinal offset as in the tests above.
	    	i.setId(50L);
	    	i.setName("Test");
	    	i.setOrder(testOrder);
	    	session.persist(i);
	    	OrderItem i2 = new OrderItem();
	    	i2.setId(51L);
	    	i2.setName("Test 2");
	    	i2.setOrder(testOrder);
	    	session.persist(i2);
	    	hibernatePart += System.currentTimeMillis() - beforeHibernate;
	    	final Order o = new Order();
	    	o.getOrderItems().add(i);
	    	o.getOrderItems().add(i2);
	    	final OrderListNamesContainerDto dto = new OrderListNamesContainerDto();
	    	converter.convert(o, dto);
	    	Assert.assertEquals(dto.getOrderItemNames().size(), 2L);
	    	// The positional checks expect names to follow the order in which items were added to
	    	// the order's collection.
	    	Assert.assertEquals(dto.getOrderItemNames().get(0), "Test");
	    	Assert.assertEquals(dto.getOrderItemNames().get(1), "Test 2");
	    	
	    	// Same source mapped into a String array whose field starts null, so the converter
	    	// must create a two-element array itself.
	    	final OrderListNamesArrayContainerDto dto2 = new OrderListNamesArrayContainerDto();
	    	converter.convert(o, dto2);
	    	Assert.assertEquals(dto2.getOrderItemNames().length, 2L);
	    	Assert.assertEquals(dto2.getOrderItemNames()[0], "Test");
	    	Assert.assertEquals(dto2.getOrderItemNames()[1], "Test 2");
    }
    
    public class OrderListNamesContainerDto {
	    	@DtoConversion
	    	private List<String> orderItemNames = new ArrayList<String>();

	    	public List<String> getOrderItemNames() {
	    		return orderItemNames;
	    }
    }
    
    public class OrderListNamesArrayContainerDto {
    	@DtoConversion
    	private String[] orderItemNames;
    	    	
    	public String[] getOrderItemNames() {
    		return orderItemNames;
    	}
    	
    	public void setOrderItemNames(final String[] orderItemNames) {
    		this.orderItemNames = orderItemNames;
    	}
    }
    
    
    /**
     * Wraps an order in a public field so the order becomes a nested property of the conversion
     * source.
     */
    public static class OrderContainer {
    		public Order order;
    }

    /**
     * The nested field is typed as the order DTO, so converting the container converts the wrapped
     * order as well.
     */
    public static class OrderDeliverContainerDto {
    		@DtoConversion
    		public OrderDeliverDto order;
    }

    @Test
    public void testInheritedConvertMethodOnNestedProperty() {
    		// Anonymous subclass returns no code builder for the non-generating type, so the
    		// reflective path is exercised; for other types it keeps the parent's builder.
    		final CustomDtoConverterWithHibernate converter = new CustomDtoConverterWithHibernate(this) {
    			@Override
    			protected CodeBuilder createCodeBuilder() {
    				return testedConverter == ImplementationType.NON_CODE_GENERATING ? null : super.createCodeBuilder();
    			}
    		};
	    	// This converter is built locally, so it needs the session set before it can touch
	    	// entities.
	    	converter.setSession(session);
	    	final OrderContainer container = new OrderContainer();
	    	container.order = testOrder;
	    	final OrderDeliverContainerDto dto = converter.convert(container, new OrderDeliverContainerDto());
	    	// The expected CustomName shows the nested order was converted using the subclass's
	    	// custom handling of the customer name.
	    	Assert.assertEquals(dto.order.getCustomerName(), "CustomName");
    }

    @Test
    public void testOverriddenConversionBehaviourOnCollectionConvert() {
    		final CustomDtoConverterWithHibernate converter = new CustomDtoConverterWithHibernate(this);
	    	converter.setSession(session);
	    	final List<Order> testOrders = new ArrayList<Order>();
	    	testOrders.add(testOrder);
	    	
	    	// Collection conversion takes the target element type, and the custom customer name
	    	// applies to each converted element.
	    	List<OrderDeliverDto> dtos = converter.convert(testOrders, new ArrayList<OrderDeliverDto>(), OrderDeliverDto.class);
	    	Assert.assertEquals(dtos.size(), 1);
	    	Assert.assertEquals(dtos.get(0).getCustomerName(), "CustomName");
	    	Assert.assertEquals(dtos.get(0).getCustomerContactAddressStreetAddress(), "Foo Street 1");
	    	
	    	OrderDeliverDto dto = converter.convert(testOrder, new OrderDeliverDto());
           	Assert.assertEquals(dto.getCustomerName(), "CustomName");
           	Assert.assertEquals(dto.getCustomerContactAddressStreetAddress(), "Foo Street 1");
	    	
	    	// The extra trailing argument reaches the custom conversion and replaces the customer
	    	// name, while other fields convert as before.
	    	dto = converter.convert(testOrder, new OrderDeliverDto(), "CustomCustomerName");
	    	Assert.assertEquals(dto.getCustomerName(), "CustomCustomerName");
	    	Assert.assertEquals(dto.getCustomerContactAddressStreetAddress(), "Foo Street 1");
	    	
	    	// The same extra argument works for collection conversion, here giving FooCustomer.
	    	dtos = converter.convert(testOrders, new ArrayList<OrderDeliverDto>(), OrderDeliverDto.class, "FooCustomer");
	    	Assert.assertEquals(dtos.size(), 1);
	    	Assert.assertEquals(dtos.get(0).getCustomerName(), "FooCustomer");
	    	Assert.assertEquals(dtos.get(0).getCustomerContactAddressStreetAddress(), "Foo Street 1");
	    	
	    	createPersistedTestOrderItem("Foo", 50, 20L);
	    	
	    	// Without an extra argument each item's amount is expected to be 1; passing 20 below
	    	// makes it 20.
	    	List<OrderItemDto> items = converter.convert(testOrder.getOrderItems(), new ArrayList<OrderItemDto>(), OrderItemDto.class);
	    	Assert.assertEquals(items.size(), 1);
	    	Assert.assertEquals(items.get(0).getName(), "Foo");
	    	Assert.assertEquals(items.get(0).getAmount(), new Integer(1));
	    	
	    	items = converter.convert(testOrder.getOrderItems(), new ArrayList<OrderItemDto>(), OrderItemDto.class, 20);
	    	Assert.assertEquals(items.size(), 1);
	    	Assert.assertEquals(items.get(0).getName(), "Foo");
	    	Assert.assertEquals(items.get(0).getAmount(), new Integer(20));
    }
    
    @Test
    public void testPopulatedCollectionIsNotOverwritten() {    	
	    	final OrderListNamesContainerWithCustomListDto dto = new OrderListNamesContainerWithCustomListDto();
	    	String id = "Custom Identifier";
	    	// The marker set on the existing list must survive conversion, which proves the
	    	// converter filled the list in place rather than assigning a new one.
	    	dto.getOrderItemNames().setCustomField(id);
	    	// --
	    	final long beforeHibernate = System.currentTimeMillis();
	    	OrderItem i = new OrderItem();
	    	i.setId(51L);
	    	i.setName("Test 2");
	    	i.setOrder(testOrder);
	    	session.persist(i);
	    	final Order o = new Order();
	    	o.getOrderItems().add(i);
	    	hibernatePart += System.currentTimeMillis() - beforeHibernate;
	    	// --
	    	converter.convert(o, dto);
	    	// The single name shows the list was filled as well as kept.
	    	Assert.assertEquals(dto.getOrderItemNames().size(), 1L);
	    	Assert.assertEquals(dto.getOrderItemNames().getCustomField(), id);
    }
    
	/**
	 * ArrayList subclass with one extra field, used to tell whether the converter kept the
	 * original list instance.
	 */
	public class CustomList<Type> extends ArrayList<Type> {
		private static final long serialVersionUID = 1L;
		private String customField;
		
		public String getCustomField() {
			return customField;
		}

		public void setCustomField(String customField) {
			this.customField = customField;
		}
	}
    
    public class OrderListNamesContainerWithCustomListDto {
	    	@DtoConversion
	    	private CustomList<String> orderItemNames = new CustomList<String>();

	    	public CustomList<String> getOrderItemNames() {
	    		return orderItemNames;
	    }
    }
    
    @Test
    public void testEntityContainerToDtoPopulation() {
    	final CustmerResultsContainer container = new CustmerResultsContainer();
    	container.setOrderState(Order.State.ORDERED);
    	CustomerResult cr = new CustomerResult(testCustomer, 23);
    	container.getCustomerResults().add(cr);
    	
    	// CustomerResultsDto is expected to hold both a list of per-result DTOs and a flat list of
    	// street addresses taken through customerResults.customer.contactAddress, each with one
    	// entry here.
    	CustomerResultsDto dto = converter.convert(container, new CustomerResultsDto());
    	
    	Assert.assertEquals(dto.getOrderState(), container.getOrderState());
    	Assert.assertEquals(dto.getCustomerResults().size(), 1L);
    	Assert.assertEquals(dto.getCustomerResultsCustomerContactAddressStreetAddress().size(), 1L);
    	// Each per-result DTO flattens its customer's id and street address.
    	Assert.assertEquals(dto.getCustomerResults().get(0).getStreetAddress(), testCustomer.getContactAddress().getStreetAddress());
    	Assert.assertEquals(dto.getCustomerResults().get(0).getCustomerId(), testCustomer.getId());
    	Assert.assertEquals(dto.getCustomerResultsCustomerContactAddressStreetAddress().get(0), testCustomer.getContactAddress().getStreetAddress());
    }
    
    @Test
    public void testPopulateUsingArrayOfIds() {
    	final long beforeHibernate = System.currentTimeMillis();
    	OrderItem i = new OrderItem();
    	i.setId(50L);
    	i.setName("Test");
    	i.setOrder(testOrder);
    	session.persist(i);
    	hibernatePart += System.currentTimeMillis() - beforeHibernate;
    	final Order o = new Order();
    	o.getOrderItems().add(i);
    	// Entity collection to Long array: the DTO's initial empty array is replaced by one
    	// holding the single item id.
    	OrderItemIdArrayContainerDto dto = converter.convert(o, new OrderItemIdArrayContainerDto());
    	Assert.assertEquals(dto.getOrderItemIds().length, 1L);
    	Assert.assertEquals(dto.getOrderItemIds()[0], new Long(50L));
    	
    	dto = new OrderItemIdArrayContainerDto();
    	// Repeats the conversion with the array field starting null; the converter must still
    	// create the array.
    	dto.setOrderItemIds(null);
    	dto = converter.convert(o, dto);
    	Assert.assertEquals(dto.getOrderItemIds().length, 1L);
    	Assert.assertEquals(dto.getOrderItemIds()[0], new Long(50L));
    }
    
    @Test
    public void testPopulateEntityUsingArrayOfIds() {
    	final long beforeHibernate = System.currentTimeMillis();
    	OrderItem i = new OrderItem();
    	i.setId(50L);
    	i.setName("Test");
    	i.setOrder(testOrder);
    	session.persist(i);
    	// Flushing writes the item before the converter loads it by id in the reverse conversion.
    	session.flush();
    	hibernatePart += System.currentTimeMillis() - beforeHibernate;
    	OrderItemIdArrayContainerDto dto = new OrderItemIdArrayContainerDto();
    	// Reverse direction: an id array on the DTO becomes a collection of loaded entities,
    	// checked by both id and persisted name.
    	dto.setOrderItemIds(new Long[] {50L});
    	Order o = converter.convert(dto, new Order());
    	Assert.assertEquals(o.getOrderItems().size(), 1L);
    	OrderItem item = o.getOrderItems().iterator().next();
    	Assert.assertEquals(item.getId(), new Long(50L));
    	Assert.assertEquals(item.getName(), "Test");
    }
    
    /**
     * The field starts as an empty array, and the setter lets tests begin from null or from a
     * preset id list.
     */
    public class OrderItemIdArrayContainerDto {
	    	@DtoConversion
	    	private Long[] orderItemIds = new Long[0];
	    	    	
	    	public Long[] getOrderItemIds() {
	    		return orderItemIds;
	    	}
	    	
	    	public void setOrderItemIds(Long[] orderItemIds) {
	    		this.orderItemIds = orderItemIds;
	    	}
    }
}
