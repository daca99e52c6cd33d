package fi.quanevel.dtoconverter.annotation;

import java.io.Serializable;

/**
 * Runtime copy of {@link DtoMap}.
 */
public class DtoMapDetails implements Serializable {
	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = -2270893357196450231L;

	/**
	 * The mapped field.
	 */
	private final String field;

	/**
	 * The path the field is mapped to.
	 */
	private final String path;

	public DtoMapDetails(final String field, final String path) {
		this.field = field;
		this.path = path;
	}

	/**
	 * @return the mapped field
	 */
	public String getField() {
		return field;
	}

	/**
	 * @return the path the field is mapped to
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Copies the given annotations, keeping their order.
	 *
	 * @param maps the annotations to copy
	 * @return the details of the mappings
	 */
	public static DtoMapDetails[] fromAnnotations(final DtoMap... maps) {
		DtoMapDetails[] details = new DtoMapDetails[maps.length];
		for (int i = 0; i < maps.length; i++) {
			details[i] = new DtoMapDetails(maps[i].field(), maps[i].path());
		}
		return details;
	}

	@Override
	public String toString() {
		return "{field=" + field + " path=" + path + "}";
	}
}
