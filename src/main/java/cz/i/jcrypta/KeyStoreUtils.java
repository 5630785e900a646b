/*
 * Loads KeyStore files, adds a trusted X.509 certificate to a JKS file, changes or re-pairs a
 * private key entry in memory, and renders a keystore's entries as text for the log. Both the
 * three-argument loader and addCertToKeyStoreJKS open streams and close them in finally blocks, so
 * a failure still releases the file before the exception propagates. changeKeyEntryPassword and
 * pair only modify the KeyStore object, so the caller must store it afterwards. Ctx loads cacerts
 * through the three-argument loader with type JKS.
 */
package cz.i.jcrypta;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * Praca s KeyStore.
 */
public class KeyStoreUtils {

    private KeyStoreUtils() {
    }

    /**
     * Nacita KeyStore zo suboru bez hesla (bez kontroly integrity): truststore.
     */
    public static KeyStore loadKeyStore(String filename, String type) throws GeneralSecurityException, IOException {
        // A null password makes KeyStore.load skip the integrity check, so the store loads without
        // knowing its password.
        return loadKeyStore(filename, type, null);
    }

    /**
     * Nacita KeyStore zo suboru.
     */
    public static KeyStore loadKeyStore(String filename, String type, char[] password)
    throws GeneralSecurityException, IOException {
        KeyStore ks = KeyStore.getInstance(type);
        InputStream in = new BufferedInputStream(new FileInputStream(filename));
        try {
            ks.load(in, password);
        } finally {
            in.close();
        }
        return ks;
    }

    /**
     * Prida certifikat zo suboru certFilename (DER alebo PEM) ako doveryhodny pod alias
     * do JKS keystore ksFilename; keystore vytvori, ak neexistuje.
     */
    public static void addCertToKeyStoreJKS(String ksFilename, char[] password, String alias, String certFilename)
    throws GeneralSecurityException, IOException {
        KeyStore ks;
        // If the file is missing, load(null, password) creates an empty JKS, so the first call
        // creates the store and the given password protects it when it is stored.
        if (new File(ksFilename).exists()) {
            ks = loadKeyStore(ksFilename, "JKS", password);
        } else {
            ks = KeyStore.getInstance("JKS");
            ks.load(null, password);
        }
        Certificate c;
        InputStream in = new BufferedInputStream(new FileInputStream(certFilename));
        try {
            // Only the first certificate in the file is read. CertificateFactory accepts both
            // binary DER and Base64 PEM input.
            c = CertificateFactory.getInstance("X.509").generateCertificate(in);
        } finally {
            in.close();
        }
        // If the alias already holds a trusted certificate, it is replaced. If it holds a key
        // entry, the keystore throws and the file is not written.
        ks.setCertificateEntry(alias, c);
        // The whole file is rewritten with the updated store.
        OutputStream out = new BufferedOutputStream(new FileOutputStream(ksFilename));
        try {
            ks.store(out, password);
        } finally {
            out.close();
        }
    }

    /**
     * Zmeni heslo privatneho kluca pod alias (retazec certifikatov zostava).
     */
    public static void changeKeyEntryPassword(KeyStore ks, String alias, char[] pswOld, char[] pswNew)
    throws GeneralSecurityException {
        // A wrong pswOld makes getKey throw, so the entry is left unchanged.
        Key key = ks.getKey(alias, pswOld);
        Certificate[] chain = ks.getCertificateChain(alias);
        // The same chain is kept and only the key's protection password changes. This happens in
        // memory only.
        ks.setKeyEntry(alias, key, pswNew, chain);
    }

    /**
     * Sparuje privatny kluc pod alias s vydanym certifikatom: certifikat nahradi
     * doterajsi retazec (self-signed certifikat ziadosti).
     */
    public static void pair(KeyStore ks, String alias, char[] psw, X509Certificate c) throws GeneralSecurityException {
        Key key = ks.getKey(alias, psw);
        // Checking for a missing alias here gives an error that names it, instead of failing later
        // in setKeyEntry.
        if (key == null) {
            throw new GeneralSecurityException("Key not found in keystore: alias=" + alias);
        }
        // The whole previous chain is replaced by the single issued certificate under the same
        // password.
        ks.setKeyEntry(alias, key, psw, new Certificate[] { c });
    }

    /**
     * Vypis obsahu KeyStore pre log (bez klucov).
     */
    public static String toStringDetails(KeyStore ks) {
        return toStringDetails(ks, false, null);
    }

    /**
     * Vypis obsahu KeyStore pre log.
     *
     * @param showKeys aj informacie o klucoch (algoritmus, format; nie ich obsah)
     * @param password heslo klucov pre showKeys
     */
    public static String toStringDetails(KeyStore ks, boolean showKeys, char[] password) {
        if (ks == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        try {
            sb.append("KeyStore: type=").append(ks.getType()).append(", size=").append(ks.size()).append("\n");
            Enumeration<String> e = ks.aliases();
            while (e.hasMoreElements()) {
                String alias = e.nextElement();
                sb.append("  alias=").append(alias);
                sb.append(ks.isKeyEntry(alias) ? " (key entry)" : " (certificate entry)").append("\n");
                Certificate[] chain = ks.getCertificateChain(alias);
                // Trusted-certificate entries have no chain, so getCertificate is used instead. An
                // alias with neither prints no certificate lines.
                if (chain == null) {
                    Certificate c = ks.getCertificate(alias);
                    chain = (c == null) ? new Certificate[0] : new Certificate[] { c };
                }
                for (Certificate c : chain) {
                    if (c instanceof X509Certificate) {
                        X509Certificate x = (X509Certificate) c;
                        sb.append("    certificate: subject=").append(x.getSubjectX500Principal());
                        sb.append("; issuer=").append(x.getIssuerX500Principal());
                        // The serial number is printed in hex, for example 255 prints as ff.
                        sb.append("; serial=").append(x.getSerialNumber().toString(16));
                        sb.append("; notAfter=").append(DateUtils.formatDateTime(x.getNotAfter())).append("\n");
                    }
                }
                // Key details appear only when showKeys is set and a password is given. A wrong
                // password makes getKey throw, which ends the listing at the catch.
                if (showKeys && password != null && ks.isKeyEntry(alias)) {
                    Key k = ks.getKey(alias, password);
                    if (k != null) {
                        sb.append("    key: algorithm=").append(k.getAlgorithm());
                        sb.append("; format=").append(k.getFormat()).append("\n");
                    }
                }
            }
        } catch (GeneralSecurityException ex) {
            // Any security error stops the enumeration. The text built so far is returned with the
            // error appended, so logging never throws.
            sb.append("  error: ").append(ex);
        }
        return sb.toString();
    }
}
