/*
 * Runs the command-line interface: it creates a CliModel, stores it in the shared Ctx singleton,
 * and then either prints help or lets Cmdline.parse fill the model. After parsing, it dispatches
 * on model.cmd to one api operation. Each branch reads only the model fields that Cmdline sets for
 * that command, and reports success through CliUtils.info with a text looked up in the resource
 * bundle held by Ctx. Errors propagate to the caller as AppException. The decrypt branch writes
 * its result message to a file whether decryption succeeds or not.
 */
package cz.i.jcrypta.cli;

import cz.i.jcrypta.AppException;
import cz.i.jcrypta.Constants;
import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.IOUtils;
import cz.i.jcrypta.api.CACerts;
import cz.i.jcrypta.api.CRL;
import cz.i.jcrypta.api.Certificate;
import cz.i.jcrypta.api.Crypto;
import cz.i.jcrypta.api.Password;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Uloha uz nacita potrebne parametry, vola jednotlive ulohy Crypta utilit
 *
 */
public class CLI {

    private static final Log log = LogFactory.getLog(CLI.class);

    /**
     * Inicializacni metoda pomoci niz je spousten hlavni kod rozhrani, tj. zpracovava zadane parametry a dle zadani
     * provadi pozadovane tasky. Na zacatku funkce se zkontroluje, zda jsou zadany parametry a pak je vzdy vse osetreno
     * vyjimkami.
     * 
     * @param args parametry programu
     * @throws AppException
     */
    public static void init(String[] args) throws AppException {
        CliModel model = new CliModel();
        // The model is published in Ctx before parsing, so any code that reads Ctx.cliModel sees
        // the same object that Cmdline.parse fills in.
        Ctx.getInstance().cliModel = model;
        log.info("CLI initialized.");

        // The null and length checks short-circuit before args[0] is read. Only the first argument
        // is tested for a help switch, so an argument list such as "e -h" goes to the parser
        // instead.
        if ((args == null) || (args.length == 0) || ("/?".equals(args[0])) || ("-?".equals(args[0]))
                || ("--help".equals(args[0])) || ("-h".equals(args[0]))) {
            usage();
        } else {
            try {
                // Parsing may also prompt for a password on the console or load it from a file,
                // and it throws AppException on any invalid argument list.
                Cmdline.parse(model, args);
            } catch (AppException ex) {
                throw ex;
            }

            // *** log parametru ***
            log.debug(model);

            if (model.cmd == CmdType.ENCRYPT) {
                Crypto.encrypt(model.profileName, model.password, model.inFilenamesBaseDir, model.inFilenames,
                        model.recipients, model.outFilename, model.overriteOutputIfExists);
                // The count only chooses between the singular and plural message. Parsing
                // guarantees at least one input file, because prepareInFilenames throws when the
                // mask matches nothing.
                if (model.inFilenames.size() == 1) {
                    CliUtils.info(i18n("CLI.encrypt_file_ok"));
                } else {
                    CliUtils.info(i18n("CLI.encrypt_files_ok"));
                }
            } else if (model.cmd == CmdType.SIGN) {
                Crypto.sign(model.profileName, model.password, model.inFilenamesBaseDir, model.inFilenames,
                        model.outFilename, model.overriteOutputIfExists);
                if (model.inFilenames.size() == 1) {
                    CliUtils.info(i18n("CLI.sign_file_ok"));
                } else {
                    CliUtils.info(i18n("CLI.sign_files_ok"));
                }
            } else if (model.cmd == CmdType.DECRYPT) {
                try {
                    Crypto.decrypt(model.profileName, model.password, model.filename, model.outDir,
                            model.overriteOutputIfExists);
                    CliUtils.info(i18n("CLI.decrypt_file_ok"));
                } finally {
                    try {
                        IOUtils.writeStringToFile(Constants.getDECRYPT_RESULT_FILENAME(), Crypto.getDecryptResultMessage());
                    } catch (IOException ex) {
                        throw new AppException(ex);
                    }
                }
            } else if (model.cmd == CmdType.ARCHIVE) {
                Crypto.archive(model.profileName, model.password, model.filename, model.outDir, model.overriteOutputIfExists);
                CliUtils.info(i18n("CLI.archive_file_ok"));
            } else if (model.cmd == CmdType.PASSWORD) {
                Password.store(model.passwordFilename);
                CliUtils.info(i18n("CLI.password_file_ok"));
            } else if (model.cmd == CmdType.LIST_CA) {
                // No success message is printed here; the CA list itself is the output on
                // System.out.
                CACerts.list(System.out);
            } else if (model.cmd == CmdType.COPY_CRL) {
                // A false return selects the crl_exists message instead of the copy-success
                // message; neither case is treated as an error.
                boolean ret = CRL.copy(model.filename);
                if (ret) {
                    CliUtils.info(i18n("CLI.crl_copy_ok"));
                } else {
                    CliUtils.info(i18n("CLI.crl_exists"));
                }
            } else if (model.cmd == CmdType.DOWNLOAD_CERT_CRL) {
                // isDownloadCRL is true only when the single argument was exactly "crl". Any other
                // value goes to Certificate.download as downloadParam.
                if (model.isDownloadCRL) {
                    CRL.download();
                } else {
                    boolean ret = Certificate.download(model.downloadParam);
                    if (ret) {
                        CliUtils.info(i18n("CLI.cert_download_ok"));
                    } else {
                        CliUtils.info(i18n("CLI.cert_exists"));
                    }
                }
            } else if (model.cmd == CmdType.GET_CERT_STATE) {
                // The state text is printed to System.out without going through CliUtils, so it is
                // not prefixed by the info format.
                String ret = Certificate.getState(model.downloadParam);
                System.out.println(ret);
            } else {
                // Guard for a CmdType value that has no branch above.
                throw new IllegalStateException("Unknown command: " + model.cmd);
            }
        }
    }

    public static void cleanup() throws AppException {
    }

    /**
     * Pomocna metoda, ktera vypise napovedu k programu
     */
    private static void usage() {
        // Help goes to System.err, which leaves System.out for the outputs of LIST_CA and
        // GET_CERT_STATE.
        System.err.println();
        // The help text is used as a format string with the version as its argument, and print
        // rather than println is used, so any line break must come from the text.
        System.err.print(i18n("CLI.help_verze", "2.5.0"));
        System.err.println();
        System.err.println(i18n("CLI.help_pouziti"));
        System.err.println("");
        System.err.println(i18n("CLI.help_sifrovani"));
        System.err.println(i18n("CLI.help_sifrovani_cmd"));
        System.err.println("");
        System.err.println(i18n("CLI.help_podepisovani"));
        System.err.println(i18n("CLI.help_podepisovani_cmd"));
        System.err.println("");
        System.err.println(i18n("CLI.help_desifrovani"));
        System.err.println(i18n("CLI.help_desifrovani_cmd"));
        System.err.println("");
        System.err.println(i18n("CLI.help_archivace"));
        System.err.println(i18n("CLI.help_archivace_cmd"));
        System.err.println("");
        System.err.println(i18n("CLI.help_heslo"));
        System.err.println(i18n("CLI.help_heslo_cmd"));
        System.err.println("");
        System.err.println(i18n("CLI.help_vypis"));
        System.err.println(i18n("CLI.help_vypis_cmd"));
        System.err.println("");
        System.err.println(i18n("CLI.help_crl"));
        System.err.println(i18n("CLI.help_crl_cmd"));
        System.err.println("");
        System.err.println(i18n("CLI.help_download"));
        System.err.println(i18n("CLI.help_download_cmd"));
        System.err.println("");
        System.err.println(i18n("CLI.help_certState"));
        System.err.println(i18n("CLI.help_certState_cmd"));
        System.err.println("");
    }

    /**
     * Zkratka pro globalni tridu Ctx a funkci getString.
     */
    private static String i18n(String key) {
        // Requires Ctx.resourceBundle to be set before any message or help text is looked up.
        return Ctx.getInstance().resourceBundle.getString(key);
    }

    /**
     * Zkratka pro globalni tridu Ctx a funkci getString.
     */
    private static String i18n(String key, Object... args) {
        // The bundle text is a String.format pattern, so a literal percent sign in it must be
        // written as "%%". For example, a text "x %s" with argument "a" gives "x a".
        return String.format(i18n(key), args);
    }

}
