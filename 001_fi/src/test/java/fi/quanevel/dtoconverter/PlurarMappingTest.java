/*
 * Tests dotted paths that pass through a collection and so yield one value per element. One test
 * gathers ids from a custom Set subclass into a Set of Longs, next to a single-valued path. The
 * other flattens a list of objects into a String array, then writes one changed element back by
 * index.
 */
package fi.quanevel.dtoconverter;

import fi.quanevel.dtoconverter.annotation.DtoConversion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Id;

import org.junit.Assert;
import org.junit.Test;

public class PlurarMappingTest extends AbstractDtoConverterTest {
	
	public PlurarMappingTest(ImplementationType testedConverter) {
		super(testedConverter);
	}

	@Test
	public void testPlurarMappingWithIdProperty() {
		
		SomeEntityContainer c = new SomeEntityContainer();
		SomeEntity se1 = new SomeEntity();
		SomeEntity se2 = new SomeEntity();
		SomeEntity se3 = new SomeEntity();
		se1.setId(1L);
		se2.setId(2L);
		se3.setId(3L);
		c.somes.addAll(Arrays.asList(se1, se2));
		c.some = se3;
		// some.id reaches one entity and gives 3, while somes.id reads the id of each entity in
		// the set, so childIds holds 1 and 2.
		SomeEntityDto dto = converter.convert(c, new SomeEntityDto());
		
		Assert.assertEquals(dto.getParentId(), se3.getId());
		Assert.assertTrue(elementsAreEqual(Arrays.asList(1L, 2L), dto.getChildIds()));
	}
	
	public class SomeEntityDto {
		@DtoConversion(path = "some.id")
		private Long parentId;
		
		@DtoConversion(path = "somes.id")
		private Set<Long> childIds;
		
		
		public Long getParentId() {
			return parentId;
		}
		public void setParentId(Long parentId) {
			this.parentId = parentId;
		}
		public Set<Long> getChildIds() {
			return childIds;
		}
		public void setChildIds(Set<Long> childIds) {
			this.childIds = childIds;
		}
	}
	
	@Entity
	public class SomeEntityContainer {
		/**
		 * A HashSet subclass with a package-private constructor, so the source collection is not a
		 * plain JDK type.
		 */
		public class MyFooSet<T> extends HashSet<T> {
			private static final long serialVersionUID = -6139559691175375415L;

			MyFooSet() {}
		}
		
		@Id
		private Long id;
		private SomeEntity some;
		private Set<SomeEntity> somes = new MyFooSet<SomeEntity>();
		public Long getId() {
			return id;
		}
		public void setId(Long id) {
			this.id = id;
		}
		public SomeEntity getSome() {
			return some;
		}
		public void setSome(SomeEntity some) {
			this.some = some;
		}
		public Set<SomeEntity> getSomes() {
			return somes;
		}
		public void setSomes(Set<SomeEntity> somes) {
			this.somes = somes;
		}
	}
	@Entity
	public class SomeEntity {
		@Id
		private Long id;
		public Long getId() {
			return id;
		}
		public void setId(Long id) {
			this.id = id;
		}
	}
	
	
	@Test
	public void testPluralMapping() {
		PlurarCaseSource f = new PlurarCaseSource();
		f.foos.add(new FooDto("a"));
		f.foos.add(new FooDto("b"));
		f.foo = "foo";
		
		// foo is copied by name, and foos.customerName reads customerName from each list element
		// into a two-slot array holding a, b.
		PluralCasesDto dto = converter.convert(f, new PluralCasesDto());
		
		Assert.assertEquals(dto.foo, "foo");
		Assert.assertEquals(dto.foos.length, 2);
		Assert.assertEquals(dto.foos[0], "a");
		Assert.assertEquals(dto.foos[1], "b");
		
		dto.foos[1] = "c";
		// Converting back with index 1 changed to c writes it into the customerName of the second
		// source element, matched by position.
		converter.convert(dto, f);
		
		Assert.assertEquals(f.foos.get(1).customerName, "c");
	}
	
	
	public class FooDto {
		public FooDto() { }
		public FooDto(String name) {
			setCustomerName(name);
		}
		/**
		 * In testPluralMapping, FooDto is only a source element, and the values read through
		 * foos.customerName are the plain customerName values.
		 */
		@DtoConversion(path = "bad.path")
		private String customerName;
		public String getCustomerName() {
			return customerName;
		}
		public void setCustomerName(String customerName) {
			this.customerName = customerName;
		}
	}
	public class PlurarCaseSource {
		public String foo;
		public List<FooDto> foos = new ArrayList<>();
	}
	public class PluralCasesDto {
		public String foo;
		@DtoConversion(path = "foos.customerName")
		public String[] foos;
	}
}
