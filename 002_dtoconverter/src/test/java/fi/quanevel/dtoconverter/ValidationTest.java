/*
 * Checks that conversion enforces Bean Validation constraints on objects marked with
 * DtoConversion(validate=true), whether that object is the source or the target, and that a
 * violation surfaces as ConstraintViolationException. TotallyValidated carries the annotation on
 * its class, so all its constraints are checked. PartlyValidated marks only its i field, so its
 * blank str is accepted. The second test installs a converter subclass that records each error
 * passed to handleGeneratedCodeExecutionError, then counts how often the generated code failed
 * before the exception reached the caller.
 */
package fi.quanevel.dtoconverter;

import fi.quanevel.dtoconverter.annotation.DtoConversion;
import fi.quanevel.dtoconverter.codebuilding.CodeBuilder;
import fi.quanevel.dtoconverter.codebuilding.GeneratedConverter;
import fi.quanevel.dtoconverter.mock.DefaultDtoConverterWithHibernate;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintViolationException;
import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotBlank;
import org.junit.Assert;
import org.junit.Test;

public class ValidationTest extends AbstractDtoConverterTest {

    public ValidationTest(final ImplementationType testedConverter) {
        super(testedConverter);
    }

    @Override
	protected AbstractDtoConverterImpl createConverter(ImplementationType type) {
    		// The type argument is not used: every implementation type gets the same
    		// Hibernate-backed default converter.
    		return new DefaultDtoConverterWithHibernate(this);
    }
    
	@Test
	public void testValidation() {
		final ValidationTestWithDto with = new ValidationTestWithDto();
		with.setI(0);
		with.setStr("foo");
		TotallyValidated validated = converter.convert(with, new TotallyValidated());
		// Original one validates
		Assert.assertEquals(validated.getI(), new Integer(0));
		Assert.assertEquals(validated.getStr(), "foo");
		// And 'minus' one does not validates
		with.setI(-1);
		try {
			// Converting into the already populated target fails, and the assertion in the handler
			// expects its i to remain 0.
			validated = converter.convert(with, validated);
			Assert.fail("Should fail!");
		} catch (ConstraintViolationException e) {
			Assert.assertEquals(e.getConstraintViolations().size(), 1L);
			// And we should have the original value!
			Assert.assertEquals(validated.getI(), new Integer(0));
		}
		// Now let's make the validated as with non-valid values
		validated.setI(0);
		// Blank str now breaks NotBlank while i is valid, so validating the annotated source gives
		// exactly one violation.
		validated.setStr("");
		try {
			converter.convert(validated, new ValidationTestWithDto());
			Assert.fail("Should fail!");
		} catch (ConstraintViolationException e) {
			Assert.assertEquals(e.getConstraintViolations().size(), 1L);
		}
    	// Let's insert invalid value to the min:
    	validated.setI(-1);
		try {
			converter.convert(validated, new ValidationTestWithDto());
			Assert.fail("Should fail!");
		} catch (ConstraintViolationException e) {
			Assert.assertEquals(e.getConstraintViolations().size(), 1L);
		}
		
		// Check partly validation:
		final PartlyValidated partly = new PartlyValidated();
		partly.setI(0);
		partly.setStr("");
		// Blank str passes here because PartlyValidated requests validation only for i.
		converter.convert(partly, with);
		// And 'minus' one does not validates on i:
		partly.setI(-1);
		try {
			converter.convert(partly, with);
			Assert.fail("Should fail!");
		} catch (ConstraintViolationException e) {
			Assert.assertEquals(e.getConstraintViolations().size(), 1L);
		}
	}
	
	@Test
	public void testValidationInGeneratedConverter() {
		final List<RuntimeException> errors = new ArrayList<RuntimeException>();
		converter = new DefaultDtoConverterWithHibernate(this) {
			@Override
			protected CodeBuilder createCodeBuilder() {
				// Same switch as in the other test: no code builder for the non-generating type,
				// the parent's builder otherwise.
				return testedConverter == ImplementationType.NON_CODE_GENERATING ? null : super.createCodeBuilder();
			}

			@Override
			protected void handleGeneratedCodeExecutionError(GeneratedConverter generated, RuntimeException e) {
				// Records the error instead of propagating it, so the test can count failures in
				// generated code.
				errors.add(e);
			}
		};
		final ValidationTestWithDto with = new ValidationTestWithDto();
		with.setI(-1);
		try {
			converter.convert(with, new PartlyValidated());
			Assert.fail("Should fail!");
		} catch (ConstraintViolationException e) {
			// The generated converter validates first, then the reflective one.
			Assert.assertEquals(testedConverter == ImplementationType.NON_CODE_GENERATING ? 0 : 1, errors.size());
		}
		try {
			converter.convert(with, new TotallyValidated());
			Assert.fail("Should fail!");
		} catch (ConstraintViolationException e) {
			// The list is shared by both conversions, so its count is cumulative: 2 means the
			// generated code failed once more, for TotallyValidated.
			Assert.assertEquals(testedConverter == ImplementationType.NON_CODE_GENERATING ? 0 : 2, errors.size());
		}
	}

	/** For this whole pojo is validated for constraints. */
	@DtoConversion(validate=true)
	public class TotallyValidated {
		@Min(0) private Integer i;
		@NotBlank private String str;
		
		public Integer getI() {
			return i;
		}
		public void setI(Integer i) {
			this.i = i;
		}
		public String getStr() {
			return str;
		}
		public void setStr(String str) {
			this.str = str;
		}
	}
	
	public class ValidationTestWithDto {
		private Integer i;
		private String str;
		
		public Integer getI() {
			return i;
		}
		public void setI(Integer i) {
			this.i = i;
		}
		public String getStr() {
			return str;
		}
		public void setStr(String str) {
			this.str = str;
		}
	}
	
	/** For this some field(s) is validated for constraints. */
	public class PartlyValidated {
		/**
		 * Validation is requested on this field alone, so the converter does not enforce NotBlank
		 * on str.
		 */
		@Min(0) @DtoConversion(validate=true) private Integer i;
		@NotBlank private String str;
		
		public Integer getI() {
			return i;
		}
		public void setI(Integer i) {
			this.i = i;
		}
		public String getStr() {
			return str;
		}
		public void setStr(String str) {
			this.str = str;
		}
	}
}
