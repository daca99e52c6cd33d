/*
 * JUnit tests that run the converter from the base class through collection conversions, each
 * building source objects, calling converter.convert with a target instance or collection, and
 * asserting on what comes back. Covered cases are lists of orders to delivery DTOs and back, null
 * elements, getters with and without @DtoConversion, path expressions that flatten a list reached
 * through a plain object, sets of entities into id lists, and lists of parameterized id types. One
 * test registers type conversions on converter.configuration() part way through, so its later
 * convert calls depend on that order.
 */
package fi.quanevel.dtoconverter;

import fi.quanevel.dtoconverter.annotation.DtoConversion;
import fi.quanevel.dtoconverter.data.domain.Order;
import fi.quanevel.dtoconverter.data.domain.OrderItem;
import fi.quanevel.dtoconverter.data.dto.OrderDeliverDto;
import fi.quanevel.dtoconverter.data.dto.OrderItemDto;
import fi.quanevel.dtoconverter.data.dto.OrderWithItemsDto;
import fi.quanevel.dtoconverter.data.dto.SelectItem;
import fi.quanevel.dtoconverter.data.dto.StringContainer;
import fi.quanevel.dtoconverter.reflection.PropertyConversionContext;
import fi.quanevel.dtoconverter.typeconverter.TypeConverterAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.persistence.Entity;

import org.joda.time.DateTime;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for collection conversions.
 */
public class CollectionConvertTest extends AbstractDtoConverterTest {

	/**
	 * Constructor.
	 * @param testedConverter Tested converter.
	 */
	public CollectionConvertTest(
			ImplementationType testedConverter) {
		// Hands the implementation type to the base class; every test uses the converter field
		// that the base class supplies.
		super(testedConverter);
	}

	/**
	 * Test basic functionality of the converter:
	 * conversions between corresponding types.
	 */
	@Test
	public void testCollectionConvert() {
		Order testOrder = createOrder(createCustomer());

		List<Order> orders = new ArrayList<Order>();
		orders.add(testOrder);
		// The second order has no customer, so the two DTOs cover both the filled and the null
		// customer branch.
		orders.add(createOrder(null));

		// Each Order becomes a new OrderDeliverDto appended to the supplied empty list, in source
		// order, so index 0 matches testOrder.
		List<OrderDeliverDto> dtos =
				converter.convert(orders, new ArrayList<OrderDeliverDto>(), OrderDeliverDto.class);

		Assert.assertEquals(dtos.size(), 2);

		// createCustomer gives id 24; for the order built with a null customer, the missing
		// customer must give a null id rather than an error.
		Assert.assertEquals(dtos.get(0).getCustomerId(), new Long(24));
		Assert.assertNull(dtos.get(1).getCustomerId());

		// Set new name for second customer.
		DateTime newCreationDate = dtos.get(1).getCreatedAt().plusDays(1);
		// This DTO came from the order without a customer, so converting back is expected to
		// create a new customer to hold the name.
		dtos.get(1).setCustomerName("Customer 1 name");
		dtos.get(1).setCreatedAt(newCreationDate);

		// Convert back to check that new customer object is created.

		orders = converter.convert(dtos, new ArrayList<Order>(), Order.class);

		Assert.assertNotNull(orders.get(1).getCustomer());
		Assert.assertEquals(orders.get(1).getCustomer().getName(), "Customer 1 name");
		Assert.assertEquals(orders.get(1).getCreatedAt(), newCreationDate);

		// Check also that it is possible to convert on existing collection using update
		Assert.assertEquals(converter.convert(dtos, orders, Order.class).size(), 4);

	}

	@Test
	public void testCollectionConvertWithNullFirst() {
		// Arrays.asList keeps the null at index 0; the test expects the null to stay in place, so
		// later elements keep their indices.
		List<OrderDeliverDto> dtos = converter.convert(Arrays.asList(null, createOrder(createCustomer())),
				new ArrayList<OrderDeliverDto>(), OrderDeliverDto.class);
		Assert.assertNull(dtos.get(0));
		Assert.assertEquals(dtos.get(1).getCustomerId(), new Long(24));
	}

	/**
	 * Test that it is not possible to do automatic collection conversion
	 * if annotation is not present on getter.
	 */
	@Test
	public void testCollectionConvertRefuseUnlessAnnotation() {
		// The order gets one item, so a size of 0 afterwards proves the unannotated getter was
		// skipped rather than given an empty list.
		Order o = new Order();
		OrderItem oi = new OrderItem();
		oi.setName("Foo");
		o.getOrderItems().add(oi);
		OrderItemContainerWithoutAnnotationDto dto = new OrderItemContainerWithoutAnnotationDto();
		converter.convert(o, dto);
		Assert.assertEquals(dto.getOrderItems().size(), 0);
	}

	/**
	 * A non-static inner class, so it is created from the test instance at the line that builds
	 * the DTO.
	 */
	public class OrderItemContainerWithoutAnnotationDto {
		private List<OrderItemDto> orderItems = new ArrayList<OrderItemDto>();

		public List<OrderItemDto> getOrderItems() {
			return orderItems;
		}

		public void setOrderItems(List<OrderItemDto> orderItems) {
			this.orderItems = orderItems;
		}
	}

	/**
	 * Test that it is not possible to do automatic collection conversion,
	 * when only the getter is available. However, it is possible with
	 * method annotaions.
	 */
	@Test
	public void testCollectionConvertWithMethodAnnotationWithoutSetter() {
		Order o = new Order();
		OrderItem oi = new OrderItem();
		oi.setName("Foo");
		o.getOrderItems().add(oi);
		OrderItemContainerWithOnlyGetterAndMethodAnnotationDto dto =
				new OrderItemContainerWithOnlyGetterAndMethodAnnotationDto();
		// There is no setter, so the single converted item can only arrive through the list
		// returned by the annotated getter.
		converter.convert(o, dto);
		Assert.assertEquals(dto.getOrderItems().size(), 1);
	}

	public class OrderItemContainerWithOnlyGetterAndMethodAnnotationDto {
		private List<OrderItemDto> orderItems = new ArrayList<OrderItemDto>();

		@DtoConversion
		public List<OrderItemDto> getOrderItems() {
			return orderItems;
		}
	}

	/**
	 * Test that sorting of order items works with update conversion.
	 */
	@Test
	public void testWithOrderItemsListConversionAndOrdering() {

		Order o = createOrder(createCustomer());
		// By the assertions below, the first constructor argument becomes the select item value,
		// the second the amount and the third the name.
		o.getOrderItems().add(new OrderItem(Long.valueOf(20), Integer.valueOf(3), "Foo", o));
		o.getOrderItems().add(new OrderItem(Long.valueOf(21), Integer.valueOf(2), "Bar", o));

		OrderWithItemsDto oWithItems = converter.convert(o, new OrderWithItemsDto());

		Assert.assertEquals(oWithItems.getOrderItems().size(), 2);
		// The order of the items must be kept: Foo, added first, stays at index 0 and Bar with
		// amount 2 at index 1.
		Assert.assertEquals(oWithItems.getOrderItems().get(0).getName(),	"Foo");
		Assert.assertEquals(oWithItems.getOrderItems().get(1).getAmount(), new Integer(2));
		Assert.assertEquals(o.getCustomer().getName(), oWithItems.getCustomerName());

		Assert.assertEquals(oWithItems.getOrderItemSelectItems().size(), 2);
		// Select items pair each item's id (20, 21) as value with its name as label.
		Assert.assertEquals(oWithItems.getOrderItemSelectItems().get(0).getValue(), new Long(20));
		Assert.assertEquals(oWithItems.getOrderItemSelectItems().get(1).getLabel(), "Bar");

	}

	/**
	 * Test that collection values can be mapped from inside non collection.
	 */
	@Test
	public void testCollectValuesFromInsideNonCollection() {
		CollectionValuesFromInsideNonCollectionDto source = new CollectionValuesFromInsideNonCollectionDto();
		// The source nests a plain container object around a list of two StringContainers, "foo"
		// then "bar".
		source.container = new CollectionContainerDto();
		source.container.items = new ArrayList<StringContainer>();
		StringContainer item = new StringContainer();
		item.field = "foo";
		source.container.items.add(item);
		item = new StringContainer();
		item.field = "bar";
		source.container.items.add(item);
		CollectionValuesFromInsideNonCollectionTargetDto target =
				converter.convert(source, new CollectionValuesFromInsideNonCollectionTargetDto());
		// The path flattens the list into the array, one element per item, so strings holds
		// {"foo", "bar"}.
		Assert.assertEquals(target.strings.length, 2);
		Assert.assertEquals(target.strings[1], "bar");
		target.strings[1] = "bar2";
		// Converting back writes array elements into the existing items by index: only
		// items[1].field changes to "bar2" and the size stays 2.
		converter.convert(target, source);
		Assert.assertEquals(source.container.items.size(), 2);
		Assert.assertEquals(source.container.items.get(0).field, "foo");
		Assert.assertEquals(source.container.items.get(1).field, "bar2");

	}

	/**
	 * Container class for testing mapping non-collection field as a collection.
	 */
	public static class CollectionValuesFromInsideNonCollectionTargetDto {
		/**
		 * The path passes through a non-collection field, then a list, then a field of each
		 * element.
		 */
		@DtoConversion(path = "container.items.field")
		public String[] strings;
	}

	/**
	 * Container class for testing mapping non-collection field as a collection.
	 */
	public static class CollectionValuesFromInsideNonCollectionDto {
		public CollectionContainerDto container;
	}

	/**
	 * Container class for testing mapping non-collection field as a collection.
	 */
	public static class CollectionContainerDto {
		public List<StringContainer> items;
	}

	/**
	 * Test that internal collection is not set back as null to target.
	 */
	@Test
	public void testInnerNullTargetListFromSetConversion() {
		List<SetContainer> setContainers = new ArrayList<SetContainer>();
		// Three containers with 3, 0 and 1 Foos check the many, empty and single cases.
		setContainers.add(new SetContainer(20l, 30l, 40l));
		setContainers.add(new SetContainer());
		setContainers.add(new SetContainer(1l));
		List<NullListContainer> listContainers =
				converter.convert(setContainers, new ArrayList<NullListContainer>(), NullListContainer.class);

		Assert.assertEquals(listContainers.size(), 3);
		Assert.assertEquals(listContainers.get(0).getFooIds().size(), 3);
		// The empty set must give an empty list, not null; a null here would make size() throw.
		Assert.assertEquals(listContainers.get(1).getFooIds().size(), 0);
		Assert.assertEquals(listContainers.get(2).getFooIds().size(), 1);
		// Only the one-element list checks a value, because HashSet iteration order for three Foos
		// is not fixed.
		Assert.assertEquals(listContainers.get(2).getFooIds().get(0), new Long(1));
	}

	/**
	 * Test that a concrete target collection type is kept.
	 */
	@Test
	public void testConcreteTargetCollectionType() {
		// The field's declared type is LinkedList, so the converter has to create that concrete
		// type for the assignment to succeed.
		LinkedListContainer c = converter.convert(new SetContainer(20l, 30l), new LinkedListContainer());
		Assert.assertEquals(2, c.fooIds.size());
	}

	/**
	 * Container of a concrete list type.
	 */
	public static class LinkedListContainer {
		public LinkedList<Long> fooIds;
	}

	/**
	 * Container to test that nul list is not set as null to the target.
	 */
	public static class NullListContainer {
        /**
         * Starts as null, so the non-null lists asserted above must have been set by the
         * converter.
         */
        private List<Long> fooIds;

		public List<Long> getFooIds() {
			return fooIds;
		}

		public void setFooIds(List<Long> fooIds) {
			this.fooIds = fooIds;
		}
	}

	@Entity
	public static class Foo {
		/**
		 * By the test expectations, this id is what ends up as each Long in the target id lists.
		 */
		@javax.persistence.Id
		private Long id;

        public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}
	}

	/**
	 * Entity to test that no null values are set to target lists.
	 */
	@Entity
	public static class SetContainer {

		private Set<Foo> foos = new HashSet<Foo>();

		/**
		 * With no arguments the set stays empty. Foo does not override equals, so two Foos with
		 * the same id both stay in the set.
		 */
		public SetContainer(Long...fooIds) {
			for (Long id : fooIds) {
				Foo foo = new Foo();
				foo.setId(id);
				foos.add(foo);
			}
		}

		public Set<Foo> getFoos() {
			return foos;
		}

	}

	/**
	 * Test conversion of a collection with parameterized contained type.
	 */
	@Test
	public void testContainedTypeParameterCollectionConversion() {

		MyEntityContainerEntity container = new MyEntityContainerEntity();
		MyEntity myValue = new MyEntity();
		myValue.setName("foo");
		// Id 20 is what should come back as the element of the DTO id list.
		myValue.setId(new MyEntity.MyEntityId(20));
		container.getValues().add(myValue);

		MyEntityContainerDto dto = converter.convert(container, new MyEntityContainerDto());
		Assert.assertEquals(1, dto.getValueIds().size());
		// Each element must keep its MyEntityId class, not be unwrapped to a number.
		Assert.assertEquals(dto.getValueIds().get(0).getClass(), MyEntity.MyEntityId.class);
		Assert.assertEquals(20, dto.getValueIds().get(0).getId());

		// Converting back fills the entity's set from the id list, which is expected to give one
		// value.
		container = converter.convert(dto, new MyEntityContainerEntity());
		Assert.assertEquals(1, container.getValues().size());
	}

	/**
	 * Container for MyEntities
	 */
	public static class MyEntityContainerDto {
		private List<Id<MyEntity>> valueIds = new ArrayList<Id<MyEntity>>();

		public List<Id<MyEntity>> getValueIds() {
			return valueIds;
		}

		/**
		 * The setter takes Integers while the getter returns Id objects; it rebuilds the list,
		 * wrapping each value in a MyEntityId. A null list would throw in the loop.
		 */
		public void setValueIds(List<Integer> valueIds) {
			this.valueIds = new ArrayList<Id<MyEntity>>();
			for (Integer i : valueIds) {
				this.valueIds.add(new MyEntity.MyEntityId(i.intValue()));
			}
		}

	}

	/**
	 * Test conversion of a collection with parameterized contained type and conversion.
	 */
	@Test
	public void testContainedTypeParameterCollectionConversionWithTypeConversion() {

		MyEntityContainerEntity container = new MyEntityContainerEntity();
		MyEntity myValue = new MyEntity();
		myValue.setName("foo");
		myValue.setId(new MyEntity.MyEntityId(20));
		container.getValues().add(myValue);

		// This conversion is registered before the first convert call, so it can turn each Id into
		// its int id, giving 20 for the entity above.
		converter.configuration()
			.getTypeConversions()
			.add(Id.class, Integer.class, new TypeConverterAdapter<Id, Integer>() {
                @Override
                public Integer convert(Id obj) {
                    return obj.getId();
                }
            });

		MyEntityIntContainerDto dto = converter.convert(container, new MyEntityIntContainerDto());
		Assert.assertEquals(1, dto.getValueIds().size());
		Assert.assertEquals(dto.getValueIds().get(0).getClass(), Integer.class);
		Assert.assertEquals(new Integer(20), dto.getValueIds().get(0));

		// The reverse conversion uses the three-argument form to read the target property's type
		// from the context, then builds that type from the Integer through the converter's
		// construct method.
		converter.configuration()
			.getTypeConversions()
			.add(Integer.class, Id.class, new TypeConverterAdapter<Integer, Id>() {
			    @SuppressWarnings({"unchecked", "rawtypes"})
                @Override
			    public Id convert(
			    		Integer obj, PropertyConversionContext context, Id currentValue) {
			    	Class<?> entityType = context.getTo().getProperty().getType();
			    	return (Id) context.getActionCallbackAdapter().getConverter()
			    			.construct(obj, entityType);
                }
            });
		container = converter.convert(dto, new MyEntityContainerEntity());
		Assert.assertEquals(1, container.getValues().size());
	}

	/**
	 * Container for MyEntities
	 */
	public static class MyEntityIntContainerDto {
		/**
		 * The path reads the id of every element of the values set, and the registered conversion
		 * turns each one into an Integer.
		 */
		@DtoConversion(path = "values.id")
		private List<Integer> valueIds;

		public List<Integer> getValueIds() {
			return valueIds;
		}

		public void setValueIds(List<Integer> valueIds) {
			this.valueIds = valueIds;
		}

	}

	/**
	 * Container entity.
	 */
	@javax.persistence.Entity
	public static class MyEntityContainerEntity {
		/**
		 * Created up front so tests can add to getValues() before any setter runs.
		 */
		private Set<MyEntity> values = new HashSet<CollectionConvertTest.MyEntity>();

		public Set<MyEntity> getValues() {
			return values;
		}

		public void setValues(Set<MyEntity> values) {
			this.values = values;
		}
	}

	/**
	 * Entity.
	 */
	@javax.persistence.Entity
	public static class MyEntity {

		@Embeddable
		public static class MyEntityId implements Id<CollectionConvertTest.MyEntity> {

			private int id;
			public MyEntityId(int id) {
				this.id = id;
			}
			@Override
			public int getId() {
				return id;
			}
			public void setId(int id) {
				this.id = id;
			}
		}

		/**
		 * The id starts as MyEntityId(0), so getId never returns null for a new entity.
		 */
		@Embedded
		private MyEntityId id = new MyEntityId(0);
		private String name;

		/**
		 * The getter exposes the Id interface while the setter takes the concrete MyEntityId, so
		 * the two property types differ.
		 */
		public Id<CollectionConvertTest.MyEntity> getId() {
			return id;
		}
		public void setId(MyEntityId id) {
			this.id = id;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}

	}

	/**
	 * Parameterized container class.
	 * @param <Type> Type this MyEntityId is related to.
	 */
	public interface Id<Type> {
		int getId();
	}

}
