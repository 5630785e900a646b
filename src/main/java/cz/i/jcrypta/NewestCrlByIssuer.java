package cz.i.jcrypta;

import java.io.File;
import java.security.cert.X509CRL;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Najnovsie CRL kazdeho vydavatela (podla thisUpdate) pri prechadzani uloziska CRL:
 * subor so starsim CRL toho isteho vydavatela sa zmaze (viz Main.deleteUselessCrls).
 */
public class NewestCrlByIssuer {

    private static final Log log = LogFactory.getLog(NewestCrlByIssuer.class);

    private static class Entry {
        private final X509CRL crl;
        private final String filename;

        Entry(X509CRL crl, String filename) {
            this.crl = crl;
            this.filename = filename;
        }
    }

    private final Map<X500Principal, Entry> newest = new HashMap<X500Principal, Entry>();

    /**
     * Zapamata si CRL zo suboru filename, ak je od vydavatela issuer najnovsie, a zmaze subor
     * so starsim CRL toho isteho vydavatela (pri rovnakom thisUpdate zmaze prave pridavany
     * subor: ide o kopiu).
     *
     * @throws AppException subor nejde zmazat
     */
    public void putNewerDeleteOlder(X500Principal issuer, X509CRL crl, String filename) throws AppException {
        Entry old = newest.get(issuer);
        if (old == null) {
            newest.put(issuer, new Entry(crl, filename));
            return;
        }
        if (crl.getThisUpdate().after(old.crl.getThisUpdate())) {
            newest.put(issuer, new Entry(crl, filename));
            delete(old.filename);
        } else {
            delete(filename);
        }
    }

    private static void delete(String filename) throws AppException {
        log.info(String.format("Older CRL file %s -> deleting.", filename));
        File f = new File(filename);
        if (!f.delete()) {
            throw new AppException(String.format("Cannot delete %s .", filename));
        }
    }
}
