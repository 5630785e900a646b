package cz.i.jcrypta;

/**
 * Konstanty zavisle na jazyku: nacitaju sa z resourceBundle (Ctx) pri prvom pouziti triedy,
 * teda az po Ctx.initialize().
 */
public class ConstantsI18n {

    /** popis filtra suborov: PKCS#7 (podepsane i zasifrovane) */
    public static final String EXT_FILTER_DESCR_PKCS7_ALL = i18n("ConstantsI18n.EXT_FILTER_DESCR_PKCS7_ALL");
    /** popis filtra suborov: PKCS#7 SignedData (*.p7s) */
    public static final String EXT_FILTER_DESCR_PKCS7_SIGNED_DATA = i18n("ConstantsI18n.EXT_FILTER_DESCR_PKCS7_SIGNED_DATA");
    /** popis filtra suborov: PKCS#12 (*.p12) */
    public static final String EXT_FILTER_DESCR_PKCS12 = i18n("ConstantsI18n.EXT_FILTER_DESCR_PKCS12");
    /** popis filtra suborov: certifikat DER (*.cer) */
    public static final String EXT_FILTER_DESCR_CERTIFICATE_DER = i18n("ConstantsI18n.EXT_FILTER_DESCR_CERTIFICATE_DER");
    /** popis filtra suborov: ziadost PKCS#10 (*.req) */
    public static final String EXT_FILTER_DESCR_PKCS10 = i18n("ConstantsI18n.EXT_FILTER_DESCR_PKCS10");
    /** text v poli masky suborov, ked su subory vybrane v dialogu */
    public static final String MASK_SELECTED_FILES = i18n("ConstantsI18n.MASK_SELECTED_FILES");
    /** vyzva na heslo na konzole */
    public static final String PASS_PHRASE = i18n("ConstantsI18n.PASS_PHRASE");
    /** vyzva na potvrdenie hesla na konzole */
    public static final String PASS_PHRASE_VERIFY = i18n("ConstantsI18n.PASS_PHRASE_VERIFY");
    /** obrazok uvodnej obrazovky (classpath resource) */
    public static final String SPLASH_FILENAME = i18n("ConstantsI18n.SPLASH_FILENAME");

    private ConstantsI18n() {
    }

    /**
     * Runs from the static initializer on first use of the class. Before Ctx.initialize(),
     * getInstance() is null, so class initialization fails and the class stays unusable. A missing
     * key throws MissingResourceException. The values stay fixed afterwards, so a language change
     * made by Ctx.reload() does not reach them.
     */
    private static String i18n(String key) {
        return Ctx.getInstance().resourceBundle.getString(key);
    }
}
