package cz.i.jcrypta;

/**
 * Vyjimka aplikace.
 * <p>
 * Krome zpravy a priciny nese bitove priznaky typu chyby (type), podle kterych volajici
 * rozlisuji zpravu pro uzivatele:
 * <ul>
 * <li>1: pro overeni certifikatu chybi CRL (PKIUtils.validateCertificate)</li>
 * <li>2: certifikat na serveru CA neexistuje (net.DownloadCertificateBy*)</li>
 * <li>4: certifikat neni verejne pristupny (net.DownloadCertificateBySerial)</li>
 * <li>8: certifikat je zneplatneny (net.DownloadCertificateBySerial)</li>
 * </ul>
 * Vyjimka, ktera jako pricinu obaluje AppException, prebira jeji priznaky, takze
 * {@link #isTypeSet(int)} funguje i po zabaleni do dalsich AppException.
 */
public class AppException extends Exception {

    private static final long serialVersionUID = 1L;

    /** bitove priznaky typu chyby, 0 = bez typu */
    private final int type;

    public AppException(String message) {
        super(message);
        type = 0;
    }

    public AppException(String message, Throwable cause) {
        super(message, cause);
        type = typeOf(cause);
    }

    public AppException(Throwable cause) {
        super(cause);
        type = typeOf(cause);
    }

    public AppException(int type, String message) {
        super(message);
        this.type = type;
    }

    public AppException(int type, Throwable cause) {
        super(cause);
        // Own bits are ORed with the cause's, so nothing is lost on wrapping. Type 4 over a cause
        // with type 8 gives 12, and isTypeSet(8) is still true.
        this.type = type | typeOf(cause);
    }

    /**
     * Only an AppException cause carries bits; any other throwable, or null, contributes 0.
     */
    private static int typeOf(Throwable cause) {
        return (cause instanceof AppException) ? ((AppException) cause).type : 0;
    }

    /**
     * @param t bit(y) typu
     * @return true, ak je nastaveny aspon jeden z bitov t
     */
    public boolean isTypeSet(int t) {
        return (type & t) != 0;
    }
}
