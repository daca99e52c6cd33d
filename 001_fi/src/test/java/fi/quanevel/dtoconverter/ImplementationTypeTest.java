/*
 * Tests how the converter picks a concrete class when a target property's declared type is an
 * interface or an abstract collection and so cannot be created directly. The class can come from a
 * type or alias registered globally with the configuration's type resolver, or from annotations on
 * either the target or the source field. In the first group of tests, the source's flat
 * fooContainerFoo value ends up in the foo property of the created fooContainer object. Later
 * tests cover collection element classes, a SortedSet registration, and a replacement converter
 * used when code generation fails.
 */
package fi.quanevel.dtoconverter;

import fi.quanevel.dtoconverter.annotation.DtoCollectionType;
import fi.quanevel.dtoconverter.annotation.DtoConversion;
import fi.quanevel.dtoconverter.annotation.DtoImplementation;
import fi.quanevel.dtoconverter.codebuilding.BaseGeneratedConverter;
import fi.quanevel.dtoconverter.codebuilding.CodeBuilder;
import fi.quanevel.dtoconverter.codebuilding.DefaultJavassistCodeBuilder;
import fi.quanevel.dtoconverter.codebuilding.GeneratedConverter;
import fi.quanevel.dtoconverter.mock.DefaultDtoConverter;
import fi.quanevel.dtoconverter.typeconverter.NoConversionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import junit.framework.Assert;

import org.junit.Test;

public class ImplementationTypeTest extends AbstractDtoConverterTest {
	
	public static interface TestInterface {
		String getFoo();
		void setFoo(String foo);
	}
	public static class SimpleTestInterfaceImplementation implements TestInterface {
		private String foo;
		@Override
		public void setFoo(String foo) {
			this.foo = foo;
		}
		@Override
		public String getFoo() {
			return this.foo;
		}
	}

	public static class TestSource {
		public String fooContainerFoo;
	}
	public static class TestTarget {
		public TestInterface fooContainer;
	}
	
	
	/**
	 * With nothing registered for TestInterface, the converter has no class to create for
	 * fooContainer, so convert must throw NoConversionException; noFailureReporting() is called
	 * before the failing call.
	 */
	@Test(expected = NoConversionException.class)
	public void testGlobalTypeResolutionWithoutSpecifyingType() {
		TestSource source = new TestSource();
		source.fooContainerFoo = "test";
		noFailureReporting();
		this.converter.convert(source, new TestTarget());
		
	}
	@Test
	public void testGlobalTypeResolution() {
		// The registration has to happen before convert, since the resolver is consulted while the
		// fooContainer object is created.
		this.converter.configuration().getTypeResolver().registerType(TestInterface.class, SimpleTestInterfaceImplementation.class);
		TestSource source = new TestSource();
		source.fooContainerFoo = "test";
		TestTarget target = this.converter.convert(source, new TestTarget());
		Assert.assertNotNull(target.fooContainer);
		Assert.assertEquals("test", target.fooContainer.getFoo());
	}
	
	
	
	public static class TestSourceByAlias {
		public String fooContainerFoo;
	}
	public static class TestTargetByAlias {
		/**
		 * The string is an alias rather than a class name; it resolves only because the test
		 * registers "testInterfaceType" before converting.
		 */
		@DtoConversion(implementation = "testInterfaceType")
		public TestInterface fooContainer;
	}
	
	@Test
	public void testGlobalTypeResolutionByAlias() {
		this.converter.configuration().getTypeResolver().registerType("testInterfaceType", SimpleTestInterfaceImplementation.class);
		TestSourceByAlias source = new TestSourceByAlias();
		source.fooContainerFoo = "test";
		TestTargetByAlias target = this.converter.convert(source, new TestTargetByAlias());
		Assert.assertNotNull(target.fooContainer);
		Assert.assertEquals("test", target.fooContainer.getFoo());
	}
	
	
	public static class TestSourceByConcreteClass {
		public String fooContainerFoo;
	}
	public static class TestTargetByConcreteClass {
		/**
		 * The class is named directly on the target field, so this test registers nothing with the
		 * type resolver.
		 */
		@DtoConversion(implementationClass = SimpleTestInterfaceImplementation.class)
		public TestInterface fooContainer;
	}
	
	@Test
	public void testGlobalTypeResolutionByConcreteClass() {
		TestSourceByConcreteClass source = new TestSourceByConcreteClass();
		source.fooContainerFoo = "test";
		TestTargetByConcreteClass target = this.converter.convert(source, new TestTargetByConcreteClass());
		Assert.assertNotNull(target.fooContainer);
		Assert.assertEquals("test", target.fooContainer.getFoo());
	}
	
	
	
	public static class TestSourceByTargetConcreteClass {
		/**
		 * Here the implementation is declared on the source field, and it still decides what is
		 * created for the TestInterface field on the target.
		 */
		@DtoConversion(targetImplementationClass = SimpleTestInterfaceImplementation.class)
		public String fooContainerFoo;
	}
	public static class TestTargetByTargetConcreteClass {
		public TestInterface fooContainer;
	}
	
	@Test
	public void testGlobalTypeResolutionByTargetConcreteClass() {
		TestSourceByTargetConcreteClass source = new TestSourceByTargetConcreteClass();
		source.fooContainerFoo = "test";
		TestTargetByTargetConcreteClass target = this.converter.convert(source, new TestTargetByTargetConcreteClass());
		Assert.assertNotNull(target.fooContainer);
		Assert.assertEquals("test", target.fooContainer.getFoo());
	}
	
	
	
	public static class TestSourceByTargetAlias {
		/**
		 * The nested class is given by its binary name, with '$' between the outer and inner class
		 * names, as a plain string.
		 */
		@DtoImplementation(targetType = "fi.quanevel.dtoconverter.ImplementationTypeTest$SimpleTestInterfaceImplementation")
		public String fooContainerFoo;
	}
	public static class TestTargetByTargetAlias {
		public TestInterface fooContainer;
	}
	
	@Test
	public void testGlobalTypeResolutionByTargetAlias() {
		TestSourceByTargetAlias source = new TestSourceByTargetAlias();
		source.fooContainerFoo = "test";
		TestTargetByTargetAlias target = this.converter.convert(source, new TestTargetByTargetAlias());
		Assert.assertNotNull(target.fooContainer);
		Assert.assertEquals("test", target.fooContainer.getFoo());
	}

	
	/**
	 * The DTO's element class is fixed by the annotation on DtoWithAbstractCollectionType, so each
	 * PersonI is turned into a PersonDto. The second convert copies the entity into a fresh entity
	 * and checks that its element comes back as a DefaultPerson with the same name.
	 */
	@Test
	public void testCollectionImplementationTypes() {
		EntityWithAbstrasctCollectionType containerEntity = new EntityWithAbstrasctCollectionType();
		containerEntity.persons = new ArrayList<PersonI>();
		PersonI person = new DefaultPerson();
		person.setName("John");
		containerEntity.persons.add(person);
		DtoWithAbstractCollectionType containerDto = this.converter.convert(containerEntity, new DtoWithAbstractCollectionType());
		Assert.assertEquals(1, containerDto.persons.size());
		Assert.assertEquals(PersonDto.class, containerDto.persons.iterator().next().getClass());
		Assert.assertEquals("John", containerDto.persons.iterator().next().getName());
		containerEntity = this.converter.convert(containerEntity, new EntityWithAbstrasctCollectionType());
		Assert.assertEquals(1, containerEntity.persons.size());
		Assert.assertEquals(DefaultPerson.class, containerEntity.persons.iterator().next().getClass());
		Assert.assertEquals("John", containerEntity.persons.iterator().next().getName());
	}
	
	public static class Scores {
		public List<Integer> points = new ArrayList<Integer>();
	}
	public static class ScoresDto {
		@DtoConversion
		public SortedSet<String> points;
	}

	@Test
	public void testSortedSetImplementationType() {
		// SortedSet is an interface, so the converter needs this registration to know it should
		// create a TreeSet for ScoresDto.points.
		this.converter.configuration().getTypeResolver().registerType(SortedSet.class, TreeSet.class);
		Scores scores = new Scores();
		scores.points.add(30);
		scores.points.add(4);
		ScoresDto dto = this.converter.convert(scores, new ScoresDto());
		Assert.assertEquals(TreeSet.class, dto.points.getClass());
		// The Integers become Strings, and a TreeSet of Strings sorts them as text: "30" comes
		// before "4" because '3' < '4', which gives "[30, 4]" rather than numeric order.
		Assert.assertEquals("[30, 4]", dto.points.toString());
	}

	public static class EntityWithAbstrasctCollectionType {
		public Collection<PersonI> persons;
	}
	public static class DtoWithAbstractCollectionType {
		/**
		 * typeClass gives PersonDto as the element class for this DTO collection; targetTypeClass
		 * names DefaultPerson for the other side, matching the classes asserted in
		 * testCollectionImplementationTypes.
		 */
		@DtoCollectionType(typeClass = PersonDto.class, targetTypeClass = DefaultPerson.class)
		public Collection<PerdonDtoI> persons;
	}
	
	public static interface PerdonDtoI {
		void setName(String name);
		String getName();
	}
	public static interface PersonI {
		void setName(String name);
		String getName();
	}
	
	public static class PersonDto implements PerdonDtoI {
		private String name;

		@Override
		public String getName() {
			return this.name;
		}

		@Override
		public void setName(String name) {
			this.name = name;
		}
	}
	public static class DefaultPerson implements PersonI {
		private String name;

		@Override
		public String getName() {
			return this.name;
		}

		@Override
		public void setName(String name) {
			this.name = name;
		}
	}
	
	@Test
	public void testCodeGenerationFailureReplacement() {
		final List<Throwable> failures = new ArrayList<Throwable>();
		this.converter = new DefaultDtoConverter(this) {
			@Override
			protected CodeBuilder createCodeBuilder() {
				if (testedConverter == ImplementationType.NON_CODE_GENERATING) {
					return null;
				}
				return new DefaultJavassistCodeBuilder() {
					@Override
					public GeneratedConverter buildConverter(String className) {
						throw new IllegalStateException("Not compiled");
					}
				};
			}

			@Override
			protected GeneratedConverter handleCodeGenerationFailure(CodeBuilder builder, String className, Throwable e) {
				failures.add(e);
				GeneratedConverter replacement = new BaseGeneratedConverter() {
					@Override
					public void convert(Object from, Object to, ConversionCall call) {
						((SimpleTestInterfaceImplementation) to).setFoo("replaced");
					}
				};
				// The amount of conversions is set on the replacement before it is returned to the
				// converter.
				replacement.setAmountOfConversions(1);
				return replacement;
			}
		};
		SimpleTestInterfaceImplementation source = new SimpleTestInterfaceImplementation();
		source.setFoo("test");
		// Two passes are run, and the failure count must still be 1 after the second one, so the
		// replacement from the first failure is reused rather than generated again.
		for (int i = 0; i < 2; i++) {
			SimpleTestInterfaceImplementation target = this.converter.convert(source, new SimpleTestInterfaceImplementation());
			boolean generating = testedConverter != ImplementationType.NON_CODE_GENERATING;
			Assert.assertEquals(generating ? "replaced" : "test", target.getFoo());
			Assert.assertEquals(generating ? 1 : 0, failures.size());
		}
	}

	/**
	 * The implementation type goes to the base class, which keeps it as testedConverter;
	 * testCodeGenerationFailureReplacement reads that field.
	 */
	public ImplementationTypeTest(ImplementationType testedConverter) {
		super(testedConverter);
	}

}
