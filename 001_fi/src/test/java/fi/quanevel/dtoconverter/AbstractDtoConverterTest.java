package fi.quanevel.dtoconverter;

import fi.quanevel.dtoconverter.data.domain.ContactAddress;
import fi.quanevel.dtoconverter.data.domain.Customer;
import fi.quanevel.dtoconverter.data.domain.Order;
import fi.quanevel.dtoconverter.data.domain.OrderItem;
import fi.quanevel.dtoconverter.mock.DebuggingMock;
import fi.quanevel.dtoconverter.mock.DefaultCodeGeneratingDtoConverter;
import fi.quanevel.dtoconverter.mock.DefaultDtoConverter;
import fi.quanevel.dtoconverter.mock.DefaultNonCodeGeneratingDtoConverter;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Every test runs once for each ImplementationType.
 */
@RunWith(value = Parameterized.class)
public abstract class AbstractDtoConverterTest {

	/**
	 * Converter implementations the tests are run against.
	 */
	protected static enum ImplementationType {
		NON_CODE_GENERATING(DefaultNonCodeGeneratingDtoConverter.class),
		CODE_GENERATING(DefaultCodeGeneratingDtoConverter.class),
		DEFAULT(DefaultDtoConverter.class);
		
		private Class<? extends AbstractDtoConverterImpl> defaultImpl;

		private ImplementationType(Class<? extends AbstractDtoConverterImpl> defaultImpl) {
			this.defaultImpl = defaultImpl;
		}
		
		
		/**
		 * @return the default implementation class
		 */
		public Class<? extends AbstractDtoConverterImpl> getDefaultImpl() {
			return defaultImpl;
		}
	}


	/**
	 * Static, so shared by all test instances of the class.
	 */
	protected static long beforeClz = 0;
	protected static long otherTimeConsumingTasks = 0;
	protected ImplementationType testedConverter;
	protected AbstractDtoConverterImpl converter;

	
	/**
	 * Stub to create parameters for unit tests.
	 */
	@Parameterized.Parameters
	public static List<Object[]> parameters() {
		// One parameter set per enum value, in declaration order.
		List<Object[]> impls = new ArrayList<Object[]>();
		for (ImplementationType type : ImplementationType.values()) {
			impls.add(new Object[] {type});
		}
		return impls;
	}

	
	/**
	 * Enables the debug logging of the converter.
	 */
	protected void extraDebug() {
		// Has no effect on converters that are not a DebuggingMock.
		if (converter instanceof DebuggingMock) {
			((DebuggingMock) converter).setDebug(true);
		}
	}

	/**
	 * Disables failure reporting.
	 */
	protected void noFailureReporting() {
		if (converter instanceof DebuggingMock) {
			((DebuggingMock) converter).setFailureReporting(false);
		}
	}


	public AbstractDtoConverterTest(ImplementationType testedConverter) {
		this.testedConverter = testedConverter;
	}
	

	/**
	 * Creates a new DtoConverter of given type.
	 */
	protected AbstractDtoConverterImpl createConverter(ImplementationType type) {
		try {
			// The implementation needs a public constructor taking an Object; the test itself is
			// passed. Every reflection failure is wrapped in an IllegalStateException, including
			// an exception thrown by the constructor.
			return type.getDefaultImpl().getConstructor(Object.class).newInstance(this);
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(e);
		} catch (InstantiationException e) {
			throw new IllegalStateException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			throw new IllegalStateException(e);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(e);
		} catch (SecurityException e) {
			throw new IllegalStateException(e);
		}
	}
	

	/**
	 * Records the start time of the test class.
	 */
	@BeforeClass
	public static void beforeClass() {
		beforeClz = System.currentTimeMillis();
	}

	/**
	 * Stub run after all tests of the class.
	 */
	@AfterClass
	public static void afterClass() {
	}
	
	
	@Before
	public void before() throws Exception {
		// A fresh converter for each test, created before handleBefore so that subclasses can
		// configure it.
		converter = createConverter(testedConverter);
		handleBefore();
	}


	@After
	public void after() {
		handleAfter();
	}
	
	/**
	 * Stub to be overridden by subclasses.
	 */
	protected void handleAfter() {
		// Overload me.
	}


	/**
	 * Stub to be overridden by subclasses.
	 */
	protected void handleBefore() throws Exception {
		// Overload me.
	}
	

	/**
	 * @return Creates customer instance for tests.
	 */
	protected Customer createCustomer() {
		Customer c = new Customer();
		c.setId(24l);
		c.setName("Mr. Somebody");
		ContactAddress contactAddress = new ContactAddress();
		contactAddress.setId(333l);
		contactAddress.setCity("Somecity");
		contactAddress.setCountryCode("FI");
		contactAddress.setPostalCode("323232");
		contactAddress.setStreetAddress("Foo Street 1");
		c.setContactAddress(contactAddress);
		// Links both ways, so the customer and the address form a cycle.
		contactAddress.getCustomers().add(c);
		return c;
	}

	
	/**
	 * @return Creates order instance for tests.
	 */
	protected Order createOrder(Customer c) {
		Order o = new Order();
		o.setId(42l);
		o.setState(Order.State.DELIVERED);
		// The current time, so this value differs between runs.
		o.setDeliveredAt(new DateTime());
		o.setCustomer(c);
		// A null customer gives an order without a customer.
		if (c != null) {
			c.getOrders().add(o);
		}
		return o;
	}

	
	/**
	 * Only the item's side of the link is set.
	 */
	protected OrderItem createTestOrderItem(Order testOrder, String name, Integer amount, Long id) {
		OrderItem i = new OrderItem();
		i.setId(id);
		i.setAmount(amount);
		i.setName(name);
		i.setOrder(testOrder);
		return i;
	}

	
	/**
	 * Checks two lists for equality. 
	 * @return <code>true</code> if both lists contain the same elements or are both null, otherwise <code>false</code>.
	 */
	protected static boolean listsAreEqual(List<?> list1, List<?> list2) {
		if (list1 == null && list2 == null) {
			return true;
		} else if (list1 == null || list2 == null) {
			return false;
		} else {
			if (list1.size() != list2.size()) {
				return false;
			} else {
				// Order-sensitive; elements are compared with equals.
				for (int i = 0; i < list1.size(); ++i) {
					if (!list1.get(i).equals(list2.get(i))) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/** Checks two collections for equality in iteration order. */
	protected static boolean listsAreEqual(Collection<?> c1, Collection<?> c2) {
		// Compares in iteration order, so for unordered collections the result depends on their
		// iteration order.
		return listsAreEqual(new ArrayList<Object>(c1), new ArrayList<Object>(c2));
	}
	
	
	/**
	 * Checks that the two collections contain the same elements.
	 */
	protected static <T> boolean elementsAreEqual(Collection<? extends T> c1, Collection<? extends T> c2) {
		// Ignores order and counts only membership: [a, a, b] and [a, b, b] are equal.
		if (c1 == null && c2 == null) {
			return true;
		} else if (c1 == null || c2 == null) {
			return false;
		} else {
			if (c1.size() != c2.size()) {
				return false;
			} else {
				Iterator<? extends T> it = c1.iterator();
				while (it.hasNext()) { 
					if (!c2.contains(it.next())) {
						return false;
					}
				}
			}
		}
		return true;
	}



}
