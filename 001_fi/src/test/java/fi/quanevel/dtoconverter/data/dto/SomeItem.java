package fi.quanevel.dtoconverter.data.dto;

/** Test item with a public name field. */
public class SomeItem {
	/**
	 * A public field with no getter; SomeItemDto reads it through the path "name".
	 */
	public String name;

	public SomeItem() {
	}

	public SomeItem(String name) {
		this.name = name;
	}
}
