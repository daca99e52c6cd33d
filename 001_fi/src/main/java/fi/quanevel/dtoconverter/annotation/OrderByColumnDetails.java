package fi.quanevel.dtoconverter.annotation;

import java.io.Serializable;

/**
 * Runtime copy of {@link DtoConversion.OrderByColumn}.
 */
public class OrderByColumnDetails implements Serializable {
	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = 4187466503542119268L;

	/**
	 * The ordering property path.
	 */
	private final String value;

	/**
	 * The ordering direction.
	 */
	private final DtoOrderBy.Direction direction;

	public OrderByColumnDetails(final String value, final DtoOrderBy.Direction direction) {
		this.value = value;
		this.direction = direction;
	}

	/**
	 * @return the ordering property path
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @return the ordering direction
	 */
	public DtoOrderBy.Direction getDirection() {
		return direction;
	}

	/**
	 * Copies the given annotations, keeping their order.
	 *
	 * @param columns the annotations to copy
	 * @return the details of the columns
	 */
	public static OrderByColumnDetails[] fromAnnotations(final DtoConversion.OrderByColumn... columns) {
		OrderByColumnDetails[] details = new OrderByColumnDetails[columns.length];
		for (int i = 0; i < columns.length; i++) {
			details[i] = new OrderByColumnDetails(columns[i].value(), columns[i].direction());
		}
		return details;
	}

	@Override
	public String toString() {
		return "{value=" + value + " direction=" + direction + "}";
	}
}
