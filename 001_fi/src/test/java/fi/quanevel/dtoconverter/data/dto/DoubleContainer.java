package fi.quanevel.dtoconverter.data.dto;

/** Test container of a single Double value. */
public class DoubleContainer {
	/**
	 * The field has the same name as in IntegerContainer and StringContainer, so the three differ
	 * only in the value's type.
	 */
	public Double field;
}
