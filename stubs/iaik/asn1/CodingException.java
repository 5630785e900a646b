/*
 * Stand-in for IAIK-JCE iaik.asn1.CodingException (the real IAIK library is not
 * available here); thrown when ASN.1 data cannot be decoded. The ASN.1 work of the
 * stand-in is done by BouncyCastle.
 */
package iaik.asn1;

public class CodingException extends Exception {

    private static final long serialVersionUID = 1L;

    public CodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
