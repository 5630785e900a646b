/*
 * Stand-in for IAIK-JCE iaik.asn1.structures.GeneralNames (the real IAIK library is not
 * available here); converted to a BouncyCastle GeneralNames.
 */
package iaik.asn1.structures;

import java.util.ArrayList;
import java.util.List;

public class GeneralNames {

    private final List<GeneralName> names = new ArrayList<GeneralName>();

    public GeneralNames() {
    }

    public void addName(GeneralName name) {
        names.add(name);
    }

    /** Stand-in plumbing: BouncyCastle form of these names. */
    public org.bouncycastle.asn1.x509.GeneralNames toBCGeneralNames() {
        org.bouncycastle.asn1.x509.GeneralName[] a = new org.bouncycastle.asn1.x509.GeneralName[names.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = names.get(i).toBCGeneralName();
        }
        return new org.bouncycastle.asn1.x509.GeneralNames(a);
    }
}
