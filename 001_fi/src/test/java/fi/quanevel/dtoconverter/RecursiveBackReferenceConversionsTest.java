/*
 * Tests that conversion keeps back-references and shared objects within recursive structures:
 * parent links derived from "@parent" paths, one source object reached through two fields, a
 * two-way linked list and a cyclic graph. Each test builds a source graph, converts it with the
 * converter from AbstractDtoConverterTest, then walks the result checking names and object
 * identity. Only the second test swaps in its own converter.
 */
package fi.quanevel.dtoconverter;

import fi.quanevel.dtoconverter.annotation.DtoConversion;
import fi.quanevel.dtoconverter.data.domain.Order;
import fi.quanevel.dtoconverter.data.dto.OrderDeliverDto;
import fi.quanevel.dtoconverter.mock.CustomDtoConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class RecursiveBackReferenceConversionsTest extends AbstractDtoConverterTest {

	public RecursiveBackReferenceConversionsTest(
			ImplementationType testedConverter) {
		super(testedConverter);
	}

	@Test
	public void testRecursiveStructureWithParents() {
		// Source items hold only a name and children, so any parent on the target side must come
		// from the position of each item in the conversion.
		UnlinkedSourceItem root = item("root");
		root.items(
			item("a").items(item("foo"), item("bar")),
			item("b")
		);
		Item targetRoot = converter.convert(root, new Item());
		
		Assert.assertEquals(targetRoot.getName(), "root");
		Assert.assertEquals(targetRoot.getChildren().size(), 2);
		
		Assert.assertEquals(targetRoot.getChildren().get(0).getName(), "a");
		Assert.assertNotNull(targetRoot.getChildren().get(0).getParent());
		Assert.assertEquals(targetRoot.getChildren().get(0).getParent().getName(), "root");
		Assert.assertNull(targetRoot.getChildren().get(0).getParentsParentsName());
		Assert.assertEquals(targetRoot.getChildren().get(0).getChildren().size(), 2);
		
		Assert.assertEquals(targetRoot.getChildren().get(0).getChildren().get(0).getName(), "foo");
		Assert.assertNotNull(targetRoot.getChildren().get(0).getChildren().get(0).getParent());
		Assert.assertEquals(targetRoot.getChildren().get(0).getChildren().get(0).getParent().getName(), "a");
		// Worked path: foo's parent is "a", and a's parent is "root", so the two-step path
		// resolves to "root".
		Assert.assertEquals(targetRoot.getChildren().get(0).getChildren().get(0).getParentsParentsName(), "root");
		
		// Equality on Item is not overridden, so this checks that the child's parent is the very
		// root instance returned, not a second copy.
		Assert.assertEquals(targetRoot.getChildren().get(0).getParent(), targetRoot);
	}
	
	@Test
	public void testSharedSourceWithConvertMethod() {
		converter = new CustomDtoConverter(this);
		OrderPair source = new OrderPair();
		// Both fields point to one Order, so the DTO must hold one shared OrderDeliverDto rather
		// than two equal ones.
		source.first = source.second = createOrder(createCustomer());
		// Running twice with the same converter checks that sharing still holds on a repeated
		// conversion, not only on the first.
		for (int i = 0; i < 2; i++) {
			OrderPairDto dto = converter.convert(source, new OrderPairDto());
			Assert.assertSame(dto.first, dto.second);
		}
	}

	public static class OrderPair {
		public Order first, second;
	}

	public static class OrderPairDto {
		@DtoConversion
		public OrderDeliverDto first, second;
	}

	public UnlinkedSourceItem item(String name) {
		UnlinkedSourceItem i = new UnlinkedSourceItem();
		i.setName(name);
		return i;
	}
	
	public class UnlinkedSourceItem {
		private String name;
		private List<UnlinkedSourceItem> children = new ArrayList<UnlinkedSourceItem>();
		
		public UnlinkedSourceItem() {
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public List<UnlinkedSourceItem> getChildren() {
			return children;
		}
		
		/**
		 * Appends to the existing children and returns this, so nested calls build a tree in one
		 * expression; duplicates are kept.
		 */
		public UnlinkedSourceItem items(UnlinkedSourceItem...items) {
			children.addAll(Arrays.asList(items));
			return this;
		}
	}

	public static class Item {
		private String name;
		@DtoConversion(path="@parent")
		private Item parent;
		@DtoConversion
		private List<Item> children = new ArrayList<Item>();
		@DtoConversion(path="@parent.@parent.name")
		private String parentsParentsName;
		
		public Item() {
		}
		
		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}

		public Item getParent() {
			return parent;
		}

		public void setParent(Item parent) {
			this.parent = parent;
		}

		public List<Item> getChildren() {
			return children;
		}

		public String getParentsParentsName() {
			return parentsParentsName;
		}

		public void setParentsParentsName(String parentsParentsName) {
			this.parentsParentsName = parentsParentsName;
		}
	}

	@Test
	public void testTwoWayLinkedList() {
		ListOneItem<String> first = new ListOneItem<String>();
		first.value = "1";
        // Builds 1 <-> 2 <-> 3; each next call links both directions and returns the new tail, so
        // the calls chain.
        first.next("2").next("3");
		
        DtoConversionAnnotationOverrideOrderTest.ListTwoItem<String> twoFirst = converter.convert(first,
        		new DtoConversionAnnotationOverrideOrderTest.ListTwoItem<String>());
        Assert.assertNotNull(twoFirst.after);
        Assert.assertNotNull(twoFirst.after.after);
        Assert.assertEquals(twoFirst.after.after.value, "3");
        Assert.assertEquals(twoFirst.after.before.value, "1");
        Assert.assertEquals(twoFirst.after.before, twoFirst);
        
        // Round trip back to the one-class list; the last assertion needs the middle node's back
        // link to be the same instance as the node reached forward.
        ListOneItem<String> firstNew = converter.convert(twoFirst, new ListOneItem<String>());
        Assert.assertEquals(firstNew.value, "1");
        Assert.assertNotNull(firstNew.after);
        Assert.assertNotNull(firstNew.after.after);
        Assert.assertNotNull(firstNew.after.before);
        Assert.assertNotNull(firstNew.after.after.before);
        Assert.assertEquals(firstNew.after.after.before, firstNew.after);
        
	}
	
    public static class ListOneItem<T> {
    	public ListOneItem<T> before;
    	public ListOneItem<T> after;
    	public T value;
    	
    	/**
    	 * Overwrites this.after, so calling next twice on one item drops the first successor from
    	 * the forward chain.
    	 */
    	public ListOneItem<T> next(T value) {
    		ListOneItem<T> item = new ListOneItem<T>();
    		item.value = value;
    		item.before = this;
    		this.after = item;
			return item;
    	}
    }

	@Test
	public void testConversionUsingInternalConversionPool() {
		NetworkNode root = new NetworkNode("ROOT",
			new NetworkNode("Router1",
				new NetworkNode("PC1"),
				new NetworkNode("PC2"),
				new NetworkNode("PC3")
			),
			new NetworkNode("Router2")
		);
		
		// Adds back edges to make cycles. Worked result: Router1 lists PC1, PC2, PC3, ROOT; each
		// PC lists Router1; Router2 lists ROOT. ROOT is appended after the inner loop; adding it
		// first would make the inner loop append n to root.connections while the outer loop
		// iterates it, which throws ConcurrentModificationException.
		for(NetworkNode n : root.connections) {
			for(NetworkNode n2 : n.connections) {
				n2.connections.add(n);
			}
			n.connections.add(root);
		}
		
		NetworkNodeTarget target = converter.convert(root, new NetworkNodeTarget());
		
		Assert.assertEquals(target.name, "ROOT");
		Assert.assertEquals(target.connections.get(0).name, "Router1");
		Assert.assertEquals(target.connections.get(0).connections.get(0).name, "PC1");
		Assert.assertEquals(target.connections.get(0).connections.get(0).connections.get(0).name, "Router1");
		// Index 3 is ROOT because it was appended after the three PCs.
		Assert.assertEquals(target.connections.get(0).connections.get(3).name, "ROOT");
		Assert.assertEquals(target.connections.get(1).name, "Router2");
		Assert.assertEquals(target.connections.get(1).connections.get(0).name, "ROOT");
	}
	
    public static class NetworkNode {
    	public String name;
    	@DtoConversion
    	public List<NetworkNode> connections = new ArrayList<NetworkNode>();
    	
    	public NetworkNode() {
		}
    	
    	public NetworkNode(String name) {
			this.name = name;
		}
    	
    	public NetworkNode(String name, NetworkNode...connections) {
			this.name = name;
			// Copies into an ArrayList because the list from Arrays.asList is fixed-size and the
			// test later adds back edges.
			this.connections = new ArrayList<NetworkNode>(Arrays.asList(connections));
		}
    }
	
    /**
     * Carries no annotation; the test relies on the annotation on NetworkNode.connections to fill
     * these nested lists.
     */
    public static class NetworkNodeTarget {
    	public String name;
    	public List<NetworkNodeTarget> connections = new ArrayList<NetworkNodeTarget>();
    }
    
}
