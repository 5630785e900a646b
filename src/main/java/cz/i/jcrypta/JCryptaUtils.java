package cz.i.jcrypta;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * Pomocky specificke pre Cryptu.
 */
public class JCryptaUtils {

    /** DER kodovany zaciatok OID pkcs-7 (1.2.840.113549.1.7) */
    private static final byte[] PKCS7_OID_PREFIX = {
        0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x07
    };

    /** kolko bajtov zaciatku suboru sa pozera */
    private static final int HEAD_LEN = 4096;

    private JCryptaUtils() {
    }

    /**
     * Je subor v starom formate Crypta 1.3? Novy format (Crypta 2) je PKCS#7 ContentInfo
     * (SignedData, EnvelopedData) v kodovani DER/BER alebo PEM (Base64, s hlavickou
     * -----BEGIN ...----- alebo bez nej); vsetko ostatne je stary format.
     *
     * @param filename subor
     * @return true: subor nie je PKCS#7 (stary format Crypta 1.3)
     * @throws IOException subor nejde citat
     */
    public static boolean isFormatCrypta13(String filename) throws IOException {
        byte[] head = readHead(filename);
        if (isDerContentInfo(head)) {
            return false;
        }
        byte[] der = decodePemHead(head);
        if (der != null && isDerContentInfo(der)) {
            return false;
        }
        return true;
    }

    private static byte[] readHead(String filename) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(filename));
        try {
            byte[] b = new byte[HEAD_LEN];
            int n = 0;
            int r;
            // read() may return fewer bytes than asked, so this loops until HEAD_LEN bytes or end
            // of file. A shorter file yields a shorter array.
            while (n < b.length && (r = in.read(b, n, b.length - n)) != -1) {
                n += r;
            }
            return Arrays.copyOf(b, n);
        } finally {
            in.close();
        }
    }

    /**
     * SEQUENCE { OBJECT IDENTIFIER pkcs-7.*, ... }
     */
    private static boolean isDerContentInfo(byte[] b) {
        if (b.length < 2 || b[0] != 0x30) {
            return false;
        }
        int i = 1;
        // After this, i points past the length byte. Short form keeps i = 2; 0x81 to 0x84 skip
        // that many length bytes, so 30 82 xx xx puts the OID at index 4. More than four length
        // bytes is rejected.
        int l = b[i++] & 0xff;
        if (l > 0x84) {
            return false;
        }
        if (l > 0x80) {
            i += (l - 0x80); // dlha forma dlzky; 0x80 = neurcita dlzka (BER)
        }
        // The +1 needs the byte after the prefix, the last arc of the content type, to be within
        // the head.
        if (b.length < i + PKCS7_OID_PREFIX.length + 1) {
            return false;
        }
        for (int j = 0; j < PKCS7_OID_PREFIX.length; j++) {
            if (b[i + j] != PKCS7_OID_PREFIX[j]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Dekoduje zaciatok Base64 textu (hlavicka -----BEGIN ...----- sa preskoci).
     * @return null, ak to nie je Base64
     */
    private static byte[] decodePemHead(byte[] head) {
        // ISO-8859-1 maps each byte to one char, so binary input never fails to convert here.
        String s = new String(head, StandardCharsets.ISO_8859_1);
        int i = s.indexOf("-----BEGIN");
        if (i != -1) {
            int e = s.indexOf('\n', i);
            if (e == -1) {
                return null;
            }
            s = s.substring(e + 1);
        }
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '+' || c == '/') {
                sb.append(c);
            } else if (c == '-' || c == '=') {
                break; // koniec dat
            } else if (c != '\r' && c != '\n' && c != ' ' && c != '\t') {
                return null; // nie je Base64
            }
        }
        // The head is cut at HEAD_LEN, so only whole 4-character groups are decoded: 4093
        // characters become 4092. Fewer than 16 is treated as not Base64.
        int len = sb.length() - (sb.length() % 4);
        if (len < 16) {
            return null;
        }
        try {
            return Base64.getDecoder().decode(sb.substring(0, len));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
