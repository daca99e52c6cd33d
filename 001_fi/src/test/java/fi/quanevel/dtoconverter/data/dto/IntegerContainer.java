package fi.quanevel.dtoconverter.data.dto;

/** Test container of a single Integer value. */
public class IntegerContainer {
	/**
	 * The field has the same name as in DoubleContainer and StringContainer; only its type
	 * differs.
	 */
	public Integer field;
}
