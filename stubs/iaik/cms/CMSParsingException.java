/*
 * Stand-in for IAIK-CMS iaik.cms.CMSParsingException (the real IAIK library is not
 * available here); thrown when CMS data cannot be parsed.
 */
package iaik.cms;

public class CMSParsingException extends CMSException {

    private static final long serialVersionUID = 1L;

    public CMSParsingException(String message) {
        super(message);
    }

    public CMSParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
