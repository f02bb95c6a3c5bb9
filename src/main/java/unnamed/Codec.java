package unnamed;

/**
 * Turns bytes into an encoded form and back.
 */
public abstract class Codec {

    /**
     * Failures throw EncodeException here and DecodeException in decode.
     */
    public abstract byte[] encode(byte[] bytes) throws EncodeException;

    public abstract byte[] decode(byte[] bytes) throws DecodeException;
}
