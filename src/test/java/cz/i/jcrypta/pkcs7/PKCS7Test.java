package cz.i.jcrypta.pkcs7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cz.i.jcrypta.ASN1Format;
import cz.i.jcrypta.AppException;
import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.TestEnv;
import cz.i.jcrypta.cfg.ECipherAlgorithm;
import cz.i.jcrypta.profile.HashAlg;
import cz.i.jcrypta.profile.IProfile;
import cz.i.jcrypta.profile.ProfileUtils;

import java.io.ByteArrayInputStream;
import java.security.cert.X509Certificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** PKCS#7 (CMS) sign, verify, encrypt and decrypt with profiles of the test CA. */
public class PKCS7Test {

    private static final byte[] DATA = "Obsah souboru k podpisu\n".getBytes();

    private TestEnv env;
    private Ctx ctx;
    private IProfile alice;
    private final char[] alicePsw = "alice-psw".toCharArray();

    @Before
    public void setUp() throws Exception {
        env = TestEnv.create();
        ctx = env.ctx();
        alice = env.createProfile("alice", alicePsw);
    }

    @After
    public void tearDown() throws Exception {
        env.delete();
    }

    private byte[] sign() throws AppException {
        ctx.pkcs7Impl.sign(new ByteArrayInputStream(DATA), alice, alicePsw, HashAlg.SHA_256, ASN1Format.DER);
        return ctx.pkcs7sign;
    }

    @Test
    public void signThenVerify() throws Exception {
        byte[] p7s = sign();
        assertTrue(ctx.pkcs7Impl.isPKCS7SignedData(new ByteArrayInputStream(p7s)));
        assertFalse(ctx.pkcs7Impl.isPKCS7EnvelopedData(new ByteArrayInputStream(p7s)));

        ctx.pkcs7Impl.verify(new ByteArrayInputStream(p7s), true);
        assertArrayEquals(DATA, ctx.signedData);
        assertEquals("OK: alice\n", ctx.verifyOkMsgSignerCN);
    }

    @Test
    public void signEncryptThenDecrypt() throws Exception {
        char[] bobPsw = "bob-psw".toCharArray();
        IProfile bob = env.createProfile("bob", bobPsw);
        byte[] p7s = sign();
        X509Certificate bobCert = ProfileUtils.getCertificate(bob);
        ctx.pkcs7Impl.encrypt(new ByteArrayInputStream(p7s), new X509Certificate[] { bobCert }, alice,
                ECipherAlgorithm.AES256_CBC, ASN1Format.DER);
        byte[] enc = ctx.pkcs7enc;
        assertTrue(ctx.pkcs7Impl.isPKCS7EnvelopedData(new ByteArrayInputStream(enc)));

        assertEquals("bob", ctx.pkcs7Impl.decryptFindProfileByRecipient(new ByteArrayInputStream(enc), ctx.profileManagerImpl));
        ctx.pkcs7Impl.decrypt(new ByteArrayInputStream(enc), ctx.profileManagerImpl.load("bob", bobPsw), bobPsw);
        assertArrayEquals(p7s, ctx.encryptedData);
        // the owner (last recipient) can read it too
        ctx.pkcs7Impl.decrypt(new ByteArrayInputStream(enc), alice, alicePsw);
        assertArrayEquals(p7s, ctx.encryptedData);

        ctx.pkcs7Impl.verify(new ByteArrayInputStream(ctx.encryptedData), true);
        assertArrayEquals(DATA, ctx.signedData);
    }

    @Test
    public void tamperedSignedDataIsRefused() throws Exception {
        byte[] p7s = sign();
        int i = indexOf(p7s, DATA);
        p7s[i] ^= 1;
        try {
            ctx.pkcs7Impl.verify(new ByteArrayInputStream(p7s), true);
            fail("tampered content verified");
        } catch (AppException expected) {
            assertEquals(null, ctx.verifyOkMsgSignerCN);
        }
    }

    @Test
    public void decryptForAnotherProfileIsRefused() throws Exception {
        char[] bobPsw = "bob-psw".toCharArray();
        IProfile bob = env.createProfile("bob", bobPsw);
        char[] carolPsw = "carol-psw".toCharArray();
        IProfile carol = env.createProfile("carol", carolPsw);
        ctx.pkcs7Impl.encrypt(new ByteArrayInputStream(DATA), new X509Certificate[] { ProfileUtils.getCertificate(bob) },
                alice, ECipherAlgorithm.AES128_CBC, ASN1Format.DER);
        byte[] enc = ctx.pkcs7enc;
        try {
            ctx.pkcs7Impl.decrypt(new ByteArrayInputStream(enc), carol, carolPsw);
            fail("decrypted by a profile that is no recipient");
        } catch (AppException expected) {
            assertNotNull(ctx.decryptErrorMsgNoRecipientProfile);
        }
        try {
            ctx.pkcs7Impl.decrypt(new ByteArrayInputStream(enc), bob, "wrong".toCharArray());
            fail("decrypted with a wrong password");
        } catch (AppException expected) {
        }
    }

    @Test
    public void plainFileIsNoPkcs7() throws Exception {
        byte[] plain = "just a text file\n".getBytes();
        assertFalse(ctx.pkcs7Impl.isPKCS7SignedData(new ByteArrayInputStream(plain)));
        assertFalse(ctx.pkcs7Impl.isPKCS7EnvelopedData(new ByteArrayInputStream(plain)));
        try {
            ctx.pkcs7Impl.verify(new ByteArrayInputStream(plain), true);
            fail("plain file verified");
        } catch (AppException expected) {
        }
    }

    private static int indexOf(byte[] h, byte[] n) {
        outer: for (int i = 0; i <= h.length - n.length; i++) {
            for (int j = 0; j < n.length; j++) {
                if (h[i + j] != n[j]) {
                    continue outer;
                }
            }
            return i;
        }
        throw new IllegalArgumentException("not found");
    }
}
