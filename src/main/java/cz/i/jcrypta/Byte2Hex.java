package cz.i.jcrypta;

/**
 * Prevod bajtov na hexadecimalny retazec.
 */
public class Byte2Hex {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private Byte2Hex() {
    }

    /**
     * @param b bajty, null -&gt; "null"
     * @return hex retazec, 2 znaky na bajt
     */
    public static String toHexString(byte[] b) {
        if (b == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            // Masking after the shift drops the sign extension. Byte 0xA5 is -91, shifts to -6,
            // and masks to 10, giving 'A'.
            sb.append(HEX[(x >> 4) & 0x0f]);
            sb.append(HEX[x & 0x0f]);
        }
        return sb.toString();
    }
}
