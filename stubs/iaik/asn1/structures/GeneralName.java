/*
 * Stand-in for IAIK-JCE iaik.asn1.structures.GeneralName (the real IAIK library is not
 * available here); held as a BouncyCastle GeneralName.
 */
package iaik.asn1.structures;

public class GeneralName {

    public static final int rfc822Name = 1;

    private final org.bouncycastle.asn1.x509.GeneralName bc;

    public GeneralName(int type, Object value) {
        this.bc = new org.bouncycastle.asn1.x509.GeneralName(type, String.valueOf(value));
    }

    /** Stand-in plumbing: BouncyCastle form of this name. */
    public org.bouncycastle.asn1.x509.GeneralName toBCGeneralName() {
        return bc;
    }
}
