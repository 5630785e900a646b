/*
 * Parses the argument array into a CliModel in two passes. The first pass resolves the command
 * from args[0] and assigns positional arguments for that command. The second pass checks required
 * values and does the side work: expanding the input file mask and obtaining the password.
 * Optional trailing arguments are a password marker, where "!" prefixes a literal password and "?"
 * a password file, and the overwrite flag. Every validation failure raises AppException with a
 * text from the resource bundle in Ctx.
 */
package cz.i.jcrypta.cli;

import cz.i.jcrypta.AppException;
import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.FileUtils;
import cz.i.jcrypta.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Parsovani prikazu.
 * <p>
 * Obsahuje metodu parse a pomocne metody pro parsovani.
 *
 */
public class Cmdline {

    /**
     * Compared with equalsIgnoreCase, so "RWR" or "Rwr" also count as the overwrite flag.
     */
    private static final String OVERWRITE_FLAG = "rwr";

    private static final Log log = LogFactory.getLog(Cmdline.class);

    /**
     * Konstruktor skryty uvnitr tridy.
     */
    private Cmdline() {
        // konstruktor skryty uvnitr tridy
    }

    /**
     * Z argumentu vytvori instanci CliModel. V pripade chyb vyhodi vyjimku.
     * 
     * @param m instance CliModelu, do neho budou ukladany vysledky parsovani
     * @param args Parametry command line.
     * @throws AppException Nastaveni chyby pri parsovani parametru. Chybova zprava je vzdy castecne lokalizovana.
     */
    public static void parse(CliModel m, String[] args) throws AppException {
        // Every command needs at least one argument after its code, so a lone command code is
        // rejected here.
        if (args.length < 2) {
            throw new AppException(i18n("Cmdline.parameters_error"));
        }

        // prvni parametr je typ operace, parsuje se nez se vi, jaka to je
        Pattern p1 = Pattern.compile("[se][2d7]?[\\+-]?");
        Matcher m1 = p1.matcher(args[0]);
        String cs;
        if (m1.matches()) {
            cs = args[0].substring(0, 1);
        } else {
            cs = args[0];
        }

        CmdType cmd = CmdType.getByCmd(cs);
        if (cmd == null) {
            // The message shows the reduced code, not the full first argument.
            throw new AppException(i18n("Cmdline.unknown_command_error", cs));
        }

        m.cmd = cmd;
        log.debug("cmd=" + cmd);

        // pocet parametru
        int argc = args.length - 1;
        // index prvniho parametru za prikazem
        int idx = 1;
        String inFilenamesMask = null;
        List<String> recipients = null;

        // parsovani vstupnich parametru
        if (cmd == CmdType.ENCRYPT) {
            // ENCRYPT needs a profile, an input mask, an output file and at least one recipient,
            // so four is the minimum with no upper bound.
            if (argc < 4) {
                throw new AppException(i18n("Cmdline.parameters_error"));
            }
            m.profileName = args[idx];
            log.debug("profileName=" + m.profileName);

            inFilenamesMask = args[idx + 1];
            log.debug("inFilenamesMask=" + inFilenamesMask);

            m.outFilename = args[idx + 2];
            log.debug("outFilename=" + m.outFilename);

            recipients = new ArrayList<String>();
            recipients.add(args[idx + 3]);
            for (int index = argc; index > idx + 3; index--) {
                String argx = args[index];
                // The flag is recognized only in the last position; "rwr" anywhere else is added
                // as a recipient.
                if (isOverwriteFlag(argx) && index == argc) {
                    parseOverwriteFlag(m, argx);
                } else if (isPassword(argx)) {
                    // A password is allowed only as the last argument, or as the next-to-last when
                    // the last is the overwrite flag. Any argument starting with "!" or "?" in
                    // another position is rejected, never taken as a recipient.
                    if ((index != argc) && ((index != argc - 1) || (!isOverwriteFlag(args[argc])))) {
                        throw new AppException(i18n("Cmdline.password_parameter_notLast_error"));
                    }

                    parsePassword(m, argx);
                } else { // recipient
                    recipients.add(argx);
                }
            }

            log.debug("recipients=" + recipients);
            m.recipients = recipients;
        } else if (cmd == CmdType.SIGN) {
            // Three required arguments plus up to two optional ones: a password, the overwrite
            // flag, or both in that order.
            if ((argc != 3) && (argc != 4) && (argc != 5)) {
                throw new AppException(i18n("Cmdline.parameters_error"));
            }
            m.profileName = args[idx];
            log.debug("profileName=" + m.profileName);

            inFilenamesMask = args[idx + 1];
            log.debug("inFilenamesMask=" + inFilenamesMask);

            m.outFilename = args[idx + 2];
            log.debug("outFilename=" + m.outFilename);

            // With one optional argument, anything that is not a password marker must be the
            // overwrite flag, or parseOverwriteFlag throws.
            if (argc == 4) {
                String passwordOrOverriteFlag = args[idx + 3];
                if (isPassword(passwordOrOverriteFlag)) {
                    parsePassword(m, passwordOrOverriteFlag);
                } else {
                    parseOverwriteFlag(m, passwordOrOverriteFlag);
                }
            } else if (argc == 5) {
                String password = args[idx + 3];
                String overriteFlag = args[idx + 4];

                parsePassword(m, password);
                parseOverwriteFlag(m, overriteFlag);
            }
        } else if ((cmd == CmdType.DECRYPT) || (cmd == CmdType.ARCHIVE)) {
            if ((argc != 3) && (argc != 4) && (argc != 5)) {
                throw new AppException(i18n("Cmdline.parameters_error"));
            }

            m.profileName = args[idx];
            log.debug("profileName=" + m.profileName);

            m.filename = args[idx + 1];
            log.debug("filename=" + m.filename);

            m.outDir = args[idx + 2];
            log.debug("outDir=" + m.outDir);

            if (argc == 4) {
                String passwordOrOverriteFlag = args[idx + 3];
                if (isPassword(passwordOrOverriteFlag)) {
                    parsePassword(m, passwordOrOverriteFlag);
                } else {
                    parseOverwriteFlag(m, passwordOrOverriteFlag);
                }
            } else if (argc == 5) {
                String password = args[idx + 3];
                String overriteFlag = args[idx + 4];

                parsePassword(m, password);
                parseOverwriteFlag(m, overriteFlag);
            }
        } else if (cmd == CmdType.PASSWORD) {
            // Takes exactly one argument; args.length >= 2 guarantees args[idx] exists, and more
            // arguments are rejected.
            m.passwordFilename = args[idx];
            log.debug("passwordFilename=" + m.passwordFilename);

            if (argc > 1) {
                throw new AppException(i18n("Cmdline.parameters_error"));
            }

        } else if (cmd == CmdType.LIST_CA) {
            m.profileName = args[idx];
            log.debug("profileName=" + m.profileName);

            if (argc > 1) {
                throw new AppException(i18n("Cmdline.parameters_error"));
            }
        } else if (cmd == CmdType.COPY_CRL) {
            m.filename = args[idx];
            log.debug("filename=" + m.filename);

            if (argc > 1) {
                throw new AppException(i18n("Cmdline.parameters_error"));
            }
        }

        else if (cmd == CmdType.DOWNLOAD_CERT_CRL) {
            m.downloadParam = args[idx];
            log.debug("downloadParam=" + m.downloadParam);

            if (argc > 1) {
                throw new AppException(i18n("Cmdline.parameters_error"));
            }
        } else if (cmd != CmdType.GET_CERT_STATE) {
            throw new IllegalStateException("Unknown command: " + cmd);
        } else {
            m.downloadParam = args[idx];
            log.debug("downloadParam=" + m.downloadParam);

            if (argc > 1) {
                throw new AppException(i18n("Cmdline.parameters_error"));
            }
        }

        // kontrola povinnych parametru
        if (cmd == CmdType.ENCRYPT) {
            // The second pass checks with StringUtils.isNullWhites, so a required argument that is
            // present but blank is also rejected.
            if (StringUtils.isNullWhites(m.profileName)
                    || StringUtils.isNullWhites(inFilenamesMask)
                    || StringUtils.isNullWhites(m.outFilename)) {
                throw new AppException(i18n("Cmdline.parameters_error"));
            }

            // Input files are resolved before the password, so a bad mask fails before any console
            // prompt.
            prepareInFilenames(m, inFilenamesMask);
            preparePassword(m);
        } else if (cmd == CmdType.SIGN) {
            if (StringUtils.isNullWhites(m.profileName)
                    || StringUtils.isNullWhites(inFilenamesMask)
                    || StringUtils.isNullWhites(m.outFilename)) {
                throw new AppException(i18n("Cmdline.parameters_error"));
            }

            prepareInFilenames(m, inFilenamesMask);
            preparePassword(m);
        } else if ((cmd == CmdType.DECRYPT) || (cmd == CmdType.ARCHIVE)) {
            if (StringUtils.isNullWhites(m.profileName) || StringUtils.isNullWhites(m.filename)
                    || StringUtils.isNullWhites(m.outDir)) {
                throw new AppException(i18n("Cmdline.parameters_error"));
            }

            // DECRYPT and ARCHIVE do no mask expansion; filename is passed on as typed.
            preparePassword(m);
        } else if (cmd == CmdType.PASSWORD) {
            // PASSWORD does not call preparePassword; passwordFilename is passed to Password.store
            // instead.
            if (StringUtils.isNullWhites(m.passwordFilename)) {
                throw new AppException(i18n("Cmdline.parameters_error"));
            }
        } else if (cmd == CmdType.LIST_CA) {
            if (StringUtils.isNullWhites(m.profileName)) {
                throw new AppException(i18n("Cmdline.parameters_error"));
            }
        } else if (cmd == CmdType.COPY_CRL) {
            if (StringUtils.isNullWhites(m.filename)) {
                throw new AppException(i18n("Cmdline.parameters_error"));
            }
        }

        else if (cmd == CmdType.DOWNLOAD_CERT_CRL) {
            if (StringUtils.isNullWhites(m.downloadParam)) {
                throw new AppException(i18n("Cmdline.parameters_error"));
            }

            // Only an exact, case-sensitive "crl" selects the CRL download; any other value is
            // kept in downloadParam for the certificate download.
            if (CliModel.DOWNLOAD_CRL.equals(m.downloadParam)) {
                m.isDownloadCRL = true;
            } else {
                m.isDownloadCRL = false;
            }
        } else if (cmd != CmdType.GET_CERT_STATE) {
            throw new IllegalStateException("Unknown command: " + cmd);
        } else {
            if (StringUtils.isNullWhites(m.downloadParam)) {
                throw new AppException(i18n("Cmdline.parameters_error"));
            }

            // GET_CERT_STATE always clears isDownloadCRL, even when the argument is "crl".
            m.isDownloadCRL = false;
        }
    }

    /**
     * Only the first character decides. An empty string gives false and is then handled as the
     * overwrite flag or as a recipient.
     */
    private static boolean isPassword(String s) {
        if (s.startsWith("!") || s.startsWith("?")) {
            return true;
        }

        return false;
    }

    /**
     * "!abc" stores the password characters a, b and c. "?pw.txt" stores only the file name
     * "pw.txt", which preparePassword reads later. A bare "!" gives an empty but non-null
     * password, so no console prompt follows.
     */
    private static void parsePassword(CliModel m, String s) throws AppException {
        if (s.startsWith("!")) { // heslo
            m.password = s.substring(1).toCharArray();
            log.debug("password=******");
        } else if (s.startsWith("?")) { // soubor
            m.passwordFilename = s.substring(1);
            log.debug("passwordFilename=" + m.passwordFilename);
        } else {
            throw new AppException(i18n("Cmdline.password_parameter_error", s));
        }
    }

    /**
     * Throws when the argument is not the flag. This is how an optional argument that is neither a
     * password nor the flag is rejected.
     */
    private static void parseOverwriteFlag(CliModel model, String overriteFlag) throws AppException {
        if (isOverwriteFlag(overriteFlag)) {
            model.overriteOutputIfExists = true;
        } else {
            throw new AppException(i18n("Cmdline.overrite_flag_parameter_error"));
        }
    }

    private static boolean isOverwriteFlag(String arg) {
        return OVERWRITE_FLAG.equalsIgnoreCase(arg);
    }

    private static void prepareInFilenames(CliModel m, String inFilenamesMask) throws AppException {
        File f = new File(inFilenamesMask);
        String baseDir = (f.getParent());
        if (baseDir == null) {
            throw new AppException(i18n("Cmdline.inFiles_error", inFilenamesMask));
        }

        String mask = f.getName();
        log.debug("baseDir=" + baseDir);
        log.debug("fileMask=" + mask);

        m.inFilenamesBaseDir = baseDir;
        try {
            m.inFilenames = FileUtils.getFilenameList(baseDir, mask, false, true);
        } catch (IOException e) {
            // Any IOException from the listing is reported as a missing input directory, with the
            // original exception kept as the cause.
            throw new AppException(i18n("Cmdline.inDir_notExists_error", baseDir), e);
        }

        // A mask that matches no files is an error, so later code can rely on at least one input
        // file.
        if (m.inFilenames.size() == 0) {
            throw new AppException(i18n("Cmdline.inFiles_empty_error", inFilenamesMask));
        }
    }

    /**
     * Three cases follow. With no literal password and no file name, the password is read from the
     * console. With a file name, the password is loaded from it. A literal password given without
     * a file is kept unchanged.
     */
    private static void preparePassword(CliModel m) throws AppException {
        if ((m.password == null) && StringUtils.isNullWhites(m.passwordFilename)) { // input
                                                                                    // from
                                                                                    // console
            try {
                m.password = PasswordUtils.inputPassword();
                log.debug("Read from console: password=******");
            } catch (IOException e) {
                throw new AppException(i18n("Cmdline.password_input_error"), e);
            }
        } else if (!StringUtils.isNullWhites(m.passwordFilename)) { // load
                                                                    // from
                                                                    // file
            try {
                m.password = PasswordUtils.loadPassword(m.passwordFilename);
                log.debug("Load from file: file=" + m.passwordFilename + ", password=******");
            } catch (IOException e) {
                throw new AppException(i18n("Cmdline.password_input_file_error", m.passwordFilename), e);
            }
        }

    }

    /**
     * Zkratka pro globalni tridu Ctx a funkci getString.
     */
    private static String i18n(String key) {
        // Requires Ctx.resourceBundle to be set before parsing, because every error message is
        // looked up through it.
        return Ctx.getInstance().resourceBundle.getString(key);
    }

    /**
     * Zkratka pro globalni tridu Ctx a funkci getString.
     */
    private static String i18n(String key, Object... args) {
        return String.format(i18n(key), args);
    }

}
