/*
 * Label-value pair with a no-argument constructor and a two-argument one that sets both; the value
 * is a Long, the type of an item id.
 */
package fi.quanevel.dtoconverter.data.dto;

/** Test dto of a label-value pair. */
public class SelectItem {
	private String label;
	private Long value;

	public SelectItem() {
	}

	public SelectItem(String label, Long value) {
		this.label = label;
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Long getValue() {
		return value;
	}

	public void setValue(Long value) {
		this.value = value;
	}
}
