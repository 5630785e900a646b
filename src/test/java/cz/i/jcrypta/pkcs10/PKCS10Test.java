package cz.i.jcrypta.pkcs10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.TestEnv;
import cz.i.jcrypta.profile.HashAlg;
import cz.i.jcrypta.profile.IMutableProfile;
import cz.i.jcrypta.profile.IProfile;

import java.io.StringReader;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** PKCS#10 request of a profile: signed with the profile's hash algorithm, subject and e-mail from the profile. */
public class PKCS10Test {

    private TestEnv env;
    private Ctx ctx;
    private IProfile p;
    private final char[] psw = "psw".toCharArray();

    @Before
    public void setUp() throws Exception {
        env = TestEnv.createWithoutCa();
        ctx = env.ctx();
        p = ctx.profileManagerImpl.create("jan");
        IMutableProfile mp = (IMutableProfile) p;
        mp.setReqName("Jan Novák");
        mp.setReqOrg("Firma, a.s.");
        mp.setReqEmail("jan@example.com");
        mp.setHashAlg(HashAlg.SHA_512);
        ctx.profile = p;
        ctx.password = psw;
    }

    @After
    public void tearDown() throws Exception {
        env.delete();
    }

    @Test
    public void requestIsSignedAndCarriesSubjectAndEmail() throws Exception {
        ctx.profileManagerImpl.generateRequest(p, psw); // PEM into ctx.pkcs10

        PKCS10CertificationRequest req = (PKCS10CertificationRequest)
                new PEMParser(new StringReader(new String(ctx.pkcs10, "US-ASCII"))).readObject();
        assertTrue(req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(req.getSubjectPublicKeyInfo())));
        assertEquals(HashAlg.SHA_512.getSignOID(), req.getSignatureAlgorithm().getAlgorithm().getId());
        assertEquals("Jan Novák", IETFUtils.valueToString(req.getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue()));
        assertEquals("CZ", IETFUtils.valueToString(req.getSubject().getRDNs(BCStyle.C)[0].getFirst().getValue()));

        Extensions ext = Extensions.getInstance(
                req.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)[0].getAttrValues().getObjectAt(0));
        GeneralName email = GeneralNames.fromExtensions(ext, Extension.subjectAlternativeName).getNames()[0];
        assertEquals(GeneralName.rfc822Name, email.getTagNo());
        assertEquals("jan@example.com", email.getName().toString());
    }
}
