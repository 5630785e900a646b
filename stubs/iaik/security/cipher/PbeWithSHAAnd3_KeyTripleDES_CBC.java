/*
 * Stand-in for IAIK-JCE iaik.security.cipher.PbeWithSHAAnd3_KeyTripleDES_CBC (the real
 * IAIK library is not available here): the PKCS#12 cipher pbeWithSHAAnd3-KeyTripleDES-CBC
 * (PKCS#12 key and IV derivation with SHA-1, triple DES in CBC mode, PKCS#5 padding),
 * done by BouncyCastle's lightweight API. Offered by the "IAIK" provider
 * (iaik.security.provider.IAIK).
 */
package iaik.security.cipher;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class PbeWithSHAAnd3_KeyTripleDES_CBC extends CipherSpi {

    private static final int BLOCK_SIZE = 8;

    private BufferedBlockCipher cipher;
    private PBEParameterSpec pbeSpec;
    private byte[] iv;

    public PbeWithSHAAnd3_KeyTripleDES_CBC() {
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (!"CBC".equalsIgnoreCase(mode)) {
            throw new NoSuchAlgorithmException("Only CBC mode: " + mode);
        }
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (!"PKCS5Padding".equalsIgnoreCase(padding)) {
            throw new NoSuchPaddingException("Only PKCS5Padding: " + padding);
        }
    }

    @Override
    protected int engineGetBlockSize() {
        return BLOCK_SIZE;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        return cipher == null ? inputLen + BLOCK_SIZE : cipher.getOutputSize(inputLen);
    }

    @Override
    protected byte[] engineGetIV() {
        return iv == null ? null : iv.clone();
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        if (pbeSpec == null) {
            return null;
        }
        try {
            AlgorithmParameters p = AlgorithmParameters.getInstance("PBE");
            p.init(pbeSpec);
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        throw new InvalidKeyException("PBE parameters (salt, iteration count) required.");
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        try {
            engineInit(opmode, key, params == null ? null : params.getParameterSpec(PBEParameterSpec.class), random);
        } catch (InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException(e.getMessage(), e);
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (!(params instanceof PBEParameterSpec)) {
            throw new InvalidAlgorithmParameterException("PBEParameterSpec required.");
        }
        if (!(key instanceof PBEKey)) {
            throw new InvalidKeyException("PBE key required: " + (key == null ? null : key.getClass().getName()));
        }
        if (opmode != Cipher.ENCRYPT_MODE && opmode != Cipher.DECRYPT_MODE) {
            throw new InvalidKeyException("Unsupported mode: " + opmode);
        }
        byte[] password = PBEParametersGenerator.PKCS12PasswordToBytes(((PBEKey) key).getPassword());
        pbeSpec = (PBEParameterSpec) params;
        PKCS12ParametersGenerator gen = new PKCS12ParametersGenerator(new SHA1Digest());
        gen.init(password, pbeSpec.getSalt(), pbeSpec.getIterationCount());
        CipherParameters cp = gen.generateDerivedParameters(192, 64);
        iv = ((ParametersWithIV) cp).getIV();
        cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new DESedeEngine()), new PKCS7Padding());
        cipher.init(opmode == Cipher.ENCRYPT_MODE, cp);
    }

    private void checkInit() {
        if (cipher == null) {
            throw new IllegalStateException("Cipher not initialized.");
        }
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        checkInit();
        byte[] out = new byte[cipher.getUpdateOutputSize(inputLen)];
        int n = cipher.processBytes(input, inputOffset, inputLen, out, 0);
        return n == out.length ? out : java.util.Arrays.copyOf(out, n);
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException {
        checkInit();
        try {
            return cipher.processBytes(input, inputOffset, inputLen, output, outputOffset);
        } catch (DataLengthException e) {
            throw new ShortBufferException(e.getMessage());
        }
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        checkInit();
        byte[] out = new byte[cipher.getOutputSize(inputLen)];
        int n;
        try {
            n = engineDoFinal(input, inputOffset, inputLen, out, 0);
        } catch (ShortBufferException e) {
            throw new IllegalStateException(e);
        }
        return n == out.length ? out : java.util.Arrays.copyOf(out, n);
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        checkInit();
        try {
            int n = 0;
            if (inputLen > 0) {
                n = cipher.processBytes(input, inputOffset, inputLen, output, outputOffset);
            }
            n += cipher.doFinal(output, outputOffset + n);
            return n;
        } catch (InvalidCipherTextException e) {
            throw new BadPaddingException(e.getMessage());
        } catch (DataLengthException e) {
            throw new IllegalBlockSizeException(e.getMessage());
        } finally {
            cipher.reset();
        }
    }
}
