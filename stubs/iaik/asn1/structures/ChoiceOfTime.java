/*
 * Stand-in for IAIK-JCE iaik.asn1.structures.ChoiceOfTime (the real IAIK library is not
 * available here): UTCTime / GeneralizedTime (BouncyCastle's CMS Time).
 */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

import java.util.Date;

import org.bouncycastle.asn1.cms.Time;

public class ChoiceOfTime {

    private final Date date;

    /** The current time. */
    public ChoiceOfTime() {
        this.date = new Date();
    }

    public ChoiceOfTime(ASN1Object obj) throws CodingException {
        try {
            this.date = Time.getInstance(obj.getBCObject()).getDate();
        } catch (Exception e) {
            throw new CodingException("Not a UTCTime or GeneralizedTime: " + e.getMessage(), e);
        }
    }

    public Date getDate() {
        return date;
    }

    /** UTCTime for dates 1950-2049, GeneralizedTime otherwise (RFC 5652). */
    public ASN1Object toASN1Object() {
        return new ASN1Object(new Time(date).toASN1Primitive());
    }
}
