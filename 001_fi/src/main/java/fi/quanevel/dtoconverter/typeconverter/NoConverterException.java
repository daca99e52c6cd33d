package fi.quanevel.dtoconverter.typeconverter;

/**
 * No Type Converter Exception. Thrown when no type converter could be found.
 */
public class NoConverterException extends Exception {
    /**
     * Serial version UID.
     */
	private static final long serialVersionUID = 2531683908017100114L;

}
