package cz.i.jcrypta.cli;

import cz.i.jcrypta.Ctx;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Pomocne metody pro lepsi zvladani uloh CLI.
 *
 */
public class CliUtils {

    private static final Log log = LogFactory.getLog(CliUtils.class);

    /**
     * Konstruktor skryty uvnitr tridy protoze trida je utilka.
     */
    private CliUtils() {
        // trida je utilka, konstruktor skryty uvnitr tridy
    }

    /**
     * Metoda pro vypis informaci.
     * 
     * @param msg Vypisovaci zprava. Pokud je null, je vypsana obecna informacni zprava.
     */
    public static void info(String msg) {
        // A null message falls back to a generic localized text. info writes to stdout, while warn
        // and error write to stderr.
        if (msg == null) {
            msg = i18n("CliUtils.msg_info");
        }

        log.info(msg);
        // CliUtils.info is a format pattern that takes the message as its single argument.
        System.out.println(i18n("CliUtils.info", msg));
    }

    /**
     * Metoda pro vypis varovani.
     * 
     * @param msg Vypisovaci zprava. Pokud je null, je vypsano obecne varovani.
     */
    public static void warn(String msg) {
        if (msg == null) {
            msg = i18n("CliUtils.msg_warning");
        }

        log.warn(msg);
        System.err.println(i18n("CliUtils.warning", msg));
    }

    /**
     * Metoda pro vypis chybove zpravy.
     * 
     * @param ex Vyjimka, ktera nastala
     */
    public static void error(Throwable ex) {
        // A call with a bare null literal would be ambiguous between the String and Throwable
        // overloads, which is why main passes typed variables.
        error(null, ex);
    }

    /**
     * Metoda pro vypis chybove zpravy.
     * 
     * @param msg text chybove zpravy.
     */
    public static void error(String msg) {
        error(msg, null);
    }

    /**
     * Metoda pro vypis chybove zpravy.
     * 
     * @param msg text chybove zpravy.
     * @param ex Vyjimka, ktera nastala, necha se vypsat i stack.
     */
    public static void error(String msg, Throwable ex) {
        // Precedence of the text: the explicit msg, then the exception's message, then the generic
        // CliUtils.msg_error when both are missing.
        if (msg == null) {
            if ((ex == null) || (ex.getMessage() == null)) {
                msg = i18n("CliUtils.msg_error");
            } else {
                msg = ex.getMessage();
            }
        }
        if (ex == null) {
            log.error(msg);
            System.err.println(i18n("CliUtils.error", msg));
        } else {
            // With an exception, the stack trace goes to the log and is also printed to stderr.
            log.error(msg, ex);
            System.err.println(i18n("CliUtils.error", msg));
            ex.printStackTrace();
        }
    }

    /**
     * Zkratka pro globalni tridu Ctx a funkci getString.
     */
    private static String i18n(String key) {
        return Ctx.getInstance().resourceBundle.getString(key);
    }

    /**
     * Zkratka pro globalni tridu Ctx a funkci getString.
     */
    private static String i18n(String key, Object... args) {
        return String.format(i18n(key), args);
    }

    /**
     * Pouze pro testovani.
     */
    public static void main(String[] args) {
        // Typed null variables pick the overload; error(null) would not compile.
        String ss = null;
        info(ss);
        System.out.println("--------------------------------------------------------------");
        info("Ahoj");
        System.out.println("==============================================================");
        warn(ss);
        System.err.println("--------------------------------------------------------------");
        warn("Adresar neni pristupny.");
        System.err.println("==============================================================");
        error(ss);
        System.err.println("--------------------------------------------------------------");
        Throwable tt = null;
        error(tt);
        System.err.println("--------------------------------------------------------------");
        error("Chyba pri zapisu do souboru.");
        System.err.println("--------------------------------------------------------------");
        try {
            // This text makes parseInt throw NumberFormatException, so the overloads taking an
            // exception are exercised.
            String s = "abcdef123";
            Integer.parseInt(s);
        } catch (Exception e) {
            error("Chyba pri prevodu stringu na cislo.", e);
            System.err.println("--------------------------------------------------------------");
            error(e);
            System.err.println("--------------------------------------------------------------");
            // An exception without a message exercises the fallback to the generic error text.
            Exception e1 = new IllegalStateException();
            error(e1);
        }

    }

}
