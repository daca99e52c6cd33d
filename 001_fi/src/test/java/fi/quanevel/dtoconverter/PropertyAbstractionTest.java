/*
 * Tests the Property abstraction against the converter chosen by the constructor argument. Proxies
 * record getter chains into Property paths. Custom arguments can be attached to a proxy or to a
 * proxied collection's iterator and end up on specific links. The tests also cover "@" paths that
 * map a whole source object onto a field, some ReflectionUtil helpers, type checks when chaining
 * properties, and writing through an array-valued path.
 */
package fi.quanevel.dtoconverter;

import static ch.lambdaj.Lambda.extract;
import static ch.lambdaj.Lambda.on;
import static fi.quanevel.dtoconverter.reflection.Property.findForName;

import fi.quanevel.dtoconverter.ConstructorTest.ComplexDtoSource;
import fi.quanevel.dtoconverter.PlurarMappingTest.SomeEntity;
import fi.quanevel.dtoconverter.PlurarMappingTest.SomeEntityContainer;
import fi.quanevel.dtoconverter.annotation.DtoConversion;
import fi.quanevel.dtoconverter.codebuilding.CodeBuildException;
import fi.quanevel.dtoconverter.codebuilding.CodeBuilder;
import fi.quanevel.dtoconverter.codebuilding.DefaultJavassistCodeBuilder;
import fi.quanevel.dtoconverter.codebuilding.ReadableType;
import fi.quanevel.dtoconverter.data.domain.Order;
import fi.quanevel.dtoconverter.data.domain.OrderItem;
import fi.quanevel.dtoconverter.reflection.Property;
import fi.quanevel.dtoconverter.reflection.Property.ArgumentableIterator;
import fi.quanevel.dtoconverter.reflection.Property.PropertyProxy;
import fi.quanevel.dtoconverter.reflection.Property.PropertyProxyListener;
import fi.quanevel.dtoconverter.reflection.Property.PropertyProxyListener.MethodType;
import fi.quanevel.dtoconverter.reflection.ReflectionUtil;
import fi.quanevel.dtoconverter.typeconverter.SimpleGeneratableTypeConverterAdapter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Assert;
import org.junit.Test;

public class PropertyAbstractionTest extends AbstractDtoConverterTest {
  public PropertyAbstractionTest(ImplementationType testedConverter) {
    super(testedConverter);
  }

  @Test
  public void testPropertyProxy() {
    // Each getter call on the proxy extends the recorded path and returns another proxy, so the
    // entity is not a real SomeEntity and fromProxy can recover its path.
    SomeEntity entity = Property.proxy(SomeEntityContainer.class).getSome();
    Assert.assertNotNull(entity);
    Assert.assertNotNull(Property.fromProxy(entity));

    Long id = entity.getId();
    Assert.assertNotNull(id);
    // The id value is also a proxy, and fromProxy on it gives the whole chain from
    // SomeEntityContainer through some to id.
    Property idProperty = Property.fromProxy(id);
    Assert.assertNotNull(idProperty);
    // The assertions fix how the chain is read. getType is the leaf type, Long. The Direct getters
    // describe the link they are called on. getNext steps to the following link and getLast to the
    // final one.
    Assert.assertEquals(idProperty.getType(), Long.class);
    Assert.assertEquals(idProperty.getDirectType(), SomeEntityContainer.class);
    Assert.assertEquals(idProperty.getNext().getDirectDeclaringClass(), SomeEntityContainer.class);
    Assert.assertEquals(idProperty.getNext().getDirectType(), SomeEntity.class);
    Assert.assertEquals(idProperty.getNext().getDeclaringClass(), SomeEntity.class);
    Assert.assertEquals(idProperty.getLast().getDirectDeclaringClass(), SomeEntity.class);
  }

  @Test
  public void testPropertyProxy2() {
    Order testOrder = createOrder(createCustomer());
    // The recorded chain order → customer → contactAddress → postalCode is replayed with get on a
    // real order, so both sides must read the same postal code.
    Assert.assertEquals(
        Property
            .fromProxy(
                Property.proxy(Order.class).getCustomer().getContactAddress().getPostalCode())
            .get(testOrder),
        testOrder.getCustomer().getContactAddress().getPostalCode());

    final Order o = Property.proxy(Order.class);
    final List<Property> calls = new ArrayList<Property>();
    ((PropertyProxy) o).addListener(new PropertyProxyListener() {
      @Override
      public void handleProxyInvoke(PropertyProxy fromProxy, Property forProperty,
          MethodType type, Method method, Object[] args) {
        calls.add(forProperty);
      }
    });
    // innerJoin tags the root proxy before the chain is recorded. The first link of p therefore
    // carries "innerJoin" and the following link carries no arguments.
    final Property p =
        Property.fromProxy(innerJoin(o).getCustomer().getContactAddress().getPostalCode());
    // This second chain is untagged, but the listener still sees it, giving six calls in all.
    // calls.get(3), the second chain's customer link, still carries "innerJoin", so the tag stays
    // on the root proxy after the first chain.
    o.getCustomer().getContactAddress().getPostalCode();
    Assert.assertTrue(listsAreEqual(
        (Collection<?>) extract(calls, on(Property.class).getLast().getName()), Arrays.asList(
            "customer", "contactAddress", "postalCode", "customer", "contactAddress", "postalCode")));
    Assert.assertEquals(p.getCustomArguments(), Arrays.<Object>asList("innerJoin"));
    Assert.assertEquals(p.getNext().getCustomArguments(),
        Arrays.asList(new Object[] {}));
    Assert.assertEquals(calls.get(0).getCustomArguments().size(), 1);
    Assert.assertEquals(calls.get(3).getCustomArguments().size(), 1);
    Assert.assertEquals(calls.get(3).getCustomArguments().get(0), "innerJoin");
  }

  @Test
  public void testPropertyProxyForCollections() {
    Order testOrder = createOrder(createCustomer());
    testOrder.getOrderItems().add(createTestOrderItem(testOrder, "Foo", 3, 50L));
    testOrder.getOrderItems().add(createTestOrderItem(testOrder, "Bar", 6, 51L));
    // iterator().next() on the proxied collection continues the path into the element type. get on
    // a real order then yields a Set of every item's amount: here {3, 6} from the two items added
    // above.
    Integer i = Property.proxy(Order.class).getOrderItems().iterator().next().getAmount();
    // This proxy is rooted at OrderItem itself, so its path is applied directly to a single item.
    Integer i2 = Property.<OrderItem>proxy(OrderItem.class).getAmount();
    @SuppressWarnings("unchecked")
    Set<Integer> amounts = (Set<Integer>) Property.fromProxy(i).get(testOrder);
    Assert.assertTrue(elementsAreEqual(amounts, Arrays.asList(3, 6)));
    Assert.assertTrue(
        (Integer) Property.fromProxy(i2).get(testOrder.getOrderItems().iterator().next()) > 0);


    // Check with collection arguments..

    Order o = Property.proxy(Order.class);
    // innerJoined tags the collection's iterator rather than the root. The argument therefore
    // lands on the orderItems link (p.getNext()), while the amount link p stays empty.
    OrderItem item = innerJoined(o.getOrderItems());
    Integer i3 = item.getAmount();
    Property p = Property.fromProxy(i3);
    Assert.assertEquals(p.getCustomArguments(),
        Arrays.asList(new Object[] {}));
    Assert.assertEquals(p.getNext().getCustomArguments(), Arrays.asList("innerJoin"));

    // The element proxy's own path shares the tagged orderItems link, so its next link shows
    // "innerJoin" too.
    Property p2 = Property.fromProxy(item);
    Assert.assertEquals(p2.getNext().getCustomArguments(), Arrays.asList("innerJoin"));
  }

  public class SomeContainer1 {
    public String some;
  }

  public class SomeContainer2 {
    /**
     * The "@" path maps the whole source object, a SomeContainer1, onto this field instead of one
     * of its properties.
     */
    @DtoConversion(path = "@")
    public SomeContainer1 some;
  }

  @SuppressWarnings("unchecked")
  private static <T> T innerJoin(T object) {
    if (object instanceof PropertyProxy) {
      ((PropertyProxy) object).setCustomArguments("innerJoin");
    }
    return object;
  }

  /**
   * Returns the first element. On a plain empty collection next() throws NoSuchElementException;
   * only an ArgumentableIterator receives the tag.
   */
  private static <T> T innerJoined(Collection<T> collection) {
    Iterator<T> i = collection.iterator();
    if (i instanceof ArgumentableIterator<?>) {
      ((ArgumentableIterator<?>) i).setCustomArguments("innerJoin");
    }
    return i.next();
  }

  @Test
  public void testVirtualThisPropertyWithTwoContainers() {
    SomeContainer1 c1 = new SomeContainer1();
    c1.some = "foo";
    // Forward conversion stores the source container itself in c2.some. The reverse conversion
    // copies "bar" back into c1. A null c2.some leaves c1.some at "bar", and converting from null
    // leaves c2.some set.
    SomeContainer2 c2 = converter.convert(c1, new SomeContainer2());
    Assert.assertEquals(c2.some, c1);
    Assert.assertEquals(c2.some.some, c1.some);
    c2.some = new SomeContainer1();
    c2.some.some = "bar";
    c1 = converter.convert(c2, c1);
    Assert.assertEquals(c1.some, "bar");
    c2.some = null;
    c1 = converter.convert(c2, c1);
    Assert.assertEquals(c1.some, "bar");
    c2.some = c1;
    c2 = converter.convert(null, c2);
    Assert.assertNotNull(c2.some);
  }

  public static enum SomeType {
    FOO,
    BAR
  }

  public class SomeTypeContainerDto {
    /**
     * Same "@" mapping as SomeTypeContainer2Dto but through private fields with accessors, so both
     * field styles are tested.
     */
    @DtoConversion(path = "@")
    private SomeType type;

    @DtoConversion(path = "@")
    private String name;

    public SomeType getType() {
      return type;
    }

    public void setType(SomeType type) {
      this.type = type;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }
  }

  public class SomeTypeContainer2Dto {
    @DtoConversion(path = "@")
    public SomeType type;

    @DtoConversion(path = "@")
    public String name;
  }

  @Test
  public void testEnumSourceForVirtualThisProperty() {
    // The Enum-to-String converter works two ways: convert handles runtime calls, and generateCode
    // emits a name() call for the code-building path. Either way the name field receives "BAR".
    converter.registerTypeConversion(Enum.class, String.class,
        new SimpleGeneratableTypeConverterAdapter<Enum, String>() {
          @Override
          public String convert(Enum from) {
            return from.name();
          }

          @Override
          public ReadableType<?> generateCode(CodeBuilder builder, ReadableType<?> value)
              throws CodeBuildException {
            return value.call("name");
          }
        });
    SomeTypeContainerDto dto =
        converter.convert(SomeType.BAR, new SomeTypeContainerDto());
    Assert.assertEquals(dto.getType(), SomeType.BAR);
    Assert.assertEquals(dto.getName(), SomeType.BAR.name());
    SomeTypeContainer2Dto dto2 =
        converter.convert(SomeType.BAR, new SomeTypeContainer2Dto());
    Assert.assertEquals(dto2.type, SomeType.BAR);
    Assert.assertEquals(dto2.name, SomeType.BAR.name());

    // Converting into an enum constant is expected to fail. The exception is swallowed, and the
    // test only requires that nothing escapes.
    noFailureReporting();
    try {
      converter.convert(dto2, SomeType.FOO);
    } catch (Exception e) {}
  }

  @Test
  public void testReflectionUtil() throws Exception {
    // The checks cover three helpers: default-constructor code for LinkedList, Integer's first
    // generic interface resolving its type argument to Integer, and method lookup by name and
    // argument.
    Assert.assertEquals("new java.util.LinkedList()", ReflectionUtil.createDefaultConstructorCallCode(
        new DefaultJavassistCodeBuilder(), LinkedList.class).getCode());
    Assert.assertEquals(Integer.class,
        ReflectionUtil.classifyDirectGenericTypeParameter(Integer.class.getGenericInterfaces()[0]));
    Assert.assertEquals("toString",
        ReflectionUtil.getExcatMethod(ArrayList.class, "toString", new ArrayList<Object>()).getName());
  }

  @Test
  public void testTypeCheck() {
    noFailureReporting();
    try {
      // withNext must reject chaining orderItems with id and throw IllegalArgumentException;
      // reaching Assert.fail means no check happened.
      Property p = findForName(Order.class, "orderItems");
      p.withNext(findForName(Order.class, "id"));
      Assert.fail("No Exception!");
    } catch (IllegalArgumentException e) {
    }
    // Chaining with a name that does not exist must not throw.
    findForName(Order.class, "orderItems").withNext(findForName(Order.class, "nonExisting"));
  }

  @Test
  public void testPropertyLookups() {
    // The property map for AtomicInteger must not contain an entry under an empty name.
    Assert.assertFalse(Property.mapForClass(AtomicInteger.class).containsKey(""));
  }

  @Test
  public void testSetThroughArrayPath() {
    ComplexDtoSource s = new ComplexDtoSource();
    s.orders = new Order[] {new Order()};
    // The concatenated path orders → description is written with a list, one value per array
    // element. The single order therefore gets "foo".
    findForName(ComplexDtoSource.class, "orders").concat(findForName(Order.class, "description"))
        .set(s, Arrays.asList("foo"));
    Assert.assertEquals("foo", s.orders[0].getDescription());
  }

}
