package fi.quanevel.dtoconverter.typeconverter;

/**
 * No Conversion Exception. Thrown when no conversion method could be found.
 */
public class NoConversionException extends IllegalStateException {
    /**
     * Serial version UID.
     */
	private static final long serialVersionUID = 2756567302713634135L;

    /**
     * Default constructor.
     */
	public NoConversionException() {
		super();
	}

	/**
     * Constructor.
     *
     * @param s Exception message
     * @param throwable Thrown exception
     */
	public NoConversionException(final String s, final Throwable throwable) {
		super(s, throwable);
	}

	/**
     * Constructor.
     * @param s Exception message
     */
	public NoConversionException(final String s) {
		super(s);
	}

	/**
     * Constructor.
     * @param throwable Thrown exception
     */
	public NoConversionException(final Throwable throwable) {
		super(throwable);
	}

}
