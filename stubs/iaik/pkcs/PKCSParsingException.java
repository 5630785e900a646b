/*
 * Stand-in for IAIK-JCE iaik.pkcs.PKCSParsingException (the real IAIK library is not
 * available here); thrown when PKCS data cannot be parsed.
 */
package iaik.pkcs;

/**
 * Only the no-argument constructor exists in this stub; IAIK also takes a message.
 */
public class PKCSParsingException extends Exception {

    private static final long serialVersionUID = 1L;
}
