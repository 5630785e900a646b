/*
 * Tests PKIUtils on two kinds of certificate: one issued by the test CA for a profile made through
 * the program's ProfileManager, read back for its subject attributes and its chain, and a
 * self-signed one for which building a chain must fail. Each test makes its own TestEnv, and
 * tearDown removes its temp folder only when one was made.
 */
package cz.i.jcrypta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cz.i.jcrypta.profile.IMutableProfile;
import cz.i.jcrypta.profile.IProfile;

import iaik.asn1.ObjectID;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.junit.After;
import org.junit.Test;

/** Names of certificates (RDN values) and certificate chains. */
public class PKIUtilsTest {

    private TestEnv env;

    @After
    public void tearDown() throws Exception {
        if (env != null) {
            env.delete();
        }
    }

    @Test
    public void namesAndChainOfAnIssuedCertificate() throws Exception {
        env = TestEnv.create();
        // The request name and organization set here are expected back as the subject's CN and O;
        // generateRequest leaves the PKCS#10 request in ctx.pkcs10, which the test CA then issues
        // from.
        IProfile p = env.ctx().profileManagerImpl.create("bob");
        IMutableProfile mp = (IMutableProfile) p;
        mp.setReqName("Bob Builder");
        mp.setReqOrg("Stavby, a.s.");
        env.ctx().profile = p;
        env.ctx().profileManagerImpl.generateRequest(p, "psw".toCharArray());
        X509Certificate c = env.ca().issue(env.ctx().pkcs10);

        X500Principal subject = c.getSubjectX500Principal();
        assertEquals("Bob Builder", PKIUtils.getX500PrincipalRDNAVACommonName(subject));
        assertEquals("Stavby, a.s.", PKIUtils.getX500PrincipalRDNAVA(subject, ObjectID.organization));
        // No country is set on the profile, yet the issued subject is expected to carry CZ.
        assertEquals("CZ", PKIUtils.getX500PrincipalRDNAVA(subject, ObjectID.country));

        iaik.x509.X509Certificate[] chain = PKIUtils.createIAIKX509CertificateChain(c);
        // Two entries: the issued certificate first, then the test CA's root, which TestEnv.create
        // added to cacerts.
        assertEquals(2, chain.length);
        assertArrayEquals(c.getEncoded(), chain[0].getEncoded());
        assertArrayEquals(env.ca().getRoot().getEncoded(), chain[1].getEncoded());
        assertTrue(PKIUtils.isIASNMatch(c, new iaik.pkcs.pkcs7.IssuerAndSerialNumber(chain[0])));
        // The root has its own issuer and serial number, so its IssuerAndSerialNumber must not
        // match the issued certificate.
        assertFalse(PKIUtils.isIASNMatch(c, new iaik.pkcs.pkcs7.IssuerAndSerialNumber(chain[1])));
    }

    @Test
    public void chainOfCertificateFromUnknownCaIsRefused() throws Exception {
        env = TestEnv.createWithoutCa();
        KeyPair kp = PKIUtils.generateRSAKeyPair(1024);
        // A key store with one entry under alias a; createWithoutCa adds no test CA to cacerts, so
        // nothing there vouches for this certificate.
        X509Certificate selfSigned = (X509Certificate) PKIUtils.generateRSAKeyStore(kp, "JKS", "a", "p".toCharArray())
                .getCertificate("a");
        try {
            PKIUtils.createIAIKX509CertificateChain(selfSigned);
            fail("chain built without a trusted CA");
        } catch (AppException expected) {
        }
        // For this certificate's subject the common name is expected to be null.
        assertEquals(null, PKIUtils.getX500PrincipalRDNAVACommonName(selfSigned.getSubjectX500Principal()));
    }
}
