/*
 * Unchecked exception wrapping an encode failure. The wrapped exception is kept in its own field
 * rather than passed to RuntimeException, and printStackTrace prints it after its own trace.
 */
package unnamed;

public class EncodeException extends RuntimeException {

    private Exception cause;

    public EncodeException() {
    }

    public EncodeException(String message, Exception cause) {
        super(message);
        this.cause = cause;
    }

    @Override
    public void printStackTrace() {
        super.printStackTrace();
        if (cause != null) {
            System.err.println("caused by:");
            cause.printStackTrace();
        }
    }
}
