package cz.i.jcrypta.api;

import cz.i.jcrypta.AppException;
import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.DateUtils;
import cz.i.jcrypta.PKIUtils;
import cz.i.jcrypta.net.DownloadCertificateByCN;

import java.security.cert.X509Certificate;

/**
 * Certifikaty elektronickeho podpisu.
 */
public class Certificate {
    private Certificate() {
    }

    /**
     * Stahne certifikat elektronickeho podpisu abonenta, ktereho jednoznacne identifikuje
     * commonName CN z jeho metadat.
     * 
     * Stazeny certifikat je pridan mezi prijemce.
     * 
     * @param cn String s CN.
     * @return vysledek pridani certifikatu mezi prijemce.
     * @throws AppException
     */
    public static boolean download(String cn) throws AppException {
        // Stahnout si certifikat a dekodovat jeho obsah do Objektu X509Certificate
        X509Certificate cert = new DownloadCertificateByCN().download(cn);
        Ctx ctx = Ctx.getInstance();
        // Returns whatever recipients.add reports for the downloaded certificate.
        return ctx.recipients.add(cert);
    }

    /**
     * Vraci udaje o certifikatu elektronickeho podpisu zadaneho subjectu.
     * 
     * @param cn String s CN.
     *      
     * @return String s udajem pro zadany commonName v tomto formatu:
     *       + sX500PrincipalRDNAVACommonName
     *       + "," 
     *       + sDateTime (NotBefore format)
     *       + ","
     *       + sDateTime (NotAfter format)
     *       nebo "1", pokud certifikat nebyl nalezen.
     * @throws AppException
     */
    public static String getState(String cn) throws AppException {
        try {
            // Stahnout si certifikat a dekodovat jeho obsah do Objektu X509Certificate
            X509Certificate cert = new DownloadCertificateByCN().download(cn);
            // Result format is CN,notBefore,notAfter, with both dates formatted by
            // DateUtils.formatDateTime.
            StringBuffer sb = new StringBuffer();
            sb.append(PKIUtils.getX500PrincipalRDNAVACommonName(cert.getSubjectX500Principal()));
            sb.append(",");
            sb.append(DateUtils.formatDateTime(cert.getNotBefore()));
            sb.append(",");
            sb.append(DateUtils.formatDateTime(cert.getNotAfter()));
            return sb.toString();
        } catch (AppException ex) {
            // Only an AppException with type 2 set is turned into the result "1"; every other
            // failure is rethrown unchanged.
            if ((ex instanceof AppException) && ex.isTypeSet(2)) {
                return "1";
            } else {
                throw ex;
            }
        }
    }

}
