/*
 * Stand-in for IAIK-JCE iaik.asn1.structures.RDN (the real IAIK library is not available
 * here): a relative distinguished name (BouncyCastle RDN).
 */
package iaik.asn1.structures;

public class RDN {

    private final org.bouncycastle.asn1.x500.RDN bc;

    RDN(org.bouncycastle.asn1.x500.RDN bc) {
        this.bc = bc;
    }

    /** The (first) attribute type and value of this RDN. */
    public AVA getAVA() {
        return new AVA(bc.getFirst());
    }
}
