package fi.quanevel.dtoconverter.data.dto;

/** Test container of a single String value. */
public class StringContainer {
	public String field;
}
