package cz.i.jcrypta;

import java.security.SecureRandom;

import javax.crypto.spec.PBEParameterSpec;

/**
 * Spolocne kryptograficke pomocky.
 */
public class CryptoUtils {

    /** zdroj nahody aplikacie (kluce, soli, sifrovanie) */
    public static final SecureRandom srnd = new SecureRandom();

    private static final int PBE_SALT_LENGTH = 8;
    private static final int PBE_ITERATION_COUNT = 2000;

    private CryptoUtils() {
    }

    /**
     * @return nove parametre PBE sifrovania profilu: nahodna sol, pocet iteracii
     */
    public static PBEParameterSpec generatePBEParameterSpec() {
        // Each call's result carries its own random salt; only the iteration count is fixed, at
        // 2000.
        byte[] salt = new byte[PBE_SALT_LENGTH];
        srnd.nextBytes(salt);
        return new PBEParameterSpec(salt, PBE_ITERATION_COUNT);
    }
}
