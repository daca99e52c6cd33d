/*
 * Converts an Order into a Map keyed by property name and then writes a changed Map back into the
 * same Order. Values are stored as they are, so the customer entry is the very same Customer
 * object. On the way back, a nested Map under "customer" is converted into the order's customer,
 * setting its name.
 */
package fi.quanevel.dtoconverter;

import fi.quanevel.dtoconverter.data.domain.Customer;
import fi.quanevel.dtoconverter.data.domain.Order;

import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class MapConversionTest extends AbstractDtoConverterTest {
	
	@Test
	public void testMapProperties() {
		Customer testCustomer = createCustomer();
		Order testOrder = createOrder(testCustomer);
		Map<String, Object> map = this.converter.convert(testOrder, new HashMap<String, Object>());
		Assert.assertEquals(
				map.get("id"),
				testOrder.getId());
		Assert.assertEquals(
				map.get("customer"),
				testCustomer);
		Assert.assertEquals(
				map.get("state"),
				Order.State.DELIVERED);
		map.put("state", Order.State.HANDLED);
		Map<String, Object> customerMap = new HashMap<String, Object>();
		final String newName = "New Test Customer Name";
		customerMap.put("name", newName);
		// The customer entry is replaced with a Map, so the converter has to convert that map into
		// the Customer property instead of assigning it directly.
		map.put("customer", customerMap);
		this.converter.convert(map, testOrder);
		Assert.assertEquals(
				testOrder.getState(),
				Order.State.HANDLED);
		Assert.assertEquals(
				testOrder.getCustomer().getName(),
				newName);
	}

	public MapConversionTest(ImplementationType testedConverter) {
		super(testedConverter);
	}

}
