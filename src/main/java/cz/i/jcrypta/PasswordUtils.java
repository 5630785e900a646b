package cz.i.jcrypta;

/**
 * Kontrola hesiel, ktore opustaju aplikaciu (export PKCS#12): povolene su iba tlacitelne
 * znaky ASCII (32..126), aby heslo islo zadat aj v inych programoch.
 */
public class PasswordUtils {

    /** sprava pre uzivatela, ked {@link #checkChars(char[])} vrati false */
    public static final String checkCharsMESSAGE = Ctx.getInstance().resourceBundle.getString("PasswordUtils.checkCharsMESSAGE");

    private PasswordUtils() {
    }

    /**
     * @return true, ak heslo obsahuje iba tlacitelne znaky ASCII (32..126)
     */
    public static boolean checkChars(char[] psw) {
        for (char c : psw) {
            if (c < 32 || c > 126) {
                return false;
            }
        }
        return true;
    }
}
