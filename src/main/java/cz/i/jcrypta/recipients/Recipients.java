/*
 * Holds an in-memory map of recipient certificates read from the configured recipient directory.
 * Each certificate is keyed by a display name built from its CN, expiry and hex serial number. The
 * load method rebuilds the map from the files on disk; add and delete change the directory and
 * then call load, so after a successful change the map matches the files. The lookup methods read
 * the map and need load to have run first, because the map is null until then, and only size
 * checks for that. Display names are formatted from resource bundle messages held by the shared
 * Ctx.
 */
package cz.i.jcrypta.recipients;

import cz.i.jcrypta.AppException;
import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.DateUtils;
import cz.i.jcrypta.FileUtils;
import cz.i.jcrypta.PKIUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Certificates of recipients
 */
public class Recipients {
    
    /**
     * One entry per certificate file; name is the map key produced by getName, and attributeCN is
     * null when the subject has no CN.
     */
    private class Recipient {
        private String name;
        private String filename;
        private X509Certificate cert;
        private String attributeCN;
    }

    private static final Log log = LogFactory.getLog(Recipients.class);

    /**
     * Null until the first load, after which each load replaces the whole map.
     */
    private Map<String, Recipient> recipients;

    /**
     * Load all certificates from recipient directory
     * @throws cz.i.jcrypta.AppException
     */
    public void load() throws AppException {
        // Entries are collected in a local map and assigned only at the end, so a load that throws
        // on a missing directory leaves the previous map untouched.
        Map<String, Recipient> m = new HashMap<String, Recipient>();
        File d = new File(Ctx.getInstance().cfg.getRecipientDir());
        if (! d.exists()) {
            throw new AppException("Directory not exists: " + d.getAbsolutePath());
        }
        for (File f : d.listFiles()) {
            // Each file is handled on its own; a file that fails to parse is logged and skipped,
            // and the remaining files still load.
            try {
                String fn = f.getAbsolutePath();
                log.debug("Load certificate: " + fn);
                X509Certificate c = PKIUtils.readX509Certificate(fn);
                String n = getName(c);
                Recipient r = new Recipient();
                r.name = n;
                r.filename = fn;
                r.cert = c;
                r.attributeCN = PKIUtils.getX500PrincipalRDNAVACommonName(c.getSubjectX500Principal());
                if (r.attributeCN == null) {
                    log.warn("Recipient certificate hasn't CN attribute in Subject DN: file=" + r.filename);
                }
                // When two files give the same display name (same CN, expiry and serial), the
                // first file listed is kept and the later one is only logged; listFiles does not
                // promise any order.
                if (m.containsKey(n)) {
                    log.warn("Recipient certificate already exists: name=[" + n + "], file=" + fn);
                } else {
                    m.put(n, r);
                }
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
            }
        }
        recipients = m;
    }

    /**
     * Add new certificate of recipient. Certificate is saved to recipient directory
     * unless a certificate with the same CN and a later expiry is already stored.
     * 
     * @param c
     * @return true if the certificate was saved
     * @throws cz.i.jcrypta.AppException
     */
    public boolean add(X509Certificate c) throws AppException {
        OutputStream out = null;
        boolean save = false;
        try {
            String cn = PKIUtils.getX500PrincipalRDNAVACommonName(c.getSubjectX500Principal());
            if (cn == null) {
                log.warn("Certificate hasn't CN attribute in Subject DN: DN=" + c.getSubjectX500Principal());
                // Without a CN, the current time in milliseconds serves as the lookup key, so
                // getNewestByCN compares stored CNs against that number string.
                cn = String.valueOf(System.currentTimeMillis());
            }
            
            String name = getNewestByCN(cn);
            if (name == null) {
                save = true; // first cert with that cn
            } else {
                // lets check if cert is newer
                X509Certificate old = recipients.get(name).cert;
                // Replacement needs a strictly later expiry; a certificate with the same notAfter
                // as the stored one is not saved.
                if (old.getNotAfter().before(c.getNotAfter())) {
                    save = true;
                }
            }
            
            if (save) {
                // save new cert in recipients, load them
                String dir = Ctx.getInstance().cfg.getRecipientDir();
                // Creates a file with a unique name, prefix recip_ and suffix .cer, in the
                // recipient directory.
                File f = FileUtils.touchUniqueFileGetFile(dir, "recip_", ".cer");
                out = new BufferedOutputStream(new FileOutputStream(f));
                out.write(c.getEncoded());
                out.close();
                // Clearing out after the explicit close keeps the finally block from closing the
                // stream a second time.
                out = null;
                // Reloading puts the new file into the map under its generated display name; the
                // older certificate with the same CN stays on disk.
                load();
                return true;
            } else {
                return false; // certificate is not newer like saved older
            }
        } catch (IOException e) {
            throw new AppException(e);
        } catch (CertificateException e) {
            throw new AppException(e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Generate name for certificate of recipient.
     * 
     * @param c
     * @return
     */
    public static String getName(X509Certificate c) {
        String subCN = PKIUtils.getX500PrincipalRDNAVACommonName(c.getSubjectX500Principal());
        if (subCN == null) {
            log.warn("Certificate hasn't CN attribute in Subject DN: DN=" + c.getSubjectX500Principal());
        }
        // The serial is shown in hex, so serial 255 appears as "ff"; a null CN is passed to
        // String.format, which renders it as "null".
        return i18n("Recipients.MSG_cert_subject", subCN)
            + "; " + i18n("Recipients.MSG_cert_notAfter", DateUtils.formatDateTime(c.getNotAfter()))
            + "; " + i18n("Recipients.MSG_cert_serial", c.getSerialNumber().toString(16));
    }

    /**
     * Delete certificate  of recipient.
     * 
     * @param name
     * @throws cz.i.jcrypta.AppException
     */
    public void delete(String name) throws AppException {
        // An unknown name is ignored without error.
        Recipient r = recipients.get(name);
        if (r == null) {
            return;
        }
        File f = new File(r.filename);
        // The file is deleted before the reload, so if deletion fails the map stays unchanged.
        if (!f.delete()) {
            throw new AppException("Cannot delete file: " + f.getAbsolutePath());
        }
        load();
    }

    /**
     * Return sorted names of recipients.
     * 
     * @return sorted names of recipients
     */
    public List<String> getRecipientList() {
        List<String> l = new ArrayList<String>();
        for (String n : recipients.keySet()) {
            l.add(n);
        }
        // Sorted in the natural String order of the full display names.
        Collections.sort(l);
        return l;
    }
    
    /**
     * Return certificate of recipient.
     * 
     * @param name
     * @return certificate of recipient or null
     */
    public X509Certificate getCertificate(String name) {
        Recipient r = recipients.get(name);
        if (r == null) {
            return null;
        }
        return r.cert;
    }

    public String getAttributeCN(String name) {
        Recipient r = recipients.get(name);
        if (r == null) {
            return null;
        }
        return r.attributeCN;
    }

    public String getNewestByCN(String cn) {
        // Starting from the epoch means any matching certificate with a later expiry replaces the
        // current pick; with CN "A" at expiries t1 < t2, the t2 entry wins. Ties keep whichever
        // entry HashMap iteration reaches first. No match returns null, and cn must be non-null.
        Date oldDate = new Date(0);
        String oldName = null;
        for (String n : recipients.keySet()) {
            Recipient r = recipients.get(n);
            if (cn.equals(r.attributeCN)) {
                if (oldDate.before(r.cert.getNotAfter())) {
                    oldDate = r.cert.getNotAfter();
                    oldName = r.name;
                }
            }
        }
        return oldName;
    }

    public int size() {
        // The only method that guards against load not having run yet.
        if (recipients == null) return 0;
        return recipients.size();
    }
    
    private static String i18n(String key) {
        return Ctx.getInstance().resourceBundle.getString(key);
    }

    private static String i18n(String key, Object... args) {
        // The message stored under key is used as the String.format pattern, with args filling its
        // placeholders.
        return String.format(i18n(key), args);
    }

}
