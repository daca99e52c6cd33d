package fi.quanevel.dtoconverter;

import fi.quanevel.dtoconverter.reflection.Property;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests the canonical naming conventions in Java Beans.
 */
public class CanonicalNamingTest  extends AbstractDtoConverterTest {
	
	public CanonicalNamingTest(ImplementationType testedConverter) {
		super(testedConverter);
	}
	
	
	/**
	 * A test dto class.
	 */
	public static class Dto {
		
		private String aField;
		/**
		 * getaField and getAField name two separate bean properties, "aField" and "AField".
		 * Matching names without regard to case would merge them.
		 */
		private String AField;
		private String bField;
		
		public String getaField() {
			return aField;
		}
		public void setaField(String aField) {
			this.aField = aField;
		}
		public String getAField() {
			return AField;
		}
		public void setAField(String aField) {
			AField = aField;
		}
		public String getBField() {
			return bField;
		}
		public void setBField(String bField) {
			this.bField = bField;
		}
		
	}
	
	
	/**
	 * A test entity class.
	 */
	public static class Entity {
		
		private String aField;
		private String AField;
		private String bField;
		
		public String getaField() {
			return aField;
		}
		public void setaField(String aField) {
			this.aField = aField;
		}
		public String getAField() {
			return AField;
		}
		public void setAField(String aField) {
			AField = aField;
		}
		public String getBField() {
			return bField;
		}
		public void setBField(String bField) {
			this.bField = bField;
		}
		
	}
	
	
	/**
	 * Tests two fields with only case difference in field name get
	 * mapped correctly.
	 */
	@Test
	public void testCanonicalNamingBothCases() {
		Dto dto = new Dto();
		// The distinct values "a" and "A" show any swap between the case-variant properties; "b"
		// checks an ordinary property beside them.
		dto.setaField("a");
		dto.setAField("A");
		dto.setBField("b");
		Entity entity = converter.convert(dto, new Entity(), new Object[0]);
		Assert.assertEquals("a", entity.getaField());
		Assert.assertEquals("A", entity.getAField());
		Assert.assertEquals("b", entity.getBField());
	}
	
	
	/**
	 * A test entity containing a property starting with lower case and second upper case.
	 */
	public static class TestEntity {
		
		/**
		 * There is no setter, so this property can only be read.
		 */
		public String getDType() {
			return "type";
		}
		
	}
	
	
	@Test
	public void testFindProperty() {
		// Java Beans decapitalization keeps "DType" as is, since its first two letters are upper
		// case. The lookup must still find the getter under "dType", the name formed by lowering
		// only the first letter.
		Property p = Property.findForName(TestEntity.class, "dType");
		Assert.assertNotNull(p);
		Assert.assertEquals("type", p.get(new TestEntity()));
	}
	
}
