/*
 * Tests the four interceptor hooks on one conversion from DummyInterceptorSource to
 * DummyInterceptorTargetDto. Before conversion, the interceptor adds a mapping from foo to bar.
 * Before each property it skips value, and after each property it appends "prefixed" to String
 * targets. After the whole conversion it appends an Integer call parameter to bar. A second test
 * checks that an interceptor registered through a configuration callback receives that
 * configuration.
 */
package fi.quanevel.dtoconverter;

import fi.quanevel.dtoconverter.configuration.Configuration;
import fi.quanevel.dtoconverter.configuration.ConfigurationAware;
import fi.quanevel.dtoconverter.configuration.ConfigurationCallbackAdapter;
import fi.quanevel.dtoconverter.intercept.DtoConversionInterceptorAdapter;
import fi.quanevel.dtoconverter.mapper.MappedProperty;
import fi.quanevel.dtoconverter.reflection.Property;

import org.junit.Assert;
import org.junit.Test;

public class InterceptorsTest extends AbstractDtoConverterTest {
	
	public class DummyInterceptorSource {
		public String foo;
		public String value;
		public String value2;
	}
	
	public class DummyInterceptorTargetDto {
		public String bar;
		public String value;
		public String value2;
	}
	
	@Test
	public void testInterceptors() {
		this.converter.registerInterceptor(new DtoConversionInterceptorAdapter() {
			public void handleBeforeConversion(ConversionDetails details, Object from, Object to,
					ConversionCall call) {
				if (isA(DummyInterceptorSource.class, from) && isA(DummyInterceptorTargetDto.class, to)) {
					details.addMapping(
							new MappedProperty(Property.findForName(DummyInterceptorSource.class, "foo")),
							new MappedProperty(Property.findForName(DummyInterceptorTargetDto.class, "bar")));
				}
			}
			public void handleAfterConversion(
					ReadableConversionDetails details, Object from, Object to,
					ConversionCall call) {
				// This runs only when the convert call was given at least one Integer argument,
				// such as the 1 passed in testInterceptors; parameterOfType then fetches the first
				// one.
				if (countParametersOfType(Integer.class, call) > 0 && isA(DummyInterceptorTargetDto.class, to)) {
					Property p = Property.findForName(DummyInterceptorTargetDto.class, "bar");
					p.set(to, p.get(to).toString() + parameterOfType(Integer.class, 0, call));
				}
			}
			public void handleBeforePropertyConvert(PropertyConversion conversion,
					Object from, Object to, ConversionCall call) {
				if (isA(DummyInterceptorSource.class, from) && isA(DummyInterceptorTargetDto.class, to)
						&& conversion.getFrom().getProperty().getName().equals("value")) {
					conversion.skip();
				}
			}
			public void handleAfterPropertyConvert(PropertyConversion conversion,
					Object from, Object to, ConversionCall call) {
				// A null value becomes "prefixed" rather than throwing, so any String property
				// that reaches this hook ends up non-null.
				if (conversion.getTo().getProperty().getType().isAssignableFrom(String.class)) {
					String val = (String)conversion.getTo().getProperty().get(to);
					if (val == null) {
						val = "";
					}
					val += "prefixed";
					conversion.getTo().getProperty().set(to, val);
				}
			}
		});
		DummyInterceptorSource src = new DummyInterceptorSource();
		src.foo = "value";
		src.value = "test";
		src.value2 = "test2";
		// Trace: foo "value" is mapped to bar and becomes "valueprefixed", then the
		// after-conversion hook appends 1 to give "valueprefixed1". value2 becomes
		// "test2prefixed". value stays null, which shows that a skipped property also bypasses the
		// after-property hook, since that hook would otherwise have set it to "prefixed".
		DummyInterceptorTargetDto dto = this.converter.convert(src, new DummyInterceptorTargetDto(), 1);
		Assert.assertNull(dto.value);
		Assert.assertEquals(dto.bar, "valueprefixed1");
		Assert.assertEquals(dto.value2, "test2prefixed");
	}

	

	/**
	 * Stores the Configuration handed to configure() so that the test can compare it against the
	 * converter's own configuration.
	 */
	public class ConfiguredInterceptor extends DtoConversionInterceptorAdapter implements ConfigurationAware {
		private Configuration configuration;

		@Override
		public void configure(Configuration configuration) {
			this.configuration = configuration;
		}
	}

	@Test
	public void testInterceptorRegisteredDuringSetUpIsConfigured() {
		final ConfiguredInterceptor interceptor = new ConfiguredInterceptor();
		this.converter.configuration().withCallback(new ConfigurationCallbackAdapter() {
			@Override
			public void handleRegisterInterceptors(Configuration configuration) {
				configuration.registerInterceptor(interceptor);
			}
		});
		// A conversion is done before the assertion, so the callback's handleRegisterInterceptors
		// has registered and configured the interceptor by the time the stored configuration is
		// checked.
		this.converter.convert(new DummyInterceptorSource(), new DummyInterceptorTargetDto());
		Assert.assertSame(this.converter.configuration(), interceptor.configuration);
	}

	public InterceptorsTest(ImplementationType testedConverter) {
		super(testedConverter);
	}

}
