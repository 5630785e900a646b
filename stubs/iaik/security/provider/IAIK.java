/*
 * Stand-in for IAIK-JCE's JCA provider iaik.security.provider.IAIK (the real IAIK library
 * is not available here). Registered with Security.addProvider(new IAIK()), it is the
 * provider named "IAIK" and offers the one algorithm the project asks it for:
 * Cipher "PbeWithSHAAnd3_KeyTripleDES_CBC" (done by BouncyCastle).
 */
package iaik.security.provider;

import java.security.Provider;

public final class IAIK extends Provider {

    private static final long serialVersionUID = 1L;

    public IAIK() {
        super("IAIK", "1.0", "Stand-in for the IAIK-JCE provider (BouncyCastle based)");
        put("Cipher.PbeWithSHAAnd3_KeyTripleDES_CBC", "iaik.security.cipher.PbeWithSHAAnd3_KeyTripleDES_CBC");
    }
}
