/*
 * Stand-in for IAIK-CMS iaik.cms.RecipientInfo (the real IAIK library is not available
 * here): one recipient of an EnvelopedData.
 */
package iaik.cms;

public abstract class RecipientInfo {

    /** The identifiers of the recipient's certificate (issuer and serial number). */
    public abstract IssuerAndSerialNumber[] getRecipientIdentifiers();

    abstract org.bouncycastle.asn1.cms.RecipientInfo toBC() throws CMSException;
}
