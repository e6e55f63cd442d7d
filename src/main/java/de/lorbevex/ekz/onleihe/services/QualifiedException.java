package de.lorbevex.ekz.onleihe.services;

/**
 * Abgeleitete Exception für Qualifizierte Erros.
 */
class QualifiedException extends Exception {

    /** SerialVersionUID */
    private static final long serialVersionUID = 1174787972814918482L;

    /**
     * Leerer Konstruktor für QualifiedException
     */
    public QualifiedException() {
        // Without a message, getMessage() returns null.
        super();
    }

    /**
     * Konstruktor für QualifiedException
     * 
     * @param msg
     *            Message der Exception
     */
    public QualifiedException(final String msg) {
        // The message is returned by getMessage().
        super(msg);
    }
}
