package cz.i.jcrypta.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cz.i.jcrypta.AppException;
import cz.i.jcrypta.PKIUtils;
import cz.i.jcrypta.TestEnv;

import java.security.PrivateKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Profiles are stored encrypted under their password: loaded with it, refused with another. */
public class ProfileManagerTest {

    private TestEnv env;
    private IProfileManager pm;
    private final char[] psw = "alice-psw".toCharArray();

    @Before
    public void setUp() throws Exception {
        env = TestEnv.create();
        pm = env.ctx().profileManagerImpl;
        env.createProfile("alice", psw); // generateRequest, CA issues, importSenderCert, store
    }

    @After
    public void tearDown() throws Exception {
        env.delete();
    }

    @Test
    public void storeThenLoadWithPassword() throws Exception {
        IProfile p = pm.load("alice", psw);
        assertEquals("alice@example.com", p.getReqEmail());
        assertEquals(HashAlg.SHA_256, p.getHashAlg());
        assertTrue(PKIUtils.isIASNMatch(p, new iaik.pkcs.pkcs7.IssuerAndSerialNumber(ProfileUtils.getCertificate(p))));
        assertTrue(PKIUtils.isPublicKeyMatch(p, ProfileUtils.getCertificate(p)));
        assertEquals("alice", pm.find(ProfileUtils.getCertificate(p)));
        assertTrue(ProfileUtils.getKey(p, psw) instanceof PrivateKey);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        try {
            pm.load("alice", "wrong-psw".toCharArray());
            fail("profile loaded with a wrong password");
        } catch (AppException expected) {
        }
        // the public part needs no password
        assertNotNull(pm.loadPublic("alice").getSenderIASN());
    }
}
