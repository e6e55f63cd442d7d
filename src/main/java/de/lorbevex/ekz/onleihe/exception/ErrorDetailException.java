package de.lorbevex.ekz.onleihe.exception;

/**
 * No message is passed to Exception, so getMessage() is null; read the public fields instead.
 */
public class ErrorDetailException extends Exception {

    /**
     * error informations
     */
    public final String errorCode;
    public final String title;
    public final String description;
    public final String details;

    /**
     * Creates a new error with the given informations.
     *
     * @param errorCode   the error code
     * @param title       the title of the error
     * @param description the description of the error
     * @param details     the details of the error
     */
    public ErrorDetailException(String errorCode, String title,
                                String description, String details) {
        this.errorCode = errorCode;
        this.title = title;
        this.description = description;
        this.details = details;
    }

}
