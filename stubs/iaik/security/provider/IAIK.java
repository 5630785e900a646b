/*
 * Stand-in for IAIK-JCE's JCA provider iaik.security.provider.IAIK (the real IAIK library
 * is not available here). Registered with Security.addProvider(new IAIK()), it is the
 * provider named "IAIK" and offers the one algorithm the project asks it for:
 * Cipher "PbeWithSHAAnd3_KeyTripleDES_CBC", handed on to BouncyCastle's own implementation
 * of that PKCS#12 cipher (DESede$PBEWithSHAAndDES3Key: PKCS#12 key and IV derivation with
 * SHA-1, triple DES in CBC mode; the key is a PBEKeyBMP).
 */
package iaik.security.provider;

import java.security.Provider;

public final class IAIK extends Provider {

    private static final long serialVersionUID = 1L;

    public IAIK() {
        super("IAIK", "1.0", "Stand-in for the IAIK-JCE provider (BouncyCastle based)");
        // Only this one cipher is registered here; the IAIK-JCE provider offers many algorithms.
        put("Cipher.PbeWithSHAAnd3_KeyTripleDES_CBC",
                "org.bouncycastle.jcajce.provider.symmetric.DESede$PBEWithSHAAndDES3Key");
    }
}
