/*
 * Checks NewestCrlByIssuer.putNewerDeleteOlder against real CRL files. setUp makes a temp
 * directory and an RSA key, crl builds a signed CRL for an issuer name and a thisUpdate time, and
 * file writes it into the directory. The test feeds four CRLs in mixed order and then checks on
 * disk which files are gone, so the class is expected to delete the losing CRL's file itself.
 * tearDown empties and removes the directory.
 */
package cz.i.jcrypta;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509CRL;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Main.deleteUselessCrls rests on it: the newest CRL of each issuer stays, older files go. */
public class NewestCrlByIssuerTest {

    private File dir;
    /**
     * One key signs every CRL, whatever its issuer name; the test varies only the issuer names and
     * thisUpdate times.
     */
    private KeyPair key;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("crls").toFile();
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        key = g.generateKeyPair();
    }

    @After
    public void tearDown() {
        // Files must go first, because File.delete leaves a non-empty directory in place.
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }

    private X509CRL crl(String issuer, long thisUpdate) throws Exception {
        X509v2CRLBuilder b = new X509v2CRLBuilder(new X500Name(issuer), new Date(thisUpdate));
        // nextUpdate is one day after thisUpdate (86400000 ms = 24 h); the CRL holds a single
        // entry, serial 10, revoked at thisUpdate.
        b.setNextUpdate(new Date(thisUpdate + 86400000L));
        b.addCRLEntry(BigInteger.TEN, new Date(thisUpdate), CRLReason.unspecified);
        return new JcaX509CRLConverter().getCRL(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
    }

    private String file(String name, X509CRL crl) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), crl.getEncoded());
        return f.getAbsolutePath();
    }

    @Test
    public void keepsNewestPerIssuerDeletesOlder() throws Exception {
        // thisUpdate times: a0 at now minus 2 h (7200000 ms), a1 at now minus 1 h (3600000 ms), a2
        // at now, and b1 at now minus 2 h under another issuer, so b1 is as old as a0 but never
        // competes with it.
        long now = System.currentTimeMillis();
        X509CRL a1 = crl("CN=CA A", now - 3600000L);
        X509CRL a2 = crl("CN=CA A", now);
        X509CRL a0 = crl("CN=CA A", now - 7200000L);
        X509CRL b1 = crl("CN=CA B", now - 7200000L);
        String fa1 = file("a1.crl", a1);
        String fa2 = file("a2.crl", a2);
        String fa0 = file("a0.crl", a0);
        String fb1 = file("b1.crl", b1);

        // Trace: a1 is stored for CA A and b1 for CA B; a2 is newer than a1 and takes its place;
        // a0 then loses to the stored a2. Only a2 and b1 are left.
        NewestCrlByIssuer n = new NewestCrlByIssuer();
        n.putNewerDeleteOlder(a1.getIssuerX500Principal(), a1, fa1);
        n.putNewerDeleteOlder(b1.getIssuerX500Principal(), b1, fb1);
        n.putNewerDeleteOlder(a2.getIssuerX500Principal(), a2, fa2); // newer: a1 goes
        n.putNewerDeleteOlder(a0.getIssuerX500Principal(), a0, fa0); // older than a2: a0 goes

        assertFalse(new File(fa1).exists());
        assertFalse(new File(fa0).exists());
        assertTrue(new File(fa2).exists());
        assertTrue(new File(fb1).exists()); // other issuer untouched
    }
}
