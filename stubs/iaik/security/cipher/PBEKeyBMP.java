/*
 * Stand-in for IAIK-JCE iaik.security.cipher.PBEKeyBMP (the real IAIK library is not
 * available here): a password based key whose encoding is the password as a BMPString
 * (UTF-16BE with two terminating zero bytes), as PKCS#12 key derivation needs it.
 */
package iaik.security.cipher;

import javax.crypto.interfaces.PBEKey;

import org.bouncycastle.crypto.PBEParametersGenerator;

public class PBEKeyBMP implements PBEKey {

    private static final long serialVersionUID = 1L;

    private final char[] password;

    public PBEKeyBMP(char[] password) {
        this.password = password == null ? new char[0] : password.clone();
    }

    @Override
    public char[] getPassword() {
        return password.clone();
    }

    /** No salt: the salt comes with the PBEParameterSpec given to the cipher. */
    @Override
    public byte[] getSalt() {
        return null;
    }

    @Override
    public int getIterationCount() {
        return 0;
    }

    @Override
    public String getAlgorithm() {
        return "PBE";
    }

    @Override
    public String getFormat() {
        return "RAW";
    }

    /** The password as BMPString bytes (PKCS#12). */
    @Override
    public byte[] getEncoded() {
        return PBEParametersGenerator.PKCS12PasswordToBytes(password);
    }
}
