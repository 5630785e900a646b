/*
 * Stand-in for IAIK-JCE iaik.x509.X509ExtensionException (the real IAIK library is not
 * available here); thrown when an X.509 extension cannot be added or encoded.
 */
package iaik.x509;

import java.security.GeneralSecurityException;

public class X509ExtensionException extends GeneralSecurityException {

    private static final long serialVersionUID = 1L;

    public X509ExtensionException(String message, Throwable cause) {
        super(message, cause);
    }
}
