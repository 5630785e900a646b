/*
 * Stand-in for IAIK-CMS iaik.cms.CMSException (the real IAIK library is not available
 * here); thrown when CMS processing (done by BouncyCastle and the JCA) fails.
 */
package iaik.cms;

public class CMSException extends Exception {

    private static final long serialVersionUID = 1L;

    public CMSException(String message) {
        super(message);
    }

    public CMSException(String message, Throwable cause) {
        super(message, cause);
    }
}
