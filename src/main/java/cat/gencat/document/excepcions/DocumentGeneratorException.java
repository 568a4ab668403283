package cat.gencat.document.excepcions;

/**
 * Checked exception that carries only a message. The service wraps failures in new instances built
 * from the old message, so the original cause and stack trace are not chained.
 */
public class DocumentGeneratorException extends Exception
{

    private static final long serialVersionUID = 1L;

    /**
     * Constructor d'aquesta excepció sense missatge associat.
     */
    public DocumentGeneratorException()
    {
        super();
    }

    /**
     * Constructor d'aquesta excepció amb missatge associat.
     *
     * @param msg el missatge associat a aquesta excepció.
     */
    public DocumentGeneratorException(final String msg)
    {
        super(msg);
    }
}
