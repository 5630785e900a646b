package cz.i.jcrypta;

import iaik.asn1.ObjectID;

import java.io.File;

/**
 * Konstanty aplikace (nezavisle na jazyku).
 */
public class Constants {

    /** organizationIdentifier (2.5.4.97) v Subject DN certifikatu: IČ organizace. */
    public static final ObjectID ORGANIZATION_IDENTIFIER = new ObjectID("2.5.4.97", "organizationIdentifier");

    /** nazov log suboru v pracovnom adresari (log4j.properties: ${jcrypta.log4j_log_filename}) */
    static final String LOG4J_LOG_FILENAME = "jcrypta.log";

    /** nazov suboru s vysledkom poslednej operacie desifrovania (CLI prikaz d) */
    private static final String DECRYPT_RESULT_FILENAME = "decrypt_result.txt";

    private Constants() {
    }

    /**
     * @return absolutna cesta log suboru: v pracovnom adresari (Main.workDirFilename)
     */
    public static String getLog4jLogFilename() {
        // Main.workDirFilename is read at each call, so this path is only right once the working
        // directory has been set.
        return Main.workDirFilename + File.separator + LOG4J_LOG_FILENAME;
    }

    /**
     * @return absolutna cesta suboru, do ktoreho sa zapise vysledok desifrovania
     *  (Crypto.getDecryptResultMessage()): v pracovnom adresari (Main.workDirFilename)
     */
    public static String getDECRYPT_RESULT_FILENAME() {
        // Same rule: the path follows Main.workDirFilename at call time and nothing is cached.
        return Main.workDirFilename + File.separator + DECRYPT_RESULT_FILENAME;
    }
}
