/*
 * Stand-in for IAIK-JCE iaik.asn1.structures.Name (the real IAIK library is not available
 * here): an X.500 distinguished name, built RDN by RDN or parsed from DER, held as a
 * BouncyCastle X500Name.
 */
package iaik.asn1.structures;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.X500Name;

public class Name implements Principal {

    private static final String COUNTRY = "2.5.4.6";

    private final List<org.bouncycastle.asn1.x500.RDN> rdns = new ArrayList<org.bouncycastle.asn1.x500.RDN>();

    public Name() {
    }

    /** Parses a DER encoded Name. */
    public Name(byte[] encoded) throws CodingException {
        try {
            X500Name n = X500Name.getInstance(ASN1Primitive.fromByteArray(encoded));
            rdns.addAll(Arrays.asList(n.getRDNs()));
        } catch (Exception e) {
            throw new CodingException("Cannot decode Name: " + e.getMessage(), e);
        }
    }

    /** Stand-in plumbing: wraps a BouncyCastle X500Name. */
    public Name(X500Name name) {
        rdns.addAll(Arrays.asList(name.getRDNs()));
    }

    /** Appends an RDN with one attribute (countryName as PrintableString, others as UTF8String). */
    public void addRDN(ObjectID type, Object value) {
        String oid = type.getID();
        ASN1Encodable v;
        if (COUNTRY.equals(oid)) {
            v = new DERPrintableString(String.valueOf(value));
        } else {
            v = new DERUTF8String(String.valueOf(value));
        }
        rdns.add(new org.bouncycastle.asn1.x500.RDN(new AttributeTypeAndValue(new ASN1ObjectIdentifier(oid), v)));
    }

    /** Enumeration of the RDNs ({@link RDN}) in encoding order. */
    public Enumeration<RDN> elements() {
        List<RDN> l = new ArrayList<RDN>();
        for (org.bouncycastle.asn1.x500.RDN r : rdns) {
            l.add(new RDN(r));
        }
        return Collections.enumeration(l);
    }

    /** Stand-in plumbing: BouncyCastle form of this name. */
    public X500Name toX500Name() {
        return new X500Name(rdns.toArray(new org.bouncycastle.asn1.x500.RDN[rdns.size()]));
    }

    /** DER encoding. */
    public byte[] getEncoded() {
        try {
            return toX500Name().getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException("DER encoding of Name failed", e);
        }
    }

    @Override
    public String getName() {
        return toString();
    }

    @Override
    public String toString() {
        return new X500Principal(getEncoded()).toString();
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Name) && Arrays.equals(((Name) obj).getEncoded(), getEncoded());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getEncoded());
    }
}
