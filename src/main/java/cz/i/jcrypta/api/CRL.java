package cz.i.jcrypta.api;

import cz.i.jcrypta.AppException;
import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.DateUtils;
import cz.i.jcrypta.FileUtils;
import cz.i.jcrypta.ITaskOutput;
import cz.i.jcrypta.PKIUtils;
import cz.i.jcrypta.StringUtils;
import cz.i.jcrypta.cfg.net.ProxyUtils;
import cz.i.jcrypta.cli.CliUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.X509CRL;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Objekty CRL.
 */
public class CRL {
    private static final Log log = LogFactory.getLog(CRL.class);

    private CRL() {
    }

    /**
     * Stahne objekty CRL ze seznamu specikovanych URL v konfiguraci. 
     * Ke kazdemu objektu CRL se pouzije URL.
     * Informace o stahovani se pise na standardni vystup.
     */
    public static void download() throws AppException {
        Ctx ctx = Ctx.getInstance();

        // URLs are handled in order; an AppException from one URL ends the loop, so later URLs are
        // not tried.
        List<String> urls = ctx.cfg.getCRLDownloadURLs();
        for (String url : urls) {
            boolean ret = downloadCrl(url);

            String prefix = url + ": ";
            // true means the CRL was new and stored; false means an identical CRL was already in
            // the local store.
            if (ret)
                CliUtils.info(prefix + i18n("CLI.crl_download_ok"));
            else
                CliUtils.info(prefix + i18n("CLI.crl_exists"));
        }
    }

    /**
     * Provede stahnuti souboru CRL ze zadaneho URL. Pokud soubor nejde stahnout nebo neni validni, je vyvolana vyjimka.
     * 
     * @param urlString String s URL, odkud se CRL stahuje. Nesmi byt null.
     * @return Vrati boolean, ktera znaci zda se jedna o novou kopii CRL. Tedy, zda soubor jiz v lokalnim uloziste CRL neni.
     * @throws AppException
     */
    private static boolean downloadCrl(String urlString) throws AppException {
        Ctx ctx = Ctx.getInstance();
        if (StringUtils.isNullWhites(urlString)) {
            throw new AppException(i18n("API.CRL.download_url_empty_error"));
        }

        URL url = null;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException ex) {
            throw new AppException(i18n("API.CRL.download_url_error"), ex);
        }

        InputStream in = null;
        File f = null;
        OutputStream out = null;
        try {
            log.info("Downloading CRL: connect to URL: " + url);
            URLConnection conn = ProxyUtils.openConnection(ctx.netModel, url);
            // Both timeouts are 60000 ms (60 s); without them a stalled server could block the
            // download indefinitely.
            conn.setConnectTimeout(60000); // v ms
            conn.setReadTimeout(60000);
            conn.setDoInput(true);

            in = new BufferedInputStream(conn.getInputStream());
            String dir = ctx.cfg.getTmpDir();
            // The download lands in a unique temp file and is validated before being copied into
            // the CRL directory, so an invalid or partial file never enters the store.
            f = FileUtils.touchUniqueFileGetFile(dir, "obj_", ".crl");
            out = new BufferedOutputStream(new FileOutputStream(f));
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            // Closing flushes the buffered bytes before the file is parsed; nulling stops the
            // finally block from closing it again.
            out.close();
            out = null;

            // Failures after the transfer become write or validity errors here, so the outer
            // IOException catch only reports connection and transfer problems.
            try {
                X509CRL crl = PKIUtils.readX509CRL(f);
                PKIUtils.validateCRL(crl, ctx.cacertsCS);

                // An identical CRL already in the store is not copied again.
                boolean found = PKIUtils.containsCRL(ctx.crlStore, crl);
                if (!found) {
                    // Copy this CRL to CRL storage
                    dir = ctx.cfg.getCRLDir();
                    File copyFile = FileUtils.touchUniqueFileGetFile(dir, "obj_", ".crl");
                    FileUtils.copy(f, copyFile);
                    return true;
                }
                return false;
            } catch (IOException ex) {
                throw new AppException(i18n("API.CRL.file_write_error"), ex);
            } catch (AppException ex) {
                throw new AppException(i18n("API.CRL.crl_notValid_error"), ex);
            }
        } catch (IOException ex) {
            throw new AppException(i18n("API.CRL.download_connect_error"), ex);
        } finally {

            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                log.error(ex);
            }

            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                log.error(ex);
            }

            // The temp file is removed on every path, success or failure; a failed delete is
            // ignored.
            if (f != null) {
                // Remove downloaded tmp file
                f.delete();
            }
        }
    }

    /**
     * Zkopiruje jeden objekt CRL na ktery uzivatel ukaze parametrem filename 
     * do lokalniho uloziste CRL. U kopie objektu CRL se zkontroluje validita.
     * 
     * Pokud objekt CRL jiz v lokalnim uloziste je, k jeho kopirovani nedojde.
     * Pokud objekt CRL neni validni, vyvola se vyjimka.
     * 
     * @param filename Soubor kopie objektu CRL
     * @return true, pokud objekt CRL byl skutecne zkopirovan. Pokud objekt CRL jiz v lokalnim uloziste je, 
     *  vraci false a soubor nezkopiruje.  
     * @throws AppException
     */
    public static boolean copy(String filename) throws AppException {
        Ctx ctx = Ctx.getInstance();
        // The output may be null; every report below is guarded by a null check.
        ITaskOutput out = ctx.mainFTaskOutput;

        X509CRL crl = null;
        try {
            // A read failure is reported separately from a validity failure.
            crl = PKIUtils.readX509CRL(filename);
        } catch (AppException ex) {
            throw new AppException(i18n("API.CRL.copy_read_error"), ex);
        }
        if (out != null) {
            out.appendln("CRL:");
            out.append("  ");
            out.appendln(i18n("API.CRL.MSG_out_issuer", crl.getIssuerX500Principal()));
            out.append("  ");
            out.appendln(i18n("API.CRL.MSG_out_issuingDate", DateUtils.formatDateTime(crl.getThisUpdate())));
            // next date
            Date nextUpdate = crl.getNextUpdate();
            // nextUpdate is optional in a CRL, so it can be null and is then not printed.
            if (nextUpdate != null) {
                out.append("  ");

                out.appendln(i18n("API.CRL.MSG_out_nextDate", DateUtils.formatDateTime(nextUpdate)));
            }

        }
        try {
            PKIUtils.validateCRL(crl, ctx.cacertsCS);
            if (out != null) {
                out.appendln(i18n("API.CRL.MSG_out_validity_ok"));
            }

            // Validation runs first, so an invalid CRL throws even if an identical one is already
            // stored.
            if (PKIUtils.containsCRL(ctx.crlStore, crl)) {
                if (out != null) {
                    out.appendln(i18n("API.CRL.MSG_out_refresh_upToDate"));
                }
                return false;
            }
            // Provest kopirovani objektu CRL do adresare, kam patri
            String dir = ctx.cfg.getCRLDir();
            String copyFilename = FileUtils.touchUniqueFileGetFilename(dir, "obj_", ".crl");

            FileUtils.copy(filename, copyFilename);
            if (out != null) {
                out.appendln(i18n("API.CRL.MSG_out_refresh_ok"));
            }
        } catch (IOException ex) {
            throw new AppException(i18n("API.CRL.file_write_error"), ex);
        } catch (AppException ex) {
            throw new AppException(i18n("API.CRL.crl_notValid_error"), ex);
        }
        return true;
    }

    private static String i18n(String key) {
        return Ctx.getInstance().resourceBundle.getString(key);
    }

    /**
     * The resource text is used as a format string, so a literal % in a translation must be
     * written as %%.
     */
    private static String i18n(String key, Object... args) {
        return String.format(i18n(key), args);
    }
}
