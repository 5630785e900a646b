/*
 * Prints each trusted-certificate entry of the keystore held by the shared context, first as a
 * short summary, then as the certificate's full text, under a localized heading. Keystore failures
 * reach the caller wrapped in AppException.
 */
package cz.i.jcrypta.api;

import cz.i.jcrypta.AppException;
import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.PKIUtils;

import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * Kontrolni certifikaty root CA.
 */
public class CACerts {
    private CACerts() {
    }

    /**
     * Vypise vsechny kontrolni certifikaty root CA.
     * 
     * @param out Vystup, kam se zapisuji informace.
     * @throws AppException
     */
    public static void list(PrintStream out) throws AppException {
        try {
            KeyStore ks = Ctx.getInstance().cacertsKS;
            // Reading aliases throws a KeyStoreException, a GeneralSecurityException, if the
            // keystore was never loaded; that ends up as AppException below.
            Enumeration<String> e = ks.aliases();
            out.println(i18n("API.CACerts.list"));
            while (e.hasMoreElements()) {
                String alias = e.nextElement();
                // Key entries and other non-certificate aliases are skipped silently.
                if (ks.isCertificateEntry(alias)) {
                    X509Certificate cert = (X509Certificate) ks.getCertificate(alias);

                    out.print("\n--------------------------------------------------------------------------------\n\n");
                    out.print(PKIUtils.viewShortX509Certificate(cert));

                    out.print("----\n");
                    out.print("Certificate (full info):\n");
                    out.print(cert.toString());
                    out.print("\n");
                }
            }
        } catch (GeneralSecurityException e) {
            throw new AppException(e);
        }
    }

    /**
     * ResourceBundle.getString throws MissingResourceException when the key is absent.
     */
    private static String i18n(String key) {
        return Ctx.getInstance().resourceBundle.getString(key);
    }
}
