package fi.quanevel.dtoconverter.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Ordering by the annotated property of the collection element type, used when no
 * {@link DtoConversion#orderColumns()} are given.
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DtoOrderBy {

	/**
	 * Ordering direction.
	 */
	enum Direction {
		ASC, DESC
	}

	/**
	 * The ordering priority, lower first.
	 *
	 * @return the ordering priority
	 */
	int index() default 0;

	/**
	 * If the ordering direction should be ascending or descending.
	 *
	 * @return ordering direction
	 */
	Direction direction() default Direction.ASC;
}
