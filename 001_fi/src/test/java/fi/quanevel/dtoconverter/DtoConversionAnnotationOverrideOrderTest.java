package fi.quanevel.dtoconverter;

import fi.quanevel.dtoconverter.annotation.DtoConversion;

/** Holder of test types; contains no tests. */
public class DtoConversionAnnotationOverrideOrderTest {
	/** Two-way linked list item. */
	public static class ListTwoItem<T> {
		/**
		 * Each item links both ways, so a filled list contains reference cycles.
		 */
		@DtoConversion
		public ListTwoItem<T> before;
		@DtoConversion
		public ListTwoItem<T> after;
		public T value;
	}
}
