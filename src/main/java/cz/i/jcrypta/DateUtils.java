package cz.i.jcrypta;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Praca s datumom.
 */
public class DateUtils {

    private static final String DATE_TIME_PATTERN = "dd.MM.yyyy HH:mm:ss";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private DateUtils() {
    }

    /**
     * @param d datum, null -&gt; ""
     * @return datum a cas vo formate dd.MM.yyyy HH:mm:ss
     */
    public static String formatDateTime(Date d) {
        if (d == null) {
            return "";
        }
        // A new formatter is made per call, since SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(DATE_TIME_PATTERN).format(d);
    }

    /**
     * @return pocet celych dni od from do to (zaporny, ak je to pred from)
     */
    public static int countDaysBetween(Date from, Date to) {
        // This counts whole 24-hour blocks, truncated toward zero: 36 hours gives 1, and minus 36
        // hours gives -1.
        return (int) ((to.getTime() - from.getTime()) / DAY_MS);
    }
}
