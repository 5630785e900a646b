package cz.i.jcrypta;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Udrzba log suborov. log4j (log4j.properties, DailyRollingFileAppender) kazdy den odlozi
 * log do suboru jcrypta.log.RRRR-MM-DD vedla jcrypta.log; tieto subory sa po case mazu.
 */
public class LogUtils {

    private static final Log log = LogFactory.getLog(LogUtils.class);

    /** po kolkych dnoch sa odlozene logy mazu */
    private static final int MAX_AGE_DAYS = 30;

    private LogUtils() {
    }

    /**
     * Zmaze odlozene log subory (meno log suboru + ".*") v pracovnom adresari starsie nez
     * {@value #MAX_AGE_DAYS} dni. Aktualny log subor nemaze.
     *
     * @param workDir pracovny adresar (tam je log Constants.LOG4J_LOG_FILENAME)
     */
    public static void deleteOld(String workDir) {
        String prefix = Constants.LOG4J_LOG_FILENAME + ".";
        File[] files = new File(workDir).listFiles();
        if (files == null) {
            return;
        }
        long limit = System.currentTimeMillis() - MAX_AGE_DAYS * 24L * 60 * 60 * 1000;
        for (File f : files) {
            if (f.isFile() && f.getName().startsWith(prefix) && f.lastModified() < limit) {
                if (f.delete()) {
                    log.info("Old log file deleted: " + f.getAbsolutePath());
                } else {
                    log.warn("Cannot delete old log file: " + f.getAbsolutePath());
                }
            }
        }
    }
}
