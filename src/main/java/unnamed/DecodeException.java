/*
 * Unchecked exception that Base64Codec.decode(byte[]) throws, carrying the caught exception's text
 * as its message.
 */
package unnamed;

public class DecodeException extends RuntimeException {

    private Exception cause;

    public DecodeException() {
    }

    public DecodeException(String message) {
        super(message);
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
