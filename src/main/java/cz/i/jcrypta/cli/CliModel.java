package cz.i.jcrypta.cli;

import java.util.ArrayList;
import java.util.List;

/**
 * A mutable holder filled by Cmdline.parse and read by CLI.init. Which fields are set depends on
 * cmd; the others stay null, or false for the flags.
 */
public class CliModel {

    /**
     * Kod operace, kterou chceme provadet ENCRYPT / DECRYPT / SIGN / ARCHIVE / PASSWORD / LIST_CA / COPY_CRL /
     * DOWNLOAD_CERT_CRL / GET_CERT_STATE
     */
    public CmdType cmd;

    /**
     * Nazev profilu.
     */
    public String profileName;

    /**
     * Soubor, ze ktereho se ma nacitat heslo.
     */
    public String passwordFilename;

    /**
     * Heslo k profilu.
     */
    public char[] password;

    /**
     * Pro sifrovani a podepisovani. Adresar vstupnich souboru pro sifrovani a podepisovani. Relativni nazvy souboru v
     * inFilenames jsou relativni k tomuto adresari.
     */
    public String inFilenamesBaseDir;

    /**
     * Pro sifrovani a podepisovani. Vstupni soubory.
     */
    public List<String> inFilenames;

    /**
     * Pro sifrovani a podepisovani. Vystupni soubor.
     */
    public String outFilename;

    /**
     * Pro sifrovani. Seznam prijemcu.
     */
    public List<String> recipients;

    /**
     * Pro desifrovani nebo archivaci. Vstupni soubor pro zpracovani.
     */
    public String filename;

    /**
     * Pro desifrovani nebo archivaci. Vystupni adresar.
     */
    public String outDir;

    /**
     * Parameter for DOWNLOAD_CERT_CRL and GET_CERT_STATE. For download, the value DOWNLOAD_CRL
     * selects the CRL instead of a certificate.
     */
    public String downloadParam;

    /**
     * Derived by parse from downloadParam, never from a separate argument. It is always false for
     * GET_CERT_STATE.
     */
    public boolean isDownloadCRL;

    /**
     * Set only when the "rwr" argument is given in an accepted position.
     */
    public boolean overriteOutputIfExists = false;

    /**
     * Compared with equals, so only the exact lowercase "crl" matches, unlike the case-insensitive
     * overwrite flag.
     */
    public static final String DOWNLOAD_CRL = "crl";

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("CLI model:\n");
        sb.append("cmd = ");
        sb.append(cmd);
        sb.append("\n");

        sb.append("profileName = ");
        sb.append(profileName);
        sb.append("\n");

        sb.append("passwordFilename = ");
        sb.append(passwordFilename);
        sb.append("\n");

        sb.append("password = ");
        sb.append((password != null) ? "******" : "null");
        sb.append("\n");

        sb.append("inFilenamesBaseDir = ");
        sb.append(inFilenamesBaseDir);
        sb.append("\n");

        sb.append("inFilenames = ");
        sb.append(inFilenames);
        sb.append("\n");

        sb.append("outFilename = ");
        sb.append(outFilename);
        sb.append("\n");

        sb.append("recipients = ");
        sb.append(recipients);
        sb.append("\n");

        sb.append("filename = ");
        sb.append(filename);
        sb.append("\n");

        sb.append("outDir = ");
        sb.append(outDir);
        sb.append("\n");

        sb.append("isDownloadCRL = ");
        sb.append(isDownloadCRL);
        sb.append("\n");

        sb.append("downloadParam = ");
        sb.append(downloadParam);

        return sb.toString();
    }

    /**
     * Metoda pro ucely testovani. Vygeneruje do console jednoduche CliModel a vypise ho.
     * 
     * @param args Parametry z command radku.
     */
    public static void main(String[] args) {
        // Test entry point: fills every field with sample values and prints toString().
        CliModel m = new CliModel();

        m.cmd = CmdType.LIST_CA;
        m.profileName = "profile1";
        m.passwordFilename = "pswfile";
        m.password = "******".toCharArray();

        List<String> l1 = new ArrayList<String>();
        l1.add("soubor1");
        l1.add("soubor2");
        l1.add("soubor3.txt");
        m.inFilenames = l1;
        m.inFilenamesBaseDir = "c:/temp";

        m.outFilename = "vystupni_soubor";

        List<String> l2 = new ArrayList<String>();
        l2.add("r1");
        l2.add("r2");
        m.recipients = l2;

        m.filename = "vstupni_soubor";
        m.outDir = "vystupni_adresar";

        m.isDownloadCRL = false;
        m.downloadParam = "Petr Vzorek";

        System.out.println(m);

    }

}
