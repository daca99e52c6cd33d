/*
 * Checks mappings declared by @Mapping methods that take a Mappings object. They cover a
 * call-by-call mapping between ProxyTestDto and ProxyTestEntity, a field-list mapping from
 * OrderDeliverDto to Order, and a two-way price conversion between String and Integer. Each test
 * converts real objects and asserts which fields were copied, renamed, converted or skipped. The
 * nested converter class spells out, in plain Java, an OrderDeliverDto-to-Order conversion. It
 * walks nested target paths such as customer.contactAddress.postalCode, creates missing containers
 * through one shared resolver, and then writes each leaf value.
 */
package fi.quanevel.dtoconverter;

import fi.quanevel.dtoconverter.annotation.DtoConversion;
import fi.quanevel.dtoconverter.codebuilding.BaseGeneratedConverter;
import fi.quanevel.dtoconverter.data.domain.ContactAddress;
import fi.quanevel.dtoconverter.data.domain.Customer;
import fi.quanevel.dtoconverter.data.domain.Order;
import fi.quanevel.dtoconverter.data.dto.OrderDeliverDto;
import fi.quanevel.dtoconverter.mapper.implementations.proxy.Mapping;
import fi.quanevel.dtoconverter.mapper.implementations.proxy.Mappings;
import fi.quanevel.dtoconverter.reflection.ContainerObjectResolver;
import fi.quanevel.dtoconverter.reflection.Property;
import fi.quanevel.dtoconverter.reflection.PropertyConversionContext;
import fi.quanevel.dtoconverter.reflection.PropertyConverter;
import fi.quanevel.dtoconverter.reflection.TargetProperty;
import fi.quanevel.dtoconverter.typeconverter.TypeConverterAdapter;

import junit.framework.Assert;

import org.joda.time.DateTime;
import org.junit.Test;

public class ProxyMappingTest extends AbstractDtoConverterTest {
  public ProxyMappingTest(ImplementationType testedConverter) {
    super(testedConverter);
  }

  /**
   * With skip = true as the default, only fields named in this body are mapped; testProxyMappings
   * confirms notMapped stays null.
   */
  @Mapping(defaults = @DtoConversion(skip = true))
  public void map(Mappings<ProxyTestDto, ProxyTestEntity> map, ProxyTestDto dto, ProxyTestEntity entity) {
    entity.setName(dto.getName());
    // Pairs the DTO's deliverOrder with the entity's order. The test expects order to be non-null
    // after conversion, so the null passed here is not the value that ends up written.
    map.pair(dto.getDeliverOrder()).setOrder(null);
    // Maps deliverOrder.someCustomField onto order.description; the test expects "Description"
    // there.
    map.pair().getOrder().setDescription(
        dto.getDeliverOrder().getSomeCustomField());
    // skip() marks this pairing as not applied, so order.deliveredAt stays null even though the
    // DTO sets it.
    map.skip().pair().getOrder().setDeliveredAt(
        dto.getDeliverOrder().getDeliveredAt());
    // The DTO's description "DELIVERED" is mapped into order.state, which the test expects to
    // become Order.State.DELIVERED.
    map.pair(dto.getDeliverOrder().getDescription()).getOrder()
        .setState(null);
  }

  @Mapping
  public void map(Mappings<OrderDeliverDto, Order> map) {
    // Same-named fields are copied directly. renamedDeliverTime goes to createdAt. skip() keeps
    // customerName out of customer.name, so the customer's name stays null even though the DTO
    // sets "Morgan".
    map.fields("deliveredAt")
        .fields("description")
        .fields("renamedDeliverTime", "createdAt")
        .skip()
        .fields("customerName", "customer.name");
  }

  @Mapping
  public void mapPrice(Mappings<PriceDto, PriceEntity> map) {
    // The first adapter reads text to cents by taking the part before the first space: "3500 EUR"
    // gives 3500 * 100 = 350000. A non-numeric first part throws NumberFormatException.
    map.converter(new TypeConverterAdapter<String, Integer>() {
      @Override
      public Integer convert(String text) {
        return Integer.valueOf(text.split(" ")[0]) * 100;
      }
    }, new TypeConverterAdapter<Integer, String>() {
      @Override
      public String convert(Integer cents) {
        return cents / 100 + " EUR";
      }
    }).fields("price", "cents");
  }

  @Test
  public void testProxyMappingWithTwoWayConverter() {
    final PriceDto dto = new PriceDto();
    dto.price = "3500 EUR";
    // Forward conversion runs the String-to-Integer adapter; the reverse conversion below uses the
    // Integer-to-String one on the same field pair.
    final PriceEntity entity = converter.convert(dto, new PriceEntity());
    Assert.assertEquals(Integer.valueOf(350000), entity.cents);
    entity.cents = 1200;
    Assert.assertEquals("12 EUR", converter.convert(entity, new PriceDto()).price);
  }

  public static class PriceDto {
    public String price;
  }

  public static class PriceEntity {
    public Integer cents;
  }

  @Test
  public void testProxyMappings() {
    final ProxyTestDto dto = new ProxyTestDto();
    dto.setName("Test name");
    dto.setNotMapped("Not mapped");
    dto.setDeliverOrder(new OrderDeliverDto());
    dto.getDeliverOrder().setSomeCustomField("Description");
    dto.getDeliverOrder().setDescription("DELIVERED");
    dto.getDeliverOrder().setDeliveredAt(new DateTime());
    // Expected results follow the first map method line by line: name copied, notMapped skipped by
    // default, order created, deliveredAt skipped, description taken from someCustomField and
    // state taken from description.
    final ProxyTestEntity entity = converter.convert(dto, new ProxyTestEntity());
    Assert.assertEquals(dto.getName(), entity.getName());
    Assert.assertNull(entity.getNotMapped());
    Assert.assertNotNull(entity.getOrder());
    Assert.assertNull(entity.getOrder().getDeliveredAt());
    Assert.assertEquals(dto.getDeliverOrder().getSomeCustomField(), entity.getOrder()
        .getDescription());
    Assert.assertEquals(Order.State.DELIVERED, entity.getOrder().getState());
  }

  @Test
  public void testProxyMappingsLooseScope() {
    final OrderDeliverDto dto = new OrderDeliverDto();
    dto.setDescription("DELIVERED");
    dto.setDeliveredAt(new DateTime());
    dto.setCreatedAt(new DateTime().minusDays(1));
    dto.setCustomerId(20l);
    dto.setCustomerName("Morgan");
    dto.setPostalCode("12345");
    dto.setOrderDescription("foo");
    // customerId and postalCode are not named in the field list yet are expected on customer.id
    // and customer.contactAddress.postalCode, so the nested customer and address must be created
    // during conversion.
    final Order order = converter.convert(dto, new Order());
    Assert.assertEquals(dto.getDeliveredAt(), order.getDeliveredAt());
    Assert.assertEquals(dto.getRenamedDeliverTime(), order.getCreatedAt());
    Assert.assertEquals(dto.getCustomerId(), order.getCustomer().getId());
    Assert.assertEquals(dto.getPostalCode(), order.getCustomer().getContactAddress()
        .getPostalCode());
    Assert.assertNull(order.getCustomer().getName());

  }

  public static class __GeneratedConverterImpl1_OrderDeliverDto_to_Order extends
      BaseGeneratedConverter {
    /**
     * One resolver serves every nested path. Each path has its own Property and context pair (for
     * example property16 with propertyConversion17 for postal code), and paths that share a
     * context reuse it. convert dereferences these fields without null checks, so they must be set
     * before it runs.
     */
    public ContainerObjectResolver defaultMappingResolver4;
    public Property property5;
    public PropertyConversionContext propertyConversion6;
    public Property property9;
    public PropertyConversionContext propertyConversion10;
    public Property property13;
    public Property property16;
    public PropertyConversionContext propertyConversion17;
    public Property property20;
    public Property property23;
    public PropertyConversionContext propertyConversion24;
    public Property property27;
    /**
     * Used only for the state enum, together with the two TargetProperty values and
     * propertyConversion34.
     */
    public PropertyConverter propertyConverter31;
    public TargetProperty property32;
    public TargetProperty property33;
    public PropertyConversionContext propertyConversion34;
    /**
     * Set before each step, so after an exception it holds the number of the last step reached.
     */
    public int __debug_step_ = 0;

    /**
     * Nothing happens unless both source and target are non-null. Every nested path follows the
     * same pattern. The container is read fresh from the order and first passed through
     * resolveCurrentValue. If that yields null, resolveContainerProperty is asked for one, with a
     * flag saying whether the source value is non-null, and the result is stored back. The leaf is
     * written only when a container exists. Re-reading order.getCustomer() for each path lets a
     * customer created for customerId be reused by the address paths.
     */
    public void convert(Object from, Object to, ConversionCall conversionCall_) {
      OrderDeliverDto orderDeliverDto = (OrderDeliverDto) from;
      __debug_step_ = 1;
      Order order = (Order) to;
      __debug_step_ = 2;
      if ((orderDeliverDto != null) && (order != null)) {
        __debug_step_ = 3;
        ConversionCall conversionCall = conversionCall_;
        __debug_step_ = 4;
        Customer customer = order.getCustomer();
        __debug_step_ = 5;
        customer =
            (Customer) defaultMappingResolver4.resolveCurrentValue(property5, customer,
                orderDeliverDto.getCustomerId(), propertyConversion6, conversionCall);
        __debug_step_ = 6;
        if (customer == null) {
          __debug_step_ = 7;
          // The flag tells the resolver whether the source value is non-null, which it can use to
          // decide whether a container is needed.
          boolean customerIdPresent = orderDeliverDto.getCustomerId() != null;
          __debug_step_ = 8;
          customer =
              (Customer) defaultMappingResolver4.resolveContainerProperty(property5,
                  orderDeliverDto.getCustomerId(), propertyConversion6, conversionCall,
                  customerIdPresent);
          __debug_step_ = 9;
          order.setCustomer(customer);
          __debug_step_ = 10;
        }
        if (customer != null) {
          __debug_step_ = 11;
          customer.setId(orderDeliverDto.getCustomerId());
          __debug_step_ = 12;
        }
        order.setId(orderDeliverDto.getId());
        __debug_step_ = 13;
        Customer streetCustomer = order.getCustomer();
        __debug_step_ = 14;
        streetCustomer =
            (Customer) defaultMappingResolver4.resolveCurrentValue(property9,
                streetCustomer, orderDeliverDto.getCustomerContactAddressStreetAddress(),
                propertyConversion10, conversionCall);
        __debug_step_ = 15;
        if (streetCustomer == null) {
          __debug_step_ = 16;
          boolean streetAddressPresent =
              orderDeliverDto.getCustomerContactAddressStreetAddress() != null;
          __debug_step_ = 17;
          streetCustomer =
              (Customer) defaultMappingResolver4.resolveContainerProperty(
                  property9,
                  orderDeliverDto.getCustomerContactAddressStreetAddress(),
                  propertyConversion10, conversionCall, streetAddressPresent);
          __debug_step_ = 18;
          order.setCustomer(streetCustomer);
          __debug_step_ = 19;
        }
        if (streetCustomer != null) {
          __debug_step_ = 20;
          ContactAddress streetContactAddress = streetCustomer.getContactAddress();
          __debug_step_ = 21;
          streetContactAddress =
              (ContactAddress) defaultMappingResolver4.resolveCurrentValue(property13,
                  streetContactAddress,
                  orderDeliverDto.getCustomerContactAddressStreetAddress(), propertyConversion10,
                  conversionCall);
          __debug_step_ = 22;
          if (streetContactAddress == null) {
            __debug_step_ = 23;
            boolean streetAddressContactPresent =
                orderDeliverDto.getCustomerContactAddressStreetAddress() != null;
            __debug_step_ = 24;
            streetContactAddress =
                (ContactAddress) defaultMappingResolver4.resolveContainerProperty(property13,
                    orderDeliverDto.getCustomerContactAddressStreetAddress(),
                    propertyConversion10, conversionCall, streetAddressContactPresent);
            __debug_step_ = 25;
            streetCustomer.setContactAddress(streetContactAddress);
            __debug_step_ = 26;
          }
          if (streetContactAddress != null) {
            __debug_step_ = 27;
            streetContactAddress.setStreetAddress(orderDeliverDto
                .getCustomerContactAddressStreetAddress());
            __debug_step_ = 28;
          }
        }
        // The postal code path repeats the street-address pattern with its own property and
        // context pair, one level deeper through contactAddress.
        Customer postalCodeCustomer = order.getCustomer();
        __debug_step_ = 29;
        postalCodeCustomer =
            (Customer) defaultMappingResolver4.resolveCurrentValue(property16,
                postalCodeCustomer, orderDeliverDto.getPostalCode(), propertyConversion17,
                conversionCall);
        __debug_step_ = 30;
        if (postalCodeCustomer == null) {
          __debug_step_ = 31;
          boolean postalCodePresent = orderDeliverDto.getPostalCode() != null;
          __debug_step_ = 32;
          postalCodeCustomer =
              (Customer) defaultMappingResolver4.resolveContainerProperty(property16,
                  orderDeliverDto.getPostalCode(), propertyConversion17, conversionCall,
                  postalCodePresent);
          __debug_step_ = 33;
          order.setCustomer(postalCodeCustomer);
          __debug_step_ = 34;
        }
        if (postalCodeCustomer != null) {
          __debug_step_ = 35;
          ContactAddress postalCodeContactAddress = postalCodeCustomer.getContactAddress();
          __debug_step_ = 36;
          postalCodeContactAddress =
              (ContactAddress) defaultMappingResolver4.resolveCurrentValue(property20,
                  postalCodeContactAddress, orderDeliverDto.getPostalCode(), propertyConversion17,
                  conversionCall);
          __debug_step_ = 37;
          if (postalCodeContactAddress == null) {
            __debug_step_ = 38;
            boolean postalCodeContactPresent = orderDeliverDto.getPostalCode() != null;
            __debug_step_ = 39;
            postalCodeContactAddress =
                (ContactAddress) defaultMappingResolver4.resolveContainerProperty(property20,
                    orderDeliverDto.getPostalCode(), propertyConversion17, conversionCall,
                    postalCodeContactPresent);
            __debug_step_ = 40;
            postalCodeCustomer.setContactAddress(postalCodeContactAddress);
            __debug_step_ = 41;
          }
          if (postalCodeContactAddress != null) {
            __debug_step_ = 42;
            postalCodeContactAddress.setPostalCode(orderDeliverDto.getPostalCode());
            __debug_step_ = 43;
          }
        }
        // The city path repeats the same pattern, with property23 and property27 sharing
        // propertyConversion24.
        Customer cityCustomer = order.getCustomer();
        __debug_step_ = 44;
        cityCustomer =
            (Customer) defaultMappingResolver4.resolveCurrentValue(property23, cityCustomer,
                orderDeliverDto.getCity(), propertyConversion24, conversionCall);
        __debug_step_ = 45;
        if (cityCustomer == null) {
          __debug_step_ = 46;
          boolean cityPresent = orderDeliverDto.getCity() != null;
          __debug_step_ = 47;
          cityCustomer =
              (Customer) defaultMappingResolver4.resolveContainerProperty(property23,
                  orderDeliverDto.getCity(), propertyConversion24, conversionCall, cityPresent);
          __debug_step_ = 48;
          order.setCustomer(cityCustomer);
          __debug_step_ = 49;
        }
        if (cityCustomer != null) {
          __debug_step_ = 50;
          ContactAddress cityContactAddress = cityCustomer.getContactAddress();
          __debug_step_ = 51;
          cityContactAddress =
              (ContactAddress) defaultMappingResolver4.resolveCurrentValue(property27,
                  cityContactAddress, orderDeliverDto.getCity(), propertyConversion24, conversionCall);
          __debug_step_ = 52;
          if (cityContactAddress == null) {
            __debug_step_ = 53;
            boolean cityContactPresent = orderDeliverDto.getCity() != null;
            __debug_step_ = 54;
            cityContactAddress =
                (ContactAddress) defaultMappingResolver4.resolveContainerProperty(property27,
                    orderDeliverDto.getCity(), propertyConversion24, conversionCall, cityContactPresent);
            __debug_step_ = 55;
            cityCustomer.setContactAddress(cityContactAddress);
            __debug_step_ = 56;
          }
          if (cityContactAddress != null) {
            __debug_step_ = 57;
            cityContactAddress.setCity(orderDeliverDto.getCity());
            __debug_step_ = 58;
          }
        }
        // state stays null unless the converter returns a value, and the whole block below runs
        // only when the DTO has a state string.
        Order.State state = null;
        __debug_step_ = 59;
        if (orderDeliverDto.getState() != null) {
          __debug_step_ = 60;
          // Enum.valueOf throws IllegalArgumentException for a name that is not an Order.State
          // constant, so an unknown state ends the conversion here.
          Enum enumValue = Enum.valueOf(Order.State.class, orderDeliverDto.getState());
          __debug_step_ = 61;
          if (enumValue != null) {
            __debug_step_ = 62;
            // The raw state string, the target properties and the order's current state go to the
            // converter, whose non-null result replaces the null default.
            Object convertedState =
                propertyConverter31.applyConversion(orderDeliverDto.getState(),
                    property32, property33, propertyConversion34, order.getState(),
                    conversionCall);
            __debug_step_ = 63;
            if (convertedState != null) {
              __debug_step_ = 64;
              state = (Order.State) convertedState;
              __debug_step_ = 65;
            }
          }
          order.setState(state);
          __debug_step_ = 66;
          // Inside this block the later setDescription call wins, so the order's description ends
          // up as getDescription rather than getOrderDescription; deliveredAt and createdAt are
          // written only when a state is present.
          order.setDescription(orderDeliverDto.getOrderDescription());
          __debug_step_ = 67;
          order.setDeliveredAt(orderDeliverDto.getDeliveredAt());
          __debug_step_ = 68;
          order.setDescription(orderDeliverDto.getDescription());
          __debug_step_ = 69;
          order.setCreatedAt(orderDeliverDto.getRenamedDeliverTime());
          __debug_step_ = 70;
          order.setCreatedAt(orderDeliverDto.getRenamedDeliverTime());
          __debug_step_ = 71;
        }
      }
    }

  }

  protected static class ProxyTestDto {
    /**
     * notMapped exists on both sides so the tests can show a same-named field being left out when
     * skip is the default.
     */
    private String name;
    private String notMapped;
    private OrderDeliverDto deliverOrder;

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public OrderDeliverDto getDeliverOrder() {
      return deliverOrder;
    }

    public void setDeliverOrder(OrderDeliverDto deliverOrder) {
      this.deliverOrder = deliverOrder;
    }

    public String getNotMapped() {
      return notMapped;
    }

    public void setNotMapped(String notMapped) {
      this.notMapped = notMapped;
    }
  }

  protected static class ProxyTestEntity {
    /**
     * Target of the first map method. Its order field is filled from the DTO's deliverOrder
     * through the pairings rather than copied by name.
     */
    private String name;
    private String notMapped;
    private Order order;

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public Order getOrder() {
      return order;
    }

    public void setOrder(Order order) {
      this.order = order;
    }

    public String getNotMapped() {
      return notMapped;
    }

    public void setNotMapped(String notMapped) {
      this.notMapped = notMapped;
    }
  }

}
